// Stand-in for the host platform: ReportFilter, the filter panel of a report form: its conditions are the form model's values; search runs the report form's query events.
package kd.bos.report.filter;

import java.util.Map;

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

    /** A query parameter whose filter holds every value of the form's data entity. */
    public ReportQueryParam getReportQueryParam() {
        ReportQueryParam param = new ReportQueryParam();
        for (Map.Entry<String, Object> value : view.getModel().getDataEntity().getValues().entrySet()) {
            param.getFilter().addFilterItem(value.getKey(), value.getValue());
        }
        return param;
    }

    /**
     * The user's search: the report form plug-ins hear verifyQuery (false stops it), beforeQuery,
     * then the parameter becomes the report view's query parameter, then afterQuery.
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
        for (IFormPlugin plugin : reportView.getPlugins()) {
            if (plugin instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) plugin).afterQuery(param);
            }
        }
    }
}
