/*
 * For receipts whose settlement type is a draft, check or promissory kind, adds up the transaction
 * amounts of the draft rows and requires the sum to equal the actual received amount.
 */
package kd.fi.cas.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.helper.BaseDataHelper;

/**
 * 收款单票据校验：结算方式为票据类的收款单，票据的交易金额合计须等于实收金额。
 */
public class RecDraftSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject recBill = dataEntity.getDataEntity();
            DynamicObject settleType = recBill.getDynamicObject("settletype");
            // Any other settlement type skips the check entirely.
            if (!BaseDataHelper.isSettleTypeDraft(settleType) && !BaseDataHelper.isSettleTypeCheck(settleType)
                    && !BaseDataHelper.isSettleTypeProm(settleType)) {
                continue;
            }
            DynamicObjectCollection drafts = recBill.getDynamicObjectCollection("cas_draftinfo");
            // Without drafts there is nothing to compare yet.
            if (drafts.isEmpty()) {
                continue;
            }
            // BigDecimal keeps the sum exact.
            BigDecimal transAmount = BigDecimal.ZERO;
            for (DynamicObject draft : drafts) {
                transAmount = transAmount.add(draft.getBigDecimal("transamount"));
            }
            // compareTo ignores scale, so 100.00 equals 100; e.g. drafts of 60 and 40 against an
            // actual amount of 100 pass, 60 and 30 fail.
            if (transAmount.compareTo(recBill.getBigDecimal("actrecamt")) != 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("票据的交易金额合计与实收金额不一致。", "RecDraftSaveValidator_0", "fi-cas-opplugin"));
            }
        }
    }
}
