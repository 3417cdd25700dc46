// Stand-in for the host platform: AbstractReportFormPlugin, the base of a report form's plug-in: the form events and the report's own (query parameter, columns, rows).
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.events.TreeReportListEvent;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
    }

    /** False stops the query. */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    public void afterQuery(ReportQueryParam queryParam) {
    }

    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
    }

    public void afterCreateColumn(CreateColumnEvent event) {
    }

    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
    }

    public void setTreeReportList(TreeReportListEvent event) {
    }

    public void packageData(PackageDataEvent e) {
    }

    /** A report form's view is a report view. */
    @Override
    public kd.bos.report.IReportView getView() {
        return (kd.bos.report.IReportView) super.getView();
    }

    public ReportQueryParam getQueryParam() {
        return getView().getQueryParam();
    }

    /** Hands the filter scheme's extra entry filters to the query's filter. */
    public void setOtherEntryFilter(kd.bos.entity.report.FilterInfo filterInfo) {
    }

    /** Loads the extra entry filters saved with a filter scheme. */
    public void loadOtherEntryFilter(kd.bos.dataentity.entity.DynamicObject scheme) {
    }
}
