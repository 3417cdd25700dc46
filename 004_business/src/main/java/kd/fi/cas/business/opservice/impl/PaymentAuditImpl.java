/*
 * Checks a payment bill before audit: the bill must be in submitted status, and when an entrusting
 * organization is set, the push rule between payment bills is checked through CasBotpHelper.
 * getSelector names the fields that are loaded for the checks and the base processing, and process
 * adds nothing to the inherited behaviour.
 */
package kd.fi.cas.business.opservice.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.fi.cas.business.errorcode.BillErrorCode;
import kd.fi.cas.business.errorcode.PaymentErrorCode;
import kd.fi.cas.business.opservice.AbstractOpService;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;

/**
 * 付款单审核实现类
 *
 */
public class PaymentAuditImpl extends AbstractOpService {
    @Override
    public List<String> getSelector() {
        List<String> lst = new ArrayList<>(18);

        lst.add("billno");

        lst.add("billstatus");
        lst.add("sourcetype");
        lst.add("sourcebilltype");
        lst.add("sourcebillid");
        lst.add("payeeformid");
        lst.add("payee");
        lst.add("entrustorg");

        lst.add("payeetype");
        lst.add("payee");
        lst.add("entry.e_paymenttype");
        lst.add("paymentchannel");
        lst.add("payee");
        lst.add("payeename");
        lst.add("payeetype");
        lst.add("entry");
        lst.add("e_settledamt");
        lst.add("e_unsettledamt");
        lst.add("e_payableamt");
        return lst;
    }

    @Override
    public void validate(DynamicObject info) throws KDException {
        // 校验1:业务状态为'提交'状态的单据可审核
        String billStatus = info.getString("billstatus");
        if (!billStatus.equals(BillStatusEnum.SUBMIT.getValue())) {
            throw new KDBizException(new PaymentErrorCode().STATUS_CANNOT_AUDIT());
        }
        DynamicObject entrustorg = info.getDynamicObject("entrustorg");
        // Only bills with a non-empty entrustorg trigger the push-rule check, and the message
        // passed is the one for an entrusted bill that cannot be pushed.
        if(!CasHelper.isEmpty(entrustorg)){
            CasBotpHelper.checkPushMsg("cas_paybill", "cas_paybill",new BillErrorCode().WTBILL_CANNOT_PUSH().getMessage());
        }
    }

    @Override
    public void process(DynamicObject info) throws KDException {
        // Processing is left entirely to the base class.
        super.process(info);
    }
}
