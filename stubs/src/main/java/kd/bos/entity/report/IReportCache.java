// Stand-in for the host platform: IReportCache (class).
package kd.bos.entity.report;

public class IReportCache {
}
