// Stand-in for the host platform: IReportCache, what the host keeps of a report page between requests: its query parameter, task results and progress.
package kd.bos.entity.report;

public interface IReportCache {
    ReportQueryParam getReportQueryParam(String pageId);

    void setReportQueryParam(String pageId, ReportQueryParam queryParam);

    ReportTaskResult getReportTaskResult(String pageId, String listKey);

    void setReportTaskResult(String pageId, String listKey, ReportTaskResult result);

    /** The percent done of the page's report task; 100 when no task runs. */
    int getProgress(String pageId);
}
