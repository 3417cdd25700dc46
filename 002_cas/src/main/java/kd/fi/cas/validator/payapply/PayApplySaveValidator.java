/*
 * Refuses saving each payment application whose application-row entry is empty.
 */
package kd.fi.cas.validator.payapply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 付款申请单保存校验：申请明细不能为空
 */
public class PayApplySaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // Only whether rows exist is checked here; rows with zero or missing amounts still
            // pass.
            if (bill.getDynamicObjectCollection("cas_payapplyentry").isEmpty()) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("付款申请单的申请明细不能为空。", "PayApplySaveValidator_0", "fi-cas-opplugin"));
            }
        }
    }
}
