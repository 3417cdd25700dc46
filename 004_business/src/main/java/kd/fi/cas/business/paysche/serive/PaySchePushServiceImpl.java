/*
 * Turns payment schedule submissions into payment bills ("cas_paybill") and also serves the fix,
 * charge-back and delete requests for them. pushPayBill divides the input into groups, splits them
 * by source bill type and takes mutex locks on the source bills and the pending payment bills. It
 * then runs each group in its own new transaction through doPay, which validates the loaded bills,
 * releases held amounts through ReleaseAmountService and hands over to doPushAndSave.
 * fixPayScheBill locks only source bills, reads the current downstream links through
 * getCurrentLinkInfo and calls rePush for groups with unmatched schedules. Locks taken in a loop
 * pass are released in that pass's finally block.
 */
package kd.fi.cas.business.paysche.serive;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.cas.business.paysche.bean.ChargeBackInfo;
import kd.fi.cas.business.paysche.bean.PayRpcResult;
import kd.fi.cas.business.paysche.bean.PayScheEntryInfo;
import kd.fi.cas.business.paysche.bean.PayScheFixInfo;
import kd.fi.cas.business.paysche.bean.PayScheFixResult;
import kd.fi.cas.business.paysche.bean.PaySchePayInfo;
import kd.fi.cas.business.paysche.bean.PayScheRpcResult;
import kd.fi.cas.business.paysche.bean.PushLinkInfo;
import kd.fi.cas.business.paysche.bean.ReleaseAmtInfo;
import kd.fi.cas.business.paysche.bean.RpcStatus;
import kd.fi.cas.business.paysche.push.IPushPayBillExecutor;
import kd.fi.cas.business.paysche.push.PushPayBillExecutorFactory;
import kd.fi.cas.business.paysche.push.PushPayBillExecutorResult;
import kd.fi.cas.business.paysche.push.executor.ExecutorCommonResource;
import kd.fi.cas.business.paysche.serive.PayScheDivider.DivideItem;
import kd.fi.cas.business.paysche.serive.PayScheDivider.DivideMode;
import kd.fi.cas.business.paysche.serive.PayScheDivider.PayGroup;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.PayScheOpType;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * PaySchePushServiceImpl
 * 排程提单下推到付款单实现
 **/
public class PaySchePushServiceImpl implements IPayScheService {
    private static Log logger = LogFactory.getLog(PaySchePushServiceImpl.class);
    /**
     * Every batchRequest and batchRelease in this class passes this key, so each release matches
     * the request that took the lock.
     */
    private static final String MUTEX_KEY = "sche_pay";

    /**
     * 付款单排程下推
     */
    @Override
    public List<PayRpcResult> pushPayBill(List<PaySchePayInfo> payInfoList) {
        // DivideMode.ALL is used here, while fixPayScheBill divides with DivideMode.SRC; each
        // PayGroup carries divide items whose payment info batches are flattened further down.
        PayScheDivider divider = new PayScheDivider(payInfoList);
        List<PayGroup> groupList = divider.divide(DivideMode.ALL);
        List<PayRpcResult> resultList = new ArrayList<>(groupList.size());
        // 按照业务源单类型拆分执行
        Map<String, List<PayGroup>> groupBySrcType = groupList.stream().collect(Collectors.groupingBy(PayGroup::getSrcType));
        // isAllBatch is true only when the config record exists and its configvalue is exactly
        // "true"; a missing record or any other value means false.
        DynamicObject config = ExtendConfigHelper.getExtendConfig("psdToCasWithBatch");
        boolean isAllBatch = config != null && "true".equals(config.getString("configvalue"));

        // Each source type gets its own locks and its own try/finally, so a lock failure for one
        // type produces error results for that type only and the loop moves on to the next type.
        for (Map.Entry<String, List<PayGroup>> srcTypeEntry : groupBySrcType.entrySet()) {
            List<PaySchePayInfo> payScheInfoList = srcTypeEntry.getValue().stream()
                    .map(PayGroup::getPaySchePayInfoList).flatMap(Collection::stream).collect(Collectors.toList());
            String srcType = srcTypeEntry.getKey();

            // 获取排程提单对应业务源单互斥锁
            Set<Long> srcIdSet = payScheInfoList.stream().map(PaySchePayInfo::getSourceBillId).collect(Collectors.toSet());
            // batchRequest reports success per ID; only the IDs mapped to true are kept, and only
            // those are released in the finally block.
            Map<String, Boolean> srcLockResult = MutexServiceHelper.batchRequest(srcIdSet.stream().map(String::valueOf).collect(Collectors.toList()), srcType, MUTEX_KEY);
            List<String> srcLockSuccessIdList = srcLockResult.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).collect(Collectors.toList());
            // 获取待排程付款单互斥锁
            Set<Long> payIdSet = payScheInfoList.stream().map(PaySchePayInfo::getPayIdList).flatMap(Collection::stream).collect(Collectors.toSet());
            Map<String, Boolean> payLockResult = MutexServiceHelper.batchRequest(payIdSet.stream().map(String::valueOf).collect(Collectors.toList()), "cas_paybill", MUTEX_KEY);
            List<String> payLockSuccessIdList = payLockResult.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).collect(Collectors.toList());

            try {
                // The whole source type fails only when no lock at all was obtained on one side;
                // partial success goes on and is checked group by group below. The continue still
                // runs the finally block, so source locks that did succeed are released when every
                // payment lock failed.
                if (srcLockSuccessIdList.size() == 0 || payLockSuccessIdList.size() == 0) {
                    String errMsg;
                    if (srcLockSuccessIdList.size() == 0) {
                        errMsg = ResManager.loadKDString("业务源单互斥锁获取失败，请稍后重试。", "PaySchePushServiceImpl_0",
                                "fi-cas-business");
                    } else {
                        errMsg = ResManager.loadKDString("获取待排程付款单互斥锁失败，请稍后重试。", "PaySchePushServiceImpl_1",
                                "fi-cas-business");
                    }
                    List<PayRpcResult> errResultList = srcTypeEntry.getValue().stream()
                            .map(o -> createErrInfo(o, errMsg, RpcStatus.ROLLBACK)).collect(Collectors.toList());
                    resultList.addAll(errResultList);
                    continue;
                }
                // Lock IDs come back as strings, so they are turned back into Long to match the
                // IDs the groups test with allSrcIdContains and allPayIdContains.
                Set<Long> srcLockSuccessIdSet = srcLockSuccessIdList.stream().map(Long::valueOf).collect(Collectors.toSet());
                Set<Long> payLockSuccessIdSet = payLockSuccessIdList.stream().map(Long::valueOf).collect(Collectors.toSet());
                // 是否每个提单生成一个单据
                int size = srcTypeEntry.getValue().size();
                Set<PayGroup> otherSet = new HashSet<>(size);
                Set<Long> payIds = new HashSet<>(size);
                Set<DivideItem> singleToSingleSet = new HashSet<>(size);
                for (PayGroup payGroup : srcTypeEntry.getValue()) {
                    List<PaySchePayInfo> temp = payGroup.getDivideSet().stream().map(DivideItem::getPayInfoBatch).flatMap(Collection::stream).collect(Collectors.toList());
                    Set<Long> tempPayIds = temp.stream().map(PaySchePayInfo::getPayIdList).flatMap(Collection::stream).collect(Collectors.toSet());
                    // Payment IDs are gathered from every group, including groups that later fail
                    // a lock check, so one load below covers the whole source type.
                    payIds.addAll(tempPayIds);
                    // With the psdToCasWithBatch config set to "true", the divide items of all
                    // single-item groups are merged into one shared group. Groups with several items
                    // are kept whole. Without the config, the original groups are used unchanged.
                    if (isAllBatch) {
                        if (payGroup.getDivideSet().size() == 1) {
                            singleToSingleSet.addAll(payGroup.getDivideSet());
                        } else {
                            otherSet.add(payGroup);
                        }
                    }
                }
                // Worked case with the config on: groups A{d1}, B{d2} and C{d3,d4} give otherSet =
                // {C, merged{d1,d2}}, so two transactions run instead of three. With no
                // single-item groups, no merged group is added.
                if (isAllBatch && !singleToSingleSet.isEmpty()) {
                    PayGroup one = new PayGroup();
                    one.setSrcType(srcType);
                    one.setDivideSet(singleToSingleSet);
                    otherSet.add(one);
                }
                // 根据付款单ID获取对应的单据
                DynamicObject[] payBillArr = BusinessDataServiceHelper.load(payIds.toArray(), EntityMetadataCache.getDataEntityType("cas_paybill"));
                Map<Long, DynamicObject> payBillMap = Arrays.stream(payBillArr)
                        .collect(Collectors.toMap(o -> o.getLong("id"), Function.identity()));
                // otherSet is a HashSet, so groups run, and their results are appended, in hash
                // order rather than input order.
                if (!isAllBatch)
                    otherSet.addAll(srcTypeEntry.getValue());
                // Logs the group count before and after the optional merge, e.g. "5,2" when five
                // groups were merged down to two.
                logger.info("psdToCasWithBatch:{},{}", size, otherSet.size());
                for (PayGroup payGroup : otherSet) {
                    // 明细行业务源单ID获取互斥锁结果汇总并报错
                    if (!payGroup.allSrcIdContains(srcLockSuccessIdSet)) {
                        String errMsg = ResManager.loadKDString("业务源单互斥锁获取失败，请稍后重试。", "PaySchePushServiceImpl_0",
                                "fi-cas-business");
                        PayRpcResult result = createErrInfo(payGroup, errMsg, RpcStatus.ROLLBACK);
                        resultList.add(result);
                        continue;
                    }
                    // 明细行待排程付款单互斥锁结果汇总并报错
                    if (!payGroup.allPayIdContains(payLockSuccessIdSet)) {
                        String errMsg = ResManager.loadKDString("获取待排程付款单互斥锁失败，请稍后重试。", "PaySchePushServiceImpl_1",
                                "fi-cas-business");
                        PayRpcResult result = createErrInfo(payGroup, errMsg, RpcStatus.ROLLBACK);
                        resultList.add(result);
                        continue;
                    }
                    Set<DivideItem> divideSet = payGroup.getDivideSet();
                    List<PaySchePayInfo> currPayInfoList = divideSet.stream().map(DivideItem::getPayInfoBatch)
                            .flatMap(Collection::stream).collect(Collectors.toList());
                    // 每组在独立事务中执行
                    try (TXHandle tx = TX.requiresNew()) {
                        List<PayRpcResult> payRpcResults;
                        try {
                            // doPay reports validation failures as returned ROLLBACK results
                            // without throwing; only thrown exceptions reach the catch below.
                            payRpcResults = doPay(currPayInfoList, payBillMap);
                        } catch (Exception e) {
                            // 全部回滚
                            tx.markRollback();
                            logger.error("PaySchePushServiceImpl pushPayBill error:", e);
                            // Unlike createErrInfo, this list keeps every schedule ID of the group
                            // including repeats, and the message is the full stack trace text.
                            PayRpcResult rollbackResult = new PayRpcResult();
                            rollbackResult.setStatus(RpcStatus.ROLLBACK);
                            rollbackResult.setErrMsg(ExceptionUtils.getExceptionStackTraceMessage(e));
                            List<Long> payScheBillIds = currPayInfoList.stream().map(PaySchePayInfo::getScheId)
                                    .collect(Collectors.toList());
                            rollbackResult.setErrPayScheIdList(payScheBillIds);
                            payRpcResults = Collections.singletonList(rollbackResult);
                        }
                        resultList.addAll(payRpcResults);
                    }
                }
            } finally {
                // 先释放付款单互斥锁，再释放业务源单互斥锁
                if (payLockSuccessIdList.size() > 0) {
                    // Payment locks go first; both releases cover only IDs that were locked and
                    // run on normal exit, on continue and on exception alike.
                    MutexServiceHelper.batchRelease(payLockSuccessIdList, "cas_paybill", MUTEX_KEY);
                }
                if (srcLockSuccessIdList.size() > 0) {
                    MutexServiceHelper.batchRelease(srcLockSuccessIdList, srcType, MUTEX_KEY);
                }
            }

        }
        return resultList;
    }

    /**
     * Re-pushes without any amount release: releaseService is null and fixPush is true, so
     * failures come back as ERROR results, not ROLLBACK.
     */
    private List<PayScheFixResult> rePush(List<PayScheFixInfo> fixInfoList) {
        // Runs without a mutex on payment bills; the caller holds only the source bill locks.
        List<PaySchePayInfo> payInfoList = fixInfoList.stream().map(PayScheFixInfo::getPayInfo).collect(Collectors.toList());
        try {
            // 查询待排程付款单
            Set<Long> payIdList = new HashSet<>(10);
            for (PaySchePayInfo paySchePayInfo : payInfoList) {
                payIdList.addAll(paySchePayInfo.getPayIdList());
            }
            DynamicObject[] dataArr = BusinessDataServiceHelper
                    .load(payIdList.toArray(), EntityMetadataCache.getDataEntityType("cas_paybill"));
            Map<Long, DynamicObject> dataMap = new HashMap<>(dataArr.length);
            for (DynamicObject data : dataArr) {
                // The primary key is cast straight to Long to build the lookup the executor
                // factory needs.
                dataMap.put((Long) data.getPkValue(), data);
            }
            PushPayBillExecutorResult pushPayBillExecutorResult = PushPayBillExecutorFactory.getExecutors(payInfoList, dataMap);
            // fix时推送单据不做额度处理
            List<PayRpcResult> pushResultList = doPushAndSave(payInfoList, pushPayBillExecutorResult, null, true);
            List<PayScheFixResult> fixResultList = new ArrayList<>(fixInfoList.size());
            for (PayRpcResult pushResult : pushResultList) {
                if (pushResult.getStatus() == RpcStatus.SUCCESS) {
                    // On success the links are read back from the database, so each schedule is
                    // reported with the bills that were actually saved.
                    fixResultList.addAll(getCurrentLinkInfo(fixInfoList));
                } else {
                    // A failed push is spread into one result per payment info, all carrying the
                    // same status and message.
                    fixResultList.addAll(convertErrInfo(payInfoList, pushResult.getStatus(), pushResult.getErrMsg()));
                }
            }
            return fixResultList;
        } catch (Exception e) {
            logger.error(e);
            // Any exception, including one during loading, maps every payment info to ERROR with
            // the exception message.
            return convertErrInfo(payInfoList, RpcStatus.ERROR, e.getMessage());
        }
    }

    /**
     * Produces one result per input payment info, repeats included, each with the same status and
     * message.
     */
    private List<PayScheFixResult> convertErrInfo(List<PaySchePayInfo> payInfoList, RpcStatus status, String errMsg) {
        List<PayScheFixResult> fixResultList = payInfoList.stream().map(o -> {
            PayScheFixResult fixResult  = new PayScheFixResult();
            fixResult.setPayScheId(o.getScheId());
            fixResult.setStatus(status);
            fixResult.setErrMsg(errMsg);
            return fixResult;
        }).collect(Collectors.toList());
        return fixResultList;
    }

    private PayRpcResult createErrInfo(PayGroup group, String errMsg, RpcStatus status) {
        // Reports all schedule IDs of the group's payment infos, not only those that caused the
        // failure.
        return createErrInfo(group.getPaySchePayInfoList(), errMsg, status);
    }

    /**
     * Schedule IDs are de-duplicated, e.g. infos with schedule IDs 5, 5 and 7 give [5, 7].
     */
    private PayRpcResult createErrInfo(List<PaySchePayInfo> payInfoList, String errMsg, RpcStatus status) {
        List<Long> payScheIdList = payInfoList.stream()
                .map(PaySchePayInfo::getScheId).distinct().collect(Collectors.toList());
        PayRpcResult payResult = new PayRpcResult();
        payResult.setStatus(status);
        payResult.setErrMsg(errMsg);
        payResult.setErrPayScheIdList(payScheIdList);
        return payResult;
    }

    /**
     * 排程单回推卡片状态传递
     */
    @Override
    public List<PayScheFixResult> fixPayScheBill(List<PayScheFixInfo> fixInfoList) {
        // Lock failures here are reported as ERROR, whereas pushPayBill reports them as ROLLBACK.
        List<PayScheFixResult> resultList = new ArrayList<>(fixInfoList.size());
        List<PaySchePayInfo> paySchePayInfoList = fixInfoList.stream().map(PayScheFixInfo::getPayInfo).collect(Collectors.toList());
        // 排程单货排程付款单根据业务源单进行分组
        PayScheDivider divider = new PayScheDivider(paySchePayInfoList);
        List<PayGroup> groupList = divider.divide(DivideMode.SRC);
        Map<String, List<PayGroup>> groupBySrcType = groupList.stream().collect(Collectors.groupingBy(PayGroup::getSrcType));
        for (Map.Entry<String, List<PayGroup>> srcTypeEntry : groupBySrcType.entrySet()) {
            List<PaySchePayInfo> payScheInfoList = srcTypeEntry.getValue().stream()
                    .map(PayGroup::getPaySchePayInfoList).flatMap(Collection::stream).collect(Collectors.toList());
            String srcType = srcTypeEntry.getKey();
            // 获取排程提单对应业务源单互斥锁
            Set<Long> srcIdSet = payScheInfoList.stream().map(PaySchePayInfo::getSourceBillId).collect(Collectors.toSet());
            // Only source bills are locked during a fix; pending payment bills are not locked
            // here.
            Map<String, Boolean> srcLockResult = MutexServiceHelper.batchRequest(srcIdSet.stream().map(String::valueOf)
                    .collect(Collectors.toList()), srcType, MUTEX_KEY);
            List<String> srcLockSuccessIdList = srcLockResult.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).collect(Collectors.toList());
            try {
                // When no source lock succeeded, every payment info of this source type gets an
                // ERROR result; the finally block then has nothing to release.
                if (srcLockSuccessIdList.size() == 0) {
                    String errMsg = ResManager.loadKDString("业务源单互斥锁获取失败，请稍后重试。", "PaySchePushServiceImpl_0",
                            "fi-cas-business");
                    List<PayScheFixResult> curResultList = convertErrInfo(payScheInfoList, RpcStatus.ERROR, errMsg);
                    resultList.addAll(curResultList);
                    continue;
                }
                Set<Long> srcLockSuccessIdSet = srcLockSuccessIdList.stream().map(Long::valueOf).collect(Collectors.toSet());
                // 按照每笔排程付款单进行处理
                for (PayGroup payGroup : srcTypeEntry.getValue()) {
                    List<PaySchePayInfo> currPayScheInfoList = payGroup.getPaySchePayInfoList();
                    Set<Long> currScheIdSet = currPayScheInfoList.stream().map(PaySchePayInfo::getScheId).collect(Collectors.toSet());
                    // Checked per group because batchRequest may lock only some of the source IDs.
                    if (!payGroup.allSrcIdContains(srcLockSuccessIdSet)) {
                        String errMsg = ResManager.loadKDString("业务源单互斥锁获取失败，请稍后重试。",
                                "PaySchePushServiceImpl_0", "fi-cas-business");
                        List<PayScheFixResult> curResultList = convertErrInfo(currPayScheInfoList, RpcStatus.ERROR, errMsg);
                        resultList.addAll(curResultList);
                        continue;
                    }
                    // Fix infos are selected from the whole input by schedule ID, so a schedule
                    // appearing in several groups is picked up by each of them.
                    List<PayScheFixInfo> currFixInfoList = fixInfoList.stream()
                            .filter(o -> currScheIdSet.contains(o.getPayScheId())).collect(Collectors.toList());
                    // getCurrentLinkInfo leaves a schedule without a result only when it has no
                    // downstream entry and its payment batch already has a release record; that
                    // absence is what triggers a re-push.
                    List<PayScheFixResult> currResultList = getCurrentLinkInfo(currFixInfoList);
                    // 检查是否需要重推
                    List<PayScheFixInfo> needRePushList = new ArrayList<>(10);
                    for (PayScheFixInfo fixInfo : currFixInfoList) {
                        // Linear search per fix info; cost grows with the product of the two list
                        // sizes.
                        PayScheFixResult fixResult = currResultList.stream()
                                .filter(o -> Objects.equals(o.getPayScheId(), fixInfo.getPayScheId())).findFirst()
                                .orElse(null);
                        if (fixResult == null) {
                            needRePushList.add(fixInfo);
                        }
                    }
                    // 检查是否有未匹配成功的，如果有则需要重新下推
                    if (needRePushList.size() > 0) {
                        // The whole group is re-pushed, including schedules that already had a
                        // result, and those earlier results are dropped in favour of rePush's
                        // output.
                        List<PayScheFixResult> curResultList = rePush(currFixInfoList);
                        resultList.addAll(curResultList);
                    } else {
                        resultList.addAll(currResultList);
                    }
                }
            } finally {
                // Runs after continue as well, releasing only the IDs that were locked.
                if (srcLockSuccessIdList.size() > 0)
                    MutexServiceHelper.batchRelease(srcLockSuccessIdList, srcType, MUTEX_KEY);
            }
        }
        return resultList;
    }

    private List<PayScheFixResult> getCurrentLinkInfo(List<PayScheFixInfo> fixInfoList) {
        // Duplicate schedule IDs keep the first fix info, and the map's keys drive both the query
        // filter and the lookup below.
        Map<Long, PayScheFixInfo> payScheIdToFixMap = fixInfoList.stream()
                .collect(Collectors.toMap(PayScheFixInfo::getPayScheId, Function.identity(), (a, b) -> a));
        // 根据排程单ID查询下推后该排程单的下游单据信息
        QFilter scheIdFilter = new QFilter("entry.e_scheid", "in", payScheIdToFixMap.keySet());
        // "0" selects bills that are no longer waiting for scheduling, i.e. the ones the push
        // produced.
        QFilter scheStateFilter = new QFilter("iswaitsche", "=", "0");
        DynamicObjectCollection queryResByScheId = QueryServiceHelper.query("cas_paybill", String.join(
                ",", "id", "entry.id", "entry.e_scheid"), new QFilter[]{scheIdFilter, scheStateFilter});
        // Rows are grouped by schedule ID, so one schedule with entries on several bills yields
        // one list holding all of them.
        Map<Long, List<DynamicObject>> payScheIdToEntryListMap = queryResByScheId
                .stream().collect(Collectors.groupingBy(o -> o.getLong("entry.e_scheid")));

        // 根据付款批次ID查询是否已将待排程付款单进行过解锁额度操作
        Set<String> batchPayIdSet = fixInfoList.stream().map(o -> o.getPayInfo().getBatchPayId()).collect(Collectors.toSet());
        // A batch ID present in this set means its amount was already released; that decides
        // between ROLLBACK and no result further down.
        Set<String> releasedBatchPayIdSet = queryReleasedBatchPayIdSet(batchPayIdSet);

        // 找出仍处于待排程状态的付款单分录
        Set<Long> payEntryIdSet = fixInfoList.stream().map(PayScheFixInfo::getEntryInfoList).flatMap(Collection::stream)
                .map(PayScheEntryInfo::getPayEntryId).collect(Collectors.toSet());
        // Finds which submitted payment entries are still in the waiting state ("1"), so they can
        // be reported next to the new entries.
        QFilter payIdFilter = new QFilter("entry.id", "in", payEntryIdSet);
        scheStateFilter = new QFilter("iswaitsche", "=", "1");
        DynamicObjectCollection queryResByPayId = QueryServiceHelper.query("cas_paybill", "entry.id",
                new QFilter[]{payIdFilter, scheStateFilter});
        Set<Long> waitSchePayEntryIdSet = queryResByPayId.stream().map(o -> o.getLong("entry.id")).collect(Collectors.toSet());

        // 数据组装
        List<PayScheFixResult> resultList = new ArrayList<>(10);
        // Each schedule with downstream entries gets SUCCESS. E.g. schedule 9 produced entries 101
        // and 102 while submitted entry 55 is still waiting, giving entry list [101, 102, 55],
        // where only 55 has waitSche left as the fix info carried it.
        for (Map.Entry<Long, List<DynamicObject>> entry : payScheIdToEntryListMap.entrySet()) {
            PayScheFixResult result = new PayScheFixResult();
            result.setPayScheId(entry.getKey());
            List<DynamicObject> queryObjList = entry.getValue();
            result.setEntryList(queryObjList.stream().map(o -> {
                PayScheEntryInfo entryInfo = new PayScheEntryInfo();
                entryInfo.setPayEntryId(o.getLong("entry.id"));
                entryInfo.setPayId(o.getLong("id"));
                entryInfo.setWaitSche(false);
                return entryInfo;
            }).collect(Collectors.toList()));
            // The key passed the IN filter over the map's key set, so this lookup finds a fix
            // info.
            PayScheFixInfo fixInfo = payScheIdToFixMap.get(entry.getKey());
            List<PayScheEntryInfo> waitScheEntryList = fixInfo.getEntryInfoList().stream().filter(o -> waitSchePayEntryIdSet.contains(o.getPayEntryId())).collect(Collectors.toList());
            result.getEntryList().addAll(waitScheEntryList);
            result.setStatus(RpcStatus.SUCCESS);
            resultList.add(result);
        }
        // 找出排程单未下推，且额度未解锁的情况
        Set<Long> fixedScheIdSet = resultList.stream().map(PayScheFixResult::getPayScheId).collect(Collectors.toSet());
        List<PayScheFixInfo> notFixedList = fixInfoList.stream().filter(o -> !fixedScheIdSet.contains(o.getPayScheId())).collect(Collectors.toList());
        for (PayScheFixInfo fixInfo : notFixedList) {
            PaySchePayInfo payScheInfo = fixInfo.getPayInfo();
            if (!releasedBatchPayIdSet.contains(payScheInfo.getBatchPayId())) {
                PayScheFixResult result = new PayScheFixResult();
                result.setPayScheId(fixInfo.getPayScheId());
                List<PayScheEntryInfo> waitScheEntryList = fixInfo.getEntryInfoList().stream().filter(o -> waitSchePayEntryIdSet.contains(o.getPayEntryId())).collect(Collectors.toList());
                result.setEntryList(waitScheEntryList);
                result.setStatus(RpcStatus.ROLLBACK); //未下推且额度未解锁，排程单回滚
                resultList.add(result);
            }
        }

        return resultList;
    }

    /**
     * A batch counts as released when "cas_paysche_record" holds any row with its paybatchid; only
     * the IDs found are returned.
     */
    private Set<String> queryReleasedBatchPayIdSet(Set<String> batchPayIdSet) {
        QFilter batchPayIdFilter = new QFilter("paybatchid", "in", batchPayIdSet);
        DynamicObjectCollection queryResult = QueryServiceHelper.query("cas_paysche_record", "paybatchid", new QFilter[]{batchPayIdFilter});
        return queryResult.stream().map(o -> o.getString("paybatchid")).collect(Collectors.toSet());
    }


    /**
     * 付款单执行
     *
     * @param payInfoList 排程提单信息
     * @param payBillMap  要实现付款的付款单
     */
    private List<PayRpcResult> doPay(List<PaySchePayInfo> payInfoList, Map<Long, DynamicObject> payBillMap) {
        // Payment and entry IDs are collected as sets, so repeats across payment infos are checked
        // once.
        Set<Long> currPayIdSet = payInfoList.stream().map(PaySchePayInfo::getPayIdList)
                .flatMap(Collection::stream).collect(Collectors.toSet());
        Set<Long> currPayEntryIdSet = payInfoList.stream().map(PaySchePayInfo::getPayEntryIdList)
                .flatMap(Collection::stream).collect(Collectors.toSet());
        List<DynamicObject> payBillList = new ArrayList<>(currPayIdSet.size());
        // Bills missing from payBillMap are skipped, which makes the size check below detect them.
        for (Long id : currPayIdSet) {
            DynamicObject temp = payBillMap.get(id);
            if (EmptyUtil.isNoEmpty(temp)) {
                payBillList.add(temp);
            }
        }
        // E.g. requested IDs {1, 2, 3} with only 1 and 3 loaded gives the message list "2" and a
        // ROLLBACK for all schedule IDs of the group.
        if (currPayIdSet.size() != payBillList.size()) {
            // 数据库中未找到对应存在的付款单
            Set<Long> dbPayIdSet = payBillList.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
            Set<Long> dbDismissPayIdSet = new HashSet<>(currPayIdSet);
            dbDismissPayIdSet.removeAll(dbPayIdSet);
            String dismissIdSetStr = dbDismissPayIdSet.stream().map(String::valueOf)
                    .reduce((a, b) -> a + "," + b).orElse(null);
            String errMsg = String.format(ResManager.loadKDString("付款失败。排程单分录中的待排程付款单已不存在。付款单ID：%s。",
                    "PaySchePushServiceImpl_3", "fi-cas-business"), dismissIdSetStr);
            return Collections.singletonList(createErrInfo(payInfoList, errMsg, RpcStatus.ROLLBACK));
        }
        // 确保待排程付款单状态为待排程且暂存
        Set<Long> statusErrPayBillIdSet = payBillList.stream()
                .filter(o -> !(o.getBoolean("iswaitsche") &&
                        BillStatusEnum.SAVE.getValue().equals(o.getString("billstatus"))))
                .map(o -> o.getLong("id")).collect(Collectors.toSet());
        if (statusErrPayBillIdSet.size() > 0) {
            String statusErrSetStr = statusErrPayBillIdSet.stream()
                    .map(String::valueOf).reduce((a, b) -> a + "," + b).orElse(null);
            String errMsg = String.format(ResManager.loadKDString("付款失败。排程单分录中，待排程付款单状态不为待排程或暂存。付款单ID：%s。",
                    "PaySchePushServiceImpl_5", "fi-cas-business"), statusErrSetStr);
            return Collections.singletonList(createErrInfo(payInfoList, errMsg, RpcStatus.ROLLBACK));
        }
        // Every requested entry ID must exist among the entries of the loaded bills, otherwise the
        // group rolls back before any amount is released.
        Set<Long> dbPayEntrySet = payBillList.stream().map(o -> o.getDynamicObjectCollection("entry"))
                .flatMap(Collection::stream).map(o -> o.getLong("id")).collect(Collectors.toSet());
        Set<Long> dbDismissPayEntryIdSet = new HashSet<>(currPayEntryIdSet);
        dbDismissPayEntryIdSet.removeAll(dbPayEntrySet);
        if (dbDismissPayEntryIdSet.size() > 0) {
            // 数据库中未找到对应存在的付款单分录
            String dismissEntryIdSetStr = (dbDismissPayEntryIdSet.stream().map(String::valueOf)
                    .reduce((a, b) -> a + "," + b).orElse(null));
            String errMsg = String.format(ResManager.loadKDString("付款失败：排程单分录中，待排程付款单分录已不存在。付款单分录ID：%s。",
                    "PaySchePushServiceImpl_4", "fi-cas-business"), dismissEntryIdSetStr);
            return Collections.singletonList(createErrInfo(payInfoList, errMsg, RpcStatus.ROLLBACK));
        }
        // 构件解锁交易所需交易金额信息
        List<ReleaseAmtInfo> releaseInfoList = payInfoList.stream().peek(o -> {
            boolean isNotMerge = !o.isMergeFlag();
            boolean isSinglePush = !o.isMixedPush();
            boolean sourceSingle = o.getPayIdList().size() == 1;
            // compareTo ignores scale, so a balance of 0.00 counts as zero just like 0.
            boolean allPay = BigDecimal.ZERO.compareTo(o.getScheBalance()) == 0;
            if (isNotMerge && isSinglePush && allPay && sourceSingle) {
                DynamicObject payBill = payBillMap.get(o.getPayIdList().get(0));
                if (payBill != null) {
                    // E.g. applyAmt 100 against totalpayamt 100 sets statusConvert true and skips
                    // release; a totalpayamt of 120 sets it false.
                    boolean isAmountMatch = (payBill.getBigDecimal("totalpayamt").compareTo(o.getApplyAmt()) == 0);
                    o.setStatusConvert(isAmountMatch);
                }
            }
        }).filter(o -> !o.isStatusConvert()).map(o -> {
            ReleaseAmtInfo releaseInfo = new ReleaseAmtInfo();
            releaseInfo.setBatchPayId(o.getBatchPayId());
            releaseInfo.setPayScheId(o.getScheId());
            releaseInfo.setPayBillIdList(o.getPayIdList());
            releaseInfo.setPayEntryIdList(o.getPayEntryIdList());
            // The released amount is the schedule amount plus the draft bill amount, e.g. 60 + 40
            // = 100.
            releaseInfo.setReleaseAmt(o.getScheAmt().add(o.getDraftBillAmt()));
            return releaseInfo;
        }).collect(Collectors.toList());

        // releaseService stays null when nothing needs release; doPushAndSave then deletes no old
        // bills and reverses no release.
        ReleaseAmountService releaseService = null;
        if (releaseInfoList.size() > 0) {
            // The release runs in its own new transaction, separate from the push transaction,
            // which is why doPushAndSave calls rollbackReleaseAmt itself when the push fails.
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    releaseService = new ReleaseAmountService(payBillList, releaseInfoList, PayScheOpType.PAY);
                    releaseService.releaseAmt(true);
                } catch (Exception e) {
                    logger.error(e);
                    tx.markRollback();
                    // A release failure stops the group before any push, reporting ROLLBACK with
                    // the exception message.
                    PayRpcResult result = createErrInfo(payInfoList, e.getMessage(), RpcStatus.ROLLBACK);
                    return Collections.singletonList(result);
                }
            }
        }

        // Only the bills of this group are passed on, so the executors never see bills of other
        // groups.
        Map<Long, DynamicObject> curPayBillMap = payBillList.stream()
                .collect(Collectors.toMap(o -> o.getLong("id"), Function.identity()));
        PushPayBillExecutorResult pushPayBillExecutorResult = PushPayBillExecutorFactory
                .getExecutors(payInfoList, curPayBillMap);
        // fixPush is false, so a failed push is reported as ROLLBACK with the group's schedule
        // IDs.
        return doPushAndSave(payInfoList, pushPayBillExecutorResult, releaseService, false);
    }

    private List<PayRpcResult> doPushAndSave(List<PaySchePayInfo> payInfoList,
                                            PushPayBillExecutorResult pushPayBillExecutorResult,
                                            ReleaseAmountService releaseService,
                                            boolean fixPush) {
        // 下推付款单并批量保存，失败时整体回滚并回退已解锁额度
        List<PayScheRpcResult> successResultList = new ArrayList<>();
        List<PushLinkInfo> linkList = new ArrayList<>();
        List<DynamicObject> payBillList = new ArrayList<>();
        boolean isSuccess;
        String errMsg = null;
        // Old bill deletion, push and save share one new transaction, so any failure undoes all
        // three together.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                if (releaseService != null) {
                    // 付款单下推付款时，先删除旧付款单
                    OperationResult delResult = releaseService.doDelOldPayBills();
                    isSuccess = delResult.isSuccess();
                    if (!isSuccess) {
                        errMsg = OperateServiceHelper.decodeErrorMsg(delResult);
                        throw new KDBizException(errMsg);
                    }
                }
                List<IPushPayBillExecutor> executorList = pushPayBillExecutorResult.getExecutorList();
                ExecutorCommonResource executorCommonResource = pushPayBillExecutorResult.getCommonResource();
                // Every executor receives the same common resource before push, and the bills and
                // links of all executors are collected into single lists.
                for (IPushPayBillExecutor pushExecutor : executorList) {
                    pushExecutor.setCommonResource(executorCommonResource);
                    payBillList.addAll(pushExecutor.push());
                    linkList.addAll(pushExecutor.getPayScheLink());
                }
                OperateOption saveOption = OperateOption.create();
                saveOption.setVariableValue("ignorewarn", String.valueOf(true));
                saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));
                saveOption.setVariableValue("strictvalidation", String.valueOf(true));
                saveOption.setVariableValue("isSchePush", "1");
                // The collected link info is serialized to JSON and passed to the save operation
                // with the other option variables.
                saveOption.setVariableValue("linkInfoList", JSON.toJSONString(linkList));
                saveOption.setVariableValue("ispushandsave", String.valueOf(true));
                saveOption.setVariableValue("isStrict", "false");

                // All pushed bills are saved in one call, so one failing bill fails the whole
                // save.
                OperationResult saveResult = SaveServiceHelper.saveOperate("cas_paybill", payBillList.toArray(new DynamicObject[0]), saveOption);
                isSuccess = saveResult.isSuccess();

                if (!isSuccess) {
                    errMsg = OperateServiceHelper.decodeErrorMsg(saveResult);
                    throw new KDBizException(errMsg);
                }

            } catch (Exception e) {
                isSuccess = false;
                tx.markRollback();
                logger.error(e);
                // A message decoded before the throw is kept; otherwise the stack trace text is
                // used.
                if (errMsg == null) {
                    errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
                }
            }
        }

        if (isSuccess) {
            PayRpcResult result = new PayRpcResult();
            // One success entry is built per link, all wrapped in a single SUCCESS result.
            for (PushLinkInfo linkInfo : linkList) {
                PayScheRpcResult successResult = new PayScheRpcResult();
                successResult.setPayScheId(linkInfo.getPayScheId());
                successResult.setPayBillId(linkInfo.getPayBillId());
                successResult.setPayBillEntryId(linkInfo.getPayBillEntryId());
                successResultList.add(successResult);
            }
            if (releaseService != null) {
                // Entry IDs deleted by the release service are reported so the caller can account
                // for them.
                result.setDelEntryIdSet(releaseService.getDeletedPayEntryIdSet());
            }
            result.setStatus(RpcStatus.SUCCESS);
            result.setSuccessList(successResultList);
            return Collections.singletonList(result);
        } else {
            if (releaseService != null) {
                // Reverses the amount released earlier, which the rollback here does not undo
                // because it ran in a separate transaction.
                releaseService.rollbackReleaseAmt();
            }

            List<PayRpcResult> resultList = new ArrayList<>();
            // Normal pushes report ROLLBACK with distinct schedule IDs; fix pushes report ERROR
            // without IDs, and rePush spreads that over every payment info.
            if (!fixPush) {
                Set<Long> payScheIdSet = payInfoList.stream().map(PaySchePayInfo::getScheId).collect(Collectors.toSet());
                PayRpcResult rollbackResult = new PayRpcResult();
                rollbackResult.setStatus(RpcStatus.ROLLBACK);
                rollbackResult.setErrMsg(errMsg);
                rollbackResult.setErrPayScheIdList(new ArrayList<>(payScheIdSet));
                resultList.add(rollbackResult);
            } else {
                PayRpcResult errResult = new PayRpcResult();
                errResult.setStatus(RpcStatus.ERROR);
                errResult.setErrMsg(errMsg);
                resultList.add(errResult);
            }
            return resultList;
        }
    }

    /**
     * 单据打回
     */
    @Override
    public PayRpcResult chargeBack(List<ChargeBackInfo> chargeBackInfoList) {
        // Releases the amounts of all charged-back payment bills in one new transaction; any
        // exception rolls it back and returns ROLLBACK with the exception message.
        PayRpcResult result = new PayRpcResult();
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // Each request becomes one release entry carrying its apply amount and back
                // reason, with no batch or schedule ID set.
                List<ReleaseAmtInfo> releaseInfoList = chargeBackInfoList.stream().map(o -> {
                    ReleaseAmtInfo releaseInfo = new ReleaseAmtInfo();
                    releaseInfo.setPayBillIdList(o.getPayIdList());
                    releaseInfo.setPayEntryIdList(o.getPayEntryIdList());
                    releaseInfo.setReleaseAmt(o.getApplyAmt());
                    releaseInfo.setBackReason(o.getBackReason());
                    return releaseInfo;
                }).collect(Collectors.toList());
                Object[] payIdArr = chargeBackInfoList.stream().map(ChargeBackInfo::getPayIdList)
                        .flatMap(Collection::stream).toArray();
                DynamicObject[] oayBillArr = BusinessDataServiceHelper.load(payIdArr, EntityMetadataCache.getDataEntityType("cas_paybill"));
                List<DynamicObject> payBillList = Arrays.stream(oayBillArr).collect(Collectors.toList());
                // The BACK operation type is what distinguishes this path from deletePayBill,
                // which builds the same inputs.
                ReleaseAmountService releaseService = new ReleaseAmountService(payBillList, releaseInfoList, PayScheOpType.BACK);
                releaseService.releaseAmt();
                result.setDelEntryIdSet(releaseService.getDeletedPayEntryIdSet());
                result.setStatus(RpcStatus.SUCCESS);
            } catch (Exception e) {
                logger.error(e);
                tx.markRollback();
                result.setErrMsg(e.getMessage());
                result.setStatus(RpcStatus.ROLLBACK);
                return result;
            }
        }
        return result;
    }

    /**
     * 单据删除
     */
    @Override
    public PayRpcResult deletePayBill(List<ChargeBackInfo> chargeBackInfoList) {
        // Same steps as chargeBack but with the DELETE operation type; success reports the deleted
        // entry IDs, failure rolls back and returns ROLLBACK.
        PayRpcResult result = new PayRpcResult();
        try (TXHandle tx = TX.requiresNew()) {
            try {
                List<ReleaseAmtInfo> releaseInfoList = chargeBackInfoList.stream().map(o -> {
                    ReleaseAmtInfo releaseInfo = new ReleaseAmtInfo();
                    releaseInfo.setPayBillIdList(o.getPayIdList());
                    releaseInfo.setPayEntryIdList(o.getPayEntryIdList());
                    releaseInfo.setReleaseAmt(o.getApplyAmt());
                    releaseInfo.setBackReason(o.getBackReason());
                    return releaseInfo;
                }).collect(Collectors.toList());
                Object[] payIdArr = chargeBackInfoList.stream().map(ChargeBackInfo::getPayIdList)
                        .flatMap(Collection::stream).toArray();
                DynamicObject[] oayBillArr = BusinessDataServiceHelper.load(payIdArr, EntityMetadataCache.getDataEntityType("cas_paybill"));
                List<DynamicObject> payBillList = Arrays.stream(oayBillArr).collect(Collectors.toList());
                // Payment bills are loaded by every ID of every request; IDs with no stored bill
                // are simply absent from the list handed to the service.
                ReleaseAmountService releaseService = new ReleaseAmountService(payBillList, releaseInfoList, PayScheOpType.DELETE);
                releaseService.releaseAmt();
                result.setDelEntryIdSet(releaseService.getDeletedPayEntryIdSet());
                result.setStatus(RpcStatus.SUCCESS);
            } catch (Exception e) {
                logger.error(e);
                tx.markRollback();
                result.setErrMsg(e.getMessage());
                result.setStatus(RpcStatus.ROLLBACK);
                return result;
            }
        }
        return result;
    }

}
