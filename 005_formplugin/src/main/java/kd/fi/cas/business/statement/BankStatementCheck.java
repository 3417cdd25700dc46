package kd.fi.cas.business.statement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.helper.AccountBankHelper;

/**
 * Keeps the bank reconciliation list (cas_bankvccheck) in step with the bank accounts: each
 * usable account of an organisation gets one row for each of its currencies.
 */
public class BankStatementCheck {

	private static final BankStatementCheck INSTANCE = new BankStatementCheck();

	public static BankStatementCheck getInstance() {
		return INSTANCE;
	}

	/**
	 * Adds the missing reconciliation rows for the usable bank accounts of the given
	 * organisations; accountIds, when not null, limits it to those accounts. Rows already there
	 * are left as they are.
	 */
	public void syncBankAccount2Statement(Set<Long> orgIds, Set<Long> accountIds) {
		// With no organisations nothing is read or saved.
		if (orgIds == null || orgIds.isEmpty()) {
			return;
		}
		List<QFilter> filters = new ArrayList<>(3);
		filters.add(new QFilter("company", "in", orgIds));
		filters.add(AccountBankHelper.getUsableFilter());
		// Only null means all accounts; an empty set still adds the filter.
		if (accountIds != null) {
			filters.add(new QFilter("id", "in", accountIds));
		}
		DynamicObject[] accounts = BusinessDataServiceHelper.load("bd_accountbanks", "id,company,currency",
				filters.toArray(new QFilter[0]));
		// The existing rows are read for all the organisations, not only for the accounts loaded,
		// so the keys match whatever accounts are found.
		DynamicObjectCollection existRows = QueryServiceHelper.query("cas_bankvccheck",
				"org.id as orgid,accountbank.id as acctid,currency.id as currencyid",
				new QFilter[] {new QFilter("org.id", "in", orgIds)});
		Set<String> exists = new HashSet<>(existRows.size());
		for (DynamicObject row : existRows) {
			// The key is org, account and currency ids joined by "_", e.g. "100_200_1".
			exists.add(row.getLong("orgid") + "_" + row.getLong("acctid") + "_" + row.getLong("currencyid"));
		}
		List<DynamicObject> newRows = new ArrayList<>(16);
		for (DynamicObject account : accounts) {
			DynamicObject org = account.getDynamicObject("company");
			// Accounts without a company get no row.
			if (org == null) {
				continue;
			}
			for (DynamicObject currencyRow : account.getDynamicObjectCollection("currency")) {
				DynamicObject currency = currencyRow.getDynamicObject("fbasedataid");
				// add returns false for a key already present, so this skips stored rows as well
				// as a currency listed twice on one account.
				if (currency == null || !exists.add(org.getPkValue() + "_" + account.getPkValue() + "_" + currency.getPkValue())) {
					continue;
				}
				DynamicObject check = BusinessDataServiceHelper.newDynamicObject("cas_bankvccheck");
				check.set("org", org);
				check.set("accountbank", account);
				check.set("currency", currency);
				newRows.add(check);
			}
		}
		// Nothing is saved when every row already exists.
		if (!newRows.isEmpty()) {
			SaveServiceHelper.save(newRows.toArray(new DynamicObject[0]));
		}
	}
}
