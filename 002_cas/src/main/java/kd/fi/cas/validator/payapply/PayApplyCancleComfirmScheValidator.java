/*
 * Refuses cancelling schedule confirmation for each payment application whose paid status is not
 * PAYSCHE.
 */
package kd.fi.cas.validator.payapply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.enums.PayApplyPayStatusEnum;

/**
 * 付款申请单取消确认排程校验：只有已排款的申请单可以取消确认排程
 */
public class PayApplyCancleComfirmScheValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // With the enum value on the left, a missing paidstatus simply fails the comparison
            // and is refused instead of throwing.
            if (!PayApplyPayStatusEnum.PAYSCHE.getValue().equals(bill.getString("paidstatus"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("只有已排款的付款申请单才能取消确认排程。", "PayApplyCancleComfirmScheValidator_0", "fi-cas-opplugin"));
            }
        }
    }
}
