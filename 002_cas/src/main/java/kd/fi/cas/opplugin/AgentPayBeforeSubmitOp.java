/*
 * Prepares the submit operation of cas_agentpaybill bills. It asks for payee, payer bank,
 * settlement, exchange-rate, payment-quotation and booking-date fields, plus the helper's selector
 * fields and every property of the "entry" entry. It then registers a submit validator and a
 * payee-type validator. A field that either validator reads should be added to the list here.
 */
package kd.fi.cas.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.cas.business.opservice.helper.AgentPayServiceHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.validator.AgentPayBillSubmitAndBeforeValidator;
import kd.fi.cas.validator.PayeeTypeEnableValidator;

/**
 * @Description 指令提交操作前参数处理
 */
public class AgentPayBeforeSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Keys are appended to the platform's own list, so adding a key that is already present
        // only repeats it.
        List<String> lst = e.getFieldKeys();
        lst.add("payee");
        lst.add("payeracctbank");
        lst.add("settletype");
        lst.add("exratedate");
        lst.add("exratetable");
        lst.add("exchangerate");
        lst.add("basecurrency");
        lst.add("currency");
        lst.add("payquotation");
        lst.add("dpexchangerate");
        lst.add("dpcurrency");
        lst.add("dpexratedate");
        lst.add("dpexratetable");
        lst.add("dppayquotation");
        lst.add("agreedrate");
        lst.add("agreedquotation");
        lst.add("entry.payee");
        lst.add("payeetypelist");
        lst.add("payeetype");
        lst.add("bookdate");
        lst.add("entry.e_bookdate");
        lst.add("sourcebilltype");

        // Adds every field that AgentPayServiceHelper.getSelector returns, which can overlap with
        // the keys listed above.
        lst.addAll(AgentPayServiceHelper.getSelector());
        lst.add("paymentchannel");
        lst.add("e_remark");

        // Entry properties come from the cas_agentpaybill metadata, so new fields on "entry" are
        // loaded without editing this list.
        lst.addAll(EntityPropertyHelper.getEntryPropertys("cas_agentpaybill", "entry"));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AgentPayBillSubmitAndBeforeValidator());
        // The payee-type check is bound to the cas_agentpaybill entity by name.
        e.addValidator(new PayeeTypeEnableValidator("cas_agentpaybill"));
    }

}
