/*
 * Checks receipt bills before audit. The status must be submitted, and only then are payer name
 * and receiving type checked, each adding its own error.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.business.errorcode.ReceivErrorCode;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.util.EmptyUtil;

/**
 * 收款单审核校验：只有已提交的收款单可以审核，且付款人与收款类型必填。
 */
public class ReceivingBillAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject recBill = dataEntity.getDataEntity();
            if (!BillStatusEnum.SUBMIT.getValue().equals(recBill.getString("billstatus"))) {
                this.addErrorMessage(dataEntity, new ReceivErrorCode().STATUS_CANNOT_AUDIT().getMessage());
                // A wrong status ends the checks, so such a bill gets exactly one message.
                continue;
            }
            if (EmptyUtil.isEmpty(recBill.getString("payername"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("付款人必填。", "ReceivingBillAuditValidator_0", "fi-cas-opplugin"));
            }
            // Both field errors can fire together; e.g. a submitted bill with no payer name and no
            // type gets two messages.
            if (recBill.getDynamicObject("receivingtype") == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("收款类型必填。", "ReceivingBillAuditValidator_1", "fi-cas-opplugin"));
            }
        }
    }
}
