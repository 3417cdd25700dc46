/*
 * Prepares a bank balance adjustment bill for saving. Before the transaction, both entries and
 * their properties are set to load and a validator is registered. Inside the transaction, each
 * bill's audit fields are cleared, its journal and statement balances are queried, and its two
 * entries are rebuilt from unchecked bank statement and bank journal records. Reasons typed on
 * existing entry rows survive the rebuild by matching row ids. The option variables billstatus and
 * directsubmit change the date limits and whether earlier saved bills are deleted.
 */
package kd.fi.cas.opplugin.checkAcct;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.business.service.BalanceCountService;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.BalanceAdjustHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.checkAcct.BalanceadjustValidator;

public class BalanceAdjustSaveOp extends AbstractOperationServicePlugIn {
	private static final Log logger = LogFactory.getLog(BalanceAdjustSaveOp.class);
	/**
	 * One service instance per plugin, reused for every bill's journal and statement balance
	 * queries in a single call.
	 */
	private BalanceCountService balanceCountService = new BalanceCountService();

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Naming the two entry keys alongside the property lists loads both entry collections with
		// the header, which the transaction step reads and rebuilds.
		List<String> fields = e.getFieldKeys();
		fields.add("bank_entry");
		fields.add("enter_entry");
		fields.addAll(EntityPropertyHelper.getPropertys("cas_balanceadjust"));
		fields.addAll(EntityPropertyHelper.getEntryPropertys("cas_balanceadjust", "bank_entry"));
		fields.addAll(EntityPropertyHelper.getEntryPropertys("cas_balanceadjust", "enter_entry"));
	}

	@Override
	public void onAddValidators(final AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new BalanceadjustValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		// Checked-record ids are fetched for all bills at once, before the loop. They are looked
		// up below by keys joining account id, currency id, entity name and the yyyy-MM-dd bizdate
		// with underscores, for example 101_1_cas_bankstatement_ followed by the formatted date.
		Map<String, Set<String>> statementsMap = BalanceAdjustHelper.batchGetHasCheckedByDate(dataEntities, "cas_bankstatement",
				"bizdate", "bankaccount");
		Map<String, Set<String>> journalMap = BalanceAdjustHelper.batchGetHasCheckedByDate(dataEntities, "cas_bankjournal",
				"bizdate", "bankaccount");
		boolean useBalanceModel = ExtendConfigHelper.useBalanceModel();
		for (DynamicObject info : dataEntities) {
			DynamicObjectCollection jourEntry = info.getDynamicObjectCollection("enter_entry");
			DynamicObjectCollection bankEntry = info.getDynamicObjectCollection("bank_entry");
			// Clearing the audit fields on every save leaves the bill unaudited after any edit.
			info.set("auditor", null);
			info.set("auditdate", null);
			DynamicObject org = info.getDynamicObject("org");
			DynamicObject accountBank = info.getDynamicObject("bankaccount");
			DynamicObject currency = info.getDynamicObject("currency");
			Date bizdate = info.getDate("bizdate");
			long orgId = org.getLong("id");
			long acctId = accountBank.getLong("id");
			long curId = currency.getLong("id");
			// The org's cash init record supplies the start period, whose begin date is the lower
			// bound of the balance-model query, and the current period used in the checks below.
			DynamicObject initObj = SystemStatusCtrolHelper.loadCashMgtInit(orgId);
			DynamicObject startperiod = initObj.getDynamicObject("startperiod");
			DynamicObject currentperiod = initObj.getDynamicObject("currentperiod");
			// End date for the balance query, derived from bizdate and the current time. It is
			// recomputed the same way below when billstatus is absent.
			Date queryEndDate = DateUtils.getBeforeDate(bizdate, new Date());
			Date startDate = startperiod.getDate("begindate");
			if (getOption().getVariables().containsKey("billstatus")) {
				initObj.set("isfinishinit", "0");
			}
			BigDecimal journalbalamt = BigDecimal.ZERO;
			BigDecimal statmntbalamt = BigDecimal.ZERO;
			// The config switch picks the balance source. The balance model covers the range from
			// the start period's begin date to the end date, while the other path asks only for
			// the balance as of the end date.
			if(useBalanceModel) {
				// 按余额模型查询日记账与对账单余额
				journalbalamt = balanceCountService.queryByBalanceModel(BalanceType.JOURNAL, orgId, acctId, curId, startDate, queryEndDate);
				statmntbalamt = balanceCountService.queryByBalanceModel(BalanceType.STATE, orgId, acctId, curId, startDate, queryEndDate);
			} else {
				journalbalamt = balanceCountService.getJournalBalanceByAccount(acctId, curId, queryEndDate);
				statmntbalamt = balanceCountService.getStatmBalance(orgId, acctId, curId, queryEndDate);
			}
			// These are the defaults for the billstatus case: only unchecked (ischeck 0), valid
			// records of this account and currency with period 0. copy() leaves procFilters itself
			// unchanged for the journal filter and the later reassignment.
			QFilter noInitFilter = new QFilter("period", "=", 0);
			QFilter procFilters = new QFilter("accountbank", "=", accountBank.getPkValue())
					.and(new QFilter("currency", "=", currency.getPkValue())).and(new QFilter("ischeck", "=", "0"))
					.and(new QFilter("isvalid", "=", "1"));
			QFilter noReachFilter = procFilters.copy().and(noInitFilter);
			QFilter journalNoReachFilter = procFilters.copy().and(noInitFilter);
			queryEndDate = bizdate;
			DynamicObject period = null;
			// Without billstatus, the bill is checked against the init state. The filters also
			// switch from period 0 to a date bound: statement bizDate or journal bookdate no later
			// than the end date.
			if (!getOption().getVariables().containsKey("billstatus")) {
				queryEndDate = DateUtils.getBeforeDate(bizdate, new Date());
				if (!initObj.getBoolean("isfinishinit")) {
					throw new KDBizException(ResManager.loadKDString("组织未结束出纳应用或资金结算应用的初始化，不允许生成余额调节表。", "BalanceadjustValidator_2", "fi-cas-opplugin"));
				}
				Date currentEndDate = currentperiod.getDate("enddate");
				// For example, an end date one day before the start period's begin date is
				// rejected.
				if (queryEndDate.before(startDate)) {
					throw new KDBizException(ResManager.loadKDString("结束日期应晚于组织启用期间的开始日期。", "BalanceadjustValidator_1", "fi-cas-opplugin"));
					
				}
				// An end date past the current period's end uses the current period; otherwise the
				// period is looked up by date for this org.
				if (queryEndDate.after(currentEndDate)) {
					period = currentperiod;
				} else {
					period = PeriodHelper.getPeriodByDate(org.getLong("id"), queryEndDate);
				}
				noReachFilter = procFilters.copy().and(new QFilter("bizDate", "<=", queryEndDate));
				journalNoReachFilter = procFilters.copy().and(new QFilter("bookdate", "<=", queryEndDate));
			}
			String bizDateStr = DateUtils.formatString(bizdate, "yyyy-MM-dd");
			String bankstatementKey = accountBank.getLong("id") + "_" + currency.getLong("id")
					+ "_" + "cas_bankstatement" + "_" + bizDateStr;
			Set<String> stateIds = statementsMap.getOrDefault(bankstatementKey, Collections.emptySet());
			String journalKey = accountBank.getLong("id") + "_" + currency.getLong("id")
					+ "_" + "cas_bankjournal" + "_" + bizDateStr;
			Set<String> journalIds = journalMap.getOrDefault(journalKey, Collections.emptySet());
			QFilter noReachFilterOther = null;
			QFilter journalNoReachFilterOther = null;
			// The map holds ids as strings, so they are parsed to Long for the in filter. An empty
			// set creates no filter, which skips the second adjustment pass.
			if (stateIds.size() > 0) {
				List<Long> stateIdsNew = new ArrayList<>(stateIds.size());
				stateIds.forEach(o -> stateIdsNew.add(Long.parseLong(o)));
				noReachFilterOther = new QFilter("id", "in", stateIdsNew);
			}
			if (journalIds.size() > 0) {
				List<Long> journalIdsNew = new ArrayList<>(journalIds.size());
				journalIds.forEach(o -> journalIdsNew.add(Long.parseLong(o)));
				journalNoReachFilterOther = new QFilter("id", "in", journalIdsNew);
			}
			// Reasons keyed by billid are captured before adJustAmount rebuilds the entries. When
			// billids repeat, the first row's reason is kept.
			Map<Object, String> reasonMap = jourEntry.stream()
					.collect(Collectors.toMap(dyn -> dyn.get("billid"), dyn -> dyn.getString("enter_reason"), (e1, e2) -> e1));
			// The first pass uses the date or period filter plus isbank 1, with flag false. The
			// second pass, with flag true, adds the already-checked statement records found for
			// this bill's date; its return value is not reassigned to info.
			info = BalanceAdjustHelper.adJustAmount(info, journalbalamt, "cas_bankstatement",
					new QFilter[]{noReachFilter, new QFilter("isbank", "=", "1")}, false);
			if (noReachFilterOther != null) {
				BalanceAdjustHelper.adJustAmount(info, journalbalamt, "cas_bankstatement",
						new QFilter[]{noReachFilterOther, new QFilter("isbank", "=", "1")}, true);
			}
			// The entry is read again from info after the rebuild. Rows whose billid had no
			// earlier reason get null.
			DynamicObjectCollection jourTempEntry = info.getDynamicObjectCollection("enter_entry");
			for (DynamicObject jourTemp : jourTempEntry) {
				jourTemp.set("enter_reason", reasonMap.get(jourTemp.get("billid")));
			}

			// The same capture is made for the bank entry, keyed by bankbillid, before the
			// journal-side rebuild replaces it.
			reasonMap = bankEntry.stream()
					.collect(Collectors.toMap(dyn -> dyn.get("bankbillid"), dyn -> dyn.getString("bank_reason"), (e1, e2) -> e1));
			// The journal side mirrors the statement side, using the statement balance and no
			// isbank filter.
			info = BalanceAdjustHelper.adJustAmount(info, statmntbalamt, "cas_bankjournal",
					new QFilter[]{journalNoReachFilter}, false);
			if (journalNoReachFilterOther != null) {
				BalanceAdjustHelper.adJustAmount(info, statmntbalamt, "cas_bankjournal",
						new QFilter[]{journalNoReachFilterOther}, true);
			}
			DynamicObjectCollection bankTempEntry = info.getDynamicObjectCollection("bank_entry");
			for (DynamicObject bankTemp : bankTempEntry) {
				bankTemp.set("bank_reason", reasonMap.get(bankTemp.get("bankbillid")));
			}
			// Called only after both entries and their restored reasons are in place.
			BalanceAdjustHelper.setDiffAndBankCg(info);
			// 直接提交时，删除同组织、账户、币种在该日期及之前的暂存余额调节表
			if (getOption().containsVariable("directsubmit") && !CasHelper.isEmpty(getOption().getVariableValue("directsubmit"))){
					// Five filters select saved bills: same org, account and currency, bizdate up
					// to this bill's, and status SAVE. Only ids are queried, and they are deleted
					// in one batch with default options.
					List<QFilter> qFilterList = new ArrayList<>( 5);
					qFilterList.add(new QFilter("org","=",org.getPkValue()));
					qFilterList.add(new QFilter("bankaccount","=",accountBank.getPkValue()));
					qFilterList.add(new QFilter("currency","=",currency.getPkValue()));
					qFilterList.add(new QFilter("bizdate","<=",DateUtils.getDataFormat(bizdate,false)));
					qFilterList.add(new QFilter("billstatus","=", BillStatusEnum.SAVE.getValue()));
					DynamicObjectCollection collection = QueryServiceHelper.query("cas_balanceadjust","id",qFilterList.toArray(new QFilter[0]));
					if (EmptyUtil.isNoEmpty(collection)){
						Long[] ids = collection.stream().map(d -> d.getLong("id")).toArray(Long[]::new);
						OperateServiceHelper.execOperate("delete", "cas_balanceadjust", ids, OperateOption.create());
					}
			}
		}
	}

}
