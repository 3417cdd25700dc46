// Stand-in for the host platform: AbstractReportTreeDataPlugin, base class of a tree report's data plug-in.
package kd.bos.entity.report;

public class AbstractReportTreeDataPlugin {
}
