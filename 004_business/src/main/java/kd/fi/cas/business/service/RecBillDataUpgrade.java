/*
 * Fills the draft-info entry of receipt bills from the draft logs that their logids field points
 * to, as a one-off data upgrade. It loads receipts with non-blank logids and splits each
 * comma-separated list into log ids. It then loads those logs, and the draft bills the logs
 * reference, into maps keyed by id. Each receipt whose entry is still empty gets one row per log
 * that resolves to a draft bill. Every loaded receipt is then saved in a new transaction, and the
 * outcome is returned as an RpcResult JSON string.
 */
package kd.fi.cas.business.service;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.dao.RpcResult;
import kd.fi.cas.enums.RpcResultStatusCode;
import kd.fi.cas.util.EmptyUtil;

public class RecBillDataUpgrade {

    private static final Log LOGGER = LogFactory.getLog(RecBillDataUpgrade.class);


    /**
     * Returns the serialized RpcResult; its status is set to ERROR with the exception message only
     * when the save fails, otherwise the result is returned as constructed.
     */
    public String upgrade() {

        LOGGER.info("RecBillDataUpgrade upgrade start...");
        // 需要返回的结果
        RpcResult result = new RpcResult();
        // 查询收款单的logids不为空的数据
        QFilter filter = new QFilter("logids", "is not null", null);
        QFilter notBlankFilter = new QFilter("logids", "!=", ' ');
        DynamicObject[] receiveBills = BusinessDataServiceHelper.load("cas_recbill",
                "id,logids,cas_draftinfo,cas_draftinfo.draftbillinfo,cas_draftinfo.recbillcurrency," +
                        "cas_draftinfo.transamount,cas_draftinfo.draftbilllogid,cas_draftinfo.srcbilltype,cas_draftinfo.srcbillindex",
                new QFilter[]{filter, notBlankFilter});
        // With no matching receipts nothing else is queried or saved, and the untouched default
        // result is returned.
        if(receiveBills == null || receiveBills.length == 0) {
            LOGGER.info("RecBillDataUpgrade recBills is empty");
            return JSON.toJSONString(result);
        }
        // 需要处理的数据
        List<String> receiveIdList = new ArrayList<>(10);

        // 收款单id为key的map集合
        HashMap<Long, DynamicObject> recBillsMap = Arrays.stream(receiveBills).filter(r -> !EmptyUtil.isEmpty(r.getString("logids")))
                .collect(Collectors.toMap(r -> r.getLong("id"), v -> v, (k1, k2) -> k1, HashMap::new));
        // 收集收款单的日志id
        for (Map.Entry<Long, DynamicObject> recBillEntry : recBillsMap.entrySet()) {
            DynamicObject recBillObj = recBillEntry.getValue();
            String logIds = recBillObj.getString("logids");
            // Each logids value is a comma-separated list of numeric log ids, e.g. "101,102"
            // yields "101" and "102"; every part is later parsed with Long.parseLong, so each must
            // be a plain number.
            List<String> ids = Arrays.asList(logIds.split(","));
            receiveIdList.addAll(ids);
        }
        // 查询日志id集合
        Set<Long> receiveIds = receiveIdList.stream().map(logId -> Long.parseLong(logId)).collect(Collectors.toSet());
        QFilter logIdFilter = new QFilter("id", "in", receiveIds);
        // One query fetches every referenced log. The logs are then indexed by id, and their
        // non-empty draftid values are gathered so the draft bills can also be loaded in a single
        // batch.
        DynamicObject[] draftBillLogs = BusinessDataServiceHelper.load("cdm_draftbill_log", "id,draftid,sourcebillid,dealamount", logIdFilter.toArray());
        // 查询日志信息集合
        Map<Long, DynamicObject> draftBillLogsMap = Arrays.stream(draftBillLogs)
                .collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (k1, k2) -> k1, HashMap::new));
        // 票据id集合
        Set<Long> draftBillIds = Arrays.stream(draftBillLogs).filter(p -> !EmptyUtil.isEmpty(p.getLong("draftid")))
                .map(p -> p.getLong("draftid")).collect(Collectors.toSet());
        // 查询票据id集合
        DynamicObject[] draftBills = BusinessDataServiceHelper.load(draftBillIds.toArray(), EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
        // 查询票据信息集合
        Map<Long, DynamicObject> draftBillsMap = Arrays.stream(draftBills)
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (k1, k2) -> k1, HashMap::new));
        // 给票据字段赋值
        if(!EmptyUtil.isEmpty(draftBillLogs)) {
            // 循环收款单map集合
            for (Map.Entry<Long, DynamicObject> recBillEntry : recBillsMap.entrySet()) {
                DynamicObject recBillObj = recBillEntry.getValue();
                String logIds = recBillObj.getString("logids");
                // 票据信息
                DynamicObjectCollection draftInfoEntrys = recBillObj.getDynamicObjectCollection("cas_draftinfo");
                // 票据分录已有数据则跳过
                if(!EmptyUtil.isEmpty(draftInfoEntrys) && draftInfoEntrys.size() > 0) {
                    continue;
                }
                List<String> ids = Arrays.asList(logIds.split(","));
                for (String logId : ids) {
                    // Log ids with no loaded log, and logs whose draft bill was not loaded, are
                    // skipped silently; e.g. logids "101,102" where only log 101 resolves to a
                    // draft bill adds a single row.
                    DynamicObject recBillLog = draftBillLogsMap.get(Long.parseLong(logId));
                    if(!EmptyUtil.isEmpty(recBillLog)) {
                        DynamicObject draftBill = draftBillsMap.get(recBillLog.getLong("draftid"));
                        if(!EmptyUtil.isEmpty(draftBill)) {
                            DynamicObject addNew = draftInfoEntrys.addNew();
                            addNew.set("draftbillinfo", draftBill.getLong("id"));
                            addNew.set("recbillcurrency", draftBill.getDynamicObject("currency").getLong("id"));
                            addNew.set("transamount", recBillLog.getBigDecimal("dealamount"));
                            // The log id is stored as the string taken from logids, not as the
                            // parsed long.
                            addNew.set("draftbilllogid", logId);
                            addNew.set("srcbilltype", "cas_recbill");
                            addNew.set("srcbillindex", 1);
                        }
                    }
                }
            }
        }
        // 保存收款单
        if(!EmptyUtil.isEmpty(recBillsMap) && recBillsMap.size() > 0) {
            // Every receipt in the map is saved, including ones skipped above because they already
            // had rows; a failure marks the new transaction for rollback and is reported in the
            // result rather than thrown.
            TXHandle txHandle = TX.requiresNew("RecBillDataUpgrade.upgrade");
            try {
                SaveServiceHelper.save(recBillsMap.values().toArray(new DynamicObject[0]));
            } catch (Exception e) {
                result.setStatusCode(RpcResultStatusCode.ERROR);
                result.setMessage(e.getMessage());
                LOGGER.error(e);
                txHandle.markRollback();
            } finally {
                if(txHandle != null) {
                    txHandle.close();
                }
            }
        }
        LOGGER.info("RecBillDataUpgrade upgrade end...");
        return JSON.toJSONString(result);
    }
}
