/*
 * Requires a settle number on each payment bill whose settlement type the helper reports as
 * letter-of-credit opening.
 */
package kd.fi.cas.validator.paymentbill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.business.helper.PayBillHepler;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.util.EmptyUtil;

/**
 * 信用证开证校验：结算方式为信用证开立的付款单，结算号须填信用证号。
 */
public class PaymentLCOpenValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject payBill = dataEntity.getDataEntity();
            // Bills whose entity has no settletype property are skipped, so the check can run on
            // entities that lack it.
            if (!payBill.containsProperty("settletype")) {
                continue;
            }
            // Both conditions must hold: the helper must report LC opening for this type, and the
            // number must be empty.
            if (PayBillHepler.isLCSettlement(payBill.getDynamicObject("settletype"), SettleMentTypeEnum.CREDITOPEN)
                    && EmptyUtil.isEmpty(payBill.getString("settletnumber"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("结算方式为信用证开立时，结算号（信用证号）必填。",
                        "PaymentLCOpenValidator_0", "fi-cas-opplugin"));
            }
        }
    }
}
