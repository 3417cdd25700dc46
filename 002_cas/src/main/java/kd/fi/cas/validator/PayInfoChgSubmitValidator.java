/*
 * Blocks submit of any change bill whose entrys collection has no rows, adding one error to each
 * such bill.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 收款信息变更单提交校验：变更明细不能为空
 */
public class PayInfoChgSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // Only the row count is checked, so rows with blank fields still pass.
            if (bill.getDynamicObjectCollection("entrys").isEmpty()) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("变更明细不能为空。", "PayInfoChgSubmitValidator_0", "fi-cas-opplugin"));
            }
        }
    }
}
