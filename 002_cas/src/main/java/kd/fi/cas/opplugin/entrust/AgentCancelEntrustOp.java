/*
 * Cancels the entrustment of agent payment bills under the parent class's bill lock. Downstream
 * agent payment bills generated from each selected bill and still in SAVE status are deleted
 * through the delegdelte operation, and their link records are removed. Each selected bill's
 * entrusted amount is then set to zero and saved. A failed deletion raises a business exception
 * before any amount is changed.
 */
package kd.fi.cas.opplugin.entrust;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.validator.entrust.PaymentOrAgentCancelEntrustValidator;

/**
 * 代付单撤销委托
 *
 */
public class AgentCancelEntrustOp extends AbstractEntrustOp {

    private static final Log logger = LogFactory.getLog(AgentCancelEntrustOp.class);
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("delegorg");
        fieldKeys.add("billno");
        fieldKeys.add("entrustamt");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PaymentOrAgentCancelEntrustValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] agentBills = e.getDataEntities();

        // Primary keys are cast to Long, so each bill's key is expected to be a Long.
        Long[] sourceIds = Arrays.stream(agentBills)
                .map(ag -> (Long) ag.getPkValue())
                .toArray(Long[]::new);
        // Capacity is sized for the 0.75 load factor; for 3 bills, 3 / 0.75 + 1 = 5.
        Map<Long, Set<Long>> delTargetIdMap = new HashMap<>( (int) (sourceIds.length / 0.75 + 1.0));

        for (Long sourceId : sourceIds) {
            // Source and target entity are both cas_agentpaybill. Each downstream id gets its own
            // exists query for SAVE status, so bills past SAVE are not deleted here.
            Set<Long> targetIdSet = CasBotpHelper.getDestBillBySrcBill("cas_agentpaybill", sourceId, "cas_agentpaybill");
            Set<Long> delTargetIds = targetIdSet.stream().filter(targetId -> {
                QFilter[] filters = new QFilter("id", "=", targetId)
                        .and("billstatus", "=", BillStatusEnum.SAVE.getValue())
                        .toArray();

                return QueryServiceHelper.exists("cas_agentpaybill", filters);
            }).collect(Collectors.toSet());

            // Sources with no deletable targets stay out of the map, so an empty map skips both
            // deletion and link cleanup.
            if (CollectionUtils.isNotEmpty(delTargetIds)) {
                delTargetIdMap.put(sourceId, delTargetIds);
            }
        }

        if (!delTargetIdMap.isEmpty()) {
            // All targets of all sources are deleted in one batch call.
            Long[] delTargetIds = delTargetIdMap.values().stream()
                    .flatMap(Collection::stream)
                    .toArray(Long[]::new);

            OperationResult result;
            try {
                result = OperateServiceHelper.execOperate("delegdelte",
                                                          "cas_agentpaybill",
                                                          delTargetIds,
                                                          OperateOption.create());
            } catch (Exception ex) {
                // Exceptions are logged and rethrown as a business exception carrying the original
                // message, which aborts the transaction.
                logger.error("agentpaybill cancel entrust delegdelte error", ex);
                String fmtMsg = ResManager.loadKDString("下游单据: %s", "PaymentCancelEntrustOp_1", "fi-cas-opplugin");
                throw new KDBizException(String.format(fmtMsg, ex.getMessage()));
            }

            if (result.isSuccess()) {
                // 删除代付单与已删除下游单据的关联关系
                for (Map.Entry<Long, Set<Long>> sourceTargetIdEntry: delTargetIdMap.entrySet()) {
                    // Links are removed one target at a time, each against a single-element source
                    // array.
                    Long[] sourceIdArr = {sourceTargetIdEntry.getKey()};

                    for (Long targetId : sourceTargetIdEntry.getValue()) {
                        CasBotpHelper.deleteRation("cas_agentpaybill", sourceIdArr, targetId);
                    }
                }
            } else {
                // A non-success result produces the same message format, filled with the result's
                // failure text.
                String fmtMsg = ResManager.loadKDString("下游单据: %s", "PaymentCancelEntrustOp_1", "fi-cas-opplugin");
                throw new KDBizException(String.format(fmtMsg, CasHelper.getFailResultMsg(result)));
            }
        }

        // If any bill already holds a zero entrusted amount, all bills are reloaded from the
        // database with the same three fields before the update.
        boolean isContainZero = Arrays.stream(agentBills).anyMatch(t -> BigDecimal.ZERO
                .compareTo(t.getBigDecimal("entrustamt")) == 0);

        if (isContainZero) {
            List<Object> agentIds = Arrays.stream(agentBills)
                    .map(DataEntityBase::getPkValue)
                    .collect(Collectors.toList());

            agentBills = BusinessDataServiceHelper.load("cas_agentpaybill",
                    "delegorg,billno,entrustamt",
                    new QFilter("id", "in", agentIds).toArray());
        }

        // Every bill's amount is zeroed and the whole array is saved with a single update.
        for (DynamicObject agentBill : agentBills) {
            agentBill.set("entrustamt", BigDecimal.ZERO);
        }

        SaveServiceHelper.update(agentBills);

    }

}
