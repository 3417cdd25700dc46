/*
 * Operation plug-in that adds one ReceivingIsSettleValidator to the operation's validators after
 * calling the base class; it loads no extra fields.
 */
package kd.fi.cas.opplugin.recbill;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.fi.cas.opplugin.arap.ReceivingIsSettleValidator;

/**
 * 收款单结算校验：已存在结算记录的收款单不允许操作
 */
public class ReceivingBillCheckIsSettleOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ReceivingIsSettleValidator());
    }
}
