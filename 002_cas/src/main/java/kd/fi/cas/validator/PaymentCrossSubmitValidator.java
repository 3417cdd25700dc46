/*
 * Rejects cross-border payment bills whose declare type is empty; bills not flagged as
 * cross-border pass whatever that field holds.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.util.EmptyUtil;

/**
 * 跨境支付提交校验：跨境支付的付款单须填申报类型。
 */
public class PaymentCrossSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject payBill = dataEntity.getDataEntity();
            // The flag is read first, so the declare type only matters once the flag is set.
            if (payBill.getBoolean("iscrosspay") && EmptyUtil.isEmpty(payBill.getString("declaretype"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("跨境支付的付款单，申报类型必填。", "PaymentCrossSubmitValidator_0", "fi-cas-opplugin"));
            }
        }
    }
}
