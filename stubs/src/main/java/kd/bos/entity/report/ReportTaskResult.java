// Stand-in for the host platform: ReportTaskResult (class).
package kd.bos.entity.report;

public class ReportTaskResult {
}
