/*
 * Checks, one value per document head, that the settlement type belongs to the types linked to the
 * receiving or paying bank account, and raises a warning otherwise. getAccountBankIdSet collects
 * the account ids of all entities first, so one AccountBankHelper query serves the whole batch.
 * Subclasses name the two properties and may replace the default payment-account message.
 */
package kd.fi.cas.validator.settletype;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 结算方式与收/付款账户关系的校验
 */
public abstract class AbstractSettleTypeValidator extends AbstractValidator {

	@Override
	public void validate() {
		Set<Long> acctBankIds = getAccountBankIdSet();
		Map<Long, Set<Long>> acctBankSettTypesMap = AccountBankHelper.queryAcctBankSettTypesMap(acctBankIds);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			try {
				DynamicObject info = dataEntity.getDataEntity();
				Long settTypeId = info.getLong(settleTypeIdProp());
				Long acctBankId = info.getLong(recPayAccountIdProp());
				// An entity with an empty settlement type or an empty account is not checked.
				if (EmptyUtil.isNoEmpty(settTypeId) && EmptyUtil.isNoEmpty(acctBankId)) {
					Set<Long> acctSettTypeIds = acctBankSettTypesMap.get(acctBankId);
					// No warning is raised if the account has no set, if the set is empty, or if
					// its first iterated id is 0.
					if (acctSettTypeIds != null && !acctSettTypeIds.isEmpty()
							&& acctSettTypeIds.iterator().next().longValue() != 0L
							&& !acctSettTypeIds.contains(settTypeId)) {
						addMessage(dataEntity, getKDWarningMsg(), ErrorLevel.Warning);
					}
				}
			} catch (Exception e) {
				// A failure on one entity is recorded as an error and fails the overall result,
				// while the loop goes on.
				addErrorMessage(dataEntity, e.getMessage());
				getValidateResult().setSuccess(false);
			}
		}
	}

	protected abstract String recPayAccountIdProp();

	protected abstract String settleTypeIdProp();

	/**
	 * This is the default text and speaks of the payment account. RecBillSettleTypeValidator
	 * overrides it with the receiving-account wording.
	 */
	protected String getKDWarningMsg() {
		return ResManager.loadKDString("结算方式不在付款账户的限定范围内，请注意。", "AbstractSettleTypeValidator_0",
				"fi-cas-opplugin", new Object[0]);
	}

	protected Set<Long> getAccountBankIdSet() {
		Set<Long> acctBankIds = new HashSet<>(16);
		for (ExtendedDataEntity extDataEntity : dataEntities) {
			DynamicObject dataEntity = extDataEntity.getDataEntity();
			long acctBankId = dataEntity.getLong(recPayAccountIdProp());
			// A zero account id is not added, so it never reaches the lookup.
			if (acctBankId != 0) {
				acctBankIds.add(acctBankId);
			}
		}
		return acctBankIds;
	}

}
