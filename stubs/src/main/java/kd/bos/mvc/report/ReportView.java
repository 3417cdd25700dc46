// Stand-in for the host platform: ReportView, the view of a report form: the plain host view (host.FormView) with the report's query parameter.
package kd.bos.mvc.report;

import host.FormView;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.filter.ReportFilter;

public class ReportView extends FormView implements IReportView {
    private ReportQueryParam queryParam = new ReportQueryParam();

    /** A report form has its filter panel ("reportfilterap") and its list ("reportlistap"). */
    public ReportView(FormShowParameter formShowParameter, IDataModel model) {
        super(formShowParameter, model);
        ReportFilter filter = new ReportFilter();
        filter.setView(this);
        putControl("reportfilterap", filter);
        ReportList list = new ReportList();
        list.setView(this);
        putControl("reportlistap", list);
    }

    public ReportList getReportList() {
        return getControl("reportlistap");
    }

    /** Sets the view up for the report's show parameter: no plug-ins are bound here. */
    public void initialize(kd.bos.report.ReportShowParameter parameter) {
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }
}
