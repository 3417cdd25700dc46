/*
 * Handles the submit of receiving bills. It loads the header, entry and currency fields that
 * submit needs and adds a payee-type validator for cas_recbill. Inside the operation transaction
 * it locks the write-off amounts of the submitted bills through ArApRecHelper. Field loading and
 * validator setup are done in their own hooks before the transaction hook runs.
 */
package kd.fi.cas.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.cas.business.arap.ArApRecHelper;
import kd.fi.cas.validator.PayeeTypeEnableValidator;

public class ReceivingBillBeforeSubmitOp  extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PayeeTypeEnableValidator("cas_recbill"));
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> lst = e.getFieldKeys();
        lst.add("billstatus");
        lst.add("biztype");
        lst.add("sourcebilltype");
        lst.add("billno");
        lst.add("bizdate");
        lst.add("receivingtype");
        lst.add("payertype");
        lst.add("org");
        lst.add("currency");
        lst.add("exchangerate");
        lst.add("actrecamt");
        lst.add("localamt");
        lst.add("sourcebilltype");
        lst.add("isagent");

        lst.add("biztype");
        lst.add("accountbank");
        lst.add("accountcash");
        lst.add("settletype");
        lst.add("payeebank");
        lst.add("inneraccount");
        lst.add("org");
        lst.add("payer");


        // Entry-level keys load the entry collection with its source bill and entry ids and its
        // actual, local, locked, unlocked and receivable amounts.
        lst.add("entry");
        lst.add("e_sourcebillentryid");
        lst.add("e_actamt");
        lst.add("e_localamt");
        lst.add("realreccompany");

        // The dotted key loads the amount precision of the referenced currency along with the
        // bill.
        lst.add("currency.amtprecision");
        lst.add("sourcetype");
        lst.add("e_lockAmt");
        lst.add("e_unlockAmt");
        lst.add("e_receivableamt");
        lst.add("e_sourcebillid");
        lst.add("confirmlogo");
    }

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		//提交，锁定核销金额
		DynamicObject[] entities = e.getDataEntities();
		// This runs inside the operation transaction, so the amount lock is committed or rolled
		// back together with the submit itself.
		ArApRecHelper.lockEntryAmtForApBill(entities);
	}
}
