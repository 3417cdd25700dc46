/*
 * Invalidates pay-apply bills and releases the drafts they lock. Two validators run first:
 * PayApplyInvalidValidator, and an inline one that admits only saved or audited bills. The inline
 * validator also rejects bills with an entry under whole-bill change, a paid or paying payment
 * entry, or an entry flagged entry_backbill. beginOperationTransaction records each bill's draft
 * ids in payAppIdAndDraftId. For the invalid operation only, endOperationTransaction marks each
 * bill invalid, saves them all, builds release info from that map plus the cas_draftinfo amounts
 * and log ids, and releases it in one call. rollbackOperation rolls back through the same helper
 * instance.
 */
package kd.fi.cas.opplugin.payapply;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.PayApplyBillHelper;
import kd.fi.cas.business.paysche.bean.DraftLockInfo;
import kd.fi.cas.business.paysche.serive.DraftLockServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.PayApplyRecChgStatusEnum;
import kd.fi.cas.enums.PayStatusEnum;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.payapply.PayApplyInvalidValidator;

/**
 * 付款申请单，作废单据服务 插件
 */
public class PayApplyDoInvalidOp extends AbstractOperationServicePlugIn {

    private static Log logger = LogFactory.getLog(PayApplyDoInvalidOp.class);
    /**
     * One instance exists per plugin object and is shared by endOperationTransaction and
     * rollbackOperation.
     */
    private DraftLockServiceHelper draftLockServiceHelper;
    /**
     * The map is filled in beginOperationTransaction and read in endOperationTransaction, so it
     * carries draft ids between the two steps. A bill id missing from it gets no draft release.
     */
    private Map<Long, List<Long>> payAppIdAndDraftId = new HashMap<>(8);

    public PayApplyDoInvalidOp() {
        this.draftLockServiceHelper = new DraftLockServiceHelper();
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // Only these fields are loaded for the checks and for the draft maps built after the
        // transaction. Adding a read of another field requires listing it here.
        fieldKeys.add("billstatus");
        fieldKeys.add("invalidflag");
        fieldKeys.add("cas_draftinfo");
        fieldKeys.add("billno");
        fieldKeys.add(String.format("%s.%s", "cas_payinfo", "entry_paystatus"));
        fieldKeys.add(String.format("%s.%s", "cas_payinfo", "entry_backbill"));
        fieldKeys.add(String.format("%s.%s", "cas_payinfo", "entry_invalid"));
        fieldKeys.add(String.format("%s.%s", "cas_payinfo", "entry_draftbill"));
        fieldKeys.add(String.format("%s.%s", "cas_payapplyentry", "e_chgstatus"));
        fieldKeys.add(String.join(".", "cas_draftinfo", "draftbillinfo"));
        fieldKeys.add(String.join(".", "cas_draftinfo", "transamount"));
        fieldKeys.add(String.join(".", "cas_draftinfo", "draftbilllogid"));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new PayApplyInvalidValidator());
        e.getValidators().add(new AbstractValidator() {

            // A payment entry at either of these statuses blocks invalidation.
            final List<String> entry_paystatus = Arrays.asList(PayStatusEnum.PAYMENTSUCCESS.getValue(), PayStatusEnum.PAYING.getValue());
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject tPayApply = dataEntity.getDataEntity();
                    // Bills in any other status skip all checks below and go straight to the else
                    // branch error.
                    if (BillStatusEnum.SAVE.getValue().equals(tPayApply.getString("billstatus")) ||
                            BillStatusEnum.AUDIT.getValue().equals(tPayApply.getString("billstatus"))) {
                        //整单变更中的单据校验不通过
                        DynamicObjectCollection casPayApplyEntrys = tPayApply.getDynamicObjectCollection("cas_payapplyentry");
                        // One error per bill is enough, so the loop stops at the first entry under
                        // change.
                        for (DynamicObject casPayApplyEntry : casPayApplyEntrys) {
                            if (PayApplyRecChgStatusEnum.CHGING.getValue().equals(casPayApplyEntry.getString("e_chgstatus"))) {
                                showErrorMessage(dataEntity);
                                break;
                            }
                        }

                        //在整单校验通过的单据基础上(如存在整单变更的单据直接校验不通过)
                        boolean result = true;
                        // Scans the errors already recorded in this validator's result for this
                        // bill's primary key. A match, such as one just added by the change check,
                        // skips the payment checks, so the bill is not reported twice.
                        List<OperateErrorInfo> tAllErrorInfo = this.getValidateResult().getAllErrorInfo();
                        for (OperateErrorInfo tErrorInfo : tAllErrorInfo) {
                            if (tPayApply.getPkValue().equals(tErrorInfo.getPkValue())) {
                                result = false;
                                break;
                            }
                        }
                        if (result) {
                            //付款成功、付款中、退票原单 校验不通过
                            DynamicObjectCollection casPayInfos = tPayApply.getDynamicObjectCollection("cas_payinfo");
                            for (DynamicObject casPayInfo : casPayInfos) {
                                // Example: an audited bill whose entries are neither paid nor
                                // paying still fails if any one entry has entry_backbill set to
                                // true.
                                if (entry_paystatus.contains(casPayInfo.getString("entry_paystatus")) ||
                                        casPayInfo.getBoolean("entry_backbill")) {
                                    showErrorMessage(dataEntity);
                                    break;
                                }
                            }
                        }
                    } else {
                        //只有暂存状态或者审核通过且未下推付款的申请单允许作废。
                        showErrorMessage(dataEntity);
                    }
                }

            }

            // Every failing path reports this same localized message.
            private void showErrorMessage(ExtendedDataEntity dataEntity) {
                addErrorMessage(dataEntity, ResManager.loadKDString("不满足作废条件，只有暂存状态或者审核通过且未下推付款的申请单允许作废。", "PayApplyInvalidValidator_1", "fi-cas-opplugin"));
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] successDataEntities = e.getDataEntities();
        for (DynamicObject successDataEntity : successDataEntities) {
            // The id keys payAppIdAndDraftId, and the same id is read again after the transaction
            // to find this bill's list.
            long payApplyId = successDataEntity.getLong("id");
            // The flag is passed as false here, while the delete plugin passes true. The list
            // returned is the one released later.
            List<Long> lockDraftIds = PayApplyBillHelper.getDraftBillList(successDataEntity.getDynamicObjectCollection("cas_payinfo"), false);
            payAppIdAndDraftId.put(payApplyId, lockDraftIds);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String opkey = e.getOperationKey();
        // Other operation keys pass through without marking, saving or releasing anything.
        if ("invalid".equals(opkey)) {
            DynamicObject[] successDataEntities = e.getDataEntities();
            List<DynamicObject> payApplys = new ArrayList<>(successDataEntities.length);
            List<DraftLockInfo> lockOrReleaseInfoList = new ArrayList<>();
            for (DynamicObject successDataEntity : successDataEntities) {
                // The flag is set as the string "true" on the in-memory bill and persisted by the
                // batch save below.
                successDataEntity.set("invalidflag", "true");
                payApplys.add(successDataEntity);
                long payApplyId = successDataEntity.getLong("id");
                // A bill with a missing or empty draft list skips the release part but is still
                // saved as invalid.
                List<Long> lockDraftIds = payAppIdAndDraftId.get(payApplyId);
                if (!EmptyUtil.isEmpty(lockDraftIds)) {
                    DynamicObjectCollection entrys = successDataEntity.getDynamicObjectCollection("cas_draftinfo");
                    // Duplicate draft ids keep the first row's value, so rows (7, 100) and (7, 40)
                    // give 7 -> 100. The log-id map below follows the same rule.
                    HashMap<Long, BigDecimal> draftIdDealAmountMap = entrys.stream()
                            .collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"),
                                    o -> o.getBigDecimal("transamount"), (o1, o2) -> o1, HashMap::new));
                    HashMap<Long, Long> draftIdLogIdMap = entrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"),
                            o -> o.getLong("draftbilllogid"), (o1, o2) -> o1, HashMap::new));
                    DraftLockInfo draftLockInfo = draftLockServiceHelper.getReleaseLockInfo(successDataEntity, lockDraftIds, draftIdDealAmountMap,
                            draftIdLogIdMap);
                    if (!CollectionUtils.isEmpty(draftLockInfo.getLockSubInfoList())) {
                        lockOrReleaseInfoList.add(draftLockInfo);
                    }
                }
            }
            // All invalidated bills are saved in one call before any draft is released.
            SaveServiceHelper.save(payApplys.toArray(new DynamicObject[0]));
            if (!CollectionUtils.isEmpty(lockOrReleaseInfoList)) {
                // The release call runs only when at least one bill produced release sub-entries.
                draftLockServiceHelper.releaseOrLockDraft(lockOrReleaseInfoList);
            }
        }
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        // Rolls back through the helper instance that performed the release.
        draftLockServiceHelper.rollback();
    }
}
