package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.enums.BillStatusEnum;

/**
 * 收款单退款退票校验：只有已收款的收款单可以退款退票
 */
public class ReceivingBillRefundValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            if (!BillStatusEnum.PAY.getValue().equals(bill.getString("billstatus"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("只有已收款的收款单才能退款退票。", "ReceivingBillRefundValidator_0", "fi-cas-opplugin"));
            }
        }
    }
}
