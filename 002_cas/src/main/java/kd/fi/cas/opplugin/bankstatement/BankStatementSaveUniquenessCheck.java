/*
 * Registers the duplicate-data check for saving bank statements. It loads the amount, account,
 * date, number, voucher, cashier and description fields the check compares, then adds a
 * UniquenessCheckValidator bound to the cas_bankstatement entity.
 */
package kd.fi.cas.opplugin.bankstatement;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.cas.validator.bankstatement.UniquenessCheckValidator;

/**
 * 银行对账单唯一数据校验
 *
 */
public class BankStatementSaveUniquenessCheck extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These keys must be loaded for the validator to read them; bankvouvherno is spelled as
        // the field key used by the other bank statement plug-ins.
        List<String> fieldKeys = e.getFieldKeys();
        //校验重复数据需要增加的校验字段
        fieldKeys.add("debitamount");
        fieldKeys.add("creditamount");
        fieldKeys.add("accountbank");
        fieldKeys.add("bizdate");
        fieldKeys.add("billno");
        fieldKeys.add("settlementnumber");
        fieldKeys.add("bankvouvherno");
        fieldKeys.add("tradenumber");
        fieldKeys.add("vouchernumber");
        fieldKeys.add("cashier");
        fieldKeys.add("description");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        UniquenessCheckValidator validator = new UniquenessCheckValidator();
        validator.setEntityKey("cas_bankstatement");
        e.addValidator(validator);
    }
}
