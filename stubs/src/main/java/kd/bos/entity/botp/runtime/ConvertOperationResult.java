// Stand-in for the host platform: ConvertOperationResult, the result of a bill conversion (success, message, target bills, reports).
package kd.bos.entity.botp.runtime;

public class ConvertOperationResult {
    private boolean success;
    private String message;
    private final java.util.Set<Object> targetBillIds = new java.util.LinkedHashSet<>();
    private final java.util.List<SourceBillReport> billReports = new java.util.ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public java.util.Set<Object> getTargetBillIds() {
        return targetBillIds;
    }

    /** One report for each source bill that could not be converted. */
    public java.util.List<SourceBillReport> getBillReports() {
        return billReports;
    }

    private final java.util.List<String> cachePageIds = new java.util.ArrayList<>();

    /** The pages holding drawn target bills; none when nothing was converted. */
    public java.util.List<String> getCachePageIds() {
        return cachePageIds;
    }

    /** The target bills made by the conversion: none here, as no conversion runs. */
    public java.util.List<kd.bos.dataentity.entity.DynamicObject> loadTargetDataObjects(kd.bos.entity.datamodel.IRefrencedataProvider provider, kd.bos.entity.MainEntityType targetType) {
        return new java.util.ArrayList<>();
    }

    public void release(kd.bos.entity.datamodel.IRefrencedataProvider provider, kd.bos.entity.MainEntityType targetType) {
        cachePageIds.clear();
    }

    /** The source bills' attachments to copy, by target bill pk: none here. */
    public java.util.Map<Object, java.util.Map<String, java.util.List<AttachmentItemInfo>>> getBillAttachmentPanelInfos() {
        return new java.util.HashMap<>();
    }
}
