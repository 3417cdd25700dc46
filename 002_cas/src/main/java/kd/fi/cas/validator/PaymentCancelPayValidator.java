/*
 * Gives each payment bill at most one error: a wrong status is reported first, and only a paid
 * bill is then checked for having been committed to the bank-enterprise channel.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.business.errorcode.PaymentErrorCode;
import kd.fi.cas.enums.BillStatusEnum;

/**
 * 付款单取消付款校验：只有已付款且未提交银企的付款单可以取消付款。
 */
public class PaymentCancelPayValidator extends AbstractValidator {

    @Override
    public void validate() {
        PaymentErrorCode errorCode = new PaymentErrorCode();
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject payBill = dataEntity.getDataEntity();
            // Any status other than paid, saved and audited included, gets the status error.
            if (!BillStatusEnum.PAY.getValue().equals(payBill.getString("billstatus"))) {
                this.addErrorMessage(dataEntity, errorCode.STATUS_CANNOT_CANCELPAY().getMessage());
            } else if (payBill.getBoolean("iscommitbe")) {
                // Bank-enterprise payments are cancelled through the bank's own result.
                this.addErrorMessage(dataEntity, errorCode.COMMITBE_CANNOT_CANCELPAY().getMessage());
            }
        }
    }
}
