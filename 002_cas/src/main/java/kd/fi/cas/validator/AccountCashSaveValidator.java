/*
 * Validates cash accounts on save. The default currency must be one of the account's currencies.
 * An account may be the default payee or default payer only if no other account of the same funds
 * organization already holds that flag. Each flag check runs a query for another account in the
 * same organization with the flag set, and uses its name in the error message.
 */
package kd.fi.cas.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AccountCashSaveValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject dynamicObject = dataEntity.getDataEntity();
			long id = dynamicObject.getLong("id");
			Long orgId = (Long) dynamicObject.getDynamicObject("org").getPkValue();
			String orgname = dynamicObject.getString("org.name");
			DynamicObjectCollection currencyCol = dynamicObject.getDynamicObjectCollection("currency");
			Long defaultCurrencyId = (Long) dynamicObject.getDynamicObject("defaultcurrency").getPkValue();
			Set<Long> currencyIDs = new HashSet<>();
			for (DynamicObject prop : currencyCol) {
				// Each currency row holds the chosen currency object under fbasedataid; its
				// primary key is compared with the default currency's key.
				currencyIDs.add((Long) ((DataEntityBase) prop.get("fbasedataid")).getPkValue());
			}
			if (!currencyIDs.contains(defaultCurrencyId)) {
				addErrorMessage(dataEntity, ResManager.loadKDString("“默认币种”不在币种范围内。", "AccountCashSaveValidator_4", "fi-cas-opplugin"));
			}
			boolean isdefaultpayee = dynamicObject.getBoolean("isdefaultpayee");
			// The lookup runs for every bill even when its flag is off; the result only matters
			// when the flag is set.
			String name =  getExistAccount(orgId, "isdefaultpayee", id);
			// With isdefaultpayee set and another account in the org already flagged, the error
			// names both the org and that account.
			if (isdefaultpayee && isExistAccount(name)) {
				addErrorMessage(dataEntity, String.format(ResManager
						.loadKDString("当前资金组织“%1$s”的现金账户“%2$s”已设为默认收款户，不允许设置多个。", "AccountCashSaveValidator_0", "fi-cas-opplugin"), orgname, name));
			}
			boolean isdefaultpayer = dynamicObject.getBoolean("isdefaultpayer");
			// name is reused for the payer flag, so it holds the result of this second lookup from
			// here on.
			name = getExistAccount(orgId, "isdefaultpayer", id);
			if (isdefaultpayer && isExistAccount(name)) {
				addErrorMessage(dataEntity, String.format(ResManager
						.loadKDString("当前资金组织“%1$s”的现金账户“%2$s”已设为默认付款户，不允许设置多个。", "AccountCashSaveValidator_1", "fi-cas-opplugin"), orgname, name));
			}
		}
	}

	/**
	 * 是否存在账户
	 */
	private boolean isExistAccount(String name) {
		if (name != null) {
			return true;
		}
		return false;
	}

	/**
	 * Matches accounts in the given org, excluding the given id, with the given boolean column
	 * equal to "1". Returns the name of the single loaded match, or null when there is none.
	 */
	private String getExistAccount(Long orgId, String propertie, long id) {
		QFilter qFilter = new QFilter("org", "=", orgId);
		qFilter.and(new QFilter("id", "<>", id));
		qFilter.and(new QFilter(propertie, "=", "1"));
		DynamicObject accountcash = BusinessDataServiceHelper.loadSingle("cas_accountcash", "number,name," + propertie,
				new QFilter[] { qFilter });
		String anyMatch = null;
		if (null != accountcash) {
			anyMatch = accountcash.getString("name");
		}
		return anyMatch;
	}
}
/*
 * 现金账户保存校验器
 */
