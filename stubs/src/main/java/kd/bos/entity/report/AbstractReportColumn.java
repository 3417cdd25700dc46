// Stand-in for the host platform: AbstractReportColumn (class).
package kd.bos.entity.report;

public class AbstractReportColumn {
}
