/*
 * Cancels a bill that has been paid, returning it to the audited status. validate refuses bills
 * whose payment cannot be undone: not in the paid state, paid through the bank-enterprise channel,
 * already committed to the bank, delegated, refunded, or blocked by journal or write-back rules.
 * For delegated push bills, validate also refuses when the generated receivable is past status
 * "A". process resets this bill through canclePay. For a delegated push bill it then deletes the
 * generated receivable and cancels payment on the source payment bills found through BOTP links.
 * canclePay clears the payment results, writes back to the source bill, cancels the journal
 * entries and saves all given bills at once.
 */
package kd.fi.cas.business.opservice.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.errorcode.AgentPayErrorCode;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.business.opservice.AbstractOpService;
import kd.fi.cas.business.writeback.AgentWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.WriteBackValidateHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * <p>
 * 付款单取消支付操作
 *
 */
public class AgentPayCancelPayImpl extends AbstractOpService {

    /**
     * Shared by validate, which checks that journal entries can be cancelled, and canclePay, which
     * cancels them.
     */
    private JournalServiceAdapter journalServiceAdapter = new JournalServiceAdapter();

    @Override
    public List<String> getSelector() {
        // Besides the fields validate reads, the list includes the payer account and its status,
        // which canclePay checks for a closed account.
        List<String> selectors = new ArrayList<>();
        selectors.add("billstatus");
        selectors.add("iscommitbe");
        selectors.add("actpayamount");
        selectors.add("actcount");
        selectors.add("cashier");
        selectors.add("billtype");
        selectors.add("source");
        selectors.add("e_issuccess");
        selectors.add("sourcebilltype");
        selectors.add("delegorg");
        selectors.add("e_isrefund");
        selectors.add("fee");
        selectors.add("paymentchannel");
        selectors.add("payeracctbank");
        selectors.add("acctstatus");
        return selectors;
    }
	
    @Override
	public void validate(DynamicObject agentPayBill) throws KDException {

        String status = agentPayBill.getString("billstatus");
        if (!BillStatusEnum.PAY.getValue().equals(status)) {
            throw new KDBizException(new AgentPayErrorCode().STATUS_CANNOT_CANCELPAY());
        }

        String paymentchannel = agentPayBill.getString("paymentchannel");
        // Past the previous check the status is always PAY, so only the "bei" channel decides
        // here.
        if(BillStatusEnum.PAY.getValue().equals(status) && "bei".equals(paymentchannel)) {
        	throw new KDBizException(ResManager.loadKDString("已付款且支付渠道为银企互联不允许取消付款。", "AgentPayErrorCode_36", "fi-cas-business", new Object[0]));
        }

        boolean isCommitBE = agentPayBill.getBoolean("iscommitbe");
        if (isCommitBE) {
            throw new KDBizException(new AgentPayErrorCode().HASCOMMITBE_CANNOT_CANCELPAY());
        }
        if(AgentPayBillHelper.isDelegAgent(agentPayBill)) {
            throw new KDBizException(new AgentPayErrorCode().DELEG_AGENTCANCELPAY());
        }

        // For a delegated push bill, cancellation is only allowed while the generated receivable
        // is still in status "A".
        if(AgentPayBillHelper.isDelegPush(agentPayBill)){
            DynamicObject otherarbill = getPushBill(agentPayBill);
            if(otherarbill != null && !"A".equals(otherarbill.getString("billstatus"))){
                throw new KDBizException(new AgentPayErrorCode().DELEG_AGENTTAGCANCELPAY(),
                        agentPayBill.getString("billno"), otherarbill.getString("recorg.name"),
                        otherarbill.getString("billno"), otherarbill.getString("billno"));
            }
        }

        DynamicObjectCollection entry = agentPayBill.getDynamicObjectCollection("entry");
        // A single refunded entry row blocks cancelling the whole bill.
        if(entry.stream().anyMatch(d->d.getBoolean("e_isrefund"))) {
            throw new KDBizException(new AgentPayErrorCode().REFUND_AGENTCANCELPAY());
        }

        journalServiceAdapter.validateCancelBook(agentPayBill);

        WriteBackValidateHelper.writeBackValidate(agentPayBill, WriteBackOperateEnum.CANCELPAYVALIDATE, AgentWriteBackConsumer.class);
    }

	@Override
	public void process(DynamicObject agentPayBill) throws KDException {
        // The bill itself is reset first. Linked bills follow only for delegated push bills.
        canclePay(new DynamicObject[]{ agentPayBill });
        if (AgentPayBillHelper.isDelegPush(agentPayBill)) {
            //删除关联应收单
            DynamicObject otherarbill = getPushBill(agentPayBill);
            if (null != otherarbill) {
                OperateOption delOp = OperateOption.create();
                delOp.setVariableValue("app", "cas");
                // The receivable is removed through its own delete operation, with the "app"
                // variable set to "cas".
                OperateServiceHelper.execOperate("delete", "ar_finarbill",
                        new Long[]{otherarbill.getLong("id")}, delOp);
            }
            //取消源委托付款单的付款
            Set<Long> setLongs = CasBotpHelper.getSrcBillByDestBill((Long) agentPayBill.get("id"), "cas_agentpaybill",
                    "cas_agentpaybill");
            // Source bills are loaded with this bill's type and reset by canclePay without going
            // through validate.
            if (EmptyUtil.isNoEmpty(setLongs)) {
                DynamicObject[] objects = BusinessDataServiceHelper.load(setLongs.toArray(new Long[]{}), agentPayBill.getDynamicObjectType());
                if (EmptyUtil.isNoEmpty(objects)) {
                    canclePay(objects);
                }
            }
        }
	}

    /**
     * 取消付款
     *
     * @param agentPayBills 付款单对象
     */
    private void canclePay(DynamicObject[] agentPayBills) {
        for (DynamicObject agentPayBill : agentPayBills) {
            DynamicObject payerAcctBank = (DynamicObject) agentPayBill.get("payeracctbank");
            // A closed payer account throws before the batch save, so none of the batch is saved
            // by this call.
            if(EmptyUtil.isNoEmpty(payerAcctBank) && "closed".equals(payerAcctBank.getString("acctstatus"))){
                throw new KDBizException(ResManager.loadKDString("付款账户状态是已销户状态不允许操作取消付款。", "PaymentCancelPayValidator_4", "fi-cas-opplugin", new Object[0]));
            }
            // Status goes back to audited, and actual paid amount, count and cashier are cleared.
            agentPayBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
            agentPayBill.set("actpayamount", null);
            agentPayBill.set("actcount", null);
            agentPayBill.set("cashier", null);

            //更新分录
            DynamicObjectCollection entry = agentPayBill.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                // Each entry's success flag is reset to "0".
                row.set("e_issuccess", "0");
            }
            writeBack(agentPayBill);
            //删除日记账对象
            journalServiceAdapter.cancelBook(agentPayBill);
        }
        // All bills in the array are saved together after the loop.
        SaveServiceHelper.save(agentPayBills);
    }


    private void writeBack(DynamicObject agentPayBill) {
        // 数据来源与Botp生成，才反写源单
        String source = agentPayBill.getString("source");
        // Only bills generated through BOTP have a source bill to write back to; for other sources
        // the write-back is skipped.
        if (!"BOTP".equals(source)) {
            return;
        }
        WriteBackTaskHelper.addRealtimeTask(agentPayBill, agentPayBill.getString("sourcebilltype"), WriteBackOperateEnum.CANCELPAY, AgentWriteBackConsumer.class);
    }

    /**
     * 获取委托转付款下推另一张单据
     */
    private DynamicObject getPushBill(DynamicObject agentPayBill) {
        // Finds the receivable generated from this bill by matching its source bill id and source
        // type. Only id, receiving org name, status and number are loaded.
        QFilter srcBillId = new QFilter("sourcebillid", "=", agentPayBill.getString("id"));
        QFilter srcbilltype = new QFilter("sourcebilltype", "=", "cas_agentpaybill");
        return BusinessDataServiceHelper.loadSingle("ar_finarbill",
                "id,recorg.name,billstatus,billno", new QFilter[]{srcBillId, srcbilltype});
    }
}
