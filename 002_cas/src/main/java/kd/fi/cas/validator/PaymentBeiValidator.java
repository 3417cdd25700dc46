/*
 * Flags payment bills whose channel is bei while the payer bank account does not have its bank
 * interface flag set.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 银企校验：支付渠道为银企互联的付款单，付款账户须已开通银企互联。
 */
public class PaymentBeiValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject payBill = dataEntity.getDataEntity();
            DynamicObject payerAcct = payBill.getDynamicObject("payeracctbank");
            // A bill with no payer bank account passes this check, as does any channel other than
            // bei.
            if ("bei".equals(payBill.getString("paymentchannel")) && payerAcct != null
                    && !payerAcct.getBoolean("issetbankinterface")) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("支付渠道为银企互联时，付款账户须开通银企互联。", "PaymentBeiValidator_0", "fi-cas-opplugin"));
            }
        }
    }
}
