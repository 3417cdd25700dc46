// Stand-in for the host platform: CtPushArgs, a request to convert bills into another tenant.
package kd.bos.entity.ctbotp.runtime;

public class CtPushArgs {

    private String ruleId;
    private String syncType;
    private String sourceEntityNumber;
    private String targetEntityNumber;
    private String tTenantCode;
    private String tAccountId;
    private String sourceOperate;
    private boolean hasRight;
    private java.util.List<kd.bos.entity.datamodel.ListSelectedRow> selectedRows;
    private final java.util.Map<String, String> customParams = new java.util.HashMap<>();

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public void setSyncType(String syncType) {
        this.syncType = syncType;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }

    public void settTenantCode(String tTenantCode) {
        this.tTenantCode = tTenantCode;
    }

    public void settAccountId(String tAccountId) {
        this.tAccountId = tAccountId;
    }

    public void setSourceOperate(String sourceOperate) {
        this.sourceOperate = sourceOperate;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public void setSelectedRows(java.util.List<kd.bos.entity.datamodel.ListSelectedRow> selectedRows) {
        this.selectedRows = selectedRows;
    }

    public java.util.Map<String, String> getCustomParams() {
        return customParams;
    }

    public String getRuleId() {
        return ruleId;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public String gettTenantCode() {
        return tTenantCode;
    }

    public String gettAccountId() {
        return tAccountId;
    }

    public java.util.List<kd.bos.entity.datamodel.ListSelectedRow> getSelectedRows() {
        return selectedRows == null ? new java.util.ArrayList<>() : selectedRows;
    }
}
