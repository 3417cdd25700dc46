/*
 * Fills in and checks the quotation field on payment and agent bills. An empty value is written
 * back as direct quotation, and any value outside the two allowed constants is an error.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 付款单、代发单报价方式校验：报价方式为空时取直接报价，否则只能是直接报价或间接报价。
 */
public class QuotationOpPayOrAgentValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // Forms without a quotation field are skipped.
            if (!bill.containsProperty("quotation")) {
                continue;
            }
            String quotation = bill.getString("quotation");
            if (EmptyUtil.isEmpty(quotation)) {
                // This changes the bill during validation, so later steps see the default and not
                // an empty value.
                bill.set("quotation", QuotationHelper.DIRECT_PARITY);
            } else if (!QuotationHelper.DIRECT_PARITY.equals(quotation) && !QuotationHelper.INDIRECT_PARITY.equals(quotation)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("报价方式只能为直接报价或间接报价。", "QuotationOpPayOrAgentValidator_0", "fi-cas-opplugin"));
            }
        }
    }
}
