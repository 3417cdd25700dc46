/*
 * Marks payment bills as refunded during a refund or transfer-refund operation and links each one
 * to the receipt bill whose id arrives in the "rebillid" operation option. onPreparePropertys
 * loads the source type and entry refund fields, and onAddValidators adds two validators that run
 * before the transaction. beginOperationTransaction acts only when the "billtype" option is
 * "cas_paybill". For each bill it saves the refund status, records the receipt-to-payment relation
 * and updates the receipt bill through saveRecBill. It then queues write-back tasks that carry the
 * full-refund flag saveRecBill worked out.
 */
package kd.fi.cas.opplugin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.writeback.PaymentDisposeConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.validator.MainTransferValidator;
import kd.fi.cas.validator.ReceivingBillRefundValidator;

/**
 * 退款、转单退款操作插件
 */
public class RefundOrRenoteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These keys make the values load on the bills; beginOperationTransaction reads
        // sourcebilltype and saveRecBill sums e_refundamt.
        List<String> lst = e.getFieldKeys();
        lst.add("sourcebilltype");
        lst.add("e_refundamt");
        lst.add("e_refunddes");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        List<AbstractValidator> validators = e.getValidators();
        validators.add(new ReceivingBillRefundValidator());
        validators.add(new MainTransferValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Read once for all bills; Long.valueOf below throws NumberFormatException if the option
        // is absent or not numeric.
        String rebillid = this.getOption().getVariableValue("rebillid");
        // 单据类型为付款单时处理
        if ("cas_paybill".equals(this.getOption().getVariableValue("billtype"))) {
            for (DynamicObject bill : dataEntities) {
                bill.set("billstatus", BillStatusEnum.REFUND.getValue());
                // 关联单据下游为付款单，上游为收款单
                SaveServiceHelper.save(new DynamicObject[]{bill});
                CasBotpHelper.saveRelation("cas_recbill", Long.valueOf(rebillid), "cas_paybill", (Long) bill.getPkValue());
                // saveRecBill fills this map with "isfullrefund", so it must run before both
                // write-back tasks are queued.
                Map<String, Object> param = new HashMap();
                //  获取是否是全额退款
                saveRecBill(Long.valueOf(rebillid), bill, param);
                // Each bill gets two tasks sharing the same param: one aimed at the bill's own
                // source bill type and one at ap_settle.
                WriteBackTaskHelper.addRealtimeTask(bill, bill.getString("sourcebilltype"), WriteBackOperateEnum.REFUND, PaymentDisposeConsumer.class, param);
                WriteBackTaskHelper.addRealtimeTask(bill, "ap_settle", WriteBackOperateEnum.REFUND, PaymentDisposeConsumer.class, param);
            }
        }
    }

    /**
     * Loads the receipt bill, sets isrefund, and sums e_refundamt over every payment entry. Full
     * refund holds only when that sum equals actpayamt by compareTo, so scale is ignored and
     * 100.00 matches 100. Example: entries 60 and 40 against actpayamt 100 give true, and 60 alone
     * gives false. The same flag goes into param and onto the receipt bill before it is saved.
     */
    private void saveRecBill(Long rebillid, DynamicObject bill, Map<String, Object> param) {
        DynamicObject recbill = BusinessDataServiceHelper.loadSingle(rebillid, "cas_recbill");
        recbill.set("isrefund", true);
        BigDecimal actpayamt = bill.getBigDecimal("actpayamt");
        DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
        BigDecimal refundAmt = BigDecimal.ZERO;
        for (DynamicObject dynamicObject : entry) {
            refundAmt = refundAmt.add(dynamicObject.getBigDecimal("e_refundamt"));
        }
        param.put("isfullrefund", refundAmt.compareTo(actpayamt) == 0);
        recbill.set("isfullrefund", refundAmt.compareTo(actpayamt) == 0);
        SaveServiceHelper.save(new DynamicObject[]{recbill});
    }

}
