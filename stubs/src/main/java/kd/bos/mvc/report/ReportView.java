// Stand-in for the host platform: ReportView (class).
package kd.bos.mvc.report;

public class ReportView {
}
