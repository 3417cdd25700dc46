/*
 * Refuses deletion of any receipt bill whose billstatus is not the saved value, one error per
 * bill.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.business.errorcode.ReceivErrorCode;
import kd.fi.cas.enums.BillStatusEnum;

/**
 * 收款单删除校验：只能删除暂存的收款单
 */
public class RecBillDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // Submitted, audited and paid receipts all fail here.
            if (!BillStatusEnum.SAVE.getValue().equals(bill.getString("billstatus"))) {
                this.addErrorMessage(dataEntity, new ReceivErrorCode().STATUS_CANNOT_DELETE().getMessage());
            }
        }
    }
}
