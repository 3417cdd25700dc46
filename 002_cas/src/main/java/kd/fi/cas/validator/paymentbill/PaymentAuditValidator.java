/*
 * Refuses auditing each payment bill whose status is anything other than SUBMIT.
 */
package kd.fi.cas.validator.paymentbill;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.business.errorcode.PaymentErrorCode;
import kd.fi.cas.enums.BillStatusEnum;

/**
 * 付款单审核校验：只有已提交的付款单可以审核
 */
public class PaymentAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            String billStatus = dataEntity.getDataEntity().getString("billstatus");
            if (!BillStatusEnum.SUBMIT.getValue().equals(billStatus)) {
                // Here the refusal text comes from the payment error code object, not from a
                // resource key.
                this.addErrorMessage(dataEntity, new PaymentErrorCode().STATUS_CANNOT_AUDIT().getMessage());
            }
        }
    }
}
