/*
 * Every lock or release is sent through releaseOrLockDraft as one JSON argument to the
 * lockOrReleaseBill service of tmc/cdm, and that method also records, per bill, the sub-infos that
 * are not DELETE operations in lockedInfos. releaseDrafts builds release id lists from a bill's
 * cas_draftinfo rows and sends them that way, getReleaseLockInfo only builds a DELETE request, and
 * changeDraftLock drops whatever its own call recorded. rollback turns the records into draft id
 * releases and sends them in one call, so it covers only calls made through the same instance.
 */
package kd.fi.cas.business.paysche.serive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.cas.business.paysche.bean.DraftAmountLockSubInfo;
import kd.fi.cas.business.paysche.bean.DraftLockInfo;
import kd.fi.cas.business.paysche.bean.LockResult;
import kd.fi.cas.enums.LogOperateTypeEnum;

/**
 * Locks draft bill amounts for cashier bills, and releases them, through the draft application's
 * lock service. The locks it made are remembered, so an operation that fails later can release
 * them again (rollback).
 */
public class DraftLockServiceHelper {

    /**
     * Grows with each releaseOrLockDraft call and is emptied only by rollback or, for its own
     * additions, by changeDraftLock.
     */
    private final List<DraftLockInfo> lockedInfos = new ArrayList<>(4);

    /**
     * Locks and releases the drafts of the bills; one result a bill, as the lock service answers.
     */
    public List<LockResult> releaseOrLockDraft(List<DraftLockInfo> lockInfoList) {
        // Null or empty input makes no service call and records nothing.
        if (lockInfoList == null || lockInfoList.isEmpty()) {
            return new ArrayList<>(0);
        }
        Object result = DispatchServiceHelper.invokeBizService("tmc", "cdm", "LockDraftService",
                "lockOrReleaseBill", new Object[]{JSON.toJSONString(lockInfoList)});
        // Recorded only after the call returns, whatever it answered; if the call throws, nothing
        // is recorded.
        for (DraftLockInfo lockInfo : lockInfoList) {
            DraftLockInfo locked = new DraftLockInfo();
            locked.setSourceBillId(lockInfo.getSourceBillId());
            locked.setSourceBillType(lockInfo.getSourceBillType());
            locked.setBizBillNo(lockInfo.getBizBillNo());
            for (DraftAmountLockSubInfo subInfo : lockInfo.getLockSubInfoList()) {
                if (!Objects.equals(LogOperateTypeEnum.DELETE.getValue(), subInfo.getOperateType())) {
                    locked.getLockSubInfoList().add(subInfo);
                }
            }
            // Example: a bill sent with one DELETE sub-info and one other is recorded with just
            // the other; a bill with only DELETE sub-infos is not recorded.
            if (!locked.getLockSubInfoList().isEmpty()) {
                lockedInfos.add(locked);
            }
        }
        // A null answer yields an empty list, though the locks above stay recorded.
        if (result == null) {
            return new ArrayList<>(0);
        }
        // The answer may be a JSON string or another object, which is serialized to JSON before
        // parsing.
        String json = result instanceof String ? (String) result : JSON.toJSONString(result);
        return JSON.parseArray(json, LockResult.class);
    }

    /**
     * Changes the locked amounts of drafts that stay locked.
     */
    public List<LockResult> changeDraftLock(List<DraftLockInfo> lockInfoList) {
        int size = lockedInfos.size();
        List<LockResult> results = releaseOrLockDraft(lockInfoList);
        // Example: with 3 records before and 2 added by this call, subList(3, 5) is cleared, so
        // rollback will not release drafts that stay locked.
        lockedInfos.subList(size, lockedInfos.size()).clear();
        return results;
    }

    /**
     * Releases every draft of the bills (their cas_draftinfo rows).
     */
    public void releaseDrafts(DynamicObject[] bills) {
        List<DraftLockInfo> releaseInfos = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            if (bill == null) {
                continue;
            }
            DraftLockInfo lockInfo = new DraftLockInfo();
            lockInfo.setSourceBillId(bill.getLong("id"));
            lockInfo.setSourceBillType(bill.getDataEntityType().getName());
            lockInfo.setBizBillNo(bill.getString("billno"));
            // Rows without a draftbillinfo reference add no id, and bills left with no ids are not
            // sent.
            for (DynamicObject row : bill.getDynamicObjectCollection("cas_draftinfo")) {
                DynamicObject draft = row.getDynamicObject("draftbillinfo");
                if (draft != null) {
                    lockInfo.getReleaseBillIdList().add(draft.getLong("id"));
                }
            }
            if (!lockInfo.getReleaseBillIdList().isEmpty()) {
                releaseInfos.add(lockInfo);
            }
        }
        // These infos set no lock sub-infos, so this release is never recorded for rollback; the
        // service answer is dropped.
        releaseOrLockDraft(releaseInfos);
    }

    /**
     * The release of the given drafts of a bill, with each draft's amount and lock log.
     */
    public DraftLockInfo getReleaseLockInfo(DynamicObject bill, List<Long> draftIds,
            HashMap<Long, BigDecimal> draftIdDealAmountMap, HashMap<Long, Long> draftIdLogIdMap) {
        DraftLockInfo lockInfo = new DraftLockInfo();
        lockInfo.setSourceBillId(bill.getLong("id"));
        lockInfo.setSourceBillType(bill.getDataEntityType().getName());
        lockInfo.setBizBillNo(bill.getString("billno"));
        // Only builds the request: each id becomes a DELETE sub-info, with a null log id or amount
        // when the maps lack that id.
        for (Long draftId : draftIds) {
            DraftAmountLockSubInfo subInfo = new DraftAmountLockSubInfo();
            subInfo.setBillId(draftId);
            subInfo.setBillLogId(draftIdLogIdMap.get(draftId));
            subInfo.setDealAmount(draftIdDealAmountMap.get(draftId));
            subInfo.setOperateType(LogOperateTypeEnum.DELETE.getValue());
            lockInfo.getLockSubInfoList().add(subInfo);
        }
        return lockInfo;
    }

    /**
     * Releases the drafts this helper locked, after the operation failed.
     */
    public void rollback() {
        if (lockedInfos.isEmpty()) {
            return;
        }
        List<DraftLockInfo> releaseInfos = new ArrayList<>(lockedInfos.size());
        for (DraftLockInfo locked : lockedInfos) {
            DraftLockInfo release = new DraftLockInfo();
            release.setSourceBillId(locked.getSourceBillId());
            release.setSourceBillType(locked.getSourceBillType());
            release.setBizBillNo(locked.getBizBillNo());
            for (DraftAmountLockSubInfo subInfo : locked.getLockSubInfoList()) {
                release.getReleaseBillIdList().add(subInfo.getBillId());
            }
            releaseInfos.add(release);
        }
        // Cleared before the call, so if the call throws, a second rollback sends nothing.
        lockedInfos.clear();
        DispatchServiceHelper.invokeBizService("tmc", "cdm", "LockDraftService", "lockOrReleaseBill",
                new Object[]{JSON.toJSONString(releaseInfos)});
    }
}
