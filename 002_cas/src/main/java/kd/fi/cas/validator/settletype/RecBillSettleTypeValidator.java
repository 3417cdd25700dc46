/*
 * Runs the head-level check on accountbank.id and settletype.id. It replaces the default message
 * so the warning speaks of the receiving account.
 */
package kd.fi.cas.validator.settletype;

import kd.bos.dataentity.resource.ResManager;

/**
 * 收款单结算方式校验
 */
public class RecBillSettleTypeValidator extends AbstractSettleTypeValidator {

	@Override
	protected String recPayAccountIdProp() {
		return "accountbank.id";
	}

	@Override
	protected String settleTypeIdProp() {
		return "settletype.id";
	}

	@Override
	protected String getKDWarningMsg() {
		return ResManager.loadKDString("结算方式不在收款账户的限定范围内，请注意。", "RecBillSettleTypeValidator_0", "fi-cas-opplugin",
				new Object[0]);
	}

}
