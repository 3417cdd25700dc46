/*
 * Saves agent pay bills, handing the core save to the service from AgentPayBillFactory and adding
 * validators plus steps before and after it. Before the save it fills payee bank data, refund
 * amount fields, default province and city, and the default book date. Afterwards, reimbursement
 * pay bills are written back in real time one by one, while all other bills go through one batch
 * write. Each non-repay row that has no original entry id is pointed at its own id, and the bills
 * are updated again.
 */
package kd.fi.cas.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.AgentFillPropHelper;
import kd.fi.cas.business.opservice.IOpService;
import kd.fi.cas.business.opservice.factory.AgentPayBillFactory;
import kd.fi.cas.business.service.WriteBackServiceImpl;
import kd.fi.cas.business.writeback.AgentWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.BookDateHelper;
import kd.fi.cas.helper.RefundHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.AgentBillVirtualValidator;
import kd.fi.cas.validator.AgentPayBillIsFreezeValidator;
import kd.fi.cas.validator.AgentPayBillSaveValidator;
import kd.fi.cas.validator.AgentPayBillWriteValidator;
import kd.fi.cas.validator.BillNoSaveValidator;
import kd.fi.cas.validator.CrossBorderPayLicenseValidator;
import kd.fi.cas.validator.OrgFinishinitValidator;
import kd.fi.cas.validator.QuotationOpPayOrAgentValidator;
import kd.fi.cas.validator.agent.AgentAccountCashValidator;
import kd.fi.cas.validator.common.TxLockValidator;

public class AgentPaySaveOp extends CommonOpServicePlugIn {

    @Override
    protected IOpService registerService() {
        return AgentPayBillFactory.getSaveService();
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // bookdate is loaded so resetBookDate can read and set it before the save.
        fieldKeys.add("bookdate");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new BillNoSaveValidator());
        e.addValidator(new CrossBorderPayLicenseValidator());
        e.addValidator(new AgentBillVirtualValidator());
        e.getValidators().add(new OrgFinishinitValidator());
        e.getValidators().add(new QuotationOpPayOrAgentValidator());
        e.getValidators().add(new AgentPayBillIsFreezeValidator());
        e.getValidators().add(new TxLockValidator());
        e.addValidator(new AgentAccountCashValidator());
        // Write-back validation runs in save mode, matching the SAVE write-back queued after the
        // transaction.
        e.addValidator(new AgentPayBillWriteValidator(WriteBackOperateEnum.SAVEVALIDATE));
        e.addValidator(new AgentPayBillSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // 代付单据数据收款银行、银行账号
        AgentPayBillHelper.fillPayeeBankData(e.getDataEntities());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Refund amount fields, default province and city, and the default book date are set
        // before the save transaction so they are stored with the bill.
        RefundHelper.setSomeRefundAmtFields(e.getDataEntities(), "cas_agentpaybill");
        // 设置默认省、市
        AgentFillPropHelper.setDefaultProviceCity(e.getDataEntities());
        // 默认入账日期
        BookDateHelper.resetBookDate(e.getDataEntities());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        List<DynamicObject> bills = new ArrayList<>(10);
        for (DynamicObject info : e.getDataEntities()) {

            String sourceBillType = info.getString("sourcebilltype");
            // fr_glreim_paybill sources are written back at once as their own task and kept out of
            // the batch list, so each bill gets a single save write-back.
            if ("fr_glreim_paybill".equals(sourceBillType)) {
                // 报销付款单实时回写
                WriteBackTaskHelper.addRealtimeTask(info, sourceBillType, WriteBackOperateEnum.SAVE, AgentWriteBackConsumer.class);
            } else {
                bills.add(info);
            }
            // Repay bills keep their rows' original entry ids untouched.
            if(! "repay".equals(sourceBillType)){
                // 原始分录id为空时取当前分录id
                DynamicObjectCollection entry = info.getDynamicObjectCollection("entry");
                if (entry != null && entry.size() > 0) {
                    for (DynamicObject row : entry) {
                        // 原始付款申请分录id
                        long eOriginalAgentEntryId = row.getLong("e_originalagententryid");
                        // A row whose original entry id the helper reports as empty is treated as
                        // its own original and takes its own row id.
                        if (EmptyUtil.isEmpty(eOriginalAgentEntryId)) {
                            row.set("e_originalagententryid", row.get("id"));
                        }
                    }
                }
            }
        }
        // Persists the filled original entry ids for all bills before the batch write-back runs.
        SaveServiceHelper.update(e.getDataEntities());
        WriteBackServiceImpl.getInstance().batchWrite(bills, WriteBackOperateEnum.SAVE, AgentWriteBackConsumer.class);
    }

}
