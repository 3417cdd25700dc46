/*
 * Refuses audit of any change bill whose billstatus is not the submitted value.
 */
package kd.fi.cas.validator.changebill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.enums.BillStatusEnum;

/**
 * 收款信息变更单审核校验：只有已提交的变更单可以审核
 */
public class PayApplyRecChgAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // Saved and already audited bills both fail, so a bill cannot be audited twice.
            if (!BillStatusEnum.SUBMIT.getValue().equals(bill.getString("billstatus"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("只有已提交的单据才能审核。", "PayApplyRecChgAuditValidator_0", "fi-cas-opplugin"));
            }
        }
    }
}
