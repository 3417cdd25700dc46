// Stand-in for the host platform: ReportTaskResult, the result of a report query task: its data cache id and columns.
package kd.bos.entity.report;

import java.util.List;

public class ReportTaskResult {
    private final String cacheId;
    private final List<AbstractReportColumn> reportColumns;

    public ReportTaskResult(String cacheId, List<AbstractReportColumn> reportColumns) {
        this.cacheId = cacheId;
        this.reportColumns = reportColumns;
    }

    public String getCacheId() {
        return cacheId;
    }

    public List<AbstractReportColumn> getReportColumns() {
        return reportColumns;
    }

    /** The id of the cached result data set. */
    public String getResultId() {
        return getCacheId();
    }
}
