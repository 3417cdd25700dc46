// Stand-in for the host platform: ReportListModel, the model of a report list control (see AbstractReportListModel).
package kd.bos.mvc.report;

import kd.bos.report.AbstractReportListModel;

public class ReportListModel extends AbstractReportListModel {

    private String ctrlId = "reportlistap";

    public String getCtrlId() {
        return ctrlId;
    }

    public void setCtrlId(String ctrlId) {
        this.ctrlId = ctrlId;
    }
}
