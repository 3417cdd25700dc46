// Stand-in for the host platform: ReportColumnGroup, a group of report columns under one header.
package kd.bos.entity.report;

public class ReportColumnGroup extends AbstractReportColumn {
}
