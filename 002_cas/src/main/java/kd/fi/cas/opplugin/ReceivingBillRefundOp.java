/*
 * Refunds a receiving bill in full against the bills it was paid back through. The receiving bill
 * id comes from the rebillid option, and the refund amount is the sum of that bill's entry
 * receivable amounts. When the recbill_xnyosflag option is present, the first data entity is
 * handled as a payment bill. Otherwise the JSON selected option picks rows of entryentity, and
 * each picked row names either a payment bill or an agent-pay bill entry. Refund amounts,
 * relations and refund flags are written inside the transaction. Agent-pay write-back tasks, sync
 * triggers and a transsave of the receiving bill follow after the transaction.
 */
package kd.fi.cas.opplugin;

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
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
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
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.ReceivingBillRefundValidator;

/**收款全额退款后回写付款单及代付单，支持收款退款核销*/
public class ReceivingBillRefundOp extends AbstractOperationServicePlugIn{
    private static final Log logger = LogFactory.getLog(ReceivingBillRefundOp.class);

    /**
     * Loads the refund flags, the received amount, the entry settled amount and the fee so that
     * they are present on the data entities during the operation.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> lst = e.getFieldKeys();
        lst.add("sourcebilltype");
        lst.add("isrefund");
        lst.add("isfullrefund");

        lst.add("actrecamt");
        lst.add("e_settledamt");
        lst.add("fee");


    }
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        // rebillid carries the receiving bill id as a string and is later parsed with
        // Long.valueOf, so it must hold a number.
        String rebillid = this.getOption().getVariableValue("rebillid");
        DynamicObject recbill = BusinessDataServiceHelper.loadSingle(rebillid, "cas_recbill","id,txt_description,entry,entry.e_receivableamt");

        String description = recbill.getString("txt_description");
        DynamicObjectCollection recCol = recbill.getDynamicObjectCollection("entry");
        // Adds up every entry receivable amount starting from zero. Entries of 300 and 200 give a
        // refund amount of 500, and an empty entry collection gives zero.
        BigDecimal  recAmtSum = recCol.stream().map(o -> o.getBigDecimal("e_receivableamt")).reduce(BigDecimal.ZERO,BigDecimal::add );

        // In this mode no row selection is read: the id of the first data entity is taken as the
        // payment bill, and the method returns before the row loop.
        if (this.getOption().containsVariable("recbill_xnyosflag")) {
            long payBillID = (long) e.getDataEntities()[0].get("id");
            dealPayBill(payBillID, rebillid, recAmtSum, description);
            return;
        }


        // selected holds zero-based row positions while seq is one-based, so a row with seq 3
        // matches the entry 2 in the list.
        List seqList = (List) SerializationUtils.fromJsonString(this.getOption().getVariableValue("selected"), List.class);
        DynamicObject[] dataEntities = e.getDataEntities();
        DynamicObjectCollection dynamicObjectCollection = dataEntities[0].getDynamicObjectCollection("entryentity");
        List<QFilter> filters = new ArrayList();
        for (DynamicObject rowObject : dynamicObjectCollection) {
            if (seqList.contains(((int) rowObject.get("seq")) - 1)){

                //只有付款单才能双向核销
                if ("cas_paybill".equals(rowObject.getString("billtype"))) {
                    // dealPayBill already saves the relation, sets the refund flags and runs the
                    // payment write-back, so the loop goes straight to the next row.
                    dealPayBill(rowObject.getLong("id"), rebillid, recAmtSum, description);
                    continue;
                }

                //代付退款
                if ("cas_agentpaybill".equals(rowObject.getString("billtype"))) {
                    // The filter on the entry id finds the agent-pay bill that owns this entry.
                    // That bill is then reloaded by its id and type before the refund.
                    Long entryId = rowObject.getLong("entryid");
                    filters.add(new QFilter("entry.id", "=", entryId));
                    DynamicObject billObject = BusinessDataServiceHelper.loadSingle(rowObject.getString("billtype"),
                            "sourcebilltype,entry.sourceentryid,entry.e_issuccess,entry.e_amount,entry.e_isrefund,entry.e_refundamt,entry.e_refunddes,entry.refundbillid,entry.refundtype",
                            filters.toArray(new QFilter[0]));
                    DynamicObject fullBillObject = BusinessDataServiceHelper.loadSingle(billObject.getLong("id"), billObject.getDynamicObjectType());
                    // The shared filter list is cleared so that the next selected row starts with
                    // an empty filter.
                    filters.clear();

                    // The refund uses the summed amount, the description and the receiving bill
                    // id. The returned source entry id is reused below for the delegating bills.
                    Long sourceEntryId= RefundOpHelper.agentRefund(fullBillObject, entryId, recAmtSum, description, recbill.getLong("id"),WriteBackOperateEnum.RENOTE.getValue(),false);
                    // When the bill was pushed from a delegating agent-pay bill, each source bill
                    // found through the relation is refunded on the returned source entry id,
                    // without a receiving bill id.
                    if (AgentPayBillHelper.isDelegPush(billObject)) {
                        Set<Long> setLongs = CasBotpHelper.getSrcBillByDestBill(billObject.getLong("id"), "cas_agentpaybill","cas_agentpaybill");
                        for (Long id : setLongs) {
                            DynamicObject sourceAgentBill = BusinessDataServiceHelper.loadSingle(id, billObject.getDynamicObjectType());
                            RefundOpHelper.agentRefund(sourceAgentBill, sourceEntryId, recAmtSum, description, null,WriteBackOperateEnum.RENOTE.getValue(),false);
                        }
                    }
                    // Links the receiving bill to this agent-pay bill, then marks the receiving
                    // bill as refunded and fully refunded.
                    CasBotpHelper.saveRelation("cas_recbill", Long.valueOf(rebillid), "cas_agentpaybill", rowObject.getLong("id"));
                    saveRecBill(Long.valueOf(rebillid));
                }

            }
        }

    }


    /**处理付款单*/
    private void dealPayBill(Long payBillId, String reBillId,BigDecimal recAmtSum,String description ){

        // refundbillid records which receiving bill refunded this payment bill. It is persisted by
        // the save inside payRefund.
        DynamicObject payBill = BusinessDataServiceHelper.loadSingle(payBillId, "cas_paybill");
        payBill.set("refundbillid", Long.valueOf(reBillId));
        //收款退款
        payRefund(payBill, recAmtSum, description);


        // A payment bill that has an apply org and comes from another payment bill also passes the
        // same amount and description to that source payment bill, if it loads.
        if ( !CasHelper.isEmpty(payBill.get("applyorg")) && "cas_paybill".equals(payBill.get("sourcebilltype")) && !CasHelper.isEmpty(payBill.get("sourcebillid"))) {
            //源付款单同步退款
            DynamicObject payMent = BusinessDataServiceHelper.loadSingle(payBill.get("sourcebillid"), "cas_paybill");
            if (!CasHelper.isEmpty(payMent)) {
                payRefund(payMent, recAmtSum, description);
            }
        }
        // The relation and the refund flags are saved before the write-back, which runs with
        // ishasright set to true.
        CasBotpHelper.saveRelation("cas_recbill", Long.valueOf(reBillId), "cas_paybill", payBillId);
        saveRecBill(Long.valueOf(reBillId));
        OperateOption create = OperateOption.create();
        create.setVariableValue("ishasright", "true");
        // 收款单付款核销回写
        OperateServiceHelper.execOperate("paywritebackap", "cas_recbill", new Object[]{Long.parseLong(reBillId)}, create);
    }
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        // In the single-payment-bill mode, the only work after the transaction is running
        // paywritebackap again on the receiving bill. The agent write-back and the transsave are
        // skipped.
        if(this.getOption().containsVariable("recbill_xnyosflag")){

            String rebillid = this.getOption().getVariableValue("rebillid");



            OperateOption create = OperateOption.create();
            create.setVariableValue("ishasright", "true");
            // 收款单付款核销回写
            OperateServiceHelper.execOperate("paywritebackap", "cas_recbill", new Object[]{Long.parseLong(rebillid)}, create);


            return;
        }



        // Walks the same selected rows again after the transaction. Payment bill rows need no
        // further work here.
        List seqList = (List) SerializationUtils.fromJsonString(this.getOption().getVariableValue("selected"), List.class);
        DynamicObject[] dataEntities = e.getDataEntities();
        DynamicObjectCollection dynamicObjectCollection = dataEntities[0].getDynamicObjectCollection("entryentity");
        for (DynamicObject rowObject : dynamicObjectCollection) {
            if (seqList.contains(((int) rowObject.get("seq")) - 1) ) {
                //只有代付退款才需要写回
                if ("cas_paybill".equals(rowObject.getString("billtype"))) {
                    continue;
                }
                //代付退款
                if ("cas_agentpaybill".equals(rowObject.getString("billtype"))) {
                    //分录id
                    Long entryId = rowObject.getLong("entryid");
                    // Loads the owning agent-pay bill with only the source bill type and the entry
                    // refund fields that agentWriteBack reads.
                    List<QFilter> filters = Collections.singletonList(new QFilter("entry.id", "=", entryId));
                    DynamicObject billObject = BusinessDataServiceHelper.loadSingle(rowObject.getString("billtype"),
                            "sourcebilltype,entry.sourceentryid,entry.e_issuccess,entry.e_amount,entry.e_isrefund,entry.e_refundamt,entry.e_refunddes", filters.toArray(new QFilter[0]));

                    // The returned source entry id is 0 when the bill has no source bill type or
                    // the entry is not found.
                    Long sourceEntryId = agentWriteBack(billObject,entryId);

                    //已推送委托关联单据
                    if(AgentPayBillHelper.isDelegPush(billObject)){

                        // Delegating source bills get the same write-back on the source entry id
                        // that the delegated bill returned.
                        Set<Long> setLongs = CasBotpHelper.getSrcBillByDestBill(billObject.getLong("id"), "cas_agentpaybill", "cas_agentpaybill");
                        for(Long id: setLongs){
                            DynamicObject sourceAgentBill = BusinessDataServiceHelper.loadSingle(id, billObject.getDynamicObjectType());
                            agentWriteBack(sourceAgentBill, sourceEntryId);
                        }
                    }
                }
            }
        }
        // Finally runs transsave on the receiving bill, passing the id here as the string value.
        String rebillid = this.getOption().getVariableValue("rebillid");
        OperateServiceHelper.execOperate("transsave", "cas_recbill", new Object[]{rebillid}, OperateOption.create());
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        super.rollbackOperation(e);

    }

    /**
     * Reloads the receiving bill, sets both refund flags and saves it. It runs once for each
     * processed row, so one receiving bill may be saved several times.
     */
    private void saveRecBill(Long rebillid) {

        DynamicObject recbill = BusinessDataServiceHelper.loadSingle(rebillid, "cas_recbill");
        recbill.set("isrefund", true);
        recbill.set("isfullrefund", true);
        SaveServiceHelper.save(new DynamicObject[]{recbill});
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        List<AbstractValidator> validators = e.getValidators();
        validators.add(new ReceivingBillRefundValidator());
    }

    /**
     * 付款单退款回写
     */
    private void payRefund(final DynamicObject payBill, BigDecimal refundAmt, String description) {
        // The status is set to RENOTE before the helper resets the payment bill and fee bill
        // statuses. The helper returns the related fee bill, which may be empty.
        payBill.set("billstatus", BillStatusEnum.RENOTE.getValue());
        //重置付款单及手续费单状态
        DynamicObject feeBill = RefundOpHelper.resetPayAndFeeStatusForRefund(payBill, BillStatusEnum.RENOTE.getValue());
        DynamicObjectCollection entry = payBill.getDynamicObjectCollection("entry");
        // Entries are sorted by payable amount, smallest first, and the refund is spread greedily.
        // Each entry takes its full payable amount until the remainder is smaller, and that entry
        // takes the remainder, after which the loop stops. For payables 100, 300 and 200 with a
        // refund of 450, the entries get 100, 200 and 150. A remainder that reaches zero gives the
        // next entry 0. If the refund exceeds the total, every entry gets its full payable amount.
        List<DynamicObject> sortEntry = entry.stream().sorted(Comparator.comparing(dynamicObject -> dynamicObject.getBigDecimal("e_payableamt")))
                .collect(Collectors.toList());
        Map<Long, BigDecimal> regundAmtMap = new HashMap<>(sortEntry.size());
        for (DynamicObject d : sortEntry) {
            BigDecimal e_refundamt_i = d.getBigDecimal("e_payableamt");
            if (e_refundamt_i.compareTo(refundAmt) > 0){
                regundAmtMap.put(d.getLong("id"), refundAmt);
                break;
            }
            refundAmt = refundAmt.subtract(e_refundamt_i);
            regundAmtMap.put(d.getLong("id"), e_refundamt_i);

        }

        // Writes the amounts in the original entry order. Entries that were not reached keep their
        // existing refund amount and description.
        for (DynamicObject d : entry) {
            BigDecimal e_refundamt_i = regundAmtMap.get(d.getLong("id"));
            if(e_refundamt_i!=null){
                d.set("e_refundamt", e_refundamt_i);
                d.set("e_refunddes", description);
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{payBill});
        if ((EmptyUtil.isNoEmpty(feeBill))) {
            // The fee bill is saved in a new, separate transaction. A failure marks only that
            // transaction for rollback and is rethrown to the caller.
            try(TXHandle h = TX.requiresNew()){
                try {
                    SaveServiceHelper.save(new DynamicObject[]{feeBill});
                } catch (Throwable ex) {
                    h.markRollback();
                    throw ex;
                }
            }
        }
        //付款单自动退款确认
        OperateServiceHelper.execOperate("confirmrefund", "cas_paybill", new Object[]{payBill.getPkValue()}, OperateOption.create());
    }

    //代付单回写
    private Long agentWriteBack(DynamicObject billObject, Long entryId){
        // The method starts at 0. Only a bill with a source bill type queues a realtime RENOTE
        // write-back, restricted to the matching entry, and returns that entry's source entry id.
        Long sourceEntryId = 0L;
        if (CasHelper.isNotEmpty(billObject.getString("sourcebilltype"))) {
            DynamicObjectCollection entrys = billObject.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                if (entryId.equals(entry.getLong("id"))) {
                    sourceEntryId = entry.getLong("sourceentryid");
                    Map<String, Object> param = new HashMap<>();
                    param.put("entryPks", Collections.singletonList(entryId));
                    WriteBackTaskHelper.addRealtimeTask(billObject, billObject.getString("sourcebilltype"), WriteBackOperateEnum.RENOTE, AgentWriteBackConsumer.class, param);
                    break;
                }
            }
        }

        // The sync trigger runs on the bill in every case, even when no write-back was queued.
        OperateServiceHelper.execOperate("synctrigger",
                billObject.getDataEntityType().getName(), new Object[]{billObject.getPkValue()}, OperateOption.create());
        return sourceEntryId;
    }

}
