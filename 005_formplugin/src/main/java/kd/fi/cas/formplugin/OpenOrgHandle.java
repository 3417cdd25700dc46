package kd.fi.cas.formplugin;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Open org (开户组织) of the payer and payee dialogs: the accounting org of the chosen org, else
 * the accounting org that opened the chosen bank account.
 */
public class OpenOrgHandle {

	/** Bank account fields of the dialogs: the payer's, then the payee's. */
	private static final String[] ACCOUNT_FIELDS = {"payeracctbank", "accountbank"};

	private final AbstractFormPlugin plugin;

	public OpenOrgHandle(AbstractFormPlugin plugin) {
		this.plugin = plugin;
	}

	/**
	 * Only accounting orgs are offered for the open org.
	 */
	public void fillOpenOrg(BasedataEdit openOrgF7) {
		// The filter is set each time the F7 list opens.
		openOrgF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			showParameter.getListFilterParameter().setFilter(new QFilter("fisaccounting", "=", "1"));
		});
	}

	/**
	 * Sets the open org from the org when it is an accounting org, else from the org's company,
	 * else from the bank account's open org when that is an accounting org; otherwise clears it.
	 */
	public void setOpenOrg() {
		IDataModel model = plugin.getView().getModel();
		DynamicObject org = (DynamicObject) model.getValue("org");
		if (org != null) {
			// The org itself is taken first when it is an accounting org.
			if (isAccountingOrg(org.getPkValue())) {
				model.setValue("openorg", org);
				return;
			}
			// The cast requires the org's primary key to be a Long; a null or empty result falls
			// through to the bank accounts.
			Map<String, Object> companyByOrg = OrgUnitServiceHelper.getCompanyByOrg((Long) org.getPkValue());
			if (companyByOrg != null && companyByOrg.size() > 0) {
				// The company is set by its id value, not as an object.
				model.setValue("openorg", companyByOrg.get("id"));
				return;
			}
		}
		// The payer's account is tried before the payee's; the first one whose open org is an
		// accounting org decides.
		for (String accountField : ACCOUNT_FIELDS) {
			// A dialog without this field is skipped.
			if (model.getProperty(accountField) == null) {
				continue;
			}
			DynamicObject account = (DynamicObject) model.getValue(accountField);
			DynamicObject openOrg = account == null ? null : account.getDynamicObject("openorg");
			if (openOrg != null && isAccountingOrg(openOrg.getPkValue())) {
				model.setValue("openorg", openOrg);
				return;
			}
		}
		// With nothing found the open org is cleared, so a value left from an earlier org or
		// account does not stay.
		model.setValue("openorg", null);
	}

	private boolean isAccountingOrg(Object orgId) {
		DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id,fisaccounting",
				new QFilter[] {new QFilter("id", "=", orgId)});
		// An org that is not found counts as not accounting.
		return org != null && org.getBoolean("fisaccounting");
	}
}
