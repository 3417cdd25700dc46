package kd.fi.cas.business.paysche.serive;

import java.util.List;

import kd.fi.cas.business.paysche.bean.ChargeBackInfo;
import kd.fi.cas.business.paysche.bean.PayRpcResult;
import kd.fi.cas.business.paysche.bean.PayScheFixInfo;
import kd.fi.cas.business.paysche.bean.PayScheFixResult;
import kd.fi.cas.business.paysche.bean.PaySchePayInfo;

/**
 * Payment by schedule: schedules are pushed to payment bills, checked against them, charged back
 * and their payment bills deleted.
 */
public interface IPayScheService {

    List<PayRpcResult> pushPayBill(List<PaySchePayInfo> payInfoList);

    List<PayScheFixResult> fixPayScheBill(List<PayScheFixInfo> fixInfoList);

    /**
     * Charge back and deletion answer with one result for the whole list, while push and fix
     * return a list.
     */
    PayRpcResult chargeBack(List<ChargeBackInfo> chargeBackInfoList);

    PayRpcResult deletePayBill(List<ChargeBackInfo> chargeBackInfoList);
}
