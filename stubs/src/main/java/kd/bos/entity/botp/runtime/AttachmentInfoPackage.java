// Stand-in for the host platform: AttachmentInfoPackage, attachments to store on a bill; the file service is not here, so persist keeps nothing.
package kd.bos.entity.botp.runtime;

import java.util.List;
import java.util.Map;

public class AttachmentInfoPackage {

    private String appId;
    private String formId;
    private Long pkId;
    private Map<String, List<AttachmentItemInfo>> attachmentInfo;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setPkId(Long pkId) {
        this.pkId = pkId;
    }

    public void setAttachmentInfo(Map<String, List<AttachmentItemInfo>> attachmentInfo) {
        this.attachmentInfo = attachmentInfo;
    }

    public void persist() {
    }
}
