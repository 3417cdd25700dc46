/*
 * Adds an error to every payment application whose invalid flag is set, so any operation this
 * validator is attached to is refused for such bills.
 */
package kd.fi.cas.validator.payapply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 
 * 作废单据下所有操作的禁止校验
 *
 */
public class PayApplyInvalidValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
        	DynamicObject tPayApply = dataEntity.getDataEntity();
            if (tPayApply.getBoolean("invalidflag")) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("单据状态为已作废的付款申请单不允许进行任何操作。", "PayApplyInvalidValidator_0", "fi-cas-opplugin"));
            }
        }
    }
}
