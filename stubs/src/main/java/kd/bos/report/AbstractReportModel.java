// Stand-in for the host platform: AbstractReportModel (class).
package kd.bos.report;

public class AbstractReportModel {
}
