/*
 * Refuses unaudit of any receipt bill whose billstatus is not the audited value.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.business.errorcode.ReceivErrorCode;
import kd.fi.cas.enums.BillStatusEnum;

/**
 * 收款单反审核校验：只有已审核的收款单可以反审核
 */
public class ReceivingBillUnAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // Submitted and paid receipts both fail, so a paid receipt cannot be unaudited by this
            // operation.
            if (!BillStatusEnum.AUDIT.getValue().equals(bill.getString("billstatus"))) {
                this.addErrorMessage(dataEntity, new ReceivErrorCode().STATUS_CANNOT_UNAUDIT().getMessage());
            }
        }
    }
}
