/*
 * Copies the parent view's current payment-apply entry values into this mobile detail form once
 * binding is done, writing eight payee fields one by one under the same field keys.
 */
package kd.fi.cas.formplugin.mobile.payapply;

import java.util.EventObject;

import kd.bos.base.AbstractMobBasePlugIn;
import kd.bos.entity.datamodel.IDataModel;

/**
 * @func 移动端付款申请分录详情
 *
 */

public class PayApplyExpenseEntryPlugin  extends AbstractMobBasePlugIn {

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		
		IDataModel model = this.getModel();
		
		IDataModel parentModel = this.getView().getParentView().getModel();
		
		model.setValue("e_payeeamount", parentModel.getValue("e_payeeamount"));
		model.setValue("e_payeetype", parentModel.getValue("e_payeetype"));
		model.setValue("e_payeename", parentModel.getValue("e_payeename"));
		model.setValue("e_payeeaccbanknum", parentModel.getValue("e_payeeaccbanknum"));
		model.setValue("e_accountname", parentModel.getValue("e_accountname"));
		model.setValue("e_payeebankname", parentModel.getValue("e_payeebankname"));
		model.setValue("e_remark", parentModel.getValue("e_remark"));
		model.setValue("payeecurrency", parentModel.getValue("payeecurrency"));
		
    	// Resets the changed flag after the copies, so these programmatic writes are not treated
    	// as edits made on this form.
    	this.getModel().setDataChanged(false);
		
	}

}
