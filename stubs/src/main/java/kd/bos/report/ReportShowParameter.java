// Stand-in for the host platform: ReportShowParameter how a report form is shown.
package kd.bos.report;

import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {
    /** A report form's view: the plain host report view. */
    @Override
    public kd.bos.form.IFormView createView() {
        return new kd.bos.mvc.report.ReportView(this, new host.FormModel(
                kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(getFormId())));
    }
}
