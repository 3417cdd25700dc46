// Stand-in for the host platform: AbstractReportFormPlugin (class).
package kd.bos.report.plugin;

public class AbstractReportFormPlugin {
}
