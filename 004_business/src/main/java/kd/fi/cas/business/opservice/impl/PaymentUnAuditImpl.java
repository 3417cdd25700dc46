/*
 * Lets a payment bill be unaudited only when its billstatus equals the value of
 * BillStatusEnum.AUDIT. Any other status, a null one included, makes validate throw with the
 * payment error code STATUS_CANNOT_UNAUDIT.
 */
package kd.fi.cas.business.opservice.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.fi.cas.business.errorcode.PaymentErrorCode;
import kd.fi.cas.business.opservice.AbstractOpService;
import kd.fi.cas.enums.BillStatusEnum;

/**
 * 付款单反审核实现类
 */
public class PaymentUnAuditImpl extends AbstractOpService {

    @Override
    public List<String> getSelector() {
        // validate reads billstatus; billno is loaded as well.
        List<String> lst = new ArrayList<>(2);
        lst.add("billno");
        lst.add("billstatus");
        return lst;
    }

    @Override
    public void validate(DynamicObject info) throws KDException {
        // 只有已审核的单据可反审核
        if (!BillStatusEnum.AUDIT.getValue().equals(info.getString("billstatus"))) {
            throw new KDBizException(new PaymentErrorCode().STATUS_CANNOT_UNAUDIT());
        }
    }
}
