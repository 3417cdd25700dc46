/*
 * Checks every application row and adds one message for each row whose payment channel is "bei"
 * but has no payer account, so one bill can collect several messages.
 */
package kd.fi.cas.validator.payapply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 付款申请单付款信息校验：支付渠道为银企互联的申请明细须填付款账号。
 */
public class PayApplyInfoValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObjectCollection entries = dataEntity.getDataEntity().getDynamicObjectCollection("cas_payapplyentry");
            // An index loop is used because the message has to name the row's position.
            for (int i = 0; i < entries.size(); i++) {
                DynamicObject row = entries.get(i);
                // With the literal on the left, a null channel does not match and the row is not
                // checked for an account.
                if ("bei".equals(row.getString("entry_paymentchannel")) && row.getDynamicObject("entry_payeraccbank") == null) {
                    // Rows are numbered from 1, as the user sees them.
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行：支付渠道为银企互联时，付款账号必填。",
                            "PayApplyInfoValidator_0", "fi-cas-opplugin"), i + 1));
                }
            }
        }
    }
}
