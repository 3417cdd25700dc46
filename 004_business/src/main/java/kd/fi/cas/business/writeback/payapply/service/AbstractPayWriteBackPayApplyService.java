/*
 * Serves as the base for services that write payment results back onto a payment application bill
 * and its cas_payinfo entry rows. writeBack is an empty hook for the concrete service chosen by
 * the factory. setHeadStatus derives head-level status and flags from the entry rows. setPartPay
 * recomputes part-payment and paid status, but only for bills allowing partial payment. msgNotice
 * reads paidstatus, which setHeadStatus writes, so it must run after the status methods for the
 * notice to reflect the new status.
 */
package kd.fi.cas.business.writeback.payapply.service;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.helper.PayApplyBillHelper;
import kd.fi.cas.enums.PayApplyPayStatusEnum;
import kd.fi.cas.enums.PayStatusEnum;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.payment.PaymentPayHelper;
import kd.fi.cas.result.PayApplyStatusResult;

public abstract class AbstractPayWriteBackPayApplyService {

    private static final Log LOGGER = LogFactory.getLog(AbstractPayWriteBackPayApplyService.class);

    public AbstractPayWriteBackPayApplyService() {
    }

    /**
     * This empty default does nothing; PayWriteBackPayApplyService calls it on the instance the
     * factory returns.
     */
    public void writeBack() {

    }

    public void setHeadStatus(DynamicObject payApplyData) {
        PayApplyStatusResult headStatus = PayApplyBillHelper.getHeadStatus(payApplyData.getDynamicObjectCollection("cas_payinfo"));
        PayApplyPayStatusEnum payHeadStatus = headStatus.getPayStatus();
        // The flags below are stored as the strings "1" and "0", not as booleans.
        payApplyData.set("paidstatus", payHeadStatus.getValue());
        payApplyData.set("backbillflag", headStatus.getBackBillFlag() ? "1" : "0");
        payApplyData.set("partpaysche", headStatus.getPartPaySchFlag() ? "1" : "0");
        payApplyData.set("partpay", headStatus.getPartPayFlag() ? "1" : "0");
    }

    public void setPartPay(DynamicObject payApplyData) {
        boolean isPartPayment = payApplyData.getBoolean("ispartpayment");
        // A bill without ispartpayment is returned unchanged, so its part-pay and paid fields are
        // not touched here.
        if (!isPartPayment) {
            return;
        }

        DynamicObjectCollection payInfoEntry = payApplyData.getDynamicObjectCollection("cas_payinfo");

        // 获取全部付款中或全部失败状态，判断是否有部分付款
        boolean isPartPay = false;
        Set<String> status = new HashSet<>(16);
        Set<String> paidStatus = new HashSet<>(16);
        boolean existReject = false;
        // This is computed once for the whole entry; when it is true, every row counts as success
        // whatever its own status.
        boolean isPayInfoAllPaid = PayApplyBillHelper.isPayInfoAllPaid(payInfoEntry);

        for (DynamicObject payInfo : payInfoEntry) {
            BigDecimal entryPaid = payInfo.getBigDecimal("entry_paidamount");
            String entryPayStatus = payInfo.getString("entry_paystatus");
            // Payment-side statuses are translated to pay-apply values, and any other status
            // passes through unchanged.
            if (PayStatusEnum.PAYMENTSUCCESS.getValue().equals(entryPayStatus) || isPayInfoAllPaid) {
                entryPayStatus = PayApplyPayStatusEnum.SUCCESS.getValue();
            } else if (PayStatusEnum.NOTPAYING.getValue().equals(entryPayStatus)) {
                entryPayStatus = PayApplyPayStatusEnum.NOTPAYING.getValue();
            }
            // Any row with a non-zero paid amount marks the bill as part paid, for example 0, 200
            // and 0 gives true.
            if (BigDecimal.ZERO.compareTo(entryPaid) != 0) {
                isPartPay = true;
            }
            boolean isValid = payInfo.getBoolean("entry_invalid");
            // Rows whose entry_invalid is true stay out of paidStatus but still count in status
            // and set existReject.
            if (!isValid) {
                paidStatus.add(entryPayStatus);
            } else {
                existReject = true;
            }
            status.add(entryPayStatus);
        }
        PaymentPayHelper.setPartPay(payApplyData, status, isPartPay, existReject);
        PaymentPayHelper.setPaidStatus(payApplyData, paidStatus);
    }

    public void msgNotice(DynamicObject payApplyData) {

        Object payStatus = payApplyData.get("paidstatus");
        // The notice fires only when paidstatus equals the success value; any other value,
        // including null, sends nothing.
        if (PayApplyPayStatusEnum.SUCCESS.getValue().equals(payStatus)) {
            LOGGER.info("付款申请单付款成功-消息推送");
            OperateServiceHelper.execOperate("paysuccess_notice", "cas_payapplybill", new DynamicObject[]{payApplyData}, OperateOption.create());
        }
    }
}
