// Stand-in for the host platform: ReportTree (class).
package kd.bos.report;

public class ReportTree {
}
