// Stand-in for the host platform: ReportColumnGroup (class).
package kd.bos.entity.report;

public class ReportColumnGroup {
}
