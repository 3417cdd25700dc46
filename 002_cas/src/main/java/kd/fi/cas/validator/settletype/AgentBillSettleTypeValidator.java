/*
 * Runs the head-level check on payeracctbank.id and settletype.id with the default payment-account
 * warning.
 */
package kd.fi.cas.validator.settletype;

public class AgentBillSettleTypeValidator extends AbstractSettleTypeValidator {

	@Override
	protected String recPayAccountIdProp() {
		return "payeracctbank.id";
	}

	@Override
	protected String settleTypeIdProp() {
		return "settletype.id";
	}

}
