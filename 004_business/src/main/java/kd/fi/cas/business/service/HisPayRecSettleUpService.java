/*
 * Upgrades historical payment and receipt bills whose settlement status is a single blank. It
 * derives header settled and unsettled totals, and a status, from each bill's entry lines.
 * payRecSettleDataUp runs the payment pass and then the receipt pass, and reports the outcome as
 * JSON. Each pass counts the blank rows once with raw SQL, then loads bills in id order in batches
 * of 2000, each batch in its own new transaction. updateInfo is shared by both passes and only
 * changes the loaded objects; the caller saves them.
 */
package kd.fi.cas.business.service;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.dao.RpcResult;
import kd.fi.cas.enums.RpcResultStatusCode;

/**
 * 付款单、收款单结算状态升级服务类
 *
 */
public class HisPayRecSettleUpService {
    private static final Log LOGGER = LogFactory.getLog(HisPayRecSettleUpService.class);
    
    /**
     * Batch failures are caught and logged inside each pass, so only errors outside the batch
     * loop, such as from the count query, reach this catch. Such an error during the payment pass
     * stops the receipt pass from running. The result is serialized whether or not an error was
     * recorded.
     */
    public String payRecSettleDataUp() {
        RpcResult result = new RpcResult();
        try {
            updatePaymentDate();
            updateRecDate();
        } catch (Exception e) {
            result.setStatusCode(RpcResultStatusCode.ERROR);
            result.setMessage(e.getMessage());
        }
        return JSON.toJSONString(result);
    }

    /**
     * 更新付款单结算状态信息
     */
    private static void updatePaymentDate() {
        //统计数量
        String sql = "SELECT COUNT(1) as cnt FROM T_CAS_PaymentBill_e where fsettlestatus =' '";

        DataSet countDataSet=DB.queryDataSet("query_updatePaymentDate", DBRouteConst.cas,sql);
        if(countDataSet.hasNext()){
            Row countData=countDataSet.next();
            Long count = countData.getLong("cnt");
            int patchSize = 2000;
            // Ceiling division: a count of 4500 gives 4500/2000 = 2, plus 1 for the remainder of
            // 500, so 3 batches. A count of 0 gives no batches, so nothing is loaded. The count is
            // taken once, so the number of batches is fixed before any bill is updated.
            int patchCount = (int) (count / patchSize);
            patchCount = count % patchSize == 0L ? patchCount : patchCount + 1;
            Long lastId = null;
            for (int i = 0; i < patchCount; i++) {
                // Each batch commits or rolls back on its own; a failed batch is logged and the
                // loop moves on to the next one.
                try (TXHandle tx = TX.requiresNew()) {
                    try {
                        String selectPro = "id,settlestatus,unsettleamount,unsettleamountbase,settleamount,settleamountbase,entry,entry.e_settledamt,entry.e_settledlocalamt,entry.e_unsettledamt,entry.e_unsettledlocalamt";
                        QFilter qFilter = new QFilter("settlestatus", "=", " ");
                        // The offset stays 0 because each load starts after the last id of the
                        // previous batch, so bills that stay blank are not loaded again.
                        QFilter[] filters = lastId == null ? new QFilter[]{qFilter} : new QFilter[]{qFilter, new QFilter("id", ">", lastId)};
                        DynamicObject[] payBillDts = BusinessDataServiceHelper.load("cas_paybill", selectPro, filters, "id asc", 0, patchSize);
                        if (payBillDts.length > 0) {
                            // lastId advances as soon as the load returns, before the update and
                            // save. If the save then fails, the rolled-back bills are not picked
                            // up again by later batches in this run.
                            lastId = payBillDts[payBillDts.length - 1].getLong("id");
                        }
                        updateInfo(payBillDts);
                        SaveServiceHelper.save(payBillDts);
                    } catch (Exception e) {
                        // 标记事务回滚
                        tx.markRollback();
                        LOGGER.error("批量更新付款单结算状态信息失败。", e);
                    }
                }
            }
        }
    }

    /**
     * 更新收款单结算状态信息
     */
    private static void updateRecDate() {
        //统计数量
        String sql = "SELECT COUNT(1) as cnt FROM T_CAS_ReceivingBill_e where fsettlestatus =' '";
        DataSet countDataSet=DB.queryDataSet("query_updateRecDate", DBRouteConst.cas,sql);
        if(countDataSet.hasNext()){
            Row countData=countDataSet.next();
            Long count = countData.getLong("cnt");
            int patchSize = 2000;
            int patchCount = (int) (count / patchSize);
            patchCount = count % patchSize == 0L ? patchCount : patchCount + 1;
            LOGGER.info("[HisRecSettleUpgrade]收款单结算状态数据升级，批次数：{}。", patchCount);
            Long lastId = null;
            // Same batching, paging and rollback rules as the payment pass, with the batch total
            // and each batch number logged.
            for (int i = 0; i < patchCount; i++) {
                LOGGER.info("[HisRecSettleUpgrade]收款单结算状态数据升级，当前页数：{}。", i + 1);
                try (TXHandle tx = TX.requiresNew()) {
                    try {
                        String selectPro = "id,settlestatus,unsettleamount,unsettleamountbase,settleamount,settleamountbase,entry,entry.e_settledamt,entry.e_settledlocalamt,entry.e_unsettledamt,entry.e_unsettledlocalamt";
                        QFilter qFilter = new QFilter("settlestatus", "=", " ");
                        QFilter[] filters = lastId == null ? new QFilter[]{qFilter} : new QFilter[]{qFilter, new QFilter("id", ">", lastId)};
                        DynamicObject[] recBillDts = BusinessDataServiceHelper.load("cas_recbill", selectPro, filters, "id asc", 0, patchSize);
                        if (recBillDts.length > 0) {
                            lastId = recBillDts[recBillDts.length - 1].getLong("id");
                        }
                        updateInfo(recBillDts);
                        SaveServiceHelper.save(recBillDts);
                    } catch (Exception e) {
                        // 标记事务回滚
                        tx.markRollback();
                        LOGGER.error("批量更新收款单结算状态信息失败。", e);
                    }
                }
            }
        }
    }

    /**
     * 更新收付款单结算状态信息
     */
    private static void updateInfo(DynamicObject[] BillDts) {
        // Sums the four entry amounts for each bill and writes the sums to the header fields. A
        // null entry amount makes BigDecimal.add throw, which rolls back the whole batch in the
        // caller.
        for (DynamicObject BillDt : BillDts) {
            DynamicObjectCollection entryCol=BillDt.getDynamicObjectCollection("entry");
            BigDecimal settledamt=BigDecimal.ZERO;
            BigDecimal settledlocalamt=BigDecimal.ZERO;
            BigDecimal unsettledamt=BigDecimal.ZERO;
            BigDecimal unsettledlocalamt=BigDecimal.ZERO;
            for (DynamicObject entry : entryCol) {
                settledamt=settledamt.add(entry.getBigDecimal("e_settledamt"));
                settledlocalamt=settledlocalamt.add(entry.getBigDecimal("e_settledlocalamt"));
                unsettledamt=unsettledamt.add(entry.getBigDecimal("e_unsettledamt"));
                unsettledlocalamt = unsettledlocalamt.add(entry.getBigDecimal("e_unsettledlocalamt"));
            }
            BillDt.set("settleamount",settledamt);
            BillDt.set("settleamountbase",settledlocalamt);
            BillDt.set("unsettleamount",unsettledamt);
            BillDt.set("unsettleamountbase",unsettledlocalamt);
            // Settled 100 with unsettled 0 gives settled, 60 and 40 gives partsettle, and 0 and
            // 100 gives unsettle. The three conditions do not overlap, so at most one applies.
            // When both totals are zero, or either is negative, settlestatus keeps its blank
            // value, but later batches skip the bill by id.
            if(settledamt.compareTo(BigDecimal.ZERO)>0&&unsettledamt.compareTo(BigDecimal.ZERO)==0){
                BillDt.set("settlestatus","settled");
            }
            if(settledamt.compareTo(BigDecimal.ZERO)>0&&unsettledamt.compareTo(BigDecimal.ZERO)>0){
                BillDt.set("settlestatus","partsettle");
            }
            if(settledamt.compareTo(BigDecimal.ZERO)==0&&unsettledamt.compareTo(BigDecimal.ZERO)>0){
                BillDt.set("settlestatus","unsettle");
            }
        }
    }
}
