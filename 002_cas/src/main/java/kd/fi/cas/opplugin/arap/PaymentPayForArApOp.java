/*
 * Adds the fields listed by FilledRegisterHelper.paymentPayOnPreparePropertys to the loaded
 * properties and registers PaymentPayPreForArApValidator, which checks each payment bill before
 * the confirm-supplementary-payment operation runs.
 */
package kd.fi.cas.opplugin.arap;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.cas.business.helper.FilledRegisterHelper;

/**
 * 付款单确认补录付款操作插件
 */
public class PaymentPayForArApOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> list = e.getFieldKeys();
        list.addAll(FilledRegisterHelper.paymentPayOnPreparePropertys());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PaymentPayPreForArApValidator());
    }
}
