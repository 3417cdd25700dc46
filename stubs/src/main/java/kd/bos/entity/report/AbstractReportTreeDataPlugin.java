// Stand-in for the host platform: AbstractReportTreeDataPlugin (class).
package kd.bos.entity.report;

public class AbstractReportTreeDataPlugin {
}
