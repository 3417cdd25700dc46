/*
 * Refuses a bill whose payeebanknum equals the bankaccountnumber of its payeracctbank. The two are
 * compared as exact strings, so numbers that differ only in spaces or letter case pass.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.util.EmptyUtil;

/**
 * 主子账户转账校验：付款账户与收款账户不能是同一个银行账号。
 */
public class MainTransferValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObject payerAcct = bill.getDynamicObject("payeracctbank");
            String payeeAcctNum = bill.getString("payeebanknum");
            // A bill with no payer account, or with a payee number that EmptyUtil treats as empty,
            // is not compared and passes this check.
            if (payerAcct != null && EmptyUtil.isNoEmpty(payeeAcctNum)
                    && payeeAcctNum.equals(payerAcct.getString("bankaccountnumber"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("付款账户与收款账户不能相同。", "MainTransferValidator_0", "fi-cas-opplugin"));
            }
        }
    }
}
