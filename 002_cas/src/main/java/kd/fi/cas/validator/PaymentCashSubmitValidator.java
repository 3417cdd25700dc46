/*
 * On submit, a payment bill whose settlement type the helper classes as cash must carry a payer
 * cash account; bills of other settlement types are not checked.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.helper.BaseDataHelper;

/**
 * 现金提交校验：结算方式为现金的付款单须填付款现金账户。
 */
public class PaymentCashSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject payBill = dataEntity.getDataEntity();
            if (BaseDataHelper.isSettleTypeCash(payBill.getDynamicObject("settletype"))
                    && payBill.getDynamicObject("payeracctcash") == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("结算方式为现金时，付款现金账户必填。", "PaymentCashSubmitValidator_0", "fi-cas-opplugin"));
            }
        }
    }
}
