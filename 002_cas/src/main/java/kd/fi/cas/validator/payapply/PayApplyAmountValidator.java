/*
 * Sums the application rows' payee amounts and refuses the bill at the first row that is zero or
 * negative. Unless that happened, the bill is multi-currency, or it has no business rows, it also
 * refuses the bill when the business rows' total differs from that sum.
 */
package kd.fi.cas.validator.payapply;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 付款申请单金额校验：申请金额须大于0；同币别时业务明细的金额合计须等于申请明细的金额合计。
 */
public class PayApplyAmountValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            BigDecimal payeeAmount = BigDecimal.ZERO;
            for (DynamicObject row : bill.getDynamicObjectCollection("cas_payapplyentry")) {
                if (row.getBigDecimal("e_payeeamount").signum() <= 0) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("申请金额须大于0。", "PayApplyAmountValidator_0", "fi-cas-opplugin"));
                    // Null marks the bill as already refused, so the total comparison below is
                    // skipped and the bill gets one message only.
                    payeeAmount = null;
                    break;
                }
                payeeAmount = payeeAmount.add(row.getBigDecimal("e_payeeamount"));
            }
            if (payeeAmount == null || bill.getBoolean("isdiffcur") || bill.getDynamicObjectCollection("cas_businessentry").isEmpty()) {
                continue;
            }
            BigDecimal busAmount = BigDecimal.ZERO;
            for (DynamicObject row : bill.getDynamicObjectCollection("cas_businessentry")) {
                busAmount = busAmount.add(row.getBigDecimal("e_buspayeeamount"));
            }
            // compareTo ignores scale, so 100 and 100.00 are equal; rows of 60 and 40 against one
            // business row of 90 give 90 against 100 and refuse.
            if (busAmount.compareTo(payeeAmount) != 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("业务明细的金额合计与申请明细的金额合计不一致。", "PayApplyAmountValidator_1", "fi-cas-opplugin"));
            }
        }
    }
}
