/*
 * Releases scheduled payment amounts from payment bill entries and persists the result in one new
 * transaction. releaseAmt walks each ReleaseAmtInfo over the newest matching bills first and
 * lowers each entry's payable amount. Each step writes a release record and adds to a
 * per-source-entry total. It then drops zero-amount entries and empty bills, saves the records and
 * remaining bills, and either deletes the emptied bills or zeroes them in place.
 * rollbackReleaseAmt replays the stored records to restore the amounts, so it relies on state left
 * by a prior releaseAmt call on the same instance.
 */
package kd.fi.cas.business.paysche.serive;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.cas.business.helper.PaymentFillPropBatchHelper;
import kd.fi.cas.business.paysche.bean.ChangeLinkInfo;
import kd.fi.cas.business.paysche.bean.ReleaseAmtInfo;
import kd.fi.cas.enums.PayScheOpType;
import kd.fi.cas.helper.OperateServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 释放付款单上的付款金额
 *
 */
public class ReleaseAmountService {
    private static Log logger = LogFactory.getLog(ReleaseAmountService.class);

    /**
     * Bills passed in by the caller; releaseAmt changes their entries in place and removes bills
     * whose entries are all gone.
     */
    private List<DynamicObject> payBillList;
    /**
     * Release requests; each carries a total amount plus the bill ids and entry ids it may draw
     * from.
     */
    private List<ReleaseAmtInfo> releaseAmtInfoList;
    /**
     * Ids of bills left with no entries after release, which are then deleted or zeroed.
     */
    private Set<Long> deletedPayIdSet;
    /**
     * Ids of entries whose payable amount reached zero; cleared again if saving fails.
     */
    private Set<Long> deletedPayEntryIdSet;

    /**
     * Stored on every release record; its value is also the operation key for deleting emptied
     * bills.
     */
    private PayScheOpType opType;

    private List<ChangeLinkInfo> changedLinkInfoList;

    /**
     * One record per entry touched, holding the amounts before and after; rollbackReleaseAmt reads
     * them back.
     */
    private List<DynamicObject> releaseRecordList;
    // 记录排程单子单下推的付款申请单id
    private Set<Long> delPayApplyBillIds;
    // 保存当前进行释放时，排程单中的子单的金额，key值为排程单子单id
    Map<Long, BigDecimal> releaseEntryAmount = new HashMap<>(16);

    /**
     * Snapshots of emptied bills taken before they are zeroed in the isDoPay path, written back on
     * rollback.
     */
    List<DynamicObject> bakNeedDelPayBillList;
    // 付款单在删除前暂存的数据
    private final Map<Long, DynamicObject> deletedEntryMap ;

    /**
     * The bill list is held by reference, so the caller sees the entries and bills that releaseAmt
     * removes.
     */
    public ReleaseAmountService(List<DynamicObject> payBillList, List<ReleaseAmtInfo> releaseAmtInfoList,
            PayScheOpType opType) {
        this.payBillList = payBillList;
        this.releaseAmtInfoList = releaseAmtInfoList;
        this.deletedPayIdSet = new HashSet<>();
        this.deletedPayEntryIdSet = new HashSet<>();
        this.changedLinkInfoList = new ArrayList<>();
        this.releaseRecordList = new ArrayList<>();
        this.opType = opType;
        this.delPayApplyBillIds = new HashSet<>(16);
        this.bakNeedDelPayBillList = new ArrayList<>(payBillList.size());
        this.deletedEntryMap = new HashMap<>(payBillList.size());
    }

    /**
     * Emptied bills go through the delete operation rather than being zeroed in place.
     */
    public void releaseAmt() {
        releaseAmt(false);
    }

    /**
     * Release and all saves run in a new transaction; any exception rolls it back, clears both
     * deleted-id sets and is rethrown.
     */
    public void releaseAmt(boolean isDoPay) {
        MainEntityType recordType = EntityMetadataCache.getDataEntityType("cas_paysche_record");
        for (ReleaseAmtInfo releaseInfo : releaseAmtInfoList) {
            // Amount still to release for this request; it shrinks as each entry takes its share.
            BigDecimal releaseAmt = releaseInfo.getReleaseAmt();
            // 根据createtime倒序排序，先释放后下推的付款单子单
            List<DynamicObject> waitReleasePayBillList = payBillList.stream()
                    .filter(o -> releaseInfo.getPayBillIdList().contains(o.getLong("id")))
                    .sorted((o1, o2) -> -o1.getDate("createtime").compareTo(o2.getDate("createtime")))
                    .collect(Collectors.toList());
            for (DynamicObject payBill : waitReleasePayBillList) {
                long payId = payBill.getLong("id");
                DynamicObject currency = payBill.getDynamicObject("currency");
                DynamicObjectCollection payBillEntryList = payBill.getDynamicObjectCollection("entry");
                for (DynamicObject payEntry : payBillEntryList) {
                    long entryId = payEntry.getLong("id");
                    boolean containsEntry = releaseInfo.getPayEntryIdList().contains(entryId);
                    if (!containsEntry) {
                        continue;
                    }
                    // Example: a request of 150 over entries of 100 then 80 releases 100 (entry
                    // becomes 0, 50 left), then 50 (entry becomes 30, 0 left), and stops.
                    BigDecimal amtBefore = payEntry.getBigDecimal("e_payableamt");
                    BigDecimal currReleaseAmt;
                    // Magnitudes are compared so negative amounts are capped the same way; the
                    // entry never gives more than it holds.
                    if (releaseAmt.abs().compareTo(amtBefore.abs()) > 0) {
                        currReleaseAmt = amtBefore;
                    } else {
                        currReleaseAmt = releaseAmt;
                    }

                    // 释放指定金额
                    long sourceEntryId = payEntry.getLong("e_sourcebillentryid");
                    // Totals are keyed by source entry id, so entries from several bills that
                    // share a source entry add into one amount.
                    BigDecimal entryAmount = releaseEntryAmount.get(sourceEntryId);
                    if (entryAmount == null) {
                        releaseEntryAmount.put(sourceEntryId, BigDecimal.ZERO);
                    }
                    entryAmount = releaseEntryAmount.get(sourceEntryId);
                    entryAmount = entryAmount.add(currReleaseAmt);
                    releaseEntryAmount.put(sourceEntryId, entryAmount);

                    // Subtract before the zero check below, so the loop stops once the request is
                    // fully met.
                    releaseAmt = releaseAmt.subtract(currReleaseAmt);
                    BigDecimal amountAfter = amtBefore.subtract(currReleaseAmt);
                    // The new amount is set on the in-memory entry; it is persisted only by the
                    // save operation further down.
                    payEntry.set("e_payableamt", amountAfter);

                    // The record holds amountbefore so rollbackReleaseAmt can restore this exact
                    // entry.
                    DynamicObject releaseRecord = new DynamicObject(recordType);
                    releaseRecord.set("optype", opType.getValue());
                    releaseRecord.set("paybatchid", releaseInfo.getBatchPayId());
                    releaseRecord.set("payscheid", releaseInfo.getPayScheId());
                    releaseRecord.set("payid", payId);
                    releaseRecord.set("payentryid", entryId);
                    releaseRecord.set("currency", currency);
                    releaseRecord.set("payamount", currReleaseAmt);
                    releaseRecord.set("amountbefore", amtBefore);
                    releaseRecord.set("amountafter", amountAfter);
                    releaseRecord.set("createtime", new Date());
                    releaseRecordList.add(releaseRecord);
                    // Ends only this bill's entry loop; the outer loop still visits the remaining
                    // bills of the request.
                    if (releaseAmt.compareTo(BigDecimal.ZERO) == 0) {
                        break;
                    }
                }
                // Every zero-amount entry of the bill is captured here, not only the ones just
                // released, and kept in deletedEntryMap so rollback can re-add it.
                for (DynamicObject entry : payBillEntryList) {
                    boolean isDeleted = entry.getBigDecimal("e_payableamt").compareTo(BigDecimal.ZERO) == 0;
                    if(isDeleted){
                        deletedPayEntryIdSet.add(entry.getLong("id"));
                        deletedEntryMap.put(entry.getLong("id" ),entry);
                    }
                }
                // 在删除子单前记录下推排程单生成的付款申请单id，用于删除对应的付款申请单
                delPayApplyBillIds.addAll(payBillEntryList.stream()
                        .filter(o -> o.getBigDecimal("e_payableamt").compareTo(BigDecimal.ZERO) == 0)
                        .map(v -> v.getLong("e_sourcebillid")).collect(Collectors.toSet()));
                // 清空付款单金额为0的子单
                payBillEntryList
                        .removeIf(o -> o.getBigDecimal("e_payableamt").compareTo(BigDecimal.ZERO) == 0);
            }
            // 清空子单数量为0的付款单
            deletedPayIdSet.addAll(payBillList.stream().filter(o -> o.getDynamicObjectCollection("entry").size() == 0)
                    .map(o -> o.getLong("id")).collect(Collectors.toList()));
            // Bill ids are collected into deletedPayIdSet just above, before this removal, or the
            // ids would be lost.
            payBillList.removeIf(o -> o.getDynamicObjectCollection("entry").size() == 0);
        }
        // 保存排程金额修改数据
        fixPayBillInfo(payBillList);
        // requiresNew isolates these saves from any outer transaction; the handle is always closed
        // in finally.
        TXHandle tx = TX.requiresNew();
        try {
            // Records are saved directly, without running a business operation on them.
            if(releaseRecordList.size()>0){
                SaveServiceHelper.save(releaseRecordList.toArray(new DynamicObject[0]));
            }
            // 保存付款单
            if (payBillList.size() > 0) {
                OperateOption option = OperateOption.create();
                // Flags the save as coming from the payment schedule for the save operation to
                // read.
                option.setVariableValue("isSchePush","true");

                option.setVariableValue("strictvalidation","true");
                // Adds the released amounts and linked payment application ids only when some
                // amount was released.
                addOperationParams(releaseEntryAmount, option);
                // Set after addOperationParams so this value is the one in effect.
                option.setVariableValue("isStrict", "false");
                // Back and delete operations also pass a reason text for the save.
                if (PayScheOpType.BACK.getValue().equals(opType.getValue())
                        || PayScheOpType.DELETE.getValue().equals(opType.getValue())) {
                    option.setVariableValue("backReason", getBackReason());
                }

                // The remaining bills are saved through the full save operation; a failed result
                // becomes a KDBizException and triggers rollback.
                OperationResult result = OperateServiceHelper.execOperate("save", "cas_paybill",
                        payBillList.toArray(new DynamicObject[0]), option);
                if (!result.isSuccess()) {
                    throw new KDBizException(OperateServiceHelper.decodeErrorMsg(result));
                }
            }
            // 保存删除的付款单
            if (!deletedPayIdSet.isEmpty()) {
                // isDoPay keeps the emptied bills and zeroes their amounts; otherwise they are
                // deleted through the operation.
                if (isDoPay) {
                    QFilter qFilter = new QFilter("id", "in", deletedPayIdSet);
                    // Only the amount fields are loaded, since those are the ones overwritten
                    // below.
                    DynamicObject[] needDelPayBills = BusinessDataServiceHelper.load("cas_paybill",
                            "id,actpayamt,entry.id,entry.e_payableamt, entry.e_actamt", qFilter.toArray());
                    for (DynamicObject needDelPayBill : needDelPayBills) {
                        // Clones are taken before the zeroing loop so the backups keep the stored
                        // amounts for rollbackReleaseAmt.
                        DynamicObject cloneDelPayBill = (DynamicObject) OrmUtils
                                .clone(needDelPayBill, needDelPayBill.getDataEntityType(), true, false);
                        bakNeedDelPayBillList.add(cloneDelPayBill);
                    }
                    for (DynamicObject needDelPayBill : needDelPayBills) {
                        needDelPayBill.set("actpayamt", BigDecimal.ZERO);
                        DynamicObjectCollection entryList = needDelPayBill.getDynamicObjectCollection("entry");
                        for (DynamicObject entryObj : entryList) {
                            entryObj.set("e_payableamt", BigDecimal.ZERO);
                            entryObj.set("e_actamt", BigDecimal.ZERO);
                        }
                    }
                    // A direct update, so no save operation or its validation runs on these bills.
                    SaveServiceHelper.update(needDelPayBills);
                } else {
                    // A failure is turned into an exception so the catch block rolls back the
                    // earlier saves as well.
                    OperationResult result = doDelOldPayBills();
                    if (!result.isSuccess()) {
                        throw new KDBizException(OperateServiceHelper.decodeErrorMsg(result));
                    }
                }
            }
        } catch (Exception e) {
            logger.error(e);
            tx.markRollback();
            // Clearing the sets keeps callers from reading ids of bills or entries that were never
            // actually deleted.
            deletedPayIdSet.clear();
            deletedPayEntryIdSet.clear();
            throw e;
        } finally {
            tx.close();
        }
    }

    /**
     * Uses the back reason of the first request when it is not blank, else a localized default
     * chosen by the operation type.
     */
    private String getBackReason() {
        ReleaseAmtInfo releaseAmtInfo;
        if (releaseAmtInfoList != null && (releaseAmtInfo = releaseAmtInfoList.get(0)) != null
                && !StringUtils.isBlank(releaseAmtInfo.getBackReason())) {
            return releaseAmtInfo.getBackReason();
        }

        String reason = ResManager.loadKDString("排程单退单", "ReleaseAmountService_01", "fi-cas-business");
        // Only the "delete" value switches to the delete text; every other type gets the return
        // text.
        if ("delete".equals(opType.getValue())) {
            reason = ResManager.loadKDString("排程单删除", "ReleaseAmountService_02", "fi-cas-business");
        }
        return reason;
    }

    public List<ChangeLinkInfo> getChangedLinkInfoList() {
        return changedLinkInfoList;
    }

    public Set<Long> getDeletedPayEntryIdSet() {
        return deletedPayEntryIdSet;
    }

    /**
     * Schedule ids of all requests, with null ids dropped and duplicates merged.
     */
    public Set<Long> getReleaseAmountPayScheIdSet() {
        return releaseAmtInfoList.stream().map(ReleaseAmtInfo::getPayScheId).filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    /**
     * Recomputes dependent fields on the bills before they are saved.
     */
    private void fixPayBillInfo(List<DynamicObject> payBillList) {
        PaymentFillPropBatchHelper.fillProp(payBillList, false);
    }

    /**
     * With no released amount, nothing is set, so the operation sees none of these four variables.
     */
    private void addOperationParams(Map<Long, BigDecimal> releaseEntryAmount, OperateOption option) {
        if (releaseEntryAmount.size() <= 0) {
            return;
        }
        // The source-entry-id to amount map is sent as a JSON string, e.g. {"101":150}.
        String releaseEntry = JSONObject.toJSONString(releaseEntryAmount);
        String delPayAllyBillIdStr = JSONObject.toJSONString(this.delPayApplyBillIds);
        option.setVariableValue("isPayScheBack", "true");
        option.setVariableValue("payScheRelease", releaseEntry);
        option.setVariableValue("payScheOPType", opType.getValue());
        option.setVariableValue("delPayApplyBillIds", delPayAllyBillIdStr);
    }

    /**
     * 删除重置后金额为0的付款单
     */
    public OperationResult doDelOldPayBills() {
        // An empty set returns a successful result without running any operation.
        if (deletedPayIdSet.isEmpty()) {
            OperationResult result = new OperationResult();
            result.setSuccess(true);
            return result;
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("strictvalidation","true");
        // Marks the delete as coming from the payment schedule and names the entity for the
        // operation.
        option.setVariableValue("isdelbypaysche", "true");
        option.setVariableValue("entityname", "cas_paybill");
        option.setVariableValue("dealbypsd", "y");
        addOperationParams(releaseEntryAmount, option);
        option.setVariableValue("isStrict", "false");

        // The same reason text as for saving is passed under the key "reason".
        String reason = getBackReason();
        option.setVariableValue("reason", reason);
        // The operation named by opType's value is run on the emptied bills by id.
        return OperateServiceHelper.execOperate(opType.getValue(), "cas_paybill", deletedPayIdSet.toArray(), option);
    }

    /**
     * 按释放流水恢复付款单子单的金额
     */
    public void rollbackReleaseAmt() {
        // Records exist only after releaseAmt has run on this instance; with none, nothing is
        // saved or restored.
        if (!releaseRecordList.isEmpty()) {
            // 按付款单分组获取流水
            Map<Long, List<DynamicObject>> recordGroupByPayBill = releaseRecordList.stream()
                    .collect(Collectors.groupingBy(r -> r.getLong("payid")));
            List<DynamicObject> rollbackPayBillList = new ArrayList<>(recordGroupByPayBill.size());
            for (Map.Entry<Long, List<DynamicObject>> recordEn : recordGroupByPayBill.entrySet()) {
                // Only bills still in payBillList are found; bills removed as empty are skipped
                // here and restored through bakNeedDelPayBillList instead.
                Optional<DynamicObject> payBillOp = payBillList.stream().filter(p -> p.getLong("id") == recordEn.getKey().longValue()).findFirst();
                if (!payBillOp.isPresent()) {
                    logger.info("rollbackReleaseAmt can not find paybill: {}", recordEn.getKey());
                    continue;
                }
                DynamicObject payBill = payBillOp.get();
                DynamicObjectCollection entryList = payBill.getDynamicObjectCollection("entry");

                List<DynamicObject> recordList = recordEn.getValue();
                for (int i = recordList.size() - 1; i >= 0; i--) {
                    DynamicObject record = recordList.get(i);
                    // An entry still present gets its pre-release amount back. With several
                    // records for the same entry, the first one in the list sets the final value.
                    Optional<DynamicObject> entryOp = entryList.stream().filter(payEntry -> record.getLong("payentryid") == payEntry.getLong("id")).findFirst();
                    if (entryOp.isPresent()) {
                        entryOp.get().set("e_payableamt", record.getBigDecimal("amountbefore"));
                    } else {
                        // 已经被删除的付款单子单，看看有没反向记录
                        DynamicObject reEntry = deletedEntryMap.get(record.getLong("payentryid"));
                        // An entry already removed from the bill is re-created from its copy in
                        // deletedEntryMap, when one was kept.
                        if (reEntry != null) {
                            DynamicObject newEntry = entryList.addNew();
                            // Every property is copied, id included, so the re-added entry matches
                            // the removed one.
                            for (IDataEntityProperty property : reEntry.getDataEntityType().getProperties()) {
                                newEntry.set(property, reEntry.get(property));
                            }
                            // Set after the copy because the copied amount is the zero that caused
                            // the removal.
                            newEntry.set("e_payableamt", record.getBigDecimal("amountbefore"));
                        }
                    }
                }
                // Bills are added even when no entry could be matched, so each found bill is
                // re-filled and saved.
                rollbackPayBillList.add(payBill);
            }
            // 保存排程金额修改数据
            fixPayBillInfo(rollbackPayBillList);
            // Saved directly, not through the save operation used in releaseAmt.
            SaveServiceHelper.save(rollbackPayBillList.toArray(new DynamicObject[0]));
            // Puts the original amounts back on bills that were zeroed in place in the isDoPay
            // path.
            if (CollectionUtils.isNotEmpty(bakNeedDelPayBillList)) {
                SaveServiceHelper.update(bakNeedDelPayBillList.toArray(new DynamicObject[0]));
            }
        }
    }
}
