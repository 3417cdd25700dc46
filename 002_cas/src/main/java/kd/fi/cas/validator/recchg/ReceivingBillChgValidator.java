/*
 * Refuses submitting each receipt change bill that has no link to an original receipt.
 */
package kd.fi.cas.validator.recchg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 收款单变更提交校验：变更单须关联原收款单
 */
public class ReceivingBillChgValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // A source bill id of 0 is treated as no link to the original receipt.
            if (bill.getLong("sourcebillid") == 0L) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("变更单未关联原收款单，不能提交。", "ReceivingBillChgValidator_0", "fi-cas-opplugin"));
            }
        }
    }
}
