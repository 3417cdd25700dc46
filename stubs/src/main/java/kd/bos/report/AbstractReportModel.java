// Stand-in for the host platform: AbstractReportModel, the model of a report: the page its cached results belong to.
package kd.bos.report;

public abstract class AbstractReportModel {
    public abstract String getPageId();

    public abstract void setPageId(String pageId);

    /** Releases what the model holds for its page: nothing is held apart from the model here. */
    public void close() {
    }
}
