// Stand-in for the host platform: IReportListModel (class).
package kd.bos.entity.report;

public class IReportListModel {
}
