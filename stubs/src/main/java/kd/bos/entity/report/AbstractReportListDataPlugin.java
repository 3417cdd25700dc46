// Stand-in for the host platform: AbstractReportListDataPlugin (class).
package kd.bos.entity.report;

public class AbstractReportListDataPlugin {
}
