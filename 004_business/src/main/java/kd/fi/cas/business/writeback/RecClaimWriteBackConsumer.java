/*
 * Builds a claim bill's write-back rows for WriteBackConfigInvoker. There is one map per task row,
 * holding the core bill ids, the amount, the operation and the target ids, and all of them go in
 * one list as the single argument.
 */
package kd.fi.cas.business.writeback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.business.writeback.task.WriteBackTask;

/**
 * 认领单(明细为entryentity)反写往来报销单、销售订单的参数组装：任务所带的每条明细一行
 */
public class RecClaimWriteBackConsumer extends WriteBackConfigInvoker {

    @Override
    protected Object[] getInvokeParams(WriteBackTask task) {
        List<Map<String, Object>> disposeData = new ArrayList<>(10);
        Map<String, Object> customParams = task.getCustomParams();
        // info, when present, only supplies the target bill number; without it targetbillno is
        // null.
        DynamicObject info = customParams != null ? (DynamicObject) customParams.get("info") : null;
        List<Object> entryPks = customParams != null ? (List<Object>) customParams.get("entryPks") : null;
        for (DynamicObject entry : task.getEntrys()) {
            // When entryPks is given, only task rows whose pk appears in it produce a row; without
            // it every task row is used.
            if (entryPks != null && !entryPks.contains(entry.getPkValue())) {
                continue;
            }
            Map<String, Object> row = new HashMap<>(16);
            row.put("sourcepk", entry.getLong("e_corebillid"));
            row.put("sourceentrypk", entry.getLong("e_corebillentryid"));
            BigDecimal amount = entry.getBigDecimal("e_receivableamt");
            // 撤销时反写金额取反
            if (WriteBackOperateEnum.CANCELRECEIVE == task.getOperation()
                    || WriteBackOperateEnum.UNSUBMIT == task.getOperation()) {
                // For example, a receivable of 100 is written back as -100; every other operation
                // sends the amount as stored.
                amount = amount.negate();
            }
            row.put("amount", amount);
            row.put("corebilltype", entry.getString("e_corebilltype"));
            row.put("corebillno", entry.getString("e_corebillno"));
            row.put("corebillid", entry.getLong("e_corebillid"));
            row.put("operation", task.getOperation().getValue());
            row.put("targetentrypk", entry.getPkValue());
            // Every row gets the task's single billPk as its target pk.
            row.put("targetpk", task.getBillPk());
            row.put("targetbilltype", task.getEntityKey());
            row.put("targetbillno", info != null ? info.getString("billno") : null);
            disposeData.add(row);
        }
        return new Object[]{disposeData};
    }
}
