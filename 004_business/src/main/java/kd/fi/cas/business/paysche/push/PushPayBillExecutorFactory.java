/*
 * Turns a list of payment schedule pay infos into payment bill executors plus one shared set of
 * preloaded lookup data. Infos flagged for merging go to one combined executor; the rest go to a
 * partition executor or, when flagged for status conversion, to a convert executor. Both builders
 * append every info they handle to a shared list, and only after both have run are currencies,
 * accounts, settlement types and other references batch-loaded for exactly those infos. The
 * caller's map of payment bills is attached to that shared resource, and executors and resource
 * come back together in one result object.
 */
package kd.fi.cas.business.paysche.push;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.paysche.bean.PaySchePayInfo;
import kd.fi.cas.business.paysche.push.executor.CombinePushPayBillExecutor;
import kd.fi.cas.business.paysche.push.executor.ExecutorCommonResource;
import kd.fi.cas.business.paysche.push.executor.SinglePushConvertPayBillExecutor;
import kd.fi.cas.business.paysche.push.executor.SinglePushPartitionPayBillExecutor;
import kd.fi.cas.util.EmptyUtil;

public class PushPayBillExecutorFactory {

    /**
     * 构建 IPushPayBillExecutor 集合
     *
     * @param payBillMap  主键 -> 数据包
     */
    public static PushPayBillExecutorResult getExecutors(List<PaySchePayInfo> payInfoList, Map<Long, DynamicObject> payBillMap) {
        // Executor order in the result is merge first, then partition, then convert; an empty
        // input gives an empty executor list and a resource whose lookup maps are all empty.
        PushPayBillExecutorResult result = new PushPayBillExecutorResult();

        List<IPushPayBillExecutor> executorList = new ArrayList<>();
        // 参与生成付款单的执行信息集合
        List<PaySchePayInfo> exePayInfoList = new ArrayList<>(10);
        // 合并支付
        executorList.addAll(getMergeExecutor(payInfoList, exePayInfoList));
        // 非合并支付
        executorList.addAll(getSinglePushExecutor(payInfoList, exePayInfoList));

        // 写入执行器集合
        result.setExecutorList(executorList);

        // 构造 commonResource 对象
        ExecutorCommonResource executorCommonResource = dealCommonResource(exePayInfoList);
        // Set here rather than in dealCommonResource, which only sees the pay infos; this is where
        // the caller's bill map, keyed by primary key, enters the resource.
        executorCommonResource.setCasPayBills(payBillMap);
        result.setCommonResource(executorCommonResource);

        return result;
    }

    /**
     * 获取合并支付的执行器集合
     */
    public static List<IPushPayBillExecutor> getMergeExecutor(List<PaySchePayInfo> payInfoList, List<PaySchePayInfo> exePayInfoList) {
        // Filters a copy, so the caller's list is untouched; reassigning the parameter only
        // changes the local reference.
        payInfoList = new ArrayList<>(payInfoList).stream()
                .filter(PaySchePayInfo::isMergeFlag).collect(Collectors.toList());
        // With no merge infos, nothing is added to exePayInfoList and no executor is created.
        if(payInfoList.size() == 0) {
            return new ArrayList<>();
        }
        // 用于获取执行信息对应的来源单据数据包
        Map<String, DynamicObject> sourceBillMap = getSourceBillMap(payInfoList);
        // 分批次处理，同时压入来源单据数据包
        Map<String, List<PaySchePayInfo>> batchPayInfoMap = payInfoList.stream().collect(Collectors.groupingBy(PaySchePayInfo::getBatchSeqNo));
        List<IPushPayBillExecutor> executorList =  new ArrayList<>(batchPayInfoMap.size());

        // These sets drop infos and bills repeated across batches, judged by equals and hashCode,
        // and keep no order.
        Set<PaySchePayInfo> allMergePayInfoSet = new HashSet<>(16);
        Set<DynamicObject> allSourceBillSet = new HashSet<>(16);
        // Each batch is walked only to gather its infos and source bills into run-wide sets; no
        // per-batch executor is made. Example: A and B in batch 1 from source X and C in batch 2
        // from source Y put A, B, C into exePayInfoList (batches in map iteration order) and yield
        // one executor holding sources X, Y and infos A, B, C.
        for(Map.Entry<String, List<PaySchePayInfo>> entry: batchPayInfoMap.entrySet()) {
            List<PaySchePayInfo> mergePayInfoList = entry.getValue();
            // 获取来源单据数据包
            Set<String> sourceBillKeySet = new HashSet<>(mergePayInfoList.size());
            for(PaySchePayInfo paySchePayInfo : mergePayInfoList) {
                String sourceBillKey = getSourceBillMapKey(paySchePayInfo.getSourceBillType(), paySchePayInfo.getSourceBillId());
                sourceBillKeySet.add(sourceBillKey);
            }
            // The map lookup yields null for a key whose bill the cache load did not return, so
            // this list can hold nulls.
            List<DynamicObject> sourceBillList = sourceBillKeySet.stream().map(sourceBillMap::get).collect(Collectors.toList());

            StringBuilder sb = new StringBuilder();
            if(sourceBillList != null && !sourceBillList.isEmpty()) {
                for(DynamicObject dynamicObject : sourceBillList) {
                    if(dynamicObject != null) {
                        sb.append(dynamicObject.getPkValue()).append("\r\n");
                    }
                }
            }
            // 合并支付处理
            exePayInfoList.addAll(mergePayInfoList);

            // When the list passes the emptiness check, any null entries go into the set as well,
            // since HashSet accepts a null element.
            if(EmptyUtil.isNoEmpty(sourceBillList)) {
                allSourceBillSet.addAll(sourceBillList);
            }
            allMergePayInfoSet.addAll(mergePayInfoList);
        }

        List<PaySchePayInfo> allMergePayInfoList = new ArrayList<>(allMergePayInfoSet.size());
        allMergePayInfoList.addAll(allMergePayInfoSet);
        List<DynamicObject> allSourceBillList = new ArrayList<>(allSourceBillSet.size());
        allSourceBillList.addAll(allSourceBillSet);
        // One combined executor receives everything, so the returned list holds exactly one
        // executor whenever any merge info exists.
        CombinePushPayBillExecutor combinePushPayBillExecutor = new CombinePushPayBillExecutor(allSourceBillList, allMergePayInfoList);
        executorList.add(combinePushPayBillExecutor);

        return executorList;
    }

    /**
     * 获取非合并支付的执行器集合
     */
    public static List<IPushPayBillExecutor> getSinglePushExecutor(List<PaySchePayInfo> payInfoList, List<PaySchePayInfo> exePayInfoList) {
        // Same copy-and-filter as the merge path but keeping infos without the merge flag, so each
        // info lands in exactly one of the two builders.
        payInfoList = new ArrayList<>(payInfoList).stream()
                .filter(o -> !o.isMergeFlag()).collect(Collectors.toList());
        if(payInfoList.size() == 0) {
            return new ArrayList<>();
        }
        // 用于获取执行信息对应的来源单据数据包
        Map<String, DynamicObject> sourceBillMap = getSourceBillMap(payInfoList);

        List<IPushPayBillExecutor> executorList =  new ArrayList<>(10);

        Set<DynamicObject> allSourcesSet = new HashSet<>(16);
        Set<PaySchePayInfo> allPayInfoToPartitionSet = new HashSet<>(16);
        Set<PaySchePayInfo> allPayInfoToConvertSet = new HashSet<>(16);
        // 单笔提交支付
        for(PaySchePayInfo paySchePayInfo : payInfoList) {
            String sourceBillKey = getSourceBillMapKey(paySchePayInfo.getSourceBillType(), paySchePayInfo.getSourceBillId());
            DynamicObject sourceBill = sourceBillMap.get(sourceBillKey);
            exePayInfoList.add(paySchePayInfo);
            if(paySchePayInfo.isStatusConvert()) {
                allPayInfoToConvertSet.add(paySchePayInfo);
            } else {
                allPayInfoToPartitionSet.add(paySchePayInfo);
                allSourcesSet.add(sourceBill);
            }
        }

        List<DynamicObject> allSources = new ArrayList<>(allSourcesSet.size());
        allSources.addAll(allSourcesSet);

        if(!allPayInfoToPartitionSet.isEmpty()) {
            List<PaySchePayInfo> allPayInfoToPartition = new ArrayList<>(allPayInfoToPartitionSet.size());
            allPayInfoToPartition.addAll(allPayInfoToPartitionSet);
            // 按来源单据拆分推送付款单
            SinglePushPartitionPayBillExecutor singlePushPartitionPayBillExecutor = new SinglePushPartitionPayBillExecutor(allSources, allPayInfoToPartition);
            executorList.add(singlePushPartitionPayBillExecutor);
        }

        if(!allPayInfoToConvertSet.isEmpty()) {
            List<PaySchePayInfo> allPayInfoToConvert = new ArrayList<>(allPayInfoToConvertSet.size());
            allPayInfoToConvert.addAll(allPayInfoToConvertSet);
            // 状态转换的执行信息生成付款单
            SinglePushConvertPayBillExecutor singlePushConvertPayBillExecutor = new SinglePushConvertPayBillExecutor(allPayInfoToConvert);
            executorList.add(singlePushConvertPayBillExecutor);
        }

        // Returns zero, one or two executors, partition before convert.
        return executorList;
    }

    /**
     * 根据付款计划的来源单据，批量获取来源单据
     */
    private static Map<String, DynamicObject> getSourceBillMap(List<PaySchePayInfo> payInfoList) {

        // One cache load per source bill type: infos are grouped by type, and all their ids,
        // duplicates included, go into a single call.
        Map<String, List<PaySchePayInfo>> billTypeGrpMap = payInfoList.stream().collect(Collectors.groupingBy(PaySchePayInfo::getSourceBillType));
        // map 的 key：来源单据类型_来源单据id
        Map<String, DynamicObject> sourceBillMap = new HashMap<>();
        for(Map.Entry<String, List<PaySchePayInfo>> entry : billTypeGrpMap.entrySet()) {
            String sourceBillType = entry.getKey();
            Object[] sourceBillIdArr = entry.getValue().stream().map(PaySchePayInfo::getSourceBillId).toArray();
            // 从缓存加载
            Map<Object,DynamicObject> sourceBillArr = BusinessDataServiceHelper.loadFromCache(sourceBillIdArr, EntityMetadataCache.getDataEntityType(sourceBillType));
            for(DynamicObject sourceBill : sourceBillArr.values()) {
                // The key is built from the loaded primary key while lookups use the info's source
                // bill id; both go through string concatenation, so they match when the two print
                // alike, e.g. type T and id 100 give T_100 on both sides.
                String key = getSourceBillMapKey(sourceBillType, sourceBill.getPkValue());
                sourceBillMap.put(key, sourceBill);
            }
        }
        return sourceBillMap;
    }

    /**
     * 获取 sourceBillMap 的 key
     * 规则：来源单据类型_来源单据id
     */
    private static String getSourceBillMapKey(String sourceBillType, Object sourceBillId) {
        // A null type or id is rendered as the text null, e.g. T_null, instead of failing.
        String splitSymbol = "_";
        return sourceBillType + splitSymbol + sourceBillId;
    }

    /**
     * 一些会用到的公共资源批量处理
     */
    private static ExecutorCommonResource dealCommonResource(List<PaySchePayInfo> exePayInfoList) {
        // Each lookup is one batch load over the distinct ids gathered from every executed info:
        // at most nine batch loads plus one single load, however many infos there are.
        ExecutorCommonResource executorCommonResource = new ExecutorCommonResource();
        Map<Long, DynamicObject> currencyMap = batchLoadDataToMap(
                "bd_currency",
                exePayInfoList.stream().map(PaySchePayInfo::getCurrencyId).distinct().toArray());
        executorCommonResource.setCurrencyMap(currencyMap);

        Map<Long, DynamicObject> fundUsageMap = batchLoadDataToMap(
                "cas_fundflowitem",
                exePayInfoList.stream().map(PaySchePayInfo::getFundUsageId).distinct().toArray());
        executorCommonResource.setFundUsageMap(fundUsageMap);

        // Regular and draft settlement type ids are flattened into one id array and land in one
        // map.
        Map<Long, DynamicObject> settleTypeMap = batchLoadDataToMap(
                "bd_settlementtype",
                exePayInfoList.stream().map(o -> Arrays.asList(o.getSettleTypeId(), o.getDraftSettleTypeId())).flatMap(Collection::stream).distinct().toArray());
        executorCommonResource.setSettleTypeMap(settleTypeMap);

        // 银行账户的收集
        Set<Long> fundBankAcctIds = exePayInfoList.stream().map(PaySchePayInfo::getAcctBankId).distinct().collect(Collectors.toSet());
        Set<Long> draftBankAcctIds = exePayInfoList.stream().map(PaySchePayInfo::getDraftPayAcctId).distinct().collect(Collectors.toSet());
        draftBankAcctIds.addAll(fundBankAcctIds);
        Long[] bankAcctIds = draftBankAcctIds.toArray(new Long[0]);
        Map<Long, DynamicObject> acctBankMap = batchLoadDataToMap("bd_accountbanks", bankAcctIds);
        executorCommonResource.setAcctBankMap(acctBankMap);

        Map<Long, DynamicObject> cashAcctMap = batchLoadDataToMap(
                "cas_accountcash",
                exePayInfoList.stream().map(PaySchePayInfo::getCashAcctId).distinct().toArray());
        executorCommonResource.setCashAcctMap(cashAcctMap);

        // Loaded separately from currencyMap though both read the same entity, so an id used in
        // both is requested in both calls.
        Map<Long, DynamicObject> applyCurrencyMap = batchLoadDataToMap(
                "bd_currency",
                exePayInfoList.stream().map(PaySchePayInfo::getApplyCurrencyId).distinct().toArray());
        executorCommonResource.setApplyCurrencyMap(applyCurrencyMap);

        Map<Long, DynamicObject> exratetableMap = batchLoadDataToMap(
                "bd_exratetable",
                exePayInfoList.stream().map(PaySchePayInfo::getExratetableId).distinct().toArray());
        executorCommonResource.setExratetableMap(exratetableMap);

        // 收集票据
        Map<Long, DynamicObject> drafttableMap = batchLoadDataToMap(
                "cdm_draftbillf7",
                exePayInfoList.stream().map(PaySchePayInfo::getDraftBillIds).filter(Objects::nonNull).flatMap(Collection::stream).filter(Objects::nonNull).distinct().toArray());
        executorCommonResource.setDrafttableMap(drafttableMap);

        Map<Long, DynamicObject> tranTypeMap = batchLoadDataToMap(
                "bei_crosstrantype",
                exePayInfoList.stream().map(PaySchePayInfo::getCrossTranTypeId).filter(Objects::nonNull).distinct().toArray());
        executorCommonResource.setTranTypeMap(tranTypeMap);

        // 系统默认付款类型
        DynamicObject paymentBillType = BusinessDataServiceHelper.loadSingle(Long.valueOf("1503663013709008896"), "cas_paymentbilltype");
        executorCommonResource.setDefaultPaymentBillType(paymentBillType);

        return executorCommonResource;
    }

    /**
     * 批量查询数据为map结构
     * @param entityName 表名
     * @param idArr 主键集合
     * @return 主键 -> 数据包
     */
    private static Map<Long, DynamicObject> batchLoadDataToMap(String entityName, Object[] idArr) {
        Map<Long, DynamicObject> dataMap = new HashMap<>(16);
        // Null ids are dropped first; if none remain, an empty map is returned without any load
        // call.
        List<Object> idArrList = Arrays.stream(idArr).filter(obj -> obj != null).collect(Collectors.toList());
        if(idArrList.size() == 0) {
            return dataMap;
        }
        // 从缓存加载
        Map<Object, DynamicObject> dataArr = BusinessDataServiceHelper.loadFromCache(
                idArrList.toArray(new Object[0]), EntityMetadataCache.getDataEntityType(entityName));
        // Keys are cast from the primary key, so the entity must use Long keys or the cast throws
        // ClassCastException; ids that are not found get no entry.
        for (DynamicObject data : dataArr.values()) {
            dataMap.put((Long) data.getPkValue(), data);
        }
        return dataMap;
    }
}
