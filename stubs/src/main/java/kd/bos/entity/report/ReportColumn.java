// Stand-in for the host platform: ReportColumn (class).
package kd.bos.entity.report;

public class ReportColumn {
}
