/*
 * Builds write-back rows for WriteBackConfigInvoker when payment bills are saved or submitted.
 * Each payment row becomes one map holding the caller's custom parameters, its bill, the
 * operation, the source and target ids and the payable amount. getInvokeParams wraps the rows of
 * one task, and getInvokeParamsList merges the rows of all tasks into one list. Bills come from
 * the custom parameters when given there; otherwise they are loaded by id.
 */
package kd.fi.cas.business.writeback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.writeback.task.WriteBackTask;
import kd.fi.cas.util.EmptyUtil;

/**
 * 付款单保存/提交时反写来源单据的参数组装：每条付款明细一行，
 * 带上付款单本身(info)和调用方给的参数(付款排程释放信息、退单原因等)
 */
public class PaymentSaveOrSubmitWriteBackConsumer extends WriteBackConfigInvoker {

    @Override
    protected Object[] getInvokeParams(WriteBackTask task) {
        // The row list is the single invoke argument; bills without rows add nothing to it.
        return new Object[]{buildRows(task)};
    }

    @Override
    protected Object[] getInvokeParamsList(List<WriteBackTask> taskList) {
        // Rows from all tasks go into one list in task order and are passed as a single argument.
        List<Map<String, Object>> rows = new ArrayList<>(10);
        for (WriteBackTask task : taskList) {
            rows.addAll(buildRows(task));
        }
        return new Object[]{rows};
    }

    private List<Map<String, Object>> buildRows(WriteBackTask task) {
        // Null custom parameters are treated as an empty map, so the rows then carry only the
        // fixed keys set below.
        Map<String, Object> customParams = task.getCustomParams() == null ? Collections.emptyMap() : task.getCustomParams();
        List<DynamicObject> bills = getBills(task, customParams);
        String operate = task.getOperation().getValue();
        List<Map<String, Object>> rows = new ArrayList<>(10);
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
                // Each row starts as a copy of the custom parameters, and the fixed keys put below
                // overwrite any custom key of the same name.
                Map<String, Object> row = new HashMap<>(customParams);
                // The infos array is removed from every row, and info is set to that row's own
                // bill instead.
                row.remove("infos");
                row.put("info", bill);
                row.put("operate", operate);
                row.put("sourceentity", bill.getString("sourcebilltype"));
                row.put("sourcepk", entry.getLong("e_sourcebillid"));
                row.put("sourceentrypk", entry.getLong("e_sourcebillentryid"));
                row.put("amount", entry.getBigDecimal("e_payableamt"));
                row.put("targetentity", "cas_paybill");
                row.put("targetpk", bill.getPkValue());
                row.put("targetentrypk", entry.getPkValue());
                row.put("targetbillno", bill.getString("billno"));
                rows.add(row);
            }
        }
        return rows;
    }

    private List<DynamicObject> getBills(WriteBackTask task, Map<String, Object> customParams) {
        Object infos = customParams.get("infos");
        // Bills are taken in this order of priority: the infos array, then a single info object,
        // then a load by billPk or billPks.
        if (infos instanceof DynamicObject[]) {
            return Arrays.asList((DynamicObject[]) infos);
        }
        Object info = customParams.get("info");
        if (info instanceof DynamicObject) {
            return Collections.singletonList((DynamicObject) info);
        }
        List<Object> pks = new ArrayList<>(10);
        // When both are set, billPk wins and billPks is ignored.
        if (task.getBillPk() != null) {
            pks.add(task.getBillPk());
        } else if (EmptyUtil.isNoEmpty(task.getBillPks())) {
            pks.addAll(Arrays.asList(task.getBillPks()));
        }
        // The load fetches only the fields the rows read: the bill number, the source bill type
        // and three row fields, along with the ids.
        return Arrays.asList(BusinessDataServiceHelper.load("cas_paybill",
                "billno,sourcebilltype,entry.e_sourcebillid,entry.e_sourcebillentryid,entry.e_payableamt",
                new QFilter[]{new QFilter("id", "in", pks)}));
    }
}
