// Stand-in for the host platform: MessageInfo, a message for the message centre.
package kd.bos.workflow.engine.msg.info;

/**
 * Plain holder of a message's fields, filled through setters. In this stub only type, title,
 * content and user ids have getters, so the tag, notify type, entity, bill id, template and URLs
 * that are set cannot be read back.
 */
public class MessageInfo {

    private String type;
    private String title;
    private String content;
    private String tag;
    private kd.bos.dataentity.entity.ILocaleString messageTag;
    private String notifyType;
    private String entityNumber;
    private Long bizDataId;
    private String templateNumber;
    private String contentUrl;
    private String mobContentUrl;
    private java.util.List<Long> userIds;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setMessageTag(kd.bos.dataentity.entity.ILocaleString messageTag) {
        this.messageTag = messageTag;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setBizDataId(Long bizDataId) {
        this.bizDataId = bizDataId;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public void setMobContentUrl(String mobContentUrl) {
        this.mobContentUrl = mobContentUrl;
    }

    public java.util.List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(java.util.List<Long> userIds) {
        this.userIds = userIds;
    }
}
