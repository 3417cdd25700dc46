// Stand-in for the host platform: AbstractReportListModel, the rows of a report list (held in memory), its query and its page.
package kd.bos.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;

public abstract class AbstractReportListModel extends AbstractReportModel implements IReportListModel {

    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private ReportQueryParam reportQueryParam = new ReportQueryParam();
    private String pageId;
    private IFormView view;
    private boolean asynQuery;
    private kd.bos.entity.report.ReportTaskResult reportTaskResult;

    /** What the report's query gave: the rows the list shows. */
    public void setRows(DynamicObjectCollection rows) {
        this.rows = rows;
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public DynamicObject getRowData(int row) {
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public DynamicObjectCollection getRowData(int start, int count) {
        DynamicObjectCollection page = new DynamicObjectCollection();
        for (int i = Math.max(start, 0); i < rows.size() && i < start + count; i++) {
            page.add(rows.get(i));
        }
        return page;
    }

    /** The query parameter that the report cache holds for the model's page (its view's page when none is set), else the one set here. */
    @Override
    public ReportQueryParam getReportQueryParam() {
        String page = pageId != null ? pageId : view != null ? view.getPageId() : null;
        ReportQueryParam cached = page == null ? null : getReportCache().getReportQueryParam(page);
        return cached != null ? cached : reportQueryParam;
    }

    /** Sets the query parameter, which the report cache then holds for the model's page (its view's page when none is set). */
    public void setReportQueryParam(ReportQueryParam reportQueryParam) {
        this.reportQueryParam = reportQueryParam;
        String page = pageId != null ? pageId : view != null ? view.getPageId() : null;
        if (page != null && reportQueryParam != null) {
            getReportCache().setReportQueryParam(page, reportQueryParam);
        }
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** Binds the model to a query task's result (the task's rows are those set by setRows). */
    public void setReportTaskResult(kd.bos.entity.report.ReportTaskResult reportTaskResult) {
        this.reportTaskResult = reportTaskResult;
    }

    public kd.bos.entity.report.ReportTaskResult getReportTaskResult() {
        return reportTaskResult;
    }

    public kd.bos.entity.report.IReportCache getReportCache() {
        return kd.bos.entity.report.ReportCacheManager.getInstance().getCache();
    }

    public boolean isAsynQuery() {
        return asynQuery;
    }

    public void setAsynQuery(boolean asynQuery) {
        this.asynQuery = asynQuery;
    }
}
