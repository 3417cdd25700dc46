/*
 * Warns, row by row in an entry collection, when a row's settlement type is not among the types
 * linked to that row's receiving or paying bank account. getAccountBankIdSet first gathers account
 * ids from every row of every entity, so a single AccountBankHelper lookup builds the
 * account-to-types map that validate then checks each row against. Subclasses supply the entry,
 * account and settlement-type property names and a message format whose %s takes the row number.
 * originalSettleTypeIdProp names a fallback settlement-type property and defaults to
 * settleTypeIdProp.
 */
package kd.fi.cas.validator.settletype;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 结算方式与收/付款账户关系的分录校验
 */
public abstract class AbstractEntrySettleTypeValidator extends AbstractValidator {

	@Override
	public void validate() {
		Set<Long> acctBankIds = getAccountBankIdSet();
		Map<Long, Set<Long>> acctBankSettTypesMap = AccountBankHelper.queryAcctBankSettTypesMap(acctBankIds);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			try {
				DynamicObject info = dataEntity.getDataEntity();
				DynamicObjectCollection entrys = info.getDynamicObjectCollection(entryProp());
				if (entrys == null || entrys.isEmpty()) {
					continue;
				}
				int size = entrys.size();
				for (int i = 0; i < size; i++) {
					DynamicObject row = entrys.get(i);
					Long settTypeId = row.getLong(settleTypeIdProp());
					// The fallback property is read only when the primary value is empty and the
					// subclass names a different property. For example,
					// PayInfoChgSettleTypeValidator falls back from aftersettletype.id to
					// settletype.id.
					if (EmptyUtil.isEmpty(settTypeId) && !settleTypeIdProp().equals(originalSettleTypeIdProp())) {
						settTypeId = row.getLong(originalSettleTypeIdProp());
					}
					Long acctBankId = row.getLong(recPayAccountIdProp());
					if (EmptyUtil.isNoEmpty(settTypeId) && EmptyUtil.isNoEmpty(acctBankId)) {
						Set<Long> acctSettTypeIds = acctBankSettTypesMap.get(acctBankId);
						// No warning is raised when the account is absent from the map, when its
						// set is empty, or when the first id the set iterates is 0. Only a
						// settlement type missing from a non-empty set is reported.
						if (acctSettTypeIds != null && !acctSettTypeIds.isEmpty()
								&& acctSettTypeIds.iterator().next().longValue() != 0L
								&& !acctSettTypeIds.contains(settTypeId)) {
							// i + 1 makes the row number 1-based, so the row at index 2 is
							// reported as row 3.
							addMessage(dataEntity, String.format(getKDWarningMsg(), (i + 1)), ErrorLevel.Warning);
						}
					}
				}
			} catch (Exception e) {
				// An exception for one entity records its message as an error and marks the whole
				// result unsuccessful, but the remaining entities are still checked.
				addErrorMessage(dataEntity, e.getMessage());
				getValidateResult().setSuccess(false);
			}
		}
	}

	protected abstract String recPayAccountIdProp();

	protected String originalSettleTypeIdProp() {
		return settleTypeIdProp();
	}

	protected abstract String settleTypeIdProp();

	protected abstract String getKDWarningMsg();

	protected abstract String entryProp();

	protected Set<Long> getAccountBankIdSet() {
		Set<Long> acctBankIds = new HashSet<>(16);
		// With no entry property the set stays empty, so the helper is queried with no ids.
		if (this.entryProp() == null) {
			return acctBankIds;
		}
		for (ExtendedDataEntity extDataEntity : dataEntities) {
			DynamicObject dataEntity = extDataEntity.getDataEntity();
			DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection(entryProp());
			if (entrys == null || entrys.isEmpty()) {
				continue;
			}
			for (DynamicObject row : entrys) {
				long acctBankId = row.getLong(recPayAccountIdProp());
				// Zero ids are left out, and validate also skips rows whose account is empty.
				if (acctBankId != 0) {
					acctBankIds.add(acctBankId);
				}
			}
		}
		return acctBankIds;
	}

}
