/*
 * Refuses each payment bill whose match flag is set to a value other than NONE or NONEED.
 */
package kd.fi.cas.validator.freeze;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.enums.AutoMatchFlagEnum;
import kd.fi.cas.util.EmptyUtil;

/**
 * 付款单匹配校验：已与交易明细匹配的付款单不能作废付款排程。
 */
public class PaymentBillMatchValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            String matchFlag = dataEntity.getDataEntity().getString("matchflag");
            // Empty, NONE and NONEED all count as unmatched; any other flag value refuses the
            // bill.
            if (EmptyUtil.isNoEmpty(matchFlag) && !AutoMatchFlagEnum.NONE.getValue().equals(matchFlag)
                    && !AutoMatchFlagEnum.NONEED.getValue().equals(matchFlag)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("付款单已与交易明细匹配，请先取消匹配。", "PaymentBillMatchValidator_0", "fi-cas-opplugin"));
            }
        }
    }
}
