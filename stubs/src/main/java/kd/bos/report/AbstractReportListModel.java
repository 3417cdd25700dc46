// Stand-in for the host platform: AbstractReportListModel (class).
package kd.bos.report;

public class AbstractReportListModel {
}
