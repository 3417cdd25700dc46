/*
 * Passes each bank statement's org, bank account, currency and business date to
 * AccountBankHelper.checkBalanceAdjustOfStatement, and adds any non-empty message it returns as an
 * error on that bill, which blocks the save.
 */
package kd.fi.cas.validator.bankstatement;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;

/**
 * 校验余额调节表，校验返回错误信息时不允许保存
 */
public class HasBalanceAdjustValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity data : this.dataEntities) {
            verifyHasBalanceAdjust(data);
        }
    }

    private void verifyHasBalanceAdjust(ExtendedDataEntity dataEntity) {
        DynamicObject bill = dataEntity.getDataEntity();
        Long accountbank = DynamicObjectHelper.getPk(bill, "accountbank");
        Long currency = DynamicObjectHelper.getPk(bill, "currency");
        long orgId = DynamicObjectHelper.getPk(bill, "org");
        Date bizDate = bill.getDate("bizdate");

        // The two boolean flags are passed as fixed values. The helper's whole verdict is the
        // returned text, which is empty when it finds no problem.
        String balancErrorMessage = AccountBankHelper.checkBalanceAdjustOfStatement(orgId, accountbank, currency, bizDate, true, false);
        if (!CasHelper.isEmpty(balancErrorMessage)) {
            this.addErrorMessage(dataEntity, balancErrorMessage);
        }

    }


}
