/*
 * Blocks a further refund on any receipt whose full-refund flag is set.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 收款单退款校验：已全额退款的收款单不能再退款
 */
public class ReceivingRefundValidate extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // Only the flag is read; a partly refunded receipt passes here.
            if (bill.getBoolean("isfullrefund")) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("收款单已全额退款，不能再退款。", "ReceivingRefundValidate_0", "fi-cas-opplugin"));
            }
        }
    }
}
