/*
 * Adds an error to each payment bill whose payee name text is empty, whatever the payee type.
 */
package kd.fi.cas.validator;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.business.errorcode.PaymentErrorCode;
import kd.fi.cas.util.EmptyUtil;

/**
 * 收款人校验：付款单的收款人随收款人类型动态取值，提交时收款人名称必填。
 */
public class PaymentDynamicValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            // Only the name is tested, so a bill with a name but no linked payee record still
            // passes.
            if (EmptyUtil.isEmpty(dataEntity.getDataEntity().getString("payeename"))) {
                this.addErrorMessage(dataEntity, new PaymentErrorCode().PAYEE_NOTNULL_COUNTER().getMessage());
            }
        }
    }
}
