// Stand-in for the host platform: ReportList (class).
package kd.bos.report;

public class ReportList {
}
