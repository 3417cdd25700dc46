// Stand-in for the host platform: ReportQueryParam (class).
package kd.bos.entity.report;

public class ReportQueryParam {
}
