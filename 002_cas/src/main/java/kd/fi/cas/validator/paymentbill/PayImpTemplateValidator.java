/*
 * Refuses importing a payment plan template into each payment bill whose status is anything other
 * than SAVE.
 */
package kd.fi.cas.validator.paymentbill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.enums.BillStatusEnum;

/**
 * 付款单引入模板校验：只有暂存的付款单可以引入模板
 */
public class PayImpTemplateValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // With the enum value on the left, a null status fails the comparison and is refused.
            if (!BillStatusEnum.SAVE.getValue().equals(bill.getString("billstatus"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("只有暂存的付款单才能引入付款计划模板。", "PayImpTemplateValidator_0", "fi-cas-opplugin"));
            }
        }
    }
}
