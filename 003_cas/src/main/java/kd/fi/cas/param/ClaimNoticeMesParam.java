/*
 * Holds the data for one claim notice: which bill it concerns, how it is classified, the text it
 * shows and the users who receive it. Every accessor reads or writes its field directly, with no
 * validation or defaulting, so a field stays null until it is set.
 */
package kd.fi.cas.param;

import java.util.Set;

/**
 * 认领消息参数
 */
public class ClaimNoticeMesParam {
    /** 单据id */
    private Long pkId;
    /** 通知类型 */
    private String noticeType;
    /** 标签 */
    private String tag;
    /** 标题 */
    private String title;
    /** 内容 */
    private String content;
    /** 接收人 */
    private Set<Long> userIds;

    public Long getPkId() {
        return pkId;
    }

    public void setPkId(Long pkId) {
        this.pkId = pkId;
    }

    public String getNoticeType() {
        return noticeType;
    }

    public void setNoticeType(String noticeType) {
        this.noticeType = noticeType;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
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

    /**
     * Returns the very set passed to setUserIds, so changes the caller makes to that set
     * afterwards are seen here; it is null if setUserIds was never called.
     */
    public Set<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(Set<Long> userIds) {
        this.userIds = userIds;
    }
}
