// Stand-in for the host platform: ReportFilter, the filter panel of a report form: its conditions are the form model's values; search runs the report form's query events.
package kd.bos.report.filter;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportFilter extends Control {
    private IFormView view;

    public void setView(IFormView view) {
        this.view = view;
    }

    /** A query parameter whose filter holds every value of the form's data entity; a multi-select field holds the rows chosen, and with none chosen it is not set (null). */
    public ReportQueryParam getReportQueryParam() {
        ReportQueryParam param = new ReportQueryParam();
        for (Map.Entry<String, Object> value : view.getModel().getDataEntity().getValues().entrySet()) {
            boolean none = value.getValue() instanceof java.util.Collection && ((java.util.Collection<?>) value.getValue()).isEmpty();
            param.getFilter().addFilterItem(value.getKey(), none ? null : chosen(value.getValue()));
        }
        return param;
    }

    /** A multi-select base data field's value in the filter: the chosen base data rows themselves (each row's fbasedataid). */
    private static Object chosen(Object value) {
        if (!(value instanceof DynamicObjectCollection)) {
            return value;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject row : (DynamicObjectCollection) value) {
            if (!(row.getDataEntityType().getProperty("fbasedataid") != null && row.get("fbasedataid") instanceof DynamicObject)) {
                return value;
            }
            rows.add(row.getDynamicObject("fbasedataid"));
        }
        return rows;
    }

    /**
     * The user's search: the report form plug-ins hear verifyQuery (false stops it), beforeQuery,
     * then the parameter becomes the report view's query parameter and the report's query runs
     * (host.Lifecycle.queryReport), then afterQuery.
     */
    public void search() {
        ReportQueryParam param = getReportQueryParam();
        if (!(view instanceof ReportView)) {
            return;
        }
        ReportView reportView = (ReportView) view;
        for (IFormPlugin plugin : reportView.getPlugins()) {
            if (plugin instanceof AbstractReportFormPlugin && !((AbstractReportFormPlugin) plugin).verifyQuery(param)) {
                return;
            }
        }
        for (IFormPlugin plugin : reportView.getPlugins()) {
            if (plugin instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) plugin).beforeQuery(param);
            }
        }
        reportView.setQueryParam(param);
        host.Lifecycle.queryReport(reportView, param);
        for (IFormPlugin plugin : reportView.getPlugins()) {
            if (plugin instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) plugin).afterQuery(param);
            }
        }
    }
}
