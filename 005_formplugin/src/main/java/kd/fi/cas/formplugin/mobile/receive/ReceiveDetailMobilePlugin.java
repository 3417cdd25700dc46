/*
 * Copies the parent view's current receipt-entry values into this mobile entry form after binding,
 * writing each field under the same key. It then compares the parent's currency with its base
 * currency. When they match, it hides the local-amount fields in the current row of the
 * entryentity card entry. Finally, it marks the model unchanged.
 */
package kd.fi.cas.formplugin.mobile.receive;

import java.util.EventObject;

import kd.bos.base.AbstractMobBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.cardentry.CardEntry;
import kd.fi.cas.formplugin.mobile.CommonHelper;

/**
 * 移动端收款单分录
 * 
 */
public class ReceiveDetailMobilePlugin extends AbstractMobBasePlugIn {

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		IDataModel model = this.getModel();

		IDataModel parentModel = this.getView().getParentView().getModel();

		model.setValue("e_settleorg", parentModel.getValue("e_settleorg"));
		model.setValue("e_receivingtype", parentModel.getValue("e_receivingtype"));
		model.setValue("e_receivableamt", parentModel.getValue("e_receivableamt"));
		model.setValue("e_receivablelocamt", parentModel.getValue("e_receivablelocamt"));
		model.setValue("e_discountamt", parentModel.getValue("e_discountamt"));
		model.setValue("e_discountlocamt", parentModel.getValue("e_discountlocamt"));
		model.setValue("e_localamt", parentModel.getValue("e_localamt"));
		model.setValue("e_material", parentModel.getValue("e_material"));
		model.setValue("e_fee", parentModel.getValue("e_fee"));
		model.setValue("e_expenseitem", parentModel.getValue("e_expenseitem"));

		model.setValue("costcenter", parentModel.getValue("costcenter"));
		model.setValue("project", parentModel.getValue("project"));
		model.setValue("e_fundflowitem", parentModel.getValue("e_fundflowitem"));

		model.setValue("productline", parentModel.getValue("productline"));
		model.setValue("bizcoopno", parentModel.getValue("bizcoopno"));

		model.setValue("groupnumber", parentModel.getValue("groupnumber"));
		model.setValue("groupseq", parentModel.getValue("groupseq"));

		model.setValue("e_remark", parentModel.getValue("e_remark"));
		model.setValue("e_corebilltype", parentModel.getValue("e_corebilltype"));
		model.setValue("e_corebillno", parentModel.getValue("e_corebillno"));

		// Both currency references are read from the parent, so the comparison uses the parent
		// bill's values.
		DynamicObject currency = (DynamicObject) parentModel.getValue("currency");
		DynamicObject baseCurrency = (DynamicObject) parentModel.getValue("basecurrency");

		model.setValue("currency", currency);
		model.setValue("basecurrency", parentModel.getValue("basecurrency"));

		// 币别与本位币相同时，隐藏本币金额字段
		if (CommonHelper.isSameCurrency(currency, baseCurrency)) {
			// Visibility is set per row, so only the row at the current index of entryentity loses
			// the three local-amount children.
			int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
			CardEntry cardEntry = (CardEntry) this.getControl("entryentity");
			cardEntry.setChildVisible(false, rowIndex, "e_localamt", "e_discountlocamt", "e_receivablelocamt");

		}

		// Resetting the changed flag keeps these programmatic copies from counting as edits made
		// on this form.
		this.getModel().setDataChanged(false);

	}

}
