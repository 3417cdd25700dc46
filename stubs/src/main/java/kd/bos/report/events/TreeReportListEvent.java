// Stand-in for the host platform: TreeReportListEvent (class).
package kd.bos.report.events;

public class TreeReportListEvent {
}
