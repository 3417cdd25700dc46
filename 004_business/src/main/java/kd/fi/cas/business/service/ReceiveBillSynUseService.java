/*
 * Marks receipt bills as used by, or frees them from, an upstream source identified by a batch
 * number or a source-bill value. Each public entry point parses a JSON array, opens a new
 * transaction and passes the list to changePayBill with a flag; release clears usage, while lock
 * and update both take the hold path. changePayBill resolves each element to a receipt id and
 * takes a batch mutex on those ids. It then runs holdUsed or releaseUsed in a further new
 * transaction and releases the mutex in every case. Validation errors surface as KDBizException
 * and roll the transactions back.
 */
package kd.fi.cas.business.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 收款单同步收款单使用情况
 */
public class ReceiveBillSynUseService {
    private static final Log logger = LogFactory.getLog(ReceiveBillSynUseService.class);

    /**
     * Passes null as the flag, which changePayBill treats like false, so an update writes the
     * supplied isUsed and source values through the same checks as a lock.
     */
    public void updateReceiveBill(String objectJson) {
        logger.info("ReceiveBillSynUseService： receive the upstream parameter:{}", objectJson);
        try {
            TXHandle tx = TX.requiresNew();
            try {
                List<JSONObject> jsonObjectList = JSON.parseObject(objectJson, new TypeReference<List<JSONObject>>(){});
                changePayBill(jsonObjectList, null);
            } catch (Exception e) {
                // Any failure marks the outer transaction for rollback before rethrowing, and the
                // handle is closed in every case.
                tx.markRollback();
                throw e;
            } finally {
                tx.close();
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * 锁定收款单，保存收款单isused字段和源单标识到usesourcebill字段
     *
     * @param objectJson isUsed，receiveBillId，usesourcebill，batchNum组成的JSON数组
     */
    public void lockReceiveBill(String objectJson) {
        logger.info("ReceiveBillSynUseService： receive the upstream parameter:{}", objectJson);
        try {
            TXHandle tx = TX.requiresNew();
            try {
                List<JSONObject> jsonObjectList = JSON.parseObject(objectJson, new TypeReference<List<JSONObject>>(){});
                // Passes false, so the receipts go through holdUsed.
                changePayBill(jsonObjectList, false);
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            } finally {
                tx.close();
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * 释放收款单，清空收款单isused字段和usesourcebill字段
     *
     * @param objectJson isUsed，receiveBillId，usesourcebill，batchNum组成的JSON数组
     */
    public void releaseReceiveBill(String objectJson) {
        logger.info("ReceiveBillSynUseService： receive the upstream parameter:{}", objectJson);
        try {
            TXHandle tx = TX.requiresNew();
            try {
                List<JSONObject> jsonObjectList = JSON.parseObject(objectJson, new TypeReference<List<JSONObject>>(){});
                // Passes true, the only value that makes changePayBill call releaseUsed.
                changePayBill(jsonObjectList, true);
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            } finally {
                tx.close();
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * isRelease selects the path: only Boolean.TRUE releases, while null and false both hold.
     * Elements that cannot be matched to a receipt are dropped without error.
     */
    private void changePayBill(List<JSONObject> jsonObjectList, Boolean isRelease) {
        int size = jsonObjectList.size();
        Map<Long, JSONObject> usedInfo = new HashMap<>(size);
        List<String> lockIds = new ArrayList<>(size);
        List<String> sourceBills = new ArrayList<>(size);

        List<String> sourceBillIds = new ArrayList<>(10);
        // 收集源单标识，用于查询已占用的收款单
        for(JSONObject jsonObject : jsonObjectList){
            String batchNum = jsonObject.getString("batchNum");
            String sourceBill = jsonObject.getString("usesourcebill");
            // batchNum takes precedence over usesourcebill as the source key, e.g. an element with
            // batchNum "B1" and usesourcebill "S9" is looked up by "B1".
            if(EmptyUtil.isNoEmpty(batchNum)){
                sourceBillIds.add(batchNum);
            } else {
                sourceBillIds.add(sourceBill);
            }
        }
        Map<String, Long> sourceBillMap = new HashMap<>(16);
        if(!sourceBillIds.isEmpty()){
            DynamicObjectCollection recBills = QueryServiceHelper.query("cas_recbill",
                    "id, usesourcebill", new QFilter[]{new QFilter("usesourcebill", "in", sourceBillIds)});
            // Maps each source key to the receipt already occupying it; if two receipts carry the
            // same key, the first one returned is kept.
            sourceBillMap = recBills.stream().collect(Collectors.toMap(bill -> bill.getString("usesourcebill"),
                    bill -> bill.getLong("id"), (k1, k2) -> k1));
        }

        for(JSONObject jsonObject : jsonObjectList){
            JSONObject mapValues = new JSONObject();
            Long receiveBillId = jsonObject.getLong("receiveBillId");
            String batchNum = jsonObject.getString("batchNum");
            String sourceBill = jsonObject.getString("usesourcebill");
            mapValues.put("isUsed", jsonObject.getBoolean("isUsed"));
            mapValues.put("usesourcebill",sourceBill);
            mapValues.put("batchNum",batchNum);
            String source;
            if(EmptyUtil.isNoEmpty(batchNum)){
                source = batchNum;
                sourceBills.add(batchNum);
            } else {
                source = sourceBill;
                sourceBills.add(sourceBill);
            }
            // When receiveBillId is absent, the receipt already holding this source key is used
            // instead; if no receipt holds it either, the element is skipped.
            if(EmptyUtil.isEmpty(receiveBillId)){
                receiveBillId = sourceBillMap.get(source);
            }
            if(EmptyUtil.isEmpty(receiveBillId)){
                continue;
            }
            // A receipt listed more than once keeps only the last element's values in usedInfo.
            usedInfo.put(receiveBillId, mapValues);
            lockIds.add(String.valueOf(receiveBillId));
        }

        // If no element resolved to a receipt, no locks are taken and nothing is written.
        if (lockIds.isEmpty()){
            return;
        }

        // 获取锁
        try {
            Map<String, Boolean> request = MutexServiceHelper.batchRequest(lockIds, "cas_recBill_f7", "changeReceiveBillUsed");
            // If any id could not be locked, the whole batch fails; the finally block below still
            // releases every requested id.
            if (request.containsValue(Boolean.FALSE)) {
                throw new KDBizException(ResManager.loadKDString("收款单已被其他操作锁定。", "ReceiveBillSynUseService_0", "fi-cas-business"));
            }
            TXHandle tx = TX.requiresNew();
            try {
                if (isRelease != null && isRelease) {
                    releaseUsed(usedInfo, sourceBills);
                } else {
                    holdUsed(usedInfo);
                }
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            } finally {
                tx.close();
            }
        } finally {
            MutexServiceHelper.batchRelease(lockIds, "cas_recBill_f7", "changeReceiveBillUsed");
        }
    }

    private void releaseUsed(Map<Long, JSONObject> usedInfo, List<String> sourceBills) {
        // Only receipts that are currently used and whose usesourcebill is one of the supplied
        // source keys are cleared; e.g. releasing with source "B1" leaves a receipt held by "B2"
        // as it is.
        if (usedInfo.size() <= 0 || sourceBills.size() <= 0) {
            return;
        }
        Set<Long> ids = usedInfo.keySet();
        QFilter filterIds = new QFilter("id", "in", ids.toArray());
        QFilter filterIsUsed = new QFilter("isused", "=", true);
        QFilter filterSourceBill = new QFilter("usesourcebill", "in", sourceBills);
        // 查询收款单
        DynamicObject[] existReceiveBills = BusinessDataServiceHelper.load("cas_recbill", "id, isused, usesourcebill",
                new QFilter[]{filterIds, filterIsUsed, filterSourceBill});

        for (DynamicObject existReceiveBill : existReceiveBills) {
            existReceiveBill.set("isused", false);
            existReceiveBill.set("usesourcebill", "");
        }
        if (existReceiveBills.length > 0) {
            SaveServiceHelper.save(existReceiveBills);
        }
    }

    /**
     * Writes the requested isUsed value and source key onto each loaded receipt, but saves only if
     * no receipt fails the checks below; either exception leaves every receipt unsaved.
     */
    private void holdUsed(Map<Long, JSONObject> usedInfo) {
        if(usedInfo.size() <= 0){
            return;
        }
        Set<Long> ids = usedInfo.keySet();
        List<String> falseUsedBill = new ArrayList<>(ids.size());
        List<String> statusVolatile = new ArrayList<>(ids.size());
        // 查询收款单
        DynamicObject[] receiveBills = BusinessDataServiceHelper.load(ids.toArray(),
                EntityMetadataCache.getDataEntityType("cas_recbill"));

        for (DynamicObject receiveBill : receiveBills) {
            JSONObject mapValues = usedInfo.get(receiveBill.get("id"));
            Boolean getIsUsed = mapValues.getBoolean("isUsed");
            String getUseSourceBillId = mapValues.getString("usesourcebill");
            String batchNum = mapValues.getString("batchNum");
            Boolean queryIsUsed = receiveBill.getBoolean("isused");
            String useSourceBillId = receiveBill.getString("usesourcebill");
            String billStatus = receiveBill.getString("billstatus");
            // A batch number replaces the usesourcebill value, both for the comparison below and
            // for the value written.
            if(StringUtils.isNotEmpty(batchNum)){
                getUseSourceBillId = batchNum;
            }
            // Only receipts in status D may be held or updated; the others are collected by bill
            // number for the error message.
            if (!"D".equals(billStatus)) {
                statusVolatile.add(receiveBill.getString("billno"));
            }
            // A conflict is a request to mark the receipt used when it is already used by a
            // different source key; holding again with the same key passes.
            if (getIsUsed && queryIsUsed && !getUseSourceBillId.equals(useSourceBillId)) {
                falseUsedBill.add(receiveBill.getString("billno"));
            }
            // 保存isused字段
            receiveBill.set("isused", getIsUsed);
            // 保存源单标识字段
            receiveBill.set("usesourcebill", getUseSourceBillId);
        }

        // Conflicts are checked before status problems, so when both occur only the conflict
        // message is shown.
        if (falseUsedBill.size() > 0) {
            String info = String.format(ResManager.loadKDString("收款单%1$s已被使用。", "ReceiveBillSynUseService_1", "fi-cas-business"), falseUsedBill);
            throw new KDBizException(info);
        }
        if (statusVolatile.size() > 0) {
            String info = String.format(ResManager.loadKDString("收款单：%1$s状态不为已收款。", "ReceiveBillSynUseService_2", "fi-cas-business"), statusVolatile);
            throw new KDBizException(info);
        }

        if (receiveBills.length > 0) {
            SaveServiceHelper.save(receiveBills);
        }
    }
}
