/*
 * Prepares the audit of receiving bills. It asks the platform to load the bill status, number,
 * payer, payer name and receiving type fields, and registers a receiving-bill audit validator for
 * the operation.
 */
package kd.fi.cas.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.cas.validator.ReceivingBillAuditValidator;

public class ReceivingBillAuditOp extends AbstractOperationServicePlugIn{

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> lst = e.getFieldKeys();
		lst.add("billstatus");

		lst.add("billno");
		lst.add("payer");

		lst.add("payername");
		lst.add("receivingtype");
	}
	
	
	@Override
	public void onAddValidators(final AddValidatorsEventArgs e) {
		ReceivingBillAuditValidator validator = new ReceivingBillAuditValidator();
		// The validator is bound to cas_recbill so that its checks run against receiving-bill
		// data.
		validator.setEntityKey("cas_recbill");
		e.addValidator(validator);
		super.onAddValidators(e);
	}

}
