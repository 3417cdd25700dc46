// Stand-in for the host platform: ReportListModel (class).
package kd.bos.mvc.report;

public class ReportListModel {
}
