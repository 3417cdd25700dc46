// Stand-in for the host platform: PushArgs, what a push (bill conversion) is asked to do.
package kd.bos.entity.botp.runtime;

public class PushArgs {

    private String sourceEntityNumber;

    private String targetEntityNumber;

    private String ruleId;

    private boolean buildConvReport;

    private String appId;

    private long defOrgId;

    private boolean hasRight;

    private java.util.List<kd.bos.entity.datamodel.ListSelectedRow> selectedRows = new java.util.ArrayList<>();

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public boolean isBuildConvReport() {
        return buildConvReport;
    }

    public void setBuildConvReport(boolean buildConvReport) {
        this.buildConvReport = buildConvReport;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public long getDefOrgId() {
        return defOrgId;
    }

    public void setDefOrgId(long defOrgId) {
        this.defOrgId = defOrgId;
    }

    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public java.util.List<kd.bos.entity.datamodel.ListSelectedRow> getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(java.util.List<kd.bos.entity.datamodel.ListSelectedRow> selectedRows) {
        this.selectedRows = selectedRows;
    }
}
