/*
 * Refuses refund and return on each receipt that has an inner account set.
 */
package kd.fi.cas.validator.receivingbill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 退款退票校验：内部账户收款的收款单不支持退款退票
 */
public class ReceivingRefundAndReturnMoneyContainIfmBackValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // Any non-null inner account refuses the bill, whatever account it is.
            if (bill.getDynamicObject("inneraccount") != null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("内部账户收款的收款单不支持退款退票。", "ReceivingRefundAndReturnMoneyContainIfmBackValidator_0", "fi-cas-opplugin"));
            }
        }
    }
}
