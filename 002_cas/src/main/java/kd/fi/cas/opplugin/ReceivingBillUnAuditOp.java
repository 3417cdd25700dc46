/*
 * Handles unaudit of receipt bills: it loads the status, number, confirmation flag, source bill
 * type and entry fields, and registers ReceivingBillUnAuditValidator for cas_recbill. After the
 * transaction it calls the over-amount write-back with UNSUBMIT for each bill, the reverse of the
 * SUBMIT call made on submit.
 */
package kd.fi.cas.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.fi.cas.business.helper.RecBillOverAmountHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.validator.ReceivingBillUnAuditValidator;

/**
 * 【收款单反审核】
 */
public class ReceivingBillUnAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 添加校验字段，billstatus:单据状态
        List<String> lst = e.getFieldKeys();
        lst.add("billstatus");
        lst.add("billno");
        lst.add("confirmlogo");
        //来源单据类型
        lst.add("sourcebilltype");
        //分录字段
		lst.addAll(EntityPropertyHelper.getEntryPropertys("cas_recbill", "entry"));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        // 状态判断插件
        ReceivingBillUnAuditValidator validator = new ReceivingBillUnAuditValidator();
        validator.setEntityKey("cas_recbill");
        e.addValidator(validator);

        super.onAddValidators(e);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        // Runs only after the transaction has been committed, once per bill. The false flag
        // matches the submit operation's call.
        for (DynamicObject info:e.getDataEntities()){
            RecBillOverAmountHelper.writeBackOp(info, WriteBackOperateEnum.UNSUBMIT, false);
        }

    }
}
