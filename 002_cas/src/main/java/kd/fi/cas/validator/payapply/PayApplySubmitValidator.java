/*
 * Refuses submitting each payment application whose bill status is anything other than SAVE.
 */
package kd.fi.cas.validator.payapply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.enums.BillStatusEnum;

/**
 * 付款申请单提交校验：只有暂存的付款申请单可以提交
 */
public class PayApplySubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // Only the SAVE value passes; a null status fails the equals check and is refused.
            if (!BillStatusEnum.SAVE.getValue().equals(bill.getString("billstatus"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("只有暂存的付款申请单才能提交。", "PayApplySubmitValidator_0", "fi-cas-opplugin"));
            }
        }
    }
}
