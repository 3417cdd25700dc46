/*
 * Compares the company of each receipt's inner account with the receipt's org by id and flags a
 * mismatch.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 收款单内部账户校验：内部账户须属于收款单的组织。
 */
public class RecBillInnerAccountValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject recBill = dataEntity.getDataEntity();
            DynamicObject innerAccount = recBill.getDynamicObject("inneraccount");
            DynamicObject org = recBill.getDynamicObject("org");
            // A missing account, org or company leaves nothing to compare, so the bill passes.
            if (innerAccount == null || org == null || innerAccount.getDynamicObject("company") == null) {
                continue;
            }
            // The ids are primitive longs compared with !=; e.g. company 100 against org 200 is an
            // error.
            if (innerAccount.getDynamicObject("company").getLong("id") != org.getLong("id")) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("内部账户不属于收款组织，请重新选择。", "RecBillInnerAccountValidator_0", "fi-cas-opplugin"));
            }
        }
    }
}
