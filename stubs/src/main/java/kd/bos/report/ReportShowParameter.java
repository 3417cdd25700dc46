// Stand-in for the host platform: ReportShowParameter (class).
package kd.bos.report;

public class ReportShowParameter {
}
