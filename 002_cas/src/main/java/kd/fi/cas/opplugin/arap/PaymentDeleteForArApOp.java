/*
 * Runs follow-up work after payment bills are deleted, in two independent steps. First it queues a
 * CANCELPAY write-back to ap_settle for the payment apply bills behind part-payment hot-account
 * bills. Then it passes bills sourced from ap_payapply to the AP service ApPayApplyCloseService.
 * Any exception from either step is only logged, never rethrown, and a failure in the first step
 * skips the second.
 */
package kd.fi.cas.opplugin.arap;

import java.util.Arrays;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cas.business.writeback.PaymentDisposeConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.HotAccountEnum;
import kd.fi.cas.helper.CasHelper;

/**
 * 付款单删除后执行操作
 */
public class PaymentDeleteForArApOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(PaymentDeleteForArApOp.class);

    /**
     * 事务成功结束后，完成服务端后续业务处理
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        try {
            DynamicObject[] payBills = e.getDataEntities();
            //来源单据ids(应付)
            Long[] sourceIds = Arrays.stream(payBills).parallel()
                    .filter(bill -> Objects.nonNull(bill.getDynamicObject("paymenttype"))
                            && bill.getDynamicObject("paymenttype").getBoolean("ispartpayment")
                            && HotAccountEnum.HOTBILL.getValue().equals(bill.getString("hotaccount")))
                    .map(bill -> bill.getLong("sourcebillid"))
                    .toArray(Long[]::new);
            //修改有预付款的收付款申请单的写回操作
            if (!CasHelper.isEmpty(sourceIds)) {
                // One batched load for all collected ids, after which each loaded apply bill gets
                // its own realtime task.
                DynamicObject[] sourceBills = BusinessDataServiceHelper.load(sourceIds, MetadataServiceHelper.getDataEntityType("cas_payapplybill"));
                for (DynamicObject bill : sourceBills) {
                    WriteBackTaskHelper.addRealtimeTask(bill, "ap_settle", WriteBackOperateEnum.CANCELPAY, PaymentDisposeConsumer.class);
                }
            }
            // 关闭来源为付款申请的单据
            DynamicObject[] applyPayBills = Arrays.stream(payBills).filter(dy -> "ap_payapply".equals(dy.getString("sourcebilltype"))).toArray(DynamicObject[]::new);
            if (applyPayBills.length > 0) {
                DispatchServiceHelper.invokeBizService("fi", "ap", "ApPayApplyCloseService", "disposePayApplySrcBill", new Object[]{applyPayBills});
            }
        } catch (Exception ee) {
            logger.error(ee);
        }
    }
}
