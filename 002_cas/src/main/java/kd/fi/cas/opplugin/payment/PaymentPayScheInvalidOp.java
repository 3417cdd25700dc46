/*
 * Releases or reassigns the draft locks held by payment bills when the operation runs, for bills
 * settled by draft or check. Before the transaction it loads the draft, settlement and payee
 * fields, adds a match validator, and removes the bills' relations inside the transaction. After
 * the transaction it builds one lock record per bill and draft, then groups the records into two
 * lists. Bills whose drafts all belong to their source pay apply bill have their locks moved to
 * that apply bill; every other bill has its endorse log entries deleted. The draft lock helper
 * object is shared between the end-of-transaction step and rollback.
 */
package kd.fi.cas.opplugin.payment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.helper.PayBillHepler;
import kd.fi.cas.business.paysche.bean.DraftAmountLockSubInfo;
import kd.fi.cas.business.paysche.bean.DraftLockInfo;
import kd.fi.cas.business.paysche.serive.DraftLockServiceHelper;
import kd.fi.cas.enums.LogBizStatusEnum;
import kd.fi.cas.enums.LogBizTypeEnum;
import kd.fi.cas.enums.LogOperateTypeEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.validator.freeze.PaymentBillMatchValidator;

public class PaymentPayScheInvalidOp extends AbstractOperationServicePlugIn {

    /**
     * Shared by all instances; only used for start and end markers around the lock processing.
     */
    private static Log logger = LogFactory.getLog(PaymentPayScheInvalidOp.class);

    /**
     * One helper per plugin instance, so rollbackOperation calls rollback on the same helper that
     * changeDraftLock and releaseOrLockDraft used.
     */
    private DraftLockServiceHelper draftLockServiceHelper = new DraftLockServiceHelper();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Every field read in endOperationTransaction must be listed here, or it will not be
        // loaded on the data entities.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("draftbill");
        fieldKeys.add("sourcebilltype");
        fieldKeys.add("sourcebillid");
        fieldKeys.add("matchflag");
        fieldKeys.add("cas_draftinfo");
        fieldKeys.add("billno");
        fieldKeys.add("sourcebilltype");
        fieldKeys.add("sourcebillid");
        fieldKeys.add("settletype");
        fieldKeys.add("entry");
        // The dotted keys load the cas_draftinfo entry columns that supply draft ids, transaction
        // amounts and log ids.
        fieldKeys.add(String.join(".", "cas_draftinfo", "draftbillinfo"));
        fieldKeys.add(String.join(".", "cas_draftinfo", "transamount"));
        fieldKeys.add(String.join(".", "cas_draftinfo", "draftbilllogid"));
        fieldKeys.add(String.join(".", "entry", "e_sourcebillid"));
        fieldKeys.add("billno");
        fieldKeys.add("settletnumber");
        fieldKeys.add("dpcurrency");
        fieldKeys.add("currency");
        fieldKeys.add("actpayamt");
        fieldKeys.add("bizdate");
        fieldKeys.add("org");
        fieldKeys.add("payerbank");
        fieldKeys.add("payeetype");
        fieldKeys.add("payeename");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new PaymentBillMatchValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Runs inside the transaction, before the draft lock work in endOperationTransaction.
        PayBillHepler.payBillOpDelRela(this.getOption(), e.getDataEntities());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        logger.info("deal billlog start");
        super.endOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // changeLockInfoList holds bills whose locks move to a pay apply bill; lockInfoList holds
        // bills whose locks are deleted.
        List<DraftLockInfo> lockInfoList = new ArrayList<>(0);
        List<DraftLockInfo> changeLockInfoList = new ArrayList<>(0);
        for (DynamicObject info : dataEntities) {
            String sourceBillType = info.getString("sourcebilltype");
            DynamicObject settleType = info.getDynamicObject("settletype");
            boolean isDraftSettleType = BaseDataHelper.isSettleTypeDraft(settleType);
            boolean checkDraft = BaseDataHelper.isSettleTypeCheck(settleType);
            // Skips bills that came from a draft trade bill, and bills whose settle type is
            // neither draft nor check.
            if ("cdm_drafttradebill".equals(sourceBillType) || !(isDraftSettleType || checkDraft)) {
                logger.info("is not draftType or is from cdm" + info.getString("billno"));
                continue;
            }
            List<Long> lockDraftIds = new ArrayList<>(8);
            Map<Long, BigDecimal> draftIdDealAmountMap = new HashMap<>(8);
            Map<Long, Long> draftIdLogIdMap = new HashMap<>(8);
            DynamicObjectCollection draftbillColl = info.getDynamicObjectCollection("cas_draftinfo");
            // The cas_draftinfo entry is used first because it carries the transaction amount and
            // the draft log id. Only when it is empty does the code fall back to the draftbill
            // field.
            if (draftbillColl.size() > 0) {
                lockDraftIds =
                        draftbillColl.stream().map(v -> v.getDynamicObject("draftbillinfo").getLong("id")).collect(Collectors.toList());
                // On duplicate draft ids the merge keeps the first row. For example, two rows for
                // draft 100 with amounts 30 and 50 give a map value of 30, while lockDraftIds
                // still lists 100 twice, so two lock records of 30 are built.
                draftIdDealAmountMap =
                        draftbillColl.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"),
                                o -> o.getBigDecimal("transamount"), (o1, o2) -> o1, HashMap::new));
                draftIdLogIdMap =
                        draftbillColl.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"),
                                o -> o.getLong("draftbilllogid"), (o1, o2) -> o1, HashMap::new));
            } else {
                // A bill with neither draft entries nor draftbill values has nothing to unlock and
                // is skipped.
                draftbillColl = info.getDynamicObjectCollection("draftbill");
                if (draftbillColl.size() == 0) {
                    continue;
                }
                lockDraftIds = draftbillColl.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                // Without entry rows, the deal amount is the draft's own amount from
                // cdm_draftbillf7. draftIdLogIdMap stays empty here, so every log id later
                // defaults to 0.
                DynamicObject[] draftBills =
                        BusinessDataServiceHelper.load("cdm_draftbillf7", "amount", new QFilter[]{new QFilter("id", "in", lockDraftIds)});
                draftIdDealAmountMap =
                        Arrays.stream(draftBills).collect(Collectors.toMap(draftBill -> draftBill.getLong("id"), draftBill -> draftBill.getBigDecimal("amount")));
            }
            DraftLockInfo draftLockInfo = new DraftLockInfo();
            // 假设是支付申请单的话,业务主系统要改单据的占用关系而不释放,取sourcebillid作为那个单据的id,和支付申请的类型
            draftLockInfo.setSourceBillId(info.getLong("id"));
            draftLockInfo.setSourceBillType(info.getDataEntityType().getName());
            String sourcebilltype = info.getString("sourcebilltype");
            // The helper receives a copy of the id list, so whatever it does to that list cannot
            // change lockDraftIds used in the loop below.
            if ("cas_payapplybill".equals(sourcebilltype) && PayBillHepler.checkDraftAllInPayApplyBill(info, new ArrayList<>(lockDraftIds))) {
                draftLockInfo.setTargetBillId(info.getLong("sourcebillid"));
                draftLockInfo.setTargetBillType(sourcebilltype);
                draftLockInfo.setSourceBillType(info.getDataEntityType().getName());
                draftLockInfo.setBizBillNo(info.getString("billno"));
                draftLockInfo.setSourceBillId(info.getLong("id"));
                // 组装数据
                for (Long lockDraftId : lockDraftIds) {
                    DraftAmountLockSubInfo draftAmountLockInfo = new DraftAmountLockSubInfo();
                    // Change records are marked with the PROCESS status and get no trade or
                    // operate type, unlike the release records below.
                    draftAmountLockInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                    draftAmountLockInfo.setBillId(lockDraftId);
                    // A draft with no recorded amount is sent with zero, and one with no log id is
                    // sent with log id 0.
                    BigDecimal dealAmount = draftIdDealAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO : draftIdDealAmountMap.get(lockDraftId);
                    draftAmountLockInfo.setDealAmount(dealAmount);
                    Long draftLogId = draftIdLogIdMap.get(lockDraftId) == null ? 0 : draftIdLogIdMap.get(lockDraftId);
                    draftAmountLockInfo.setBillLogId(draftLogId);
                    draftLockInfo.getLockSubInfoList().add(draftAmountLockInfo);
                }
                if (!CollectionUtils.isEmpty(draftLockInfo.getLockSubInfoList())) {
                    changeLockInfoList.add(draftLockInfo);
                }
                // Skips the release branch, so a bill goes into only one of the two lists.
                continue;
            } else if ("cdm_drafttradebill".equals(sourcebilltype) && "chargeback".equals(operationKey)) {
                // 来自于交易单据的退票,此时不需要删除明细
                continue;
            } else {
                // Each release record is typed as an endorse trade with a delete operation,
                // targeting the draft's log entry.
                for (Long lockDraftId : lockDraftIds) {
                    DraftAmountLockSubInfo draftAmountLockInfo = new DraftAmountLockSubInfo();
                    // 直接组装数据即可
                    draftAmountLockInfo.setBillId(lockDraftId);
                    BigDecimal dealAmount = draftIdDealAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO : draftIdDealAmountMap.get(lockDraftId);
                    draftAmountLockInfo.setDealAmount(dealAmount);
                    Long draftLogId = draftIdLogIdMap.get(lockDraftId) == null ? 0 : draftIdLogIdMap.get(lockDraftId);
                    draftAmountLockInfo.setBillLogId(draftLogId);
                    draftAmountLockInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
                    draftAmountLockInfo.setOperateType(LogOperateTypeEnum.DELETE.getValue());
                    draftLockInfo.getLockSubInfoList().add(draftAmountLockInfo);
                }
                if (!CollectionUtils.isEmpty(draftLockInfo.getLockSubInfoList())) {
                    lockInfoList.add(draftLockInfo);
                }
            }
        }
        // Locks are changed before they are released. Each helper is called once for the whole
        // batch, and not at all when its list is empty.
        if (!CollectionUtils.isEmpty(changeLockInfoList)) {
            draftLockServiceHelper.changeDraftLock(changeLockInfoList);
        }
        if (!CollectionUtils.isEmpty(lockInfoList)) {
            draftLockServiceHelper.releaseOrLockDraft(lockInfoList);
        }
        logger.info("deal billlog end");
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        // Undoes the helper's lock work when the operation transaction rolls back.
        draftLockServiceHelper.rollback();
    }
}
