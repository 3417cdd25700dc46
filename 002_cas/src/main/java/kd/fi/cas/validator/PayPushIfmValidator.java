/*
 * Rejects each payment bill whose billstatus differs from the audited value, so only audited bills
 * go on to the push.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.enums.BillStatusEnum;

/**
 * 付款单推送内部金融校验：只有已审核的付款单可以推送
 */
public class PayPushIfmValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // The comparison starts from the enum value, so a null status fails the check instead
            // of throwing.
            if (!BillStatusEnum.AUDIT.getValue().equals(bill.getString("billstatus"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("只有已审核的付款单才能推送内部金融。", "PayPushIfmValidator_0", "fi-cas-opplugin"));
            }
        }
    }
}
