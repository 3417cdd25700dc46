/*
 * Upgrade service that fills the different-currency payment fields on existing payment bills
 * (cas_paybill) and agent payment bills (cas_agentpaybill) whose isdiffcur is not "1".
 * beforeExecuteSqlWithResult hands a PaybillDataUp runnable to ThreadPools.executeOnce, which
 * updates payment bills first and agent bills second. Each bill gets isdiffcur "0" and an agreed
 * rate of 1. Its dp* fields are copied from the bill's own currency, exchange rate and amounts, so
 * the payment side equals the bill side. Updates are written in batches of 5000, and each of the
 * two steps catches and logs its own errors.
 */
package kd.fi.cas.business.task;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * 异币种支付历史数据升级
 */
public class DiffPayHisDataUpService implements IUpgradeService {

    /**
     * 日志工具类
     */
    private static final Log logger = LogFactory.getLog(DiffPayHisDataUpService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName){
        UpgradeResult result = new UpgradeResult();
        // The result is marked "warning" level from the start. Success is set to false only by an
        // exception thrown while handing off the runnable.
        result.setEl("warning");
        try{
            result.setLog(ResManager.loadKDString("开始异币种支付历史数据升级。", "DiffPayHisDataUpService_0", "fi-cas-business"));
            // Errors inside the runnable are caught and logged by payBillUp and agentBillUp, so
            // they never reach the catch below.
            ThreadPools.executeOnce(DiffPayHisDataUpService.class.getName(), new PaybillDataUp());
            result.setLog(ResManager.loadKDString("异币种支付历史数据已升级完成。", "DiffPayHisDataUpService_1", "fi-cas-business"));
        } catch(Exception e){
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
        }
        return result;
    }

    /**
     * The class is a static nested class, so it holds no reference to the service instance.
     */
    static class PaybillDataUp implements Runnable {

        @Override
        public void run() {
            // The two steps are independent: if payBillUp fails, the error is logged there and
            // agentBillUp still runs.
            payBillUp();
            agentBillUp();
        }

        private void payBillUp() {
            try {
                // Bills whose isdiffcur is "1" are excluded from the load, so their dp* values are
                // left as they are.
                DynamicObject[] payBills = BusinessDataServiceHelper.load("cas_paybill", String.join(",",
                        "isdiffcur", "dpcurrency", "dpexchangerate", "dpamt", "dplocalamt", "agreedrate", "currency", "exchangerate", "actpayamt",
                        "localamt", "dpexratetable", "dpexratedate", "exratetable", "exratedate"
                ), new QFilter[]{new QFilter("isdiffcur", "!=", "1")});
                if (payBills == null || payBills.length == 0) {
                    return;
                }
                List<DynamicObject> upBills = new ArrayList<>(payBills.length);
                for (DynamicObject payBill : payBills) {
                    // A new object of the same entity type carries only the primary key and the
                    // fields being filled in, not the full loaded bill.
                    DynamicObject upBill = new DynamicObject(EntityMetadataCache.getDataEntityType("cas_paybill"));
                    upBill.set("id", payBill.getPkValue());
                    upBill.set("isdiffcur", "0");
                    upBill.set("agreedrate", BigDecimal.ONE);
                    DynamicObject currency = payBill.getDynamicObject("currency");
                    if (currency != null) {
                        // If the bill has no currency, dpcurrency is left unset.
                        upBill.set("dpcurrency", currency.getPkValue());
                    }
                    upBill.set("dpexchangerate", payBill.getBigDecimal("exchangerate"));
                    upBill.set("dpamt", payBill.getBigDecimal("actpayamt"));
                    upBill.set("dplocalamt", payBill.getBigDecimal("localamt"));
                    DynamicObject exratetable = payBill.getDynamicObject("exratetable");
                    if (exratetable != null) {
                        upBill.set("dpexratetable", exratetable.getPkValue());
                    }
                    upBill.set("dpexratedate", payBill.getDate("exratedate"));
                    upBills.add(upBill);
                    // The list is cleared after each flush, so this fires at every 5000th bill.
                    // For example, 12,345 bills are saved as 5000, then 5000, then the remaining
                    // 2345 after the loop.
                    if (upBills.size() % 5000 == 0) {
                        SaveServiceHelper.update(upBills.toArray(new DynamicObject[upBills.size()]));
                        upBills.clear();
                    }
                }
                if (upBills.size() > 0) {
                    SaveServiceHelper.update(upBills.toArray(new DynamicObject[upBills.size()]));
                }
            } catch (Exception e){
                // Batches saved before an error stay saved, and the rest of this table is skipped.
                logger.error("PaybillDataUp payBillUp error : ", e);
            }
        }

        private void agentBillUp() {
            try {
                // This works the same as payBillUp, except the amount comes from actpayamount and
                // no rate table or rate date is copied.
                DynamicObject[] agentBills = BusinessDataServiceHelper.load("cas_agentpaybill", String.join(",",
                        "isdiffcur", "dpcurrency", "dpexchangerate", "dpamt", "dplocalamt", "agreedrate", "currency", "exchangerate", "actpayamount",
                        "localamt"
                ), new QFilter[]{new QFilter("isdiffcur", "!=", "1")});
                if (agentBills == null || agentBills.length == 0) {
                    return;
                }
                List<DynamicObject> upBills = new ArrayList<>(agentBills.length);
                for (DynamicObject agentBill : agentBills) {
                    DynamicObject upBill = new DynamicObject(EntityMetadataCache.getDataEntityType("cas_agentpaybill"));
                    upBill.set("id", agentBill.getPkValue());
                    upBill.set("isdiffcur", "0");
                    upBill.set("agreedrate", BigDecimal.ONE);
                    DynamicObject currency = agentBill.getDynamicObject("currency");
                    if (currency != null) {
                        upBill.set("dpcurrency", currency.getPkValue());
                    }
                    upBill.set("dpexchangerate", agentBill.getBigDecimal("exchangerate"));
                    upBill.set("dpamt", agentBill.getBigDecimal("actpayamount"));
                    upBill.set("dplocalamt", agentBill.getBigDecimal("localamt"));
                    upBills.add(upBill);
                    if (upBills.size() % 5000 == 0) {
                        SaveServiceHelper.update(upBills.toArray(new DynamicObject[upBills.size()]));
                        upBills.clear();
                    }
                }
                if (upBills.size() > 0) {
                    SaveServiceHelper.update(upBills.toArray(new DynamicObject[upBills.size()]));
                }
            } catch (Exception e){
                logger.error("PaybillDataUp agentBillUp error : ", e);
            }
        }

    }

}
