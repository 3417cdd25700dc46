/*
 * Adds the fields the payment bill change operation needs to the list the platform loads before
 * the operation runs. These include payment channel, settlement, payer account and bank, usage,
 * the entry table with its linked transfer bill id, change status, and the payee bank and location
 * fields. The transaction hook adds no further logic.
 */
package kd.fi.cas.opplugin.xnyos;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @Description 付款单改单操作，预加载所需字段
 */
public class PayBillTransChangeOp extends AbstractOperationServicePlugIn {

    private static Log log = LogFactory.getLog(PayBillTransChangeOp.class);

    @Override
    public void onPreparePropertys(kd.bos.entity.plugin.PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Keys appended here are loaded onto the bills passed to later operation events; anything
        // left out would not be present on those bills.
        List<String> lst = e.getFieldKeys();
        lst.add("paymentchannel");
        lst.add("settletype");
        lst.add("settletnumber");
        lst.add("payeracctbank");
        lst.add("payerbank");
        lst.add("usage");
        lst.add("payeracctcash");
        lst.add("institutioncode");
        lst.add("bizdate");
        lst.add("entry");
        lst.add("changestatus");
        // The dotted key asks for a field on the entry rows rather than on the bill header.
        lst.add("entry.e_transbillid");
        lst.add("recaccbankname");
        lst.add("usage");
        lst.add("payeebanknum");
        lst.add("payeebank");
        lst.add("payeebankname");
        lst.add("reccountry");
        lst.add("recprovince");
        lst.add("reccity");
        lst.add("recbanknumber");
        lst.add("recswiftcode");
        lst.add("recroutingnum");
        lst.add("recothercode");
        lst.add("recbankaddress");
        lst.add("recprovince");
        lst.add("recbanknumber");
        lst.add("institutioncode");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

    }

}
