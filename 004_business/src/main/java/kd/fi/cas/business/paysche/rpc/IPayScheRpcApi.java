package kd.fi.cas.business.paysche.rpc;

import java.util.Map;
import java.util.Set;

/**
 * The payment schedule's calls into the cashier, with JSON in and out.
 */
public interface IPayScheRpcApi {

    String pushPayBill(String payInfoListJson);

    String fixPayScheBill(String fixInfoListJson);

    String chargeBack(String chargeBackListJson);

    /**
     * Takes the same charge-back list JSON as chargeBack.
     */
    String deletePayBill(String chargeBackListJson);

    boolean isPartPaymentBySourceBillNo(String sourceBillNo);

    /**
     * The batch form of isPartPaymentBySourceBillNo for several source bill numbers.
     */
    Map<String, Boolean> isPartPaymentBySourceBillNos(Set<String> sourceBillNo);
}
