// Stand-in for the host platform: IReportView (class).
package kd.bos.report;

public class IReportView {
}
