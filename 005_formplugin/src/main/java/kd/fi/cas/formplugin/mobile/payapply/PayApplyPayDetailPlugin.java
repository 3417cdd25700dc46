/*
 * Fills the mobile payment-detail page from the parent view's current values after binding. Plain
 * field values are copied into this form's model under matching keys. Base-data references and
 * amounts are turned into label text instead: the org and bank names, the payer account number,
 * and the balance formatted with the format of entry_paycurrency. The model is then marked
 * unchanged.
 */
package kd.fi.cas.formplugin.mobile.payapply;

import java.math.BigDecimal;
import java.text.Format;
import java.util.EventObject;

import kd.bos.base.AbstractMobBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Label;
import kd.fi.cas.formplugin.mobile.CommonHelper;

/**
 * @func 移动端付款申请付款明细详情
 * 
 */

public class PayApplyPayDetailPlugin extends AbstractMobBasePlugIn {

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		IDataModel model = this.getModel();

		IDataModel parentModel = this.getView().getParentView().getModel();

		model.setValue("entry_payamount", parentModel.getValue("entry_payamount"));
		model.setValue("entry_payeeamount", parentModel.getValue("entry_payeeamount"));
		model.setValue("entry_expectdate", parentModel.getValue("entry_expectdate"));
		model.setValue("entry_exratedate", parentModel.getValue("entry_exratedate"));
		model.setValue("entry_draftbill", parentModel.getValue("entry_draftbill"));
		model.setValue("entry_exratetable", parentModel.getValue("entry_exratetable"));
		model.setValue("entry_exratetable", parentModel.getValue("entry_exratetable"));
		model.setValue("entry_paycurrency", parentModel.getValue("entry_paycurrency"));
		model.setValue("entry_quotation", parentModel.getValue("entry_quotation"));
		model.setValue("payeecurrency", parentModel.getValue("payeecurrency"));
		// Concatenating with an empty string stores the value's text form rather than the object
		// itself.
		model.setValue("entry_isdiffcur", parentModel.getValue("entry_isdiffcur") + "");

		// 支付单位
		DynamicObject payOrg = (DynamicObject) parentModel.getValue("payorg");
		// Each reference label is set only when the parent value is present; a null leaves the
		// label's designed text in place.
		if (payOrg != null) {
			Label payOrgLabel = (Label) this.getControl("payorg");
			payOrgLabel.setText(payOrg.getString("name"));
		}

		// 付款账号
		DynamicObject entryPayerAccBank = (DynamicObject) parentModel.getValue("entry_payeraccbank");
		if (entryPayerAccBank != null) {
			String payerAccBankNum = entryPayerAccBank.getString("number");
			Label entryPayerAccBankNum = (Label) this.getControl("entry_payeraccbanknum");
			entryPayerAccBankNum.setText(payerAccBankNum);
		}

		// 付款银行
		DynamicObject entryPayerBank = (DynamicObject) parentModel.getValue("entry_payerbank");
		if (entryPayerBank != null) {
			String payerBankName = entryPayerBank.getString("name");
			Label entryPayerBankName = (Label) this.getControl("entry_payerbank");
			entryPayerBankName.setText(payerBankName);
		}

		// The format is taken from the pay currency, so the balance is rendered by that currency's
		// rules and not by payeecurrency's.
		Format currencyFormat = CommonHelper
				.getCurrencyFormat(((DynamicObject) parentModel.getValue("entry_paycurrency")));

		// 余额
		BigDecimal entryBalance = (BigDecimal) parentModel.getValue("entry_balance");
		Label entryBalanceLabel = (Label) this.getControl("entry_balance");
		entryBalanceLabel.setText(currencyFormat.format(entryBalance));

		// 付款缴费账户名称
		Label entryAccountNameLabel = (Label) this.getControl("entry_accountname");
		// These three labels get the parent values as text by concatenation, so a null value
		// appears as the word null.
		entryAccountNameLabel.setText(parentModel.getValue("entry_accountname") + "");

		// 收款人账号
		Label entryPayeeAccBankNum = (Label) this.getControl("entry_payeeaccbanknum");
		entryPayeeAccBankNum.setText(parentModel.getValue("entry_payeeaccbanknum") + "");

		// 收款人开户银行
		Label entryPayeeBankName = (Label) this.getControl("entry_payeebankname");
		entryPayeeBankName.setText(parentModel.getValue("entry_payeebankname") + "");

		// Clears the changed flag so the values copied above are not treated as edits on this
		// form.
		this.getModel().setDataChanged(false);

	}

}
