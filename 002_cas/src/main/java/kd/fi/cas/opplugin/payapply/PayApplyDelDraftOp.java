/*
 * Releases the drafts locked by pay-apply bills when those bills are deleted. The work happens
 * after the transaction and only when neither isdelbypaysche nor isdelbydraft holds a non-empty
 * value in the operation option. For each bill, the locked draft ids come from its payment-info
 * entries. Its cas_draftinfo rows give each draft id a transaction amount and a log id.
 * DraftLockServiceHelper turns these into release info, and all non-empty infos are released in
 * one call. The same helper instance is used for the release and for rollback.
 */
package kd.fi.cas.opplugin.payapply;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.cas.business.helper.PayApplyBillHelper;
import kd.fi.cas.business.paysche.bean.DraftLockInfo;
import kd.fi.cas.business.paysche.serive.DraftLockServiceHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 删除付款申请单时释放锁定的票据
 */
public class PayApplyDelDraftOp extends AbstractOperationServicePlugIn {
    /**
     * One instance exists per plugin object and is shared by endOperationTransaction and
     * rollbackOperation.
     */
    private DraftLockServiceHelper draftLockServiceHelper;


    public PayApplyDelDraftOp() {
        this.draftLockServiceHelper = new DraftLockServiceHelper();
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // These payment-info and draft-info fields feed getDraftBillList and the two maps built
        // after the transaction. Without them, those values would not be loaded.
        fieldKeys.add(String.join(".","cas_payinfo","entry_settletnumber"));
        fieldKeys.add(String.join(".","cas_payinfo","entry_draftbill"));
        fieldKeys.add(String.join(".","cas_payinfo","entry_paystatus"));
        fieldKeys.add(String.join(".","cas_payinfo","entry_invalid"));

        fieldKeys.add(String.join(".","cas_draftinfo","draftbillinfo"));
        fieldKeys.add(String.join(".","cas_draftinfo","transamount"));
        fieldKeys.add(String.join(".", "cas_draftinfo", "draftbilllogid"));
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // If either variable holds a non-empty value, the whole release step is skipped. An absent
        // variable defaults to an empty string, which counts as empty.
        String isDelByPaySche = this.operateOption.getVariables().getOrDefault("isdelbypaysche", "");
        String isdelbydraft = this.operateOption.getVariables().getOrDefault("isdelbydraft", "");
        if (EmptyUtil.isEmpty(isDelByPaySche) && EmptyUtil.isEmpty(isdelbydraft)) {
            List<DraftLockInfo> lockOrReleaseInfoList = new ArrayList<>();
            for (DynamicObject data : e.getDataEntities()) {
                DynamicObjectCollection entrys = data.getDynamicObjectCollection("cas_draftinfo");
                // Draft ids locked by this bill are read from its payment-info entries, with the
                // flag passed as true.
                List<Long> lockDraftIds = PayApplyBillHelper.getDraftBillList(data.getDynamicObjectCollection("cas_payinfo"), true);
                // The map is keyed by draft id. When two draft-info rows point at the same draft,
                // the merge keeps the first value, so rows (7, 100) and (7, 40) give 7 -> 100.
                HashMap<Long, BigDecimal> draftIdDealAmountMap = entrys.stream()
                        .collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"),
                                o -> o.getBigDecimal("transamount"), (o1, o2) -> o1, HashMap::new));
                // This map is built the same way, with the same first-row-wins rule, mapping each
                // draft id to its draft log id.
                HashMap<Long, Long> draftIdLogIdMap = entrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"),
                        o -> o.getLong("draftbilllogid"), (o1, o2) -> o1, HashMap::new));
                DraftLockInfo draftLockInfo = draftLockServiceHelper.getReleaseLockInfo(data, lockDraftIds, draftIdDealAmountMap,
                        draftIdLogIdMap);
                // Bills whose release info has no sub-entries are left out of the batch.
                if (!CollectionUtils.isEmpty(draftLockInfo.getLockSubInfoList())) {
                    lockOrReleaseInfoList.add(draftLockInfo);
                }
            }
            // A single release call covers all bills. It is skipped when no bill had anything to
            // release.
            if (!CollectionUtils.isEmpty(lockOrReleaseInfoList)) {
                draftLockServiceHelper.releaseOrLockDraft(lockOrReleaseInfoList);
            }
        }
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            // Adds the two payment-info fields to the properties loaded for this validator.
            public Set<String> preparePropertys() {
                Set<String> selectors = super.preparePropertys();
                selectors.add(String.join(".", "cas_payinfo", "entry_settletnumber"));
                selectors.add(String.join(".", "cas_payinfo", "entry_draftbill"));
                return selectors;
            }

            @Override
            public void validate() {
                Map<String, String> variables = this.getOption().getVariables();
                variables.getOrDefault("isdelbypaysche", "");
            }
        });
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        // Undoes the release work recorded by the helper instance used in endOperationTransaction.
        draftLockServiceHelper.rollback();
    }
}
