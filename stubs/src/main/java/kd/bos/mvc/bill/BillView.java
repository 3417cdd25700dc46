// Stand-in for the host platform: BillView, the view of a bill form: the plain host view (host.FormView).
package kd.bos.mvc.bill;

import host.FormView;
import kd.bos.bill.IBillView;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;

public class BillView extends FormView implements IBillView {
    public BillView(FormShowParameter formShowParameter, IDataModel model) {
        super(formShowParameter, model);
    }
}
