/*
 * Shows one draft-bill row on a mobile page opened from a parent form: after binding, it appends a
 * row to this form's cas_draftinfo entry and fills it from the parent model's current
 * draftbillinfo and transamount values.
 */
package kd.fi.cas.formplugin.mobile.payapply;

import java.util.EventObject;

import kd.bos.base.AbstractMobBasePlugIn;
import kd.bos.entity.datamodel.IDataModel;

/**
 * @func 移动端付款流水单据中汇票分录
 *
 */

public class DraftInfoExpenseEntryPlugin  extends AbstractMobBasePlugIn {

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		
		IDataModel model = this.getModel();
		IDataModel parentModel = this.getView().getParentView().getModel();
		
		int newEntryRow = model.createNewEntryRow("cas_draftinfo");
		model.setValue("draftbillinfo", parentModel.getValue("draftbillinfo"), newEntryRow);
		model.setValue("transamount", parentModel.getValue("transamount"),newEntryRow);
		
    	this.getModel().setDataChanged(false);
		
	}

}
