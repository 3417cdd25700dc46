/*
 * Runs the head-level check on payeracctbank.id and settletype.id with the default warning.
 */
package kd.fi.cas.validator.settletype;

/**
 * 付款单结算方式校验
 */
public class PayBillSettleTypeValidator extends AbstractSettleTypeValidator {

	@Override
	protected String recPayAccountIdProp() {
		return "payeracctbank.id";
	}

	@Override
	protected String settleTypeIdProp() {
		return "settletype.id";
	}

}
