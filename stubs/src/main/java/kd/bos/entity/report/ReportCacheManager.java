// Stand-in for the host platform: ReportCacheManager (class).
package kd.bos.entity.report;

public class ReportCacheManager {
}
