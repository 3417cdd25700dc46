/*
 * Checks a payment bill before unsubmit: after the base validation, only a bill in submitted
 * status passes, and any other bill gets a KDBizException. The field list comes from
 * FilledRegisterHelper, and process keeps the base behaviour.
 */
package kd.fi.cas.business.opservice.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.fi.cas.business.errorcode.AgentPayErrorCode;
import kd.fi.cas.business.helper.FilledRegisterHelper;
import kd.fi.cas.business.opservice.AbstractOpService;
import kd.fi.cas.enums.BillStatusEnum;

/**
 * 付款单反提交实现类
 *
 */
public class PaymentUnSubmitImpl extends AbstractOpService {

    @Override
    public List<String> getSelector() {
        return FilledRegisterHelper.payUnSubmitPropertys();
    }

    @Override
    public void validate(DynamicObject info) throws KDException {
        super.validate(info);

        String billStatus = info.getString("billstatus");
        // The constant is the receiver, so a null status fails with the unsubmit error rather than
        // a null pointer.
        if (!BillStatusEnum.SUBMIT.getValue().equals(billStatus)) {
            throw new KDBizException(new AgentPayErrorCode().STATUS_CANNOT_UNSUBMIT());
        }
    }


    @Override
    public void process(DynamicObject info) throws KDException {
        super.process(info);
    }
}
