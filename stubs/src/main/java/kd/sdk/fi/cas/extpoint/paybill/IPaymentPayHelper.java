// Stand-in for the host platform: IPaymentPayHelper, the extension point that replaces the pay date of payment and agent-pay bills.
package kd.sdk.fi.cas.extpoint.paybill;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public interface IPaymentPayHelper {

    Date getPaymentPayDate(DynamicObject payBill);

    Date getAgentPayBillPayDate(DynamicObject agentPayBill);
}
