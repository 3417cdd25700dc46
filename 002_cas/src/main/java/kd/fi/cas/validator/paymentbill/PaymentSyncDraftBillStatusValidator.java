/*
 * Lets the sync of draft bill business status run only on payment bills whose billstatus is "J",
 * and adds an error to every other bill in the batch.
 */
package kd.fi.cas.validator.paymentbill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 付款单—同步票据业务状态校验器
 *
 */
public class PaymentSyncDraftBillStatusValidator extends AbstractValidator {

	@Override
	public void validate() {

		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject payBill = dataEntity.getDataEntity();
			String billSatus = payBill.getString("billstatus");
			// The equals call is made on the constant, so a bill with a null status also fails
			// instead of throwing.
			if (!"J".equals(billSatus)) {
				this.addErrorMessage(dataEntity,
						ResManager.loadKDString("单据状态为“票据处理中”的单据才能同步票据业务单据状态。",
								"PaymentSyncDraftBillStatusValidator_0", "fi-cas-opplugin", new Object[0]));
			}
		}
	}
}
