/*
 * Upgrades existing bills of one form so that each bill gets a cross-tenant link and its transfer
 * fields marked. doCtUpgrade walks the organisations. For each one it selects bills not yet linked
 * and handles them in batches of count ids. Each batch runs in its own new transaction that first
 * adds the links and then updates the bills. Subclasses supply the form id and entry entity, and
 * may replace the fields loaded or the whole bill update.
 */
package kd.fi.cas.business.xnyos.uprelation;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.ctbotp.link.CtAddLinkArgs;
import kd.bos.entity.ctbotp.link.CtLinkItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ctbotp.helper.CtBFTrackerDbService;
import kd.bos.service.ctbotp.service.CtBillLkServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.xnyos.BillTransXnyosCommon;

public abstract class AbstractCasXnyosUpRelation implements ICasXnyosUpRelation {
	protected static final Log log = LogFactory.getLog(AbstractCasXnyosUpRelation.class);
	/**
	 * Batch size for Lists.partition. For example 12,000 unlinked bills in one organisation are
	 * handled as 5,000, 5,000 and 2,000, each in its own transaction.
	 */
	protected int count = 5000;

	protected abstract String getFormId();
	protected abstract String getEntryEntity();

	@Override
	public void doCtUpgrade(List<Long> orgIds) {
		for (Long orgId : orgIds) {
			ctUpgradeSingle(orgId);
		}
	}

	private void ctUpgradeSingle(Long orgId) {
		// The main tenant is the link source and the login tenant is the link target for every
		// batch of the organisation.
		CtsyTenant stenant = BillTransXnyosCommon.getMainTenant();
		CtsyTenant ttenant = BillTransXnyosCommon.getLoginTenant();
		List<Long> needUpBills = getNeedUpBills(orgId);
		List<List<Long>> lists = Lists.partition(needUpBills, count);
		for (List<Long> list : lists) {
			ctUpgradeSingle(stenant, ttenant, list);
		}
	}

	private void ctUpgradeSingle(CtsyTenant stenant, CtsyTenant ttenant, List<Long> list) {
		// A failing batch is rolled back and the exception is rethrown. Batches of the same call
		// that already finished keep their committed links and updates.
		TXHandle tx = TX.requiresNew();
		try {
			// Links are added before the bill update, so both are undone together if the update
			// fails.
			buildCtBotpRelation(stenant, ttenant, list);
			updateBill(list);
		} catch (Exception e) {
			tx.markRollback();
			throw e;
		} finally {
			tx.close();
		}
	}

	private List<Long> getNeedUpBills(Long orgId) {
		// Selects the org's bills whose transbillid equals a single space, meaning not yet linked.
		QFilter filters = new QFilter("transbillid", "=", " ").and("org", "=", orgId);
		log.error("AbstractCasXnyosUpgrade.getNeedUpBills.filter：{}", filters.toString());

		List<Long> returns = new ArrayList<>(16);
		try (DataSet ds = QueryServiceHelper.queryDataSet("getNeedUpBills", getFormId(), "id", filters.toArray(), null);) {
			while (ds.hasNext()) {
				Row row = ds.next();
				returns.add(row.getLong("id"));
			}
		}
		return returns;
	}

	private TableDefine getCtTableDefine(String entityKey) {
		CtBFTrackerDbService ctBFTrackerDbService = new CtBFTrackerDbService();
		return ctBFTrackerDbService.loadTableDefine(entityKey);
	}

	private void buildCtBotpRelation(CtsyTenant stenant, CtsyTenant ttenant, List<Long> srcIds) {
		if (srcIds == null || srcIds.size() == 0) {
			log.error("AbstractCasXnyosUpgrade.buildCtBotpRelation.srcIds is null.");
			return;
		}
		// Source and target use the same form and the same table definition, so each link joins a
		// bill to itself across the two tenants.
		TableDefine tableDefine = getCtTableDefine(getFormId());
		CtAddLinkArgs ctAddLinkArgs = new CtAddLinkArgs();
		ctAddLinkArgs.setsAccountId(String.valueOf(stenant.getAccountId()));
		ctAddLinkArgs.setsEntityKey(getFormId());
		ctAddLinkArgs.setsTenantCode(stenant.getTenantId());
		ctAddLinkArgs.setsTableId(tableDefine.getTableId());
		ctAddLinkArgs.settAccountId(String.valueOf(ttenant.getAccountId()));
		ctAddLinkArgs.settEntityKey(getFormId());
		ctAddLinkArgs.settTableId(tableDefine.getTableId());
		ctAddLinkArgs.settTenantCode(ttenant.getTenantId());

		List<CtLinkItem> ctLinkItems = new ArrayList<>(srcIds.size());
		for (Long srcId : srcIds) {
			CtLinkItem ctLinkItem = new CtLinkItem();
			ctLinkItem.setsLkEntityKey(getFormId());
			ctLinkItem.setsBillId(srcId);
			// The bill id is used for the bill id and the row id on both sides of the link item.
			ctLinkItem.setsId(srcId);
			ctLinkItem.setsLkTableId(tableDefine.getTableId());
			ctLinkItem.settLkEntityKey(getFormId());
			ctLinkItem.settBillId(srcId);
			ctLinkItem.settId(srcId);
			ctLinkItem.settLkTableId(tableDefine.getTableId());
			ctLinkItems.add(ctLinkItem);
		}
		if (ctLinkItems.size() > 0) {
			ctAddLinkArgs.setCtLinkItems(ctLinkItems);
			CtBillLkServiceHelper.addCtBillLinks(ctAddLinkArgs);
		}
	}

	/**
	 * Loads the bills with the transfer fields plus the subclass's entry fields. It sets the
	 * transfer time to now and the status to "4". Each entry gets the bill id as e_transbillid and
	 * its own id as e_transentryid, all saved with one update call.
	 */
	protected void updateBill(List<Long> billIds) {
		if (billIds == null || billIds.size() == 0) {
			return;
		}
		DynamicObject[] bills = BusinessDataServiceHelper.load(getFormId(), "transbillid,transtime,transstatus," + getEntryFields(),
				new QFilter[] { new QFilter("id", "in", billIds) });
		for (DynamicObject bill : bills) {
			// transbillid is set to the bill's own id, so the bill is no longer selected as unlinked.
			bill.set("transbillid", bill.getString("id"));
			bill.set("transtime", new Date());
			bill.set("transstatus", "4");
			DynamicObjectCollection entries = bill.getDynamicObjectCollection(getEntryEntity());
			for (DynamicObject entry : entries) {
				entry.set("e_transbillid", bill.getString("id"));
				entry.set("e_transentryid", entry.getString("id"));
			}
		}
		SaveServiceHelper.update(bills);
	}

	protected String getEntryFields() {
		return "e_transbillid,e_transentryid";
	}

}
