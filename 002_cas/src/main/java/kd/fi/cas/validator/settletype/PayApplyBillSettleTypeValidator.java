/*
 * Runs the entry-level check over the cas_payinfo rows, pairing entry_payeraccbank.id with
 * entry_settlementtype.id. Because no fallback is overridden, an empty settlement type leaves its
 * row unchecked.
 */
package kd.fi.cas.validator.settletype;

import kd.bos.dataentity.resource.ResManager;

/**
 * 付款申请单结算方式校验
 */
public class PayApplyBillSettleTypeValidator extends AbstractEntrySettleTypeValidator {

	@Override
	protected String recPayAccountIdProp() {
		return "entry_payeraccbank.id";
	}

	@Override
	protected String settleTypeIdProp() {
		return "entry_settlementtype.id";
	}

	@Override
	protected String entryProp() {
		return "cas_payinfo";
	}

	@Override
	protected String getKDWarningMsg() {

		// The %s receives the 1-based row number from the base validator.
		return ResManager.loadKDString("付款明细第%s行的结算方式不在付款账户的限定范围内，请注意。", "PayApplyBillSettleTypeValidator_0",
				"fi-cas-opplugin", new Object[0]);
	}

}
