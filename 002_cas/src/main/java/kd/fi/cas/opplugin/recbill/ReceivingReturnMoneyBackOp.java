/*
 * Returns a receiving bill to the payment bill or agent pay bill named in the operation option
 * variables (billtype, billid, and entryid for agent bills). Inside the transaction it sums the
 * receiving bill's entry receivable amounts. It then either marks the pay bill, and a pay bill it
 * was pushed from, as refunded and spreads that sum over its entries, or refunds one agent pay
 * bill entry plus the matching entries of any delegated source agent bills. After that it links
 * the bills and saves refund flags on the receiving bill. After the transaction commits, agent
 * returns are reloaded and turned into write-back tasks that are queued in a single batch.
 */
package kd.fi.cas.opplugin.recbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.refund.RefundOpHelper;
import kd.fi.cas.business.writeback.AgentWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.info.WriteBackTaskInfo;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.ReceivingRefundValidate;
import kd.fi.cas.validator.receivingbill.ReceivingRefundAndReturnMoneyBackValidator;
import kd.fi.cas.validator.receivingbill.ReceivingRefundAndReturnMoneyContainIfmBackValidator;

/**
 * @description 退回款单（回款单撤回）操作
 */
public class ReceivingReturnMoneyBackOp extends AbstractOperationServicePlugIn {

    private final static Log logger = LogFactory.getLog(ReceivingReturnMoneyBackOp.class);

    /**
     * Fields loaded for agent pay bills in both phases: the source bill type that agentWriteBack
     * checks, plus the entry source ids and refund fields that the refund helper and task building
     * work on.
     */
    private static final String selectFields = "sourcebilltype,entry.sourceentryid,entry.e_issuccess,entry.e_amount,entry.e_isrefund,entry.e_refundamt,entry.e_refunddes,entry.refundbillid,entry.refundtype";

    /**
     * Shared by both payRefund calls and copied into every agentWriteBack task. Each put overwrites
     * the last value, and each WriteBackTaskInfo in the list holds its own copy of this map.
     */
    private Map<String, Object> param = new HashMap();

    /**
     * Among these, actrecamt and fee feed the full-refund check in saveRecBill,
     * entry.e_receivableamt is summed as the returned amount, and isrefund/isfullrefund are
     * written back before saving.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("actrecamt");
        fieldKeys.add("settletype");
        fieldKeys.add("entry");
        fieldKeys.add("entry.e_receivableamt");
        fieldKeys.add("txt_description");
        fieldKeys.add("sourcebilltype");
        fieldKeys.add("fee");
        fieldKeys.add("payername");
        fieldKeys.add("receivingtype");
        fieldKeys.add("ispartreceivable");
        fieldKeys.add("receivingtype.ispartreceivable");
        fieldKeys.add("payer");
        fieldKeys.add("currency.id");//币别
        fieldKeys.add("receivingtype.biztype");
        fieldKeys.add("inneraccount.company.id");
        fieldKeys.add("accountbank.id");
        fieldKeys.add("payeracctbanknum");
        fieldKeys.add("org.id");
        fieldKeys.add("refundbatchseqid");
        fieldKeys.add("entry.e_settledamt");
        fieldKeys.add("isrefund");
        fieldKeys.add("isfullrefund");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Validators are added in this order and run before beginOperationTransaction, so the
        // transaction code assumes the bill has already passed the refund and original-route
        // checks.
        e.addValidator(new ReceivingRefundAndReturnMoneyContainIfmBackValidator());
        //校验是否可以反写对应单据的退款标记
        e.addValidator(new ReceivingRefundValidate());
        //是否原路退回
        e.addValidator(new ReceivingRefundAndReturnMoneyBackValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        Map<String, String> variables = getOption().getVariables();
        String billType = variables.get("billtype");
        // A missing billid variable becomes 0 rather than failing here.
        Long billId = Long.valueOf(variables.get("billid") == null ? "0" : variables.get("billid"));
        // Only the first data entity is handled; any other selected receiving bills in the array
        // are not processed.
        DynamicObject recbill = e.getDataEntities()[0];
        long rebillid = recbill.getLong("id");
        String description = recbill.getString("txt_description");
        DynamicObjectCollection recCol = recbill.getDynamicObjectCollection("entry");
        //撤回的应收金额合计
        BigDecimal recAmtSum = recCol.stream().map(o -> o.getBigDecimal("e_receivableamt")).reduce(BigDecimal.ZERO, BigDecimal::add);

        if ("cas_paybill".equals(billType)) {
            DynamicObject payBill = BusinessDataServiceHelper.loadSingle(billId, billType);
            // The pay bill is pointed at this receiving bill before payRefund, so the link is
            // stored by the save inside payRefund.
            payBill.set("refundbillid", rebillid);
            payRefund(payBill, recAmtSum, description);
            // 支付单若由申请单下推,则还会修改隐藏申请单的状态,同原路退回处理
            if (!CasHelper.isEmpty(payBill.get("applyorg"))
                    && "cas_paybill".equals(payBill.get("sourcebilltype"))
                    && !CasHelper.isEmpty(payBill.get("sourcebillid"))) {
                DynamicObject payMent = BusinessDataServiceHelper.loadSingle(payBill.get("sourcebillid"), "cas_paybill");
                if (!CasHelper.isEmpty(payMent)) {
                    // The source pay bill receives the same full recAmtSum and description, and
                    // its isfullrefund result overwrites the one computed for the first pay bill
                    // in param.
                    payRefund(payMent, recAmtSum, description);
                }
            }
            CasBotpHelper.saveRelation("cas_recbill", rebillid, "cas_paybill", billId);
            // The receiving bill is saved only after the pay bills, and its full-refund check uses
            // the actpayamt option variable, not the pay bill's own field.
            saveRecBill(recbill);
            OperateOption create = OperateOption.create();
            create.setVariableValue("ishasright", "true");
            // paywritebackap runs on the receiving bill with ishasright set, after the bill and
            // relation are saved.
            OperateServiceHelper.execOperate("paywritebackap", "cas_recbill", new Object[]{rebillid}, create);
        } else if ("cas_agentpaybill".equals(billType)) {
            // 代付/代发报盘撤回
            Long entryId = Long.valueOf(variables.get("entryid"));
            // Unlike billid, entryid has no default, so a missing value makes Long.valueOf throw.
            DynamicObject agenBill = BusinessDataServiceHelper.loadSingle(billId, billType, selectFields);
            // agentRefund returns the source entry id of the refunded entry, which is then used to
            // find the matching entry on each source agent bill; only this bill receives the
            // receiving bill id.
            Long sourceEntryId = RefundOpHelper.agentRefund(agenBill, entryId, recAmtSum, description, rebillid, WriteBackOperateEnum.REFUND.getValue(), true);
            SaveServiceHelper.save(new DynamicObject[]{agenBill});
            if (AgentPayBillHelper.isDelegPush(agenBill)) {
                //代发代付退款：如果是委托付款下推的，需要把一对多的退回，退到源代发代付单
                Set<Long> sourceAgentBillIds = CasBotpHelper.getSrcBillByDestBill(billId, "cas_agentpaybill", "cas_agentpaybill");
                // A null result means there are no source bills to update; all existing ones are
                // loaded in one query.
                if (sourceAgentBillIds != null) {
                    DynamicObject[] sourceAgentBills = BusinessDataServiceHelper.load(billType, selectFields, new QFilter[]{new QFilter("id", "in", sourceAgentBillIds)});
                    List<DynamicObject> needSaveBills = new ArrayList<>(10);
                    for (DynamicObject sourceAgentBill : sourceAgentBills) {
                        // Source bills get null in place of the receiving bill id, so only the
                        // directly returned bill is tied to it.
                        RefundOpHelper.agentRefund(sourceAgentBill, sourceEntryId, recAmtSum, description,
                                null, WriteBackOperateEnum.REFUND.getValue(), true);
                        needSaveBills.add(sourceAgentBill);
                    }
                    // 有必要考虑是否要加入事务，这里暂时没有添加
                    SaveServiceHelper.save(needSaveBills.toArray(new DynamicObject[0]));
                }
            }
            // The relation is recorded only against the directly returned agent bill, not its
            // sources.
            CasBotpHelper.saveRelation("cas_recbill", rebillid, "cas_agentpaybill", billId);
            saveRecBill(recbill);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        Map<String, String> variables = getOption().getVariables();
        String billType = variables.get("billtype");
        Long billId = Long.valueOf(variables.get("billid") == null ? "0" : variables.get("billid"));
        ArrayList<WriteBackTaskInfo> list = new ArrayList<>();
        if ("cas_agentpaybill".equals(billType)) {
            // 代付/代发报盘撤回
            Long entryId = Long.valueOf(variables.get("entryid"));
            DynamicObject agenBill = BusinessDataServiceHelper.loadSingle(billId, billType, selectFields);
            // sourceEntryId is 0 when no entry matched or the bill has no source type, and source
            // bills are then searched for entry id 0.
            Long sourceEntryId = agentWriteBack(agenBill, entryId, list);
            if (AgentPayBillHelper.isDelegPush(agenBill)) {
                //代发代付退款：如果是委托付款下推的，需要把一对多的退回，退到源代发代付单
                Set<Long> sourceAgentBillIds = CasBotpHelper.getSrcBillByDestBill(billId, "cas_agentpaybill", "cas_agentpaybill");
                if (sourceAgentBillIds != null) {
                    DynamicObject[] sourceAgentBills = BusinessDataServiceHelper.load(billType, selectFields, new QFilter[]{new QFilter("id", "in", sourceAgentBillIds)});
                    for (DynamicObject sourceAgentBill : sourceAgentBills) {
                        agentWriteBack(sourceAgentBill, sourceEntryId, list);
                    }
                }
            }
        }
        // Every task collected for the bill and its sources is queued at once as a REFUND
        // write-back handled by AgentWriteBackConsumer.
        WriteBackTaskHelper.batchAddRealtimeTaskList(list, WriteBackOperateEnum.REFUND, AgentWriteBackConsumer.class);
    }

    private void saveRecBill(DynamicObject recbill) {
        // Both flags start as true, and isfullrefund is cleared only on a mismatch. Example:
        // actrecamt 95 plus fee 5 against an actpayamt of 100 stays full, while an actpayamt of
        // 120 becomes partial. compareTo ignores scale, so 100.00 equals 100.
        recbill.set("isrefund", true);
        recbill.set("isfullrefund", true);
        // actpayamt arrives as a JSON string in the option variables and is deserialized here.
        BigDecimal actpayamt = (BigDecimal) SerializationUtils.fromJsonString(getOption().getVariableValue("actpayamt"), BigDecimal.class);
        BigDecimal actrecamt = recbill.getBigDecimal("actrecamt");
        BigDecimal actRecAmtFee = actrecamt.add(recbill.getBigDecimal("fee"));
        if (actRecAmtFee.compareTo(actpayamt) != 0) {
            recbill.set("isfullrefund", false);
        }
        SaveServiceHelper.save(new DynamicObject[]{recbill});
    }

    /**
     * 支付单退款
     *
     * @param payBill     付款单
     * @param refundAmt   退款金额
     * @param description 退款说明
     */
    private void payRefund(DynamicObject payBill, BigDecimal refundAmt, String description) {
        BigDecimal actpayamt = payBill.getBigDecimal("actpayamt");
        // isfullrefund is true only when the refund amount equals the pay bill's actpayamt by
        // compareTo; each call overwrites the shared map entry.
        param.put("isfullrefund", Boolean.TRUE);
        if (refundAmt.compareTo(actpayamt) != 0) {
            param.put("isfullrefund", Boolean.FALSE);
        }
        // The status is set before resetPayAndFeeStatusForRefund, which takes the same refund
        // status and returns the fee bill to save, or an empty value when there is none.
        payBill.set("billstatus", BillStatusEnum.REFUND.getValue());
        DynamicObject feeBill = RefundOpHelper.resetPayAndFeeStatusForRefund(payBill, BillStatusEnum.REFUND.getValue());
        DynamicObjectCollection entry = payBill.getDynamicObjectCollection("entry");
        // 按应付金额从小到大分摊：剩余退款金额足够时整行退款，否则按剩余退款金额退款
        List<DynamicObject> sortEntry = entry.stream()
                .sorted(Comparator.comparing(dynamicObject -> dynamicObject.getBigDecimal("e_payableamt"))).collect(Collectors
                        .toList());
        //重新赋值退款金额
        Map<Long, BigDecimal> regundAmtMap = new HashMap<>(sortEntry.size());
        // Entries are sorted ascending by payable amount and filled whole while the remainder
        // covers them; the first entry it cannot cover takes the remainder and the loop stops.
        // Example: payables 50, 30, 40 and a refund of 100 are sorted to 30, 40, 50 and given 30,
        // 40, then 30. With a refund of 70 the amounts are 30 and 40, the 50 entry gets 0, and the
        // loop stops.
        for (DynamicObject d : sortEntry) {
            BigDecimal e_refundamt_i = d.getBigDecimal("e_payableamt");
            if (e_refundamt_i.compareTo(refundAmt) <= 0) {
                refundAmt = refundAmt.subtract(e_refundamt_i);
                regundAmtMap.put(d.getLong("id"), e_refundamt_i);
            } else {
                regundAmtMap.put(d.getLong("id"), refundAmt);
                break;
            }
        }
        //复制退款金额
        for (DynamicObject d : entry) {
            // Entries after the break have no map value and keep their existing refund amount and
            // description.
            BigDecimal e_refundamt_i = regundAmtMap.get(d.getLong("id"));
            if (e_refundamt_i != null) {
                d.set("e_refundamt", e_refundamt_i);
                d.set("e_refunddes", description);
            }
        }
        // The pay bill is saved before its fee bill.
        SaveServiceHelper.save(new DynamicObject[]{payBill});
        if (EmptyUtil.isNoEmpty(feeBill)) {
            // The fee bill is saved in a separate new transaction, so its commit or rollback is
            // independent of the outer operation transaction.
            TXHandle hand = TX.requiresNew();
            Throwable failure = null;
            try {
                SaveServiceHelper.save(new DynamicObject[]{feeBill});
            } catch (Throwable saveEx) {
                failure = saveEx;
                // On failure the inner transaction is marked for rollback and the original
                // exception is rethrown; any error from close is attached to it as suppressed
                // rather than replacing it.
                hand.markRollback();
                throw saveEx;
            } finally {
                if (hand != null) {
                    if (failure != null) {
                        try {
                            hand.close();
                        } catch (Throwable closeEx) {
                            failure.addSuppressed(closeEx);
                        }
                    } else {
                        hand.close();
                    }
                }

            }
        }
        // confirmrefund runs on the pay bill only after both saves have completed.
        OperateServiceHelper.execOperate("confirmrefund", "cas_paybill", new Object[]{payBill.getPkValue()}, OperateOption.create());
    }

    /**
     * 回退代付/代发单的状态
     *
     * @param agentBill 代付/代发单
     * @param entryId   分录id
     * @param list      反写任务列表
     * @return 匹配分录的源分录id，未匹配时为0
     */
    private Long agentWriteBack(DynamicObject agentBill, Long entryId, ArrayList<WriteBackTaskInfo> list) {
        // Only bills with a source bill type produce a task, and only for the first entry whose id
        // matches; otherwise 0 is returned.
        long sourceEntryId = 0L;
        if (CasHelper.isNotEmpty(agentBill.getString("sourcebilltype"))) {
            DynamicObjectCollection entrys = agentBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                if (entryId.equals(entry.getLong("id"))) {
                    sourceEntryId = entry.getLong("sourceentryid");
                    // Each task gets its own copy of the shared param, holding its own entryPks.
                    Map<String, Object> taskParam = new HashMap<>(param);
                    taskParam.put("entryPks", Collections.singletonList(entryId));
                    WriteBackTaskInfo taskInfo = new WriteBackTaskInfo();
                    // The primary key is cast to Long, so the bill's key type must be Long.
                    taskInfo.setBillId((Long) agentBill.getPkValue());
                    taskInfo.setDataEntity(agentBill.getDataEntityType().getName());
                    taskInfo.setSourceEntity(agentBill.getString("sourcebilltype"));
                    taskInfo.setParam(taskParam);
                    list.add(taskInfo);
                    break;
                }
            }
        }
        // synctrigger runs on the bill whether or not a task was added.
        OperateServiceHelper.execOperate("synctrigger", agentBill.getDataEntityType().getName(), new Object[]{agentBill.getPkValue()}, OperateOption.create());
        return sourceEntryId;
    }

}
