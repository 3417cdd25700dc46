/*
 * Runs the entry-level check over the entrys rows against the post-change account
 * afterpayeracctbank.id. It compares the post-change settlement type, or the original one when
 * that is empty.
 */
package kd.fi.cas.validator.settletype;

import kd.bos.dataentity.resource.ResManager;

/**
 * 付款信息变更结算方式校验
 */
public class PayInfoChgSettleTypeValidator extends AbstractEntrySettleTypeValidator {

	@Override
	protected String recPayAccountIdProp() {
		return "afterpayeracctbank.id";
	}

	/**
	 * Because this property differs from settleTypeIdProp, a row without a post-change settlement
	 * type is still checked using settletype.id.
	 */
	@Override
	protected String originalSettleTypeIdProp() {
		return "settletype.id";
	}

	@Override
	protected String settleTypeIdProp() {
		return "aftersettletype.id";
	}

	@Override
	protected String entryProp() {
		return "entrys";
	}

	@Override
	protected String getKDWarningMsg() {
		return ResManager.loadKDString("变更详情第%s行的变更后结算方式不在变更后付款账号的限定范围内，请注意。", "PayInfoChgSettleTypeValidator_0",
				"fi-cas-opplugin", new Object[0]);
	}

}
