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

    private final java.util.List<kd.bos.dataentity.entity.DynamicObject> targetDataObjects = new java.util.ArrayList<>();

    /** The target bills that the conversion made (the stand-in's engine, host.Convert, adds them). */
    public java.util.List<kd.bos.dataentity.entity.DynamicObject> getTargetDataObjects() {
        return targetDataObjects;
    }

    /** The target bills made by the conversion. */
    public java.util.List<kd.bos.dataentity.entity.DynamicObject> loadTargetDataObjects(kd.bos.entity.datamodel.IRefrencedataProvider provider, kd.bos.entity.MainEntityType targetType) {
        return new java.util.ArrayList<>(targetDataObjects);
    }

    public void release(kd.bos.entity.datamodel.IRefrencedataProvider provider, kd.bos.entity.MainEntityType targetType) {
        cachePageIds.clear();
    }

    /** The source bills' attachments to copy, by target bill pk: none here. */
    public java.util.Map<Object, java.util.Map<String, java.util.List<AttachmentItemInfo>>> getBillAttachmentPanelInfos() {
        return new java.util.HashMap<>();
    }
}
