/*
 * Provides two helpers for refund processing. agentRefund marks one agent pay bill entry as
 * refunded and, unless told otherwise, saves the bill and runs its confirmrefund operation.
 * resetPayAndFeeStatusForRefund sets the status of a fee-sourced payment bill and returns its fee
 * bill with issettle cleared, leaving both unsaved for the caller.
 */
package kd.fi.cas.business.refund;

import java.math.BigDecimal;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.util.EmptyUtil;

public class RefundOpHelper {
    /**
     * 代发单标记退款信息
     *
     * @param billObject
     * @param entryId 退款分录
     * @param refundAmt 退款金额
     * @param description 退款原因
     * @param recBillId 退款单id
     * @param refundType 退款类型
     * @param isBackOp 为true时不保存单据，也不执行确认退款操作
     */
    public static Long agentRefund(DynamicObject billObject, Long entryId, BigDecimal refundAmt, String description, Long recBillId, String refundType, Boolean isBackOp) {
        // Stays 0 when no entry id matches. In that case nothing is marked, but the save and the
        // operation below still run unless isBackOp is true.
        Long sourceEntryId = 0L;
        DynamicObjectCollection entrys = billObject.getDynamicObjectCollection("entry");
        for (DynamicObject entry : entrys) {
            if (entryId.equals(entry.getLong("id"))) {
                entry.set("e_isrefund", true);
                entry.set("e_refundamt", refundAmt);
                entry.set("e_refunddes", description);
                entry.set("refundbillid", recBillId);
                entry.set("refundtype", refundType);
                sourceEntryId = entry.getLong("sourceentryid");
                break;
            }
        }
        // isBackOp must be non-null because it is unboxed here. When it is true the changes stay
        // in memory and the caller must persist them.
        if (!isBackOp) {
            SaveServiceHelper.save(new DynamicObject[]{billObject});
            OperateServiceHelper.execOperate("confirmrefund", "cas_agentpaybill", new Object[]{billObject.getPkValue()}, OperateOption.create());
        }
        return sourceEntryId;
    }

    /**
     * 付款单级联反写状态
     *
     * @param payBill 付款单
     */
    public static DynamicObject resetPayAndFeeStatusForRefund(DynamicObject payBill, String status) {
        String paySourceBillType = payBill.getString("sourcebilltype");
        // Only payment bills sourced from cfm_feebill are touched; any other source returns null
        // and leaves payBill unchanged.
        if (EmptyUtil.isNotEmpty(paySourceBillType) && "cfm_feebill".equals(paySourceBillType)) {
            payBill.set("billstatus", status);
            long feeBillId = payBill.getLong("sourcebillid");
            // The fee bill is loaded fresh and changed only in memory, so saving it is left to the
            // caller.
            DynamicObject feeBill = BusinessDataServiceHelper.loadSingle(feeBillId, "cfm_feebill");
            feeBill.set("issettle", Boolean.FALSE);
            return feeBill;
        }
        return null;
    }
}
