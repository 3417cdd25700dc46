// Stand-in for the host platform: ReportFilter (class).
package kd.bos.report.filter;

public class ReportFilter {
}
