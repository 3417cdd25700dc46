// Stand-in for the host platform: DrawArgs, what a draw (filling a target bill from chosen source rows) is asked to do.
package kd.bos.entity.botp.runtime;

public class DrawArgs {

    private String sourceEntityNumber;

    private String targetEntityNumber;

    private String ruleId;

    private boolean buildConvReport;

    private String targetPageId;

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

    public String getTargetPageId() {
        return targetPageId;
    }

    public void setTargetPageId(String targetPageId) {
        this.targetPageId = targetPageId;
    }

    public java.util.List<kd.bos.entity.datamodel.ListSelectedRow> getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(java.util.List<kd.bos.entity.datamodel.ListSelectedRow> selectedRows) {
        this.selectedRows = selectedRows;
    }
}
