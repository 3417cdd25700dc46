/*
 * Supports journal reports that handle manually entered entries. It finds the whole bills behind
 * selected report rows and deletes the draft ones, reporting the outcome as notifications. It also
 * checks organisation journal modes through system parameters, validates dates and debit/credit
 * amounts, and looks up periods. Deletion runs in this order: the selected rows are read as JSON
 * from the page cache under SELECTROWKEY, getWholeBillBy expands them to bills, and each bill's
 * status and check flag are tested. Bank-journal balances are then removed, the bills are deleted,
 * and showOpTipsBy builds the message before the report refreshes.
 */
package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.cas.util.StringUtils;

/**
 * 手工日记账
 */
public class ManualJournalHelper {

	private static Log log = LogFactory.getLog(ManualJournalHelper.class);

	// 手工分录
	public static final String MANUAL_ENTRY = "manualentry";
	// 组织
	public static final String ORG_ID = "orgid";
	//借：原币金额
	public static final String DEBIT = "debit";
	//贷：原币金额
	public static final String CREDIT = "credit";
	// 金额
	public static final String X_SUM = "sum";
	// 币别
	public static final String X_CURRENCY = "currency";
	// 币别金额
	public static final String X_CURRENCY_SUM = "currencysum";
	// 期间类型
	public static final String PERIOD_TYPE = "periodtype";
	//借：本币金额
	public static final String DEBIT_SUM = "debitsum";
	//借：币别
	public static final String DEBIT_CURRENCY = "debitcurrency";
	//借：原币金额
	public static final String DEBIT_CURRENCY_SUM = "debitcurrencysum";
	//贷：本币金额
	public static final String CREDIT_SUM = "creditsum";
	//贷：币别
	public static final String CREDIT_CURRENCY = "creditcurrency";
	//贷：原币金额
	public static final String CREDIT_CURRENCY_SUM = "creditcurrencysum";
	// 单据主键
	public static final String BILL_ID = "billid";
	// 单据编号
	public static final String BILL_NO = "billno";

	// 单据分录
	public static final String FOUND_ENTRY = "entry";
	// 是否已对账
	public static final String ISCHECK = "ischeck";
	// 资金流向项目
	public static final String MANUAL_ENTRY_FOUND = "fundflowitem";
	public static final String FOUNE_USE = "e_fundflowitem";
	public static final String FOUND_AMOUNT = "e_amount";
	public static final String FOUND_LOACLAMOUNT = "e_localamount";
	// 对方单位
	public static final String FOUND_OPPUNIT = "e_oppunit";
	public static final String FOUND_ORG = "e_org";
	public static final String FOUND_CURRENCY = "e_currency";
	// 对方银行账号
	public static final String FOUND_BANK = "e_accountbank";
	// 对方现金账号
	public static final String FOUND_CASH = "e_accountcash";
	/**
	 * Page cache key under which the selected rows are stored as a JSON list;
	 * deleteManualJournalData reads it.
	 */
	public static final String SELECTROWKEY = "ManualJournalSelectRow";
	// 日记账头批号
	public static final String HEAD_BATCHNO = "batchno";
	public static final double MAX_VAL = 10000000000000.00;

	/**
	 * 通过传入的行数据，获取获取所属单据；
	 * 
	 */
	public static DynamicObjectCollection getWholeBillBy(String entity, List<Map> rows) {
		// Expands selected rows to whole bills in two queries. First it takes each row's
		// sourcebillnumber and collects the createtime and batchno of the matching records. Then
		// it returns every record whose createtime is in the collected times and whose batchno is
		// in the collected batches, with source 1 or 3. For example, rows from batch B1 created at
		// time T return all B1 records created at T.
		Set<Date> createTimes = new HashSet<>();
		Set<String> batchNos = new HashSet<>();
		List<Object> rowIds = new ArrayList<>(rows.size());
		for (Map row : rows) {
			rowIds.add(row.get("sourcebillnumber"));
		}
		QFilter filter = new QFilter("sourcebillnumber", "in", rowIds);
		DynamicObjectCollection dbRows = QueryServiceHelper.query(entity, "id,createtime,batchno",
				new QFilter[] { filter });
		for (DynamicObject dbRow : dbRows) {
			// Records with a null time or an empty batch number add nothing to the second query's
			// sets.
			if (dbRow.getDate("createtime") != null)
				createTimes.add(dbRow.getDate("createtime"));
			if (StringUtils.isNotEmpty(dbRow.getString("batchno")))
				batchNos.add(dbRow.getString("batchno"));
		}

		QFilter timefilter = new QFilter("createtime", "in", createTimes);
		QFilter batchNoFilter = new QFilter("batchno", "in", batchNos);
		QFilter sourceFilter = new QFilter("source", "in", new String[] { "1", "3" });
		String fields = "id,billno,billstatus,sourcebillnumber";
		// The ischeck field is queried only for bank journals, because only that entity is tested
		// for it during deletion.
		if ("cas_bankjournal".equals(entity)) {
			fields = "id,billno,billstatus,sourcebillnumber,ischeck";
		}
		return QueryServiceHelper.query(entity, fields, new QFilter[] { timefilter, sourceFilter, batchNoFilter });
	}

	public static void deleteManualJournalData(IPageCache pageCache, IReportView reportView,
			final String entity) {
		List<Map> delRowList = null;
		// If nothing is cached, or the cache holds no list, the method returns without any
		// notification.
		String cache = pageCache.get(SELECTROWKEY);
		if (cache != null) {
			delRowList = (List<Map>) SerializationUtils.fromJsonString(cache, List.class);
		}
		if (delRowList == null) {
			return;
		}

		StringBuilder opSB = new StringBuilder();
		// 将要删除的单据
		List<Long> delIdList = new ArrayList<>();

		DynamicObjectCollection wholeList = getWholeBillBy(entity, delRowList);
		// When no matching bill is found, nothing is deleted and the user is told that bills not
		// entered manually cannot be deleted.
		if (wholeList == null || wholeList.isEmpty()) {
			reportView.showTipNotification(
					ResManager.loadKDString("非手工录入单据不能删除。", "ManualJournalHelper_1", "fi-cas-common"));
			return;
		}
		for (DynamicObject bill : wholeList) {
			// Bills whose status is not "A" are not deleted; their numbers are gathered in opSB
			// and later reported with the "only draft status can be deleted" message.
			if (!"A".equals(bill.getString("billstatus"))) {
				opSB.append(bill.getString("billno")).append(' ');
				continue;
			}
			// A single checked bank-journal bill stops the whole deletion, even for bills already
			// added to delIdList, because nothing has been deleted yet.
			if ("cas_bankjournal".equals(entity) && bill.getBoolean("ischeck")) {
				reportView.showTipNotification(
						ResManager.loadKDString("删除失败，存在已勾对的记录。", "ManualJournalHelper_11", "fi-cas-common"));
				return;
			}
			delIdList.add(bill.getLong("id"));
		}

		if (!delIdList.isEmpty()) {
			DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
			if ("cas_bankjournal".equals(entity)) {
				// Balances are removed from the fully loaded bank-journal objects before those
				// bills are deleted.
				CasBankJournalHelper.deleteBalance(BusinessDataServiceHelper.load(delIdList.toArray(), type));
			}

			DeleteServiceHelper.delete(type, delIdList.toArray());
		}

		showOpTipsBy(entity, reportView, ResManager.loadKDString("删除", "ManualJournalHelper_2", "fi-cas-common"), opSB,
				ResManager.loadKDString("只有暂存状态才能删除。", "ManualJournalHelper_3", "fi-cas-common"), delRowList, delIdList);
		reportView.refresh();
	}

	/**
	 * 显示提示框，提示操作状态
	 */
	private static void showOpTipsBy(final String entity, final IReportView reportView, final String opName,
			final StringBuilder opSB, final String opFailMsg, final List<Map> selectRowList,
			final List<Long> delList) {
		if (selectRowList == null || selectRowList.isEmpty())
			return;

		// If nothing was deleted and nothing was rejected, the selected data is reported as no
		// longer existing.
		if (delList.isEmpty() && opSB.length() == 0) {
			reportView.showTipNotification(ResManager.loadKDString("数据已不存在。", "ManualJournalHelper_4", "fi-cas-common"));
			return;
		}
		StringBuilder successSB = new StringBuilder();
		StringBuilder unManualSB = new StringBuilder();
		for (Map select : selectRowList) {
			// An id that is not a Long value is treated as 0, and its row is skipped.
			Long billId = select.get("id") instanceof Long ? (Long) select.get("id") : 0L;
			if (billId == 0)
				continue;
			String billNo = (String) select.get("sourcebillnumber");
			if (ManualJournalHelper.isMaunalBillData(entity, billId)) {
				unManualSB.append(billNo).append(' ');
				continue;
			}
			// When some bills were deleted, any selected row whose id is not among them is added
			// to opSB as a failure. For example, if ids 5 and 6 are selected and only 5 is
			// deleted, 6's number is added.
			if (!delList.isEmpty() && !delList.contains(billId)) {
				opSB.append(billNo).append(' ');
				continue;
			}
			successSB.append(billNo).append(' ');
		}
		if (unManualSB.length() > 0) {
			unManualSB.append(ResManager.loadKDString("只有手工登记或交易明细下载的日记账可以删除。", "ManualJournalHelper_5", "fi-cas-common"));
		}

		if (opSB.length() > 0) {
			String obstring = opSB.toString();
			unManualSB.append(obstring);
			unManualSB.append(opFailMsg);
		}

		// If no selected row counted as a success, this method shows nothing.
		if (successSB.length() < 1)
			return;

		// A success message appears only when there are no failures; otherwise a tip lists the
		// failed bill numbers with their reasons.
		if (unManualSB.length() == 0 && opSB.length() == 0) {
			reportView.showSuccessNotification(String.format(ResManager.loadKDString("%s成功。", "ManualJournalHelper_0", "fi-cas-common"), opName));
		} else {
			reportView.showTipNotification(unManualSB.toString());
		}
	}

	/**
	 * 判断单据是否为手工录入的数据
	 * 
	 */
	public static boolean isMaunalBillData(String entity, Object billId) {
		// A null id returns false without a query.
		if (null == billId)
			return false;

		QFilter filter = new QFilter("id", "=", billId);
		QFilter sourceFilter = new QFilter("source", "=", MANUAL_SOURCE_ID);
		return QueryServiceHelper.exists(entity, new QFilter[] { filter, sourceFilter });
	}

	
	
	public static final String FILTERS_CAHE_ORGS_KEY = "filtersCacheOrgsKey";
	public static final String FILTERS_CAHE_CONTAIN_KEY = "filtersCacheCONTAINKey";

	/**
	 * 判断当前组织是否启用手工日记账；
	 * 
	 * 
	 */
	public static boolean isManualJournalMode(RowClickEvent evt) {
		try {
			// Any exception here, including a failed cast of the event source, is logged, and the
			// method returns false.
			ReportList list = (ReportList) evt.getSource();
			IDataModel model = list.getModel();
			if (model == null)
				return false;

			Object value = model.getValue("org");
			// The org value must be a collection, as from a multi-select field; any other type
			// means not manual.
			if (!(value instanceof DynamicObjectCollection))
				return false;
			return isManualJournalMode((DynamicObjectCollection) model.getValue("org"));
		} catch (Exception e) {
			log.error("判断手工日记账模式有误！", e);
		}
		return false;
	}

	public static final Integer MANUAL_SOURCE_ID = 1;

	public static boolean isManualJournalMode(DynamicObjectCollection orgs) {
		if (orgs == null || orgs.isEmpty())
			return false;
		try {
			for (DynamicObject org : orgs) {
				// Reads the property at index 1 of each row as the org object; rows where it is
				// null are skipped.
				DynamicObject currOrg = (DynamicObject) org.get(1);
				if (currOrg == null)
					continue;
				long orgId = currOrg.getLong("id");
				// Returns true at the first org that has the manual, voucher-mix or trade-mix
				// journal parameter; an exception during the loop is logged and yields false.
				if (SystemParameterHelper.isManualJournal(orgId))
					return true;
				
				if (SystemParameterHelper.isVoucherMixBookJournal(orgId) || SystemParameterHelper.isTradeMixHandJournal(orgId)) {
					return true;
				}
			}
		} catch (Exception e) {
			log.error("判断手工日记账模式有误！", e);
		}
		return false;
	}
	
	public static boolean isTradeManualJournalMode(DynamicObjectCollection orgs, IReportView view) {
		
		// Long.valueOf throws if the context user id is not numeric.
		Long userID = Long.valueOf(RequestContext.get().getUserId());
		String appId = view.getFormShowParameter().getAppId();
		log.info(String.format("ManualJournalHelper::isTradeManualJournalMode::to query with material, userId:%s, appId:%s",
				userID, appId));
		
		Set<Long> authorizedBankOrg  = OrgHelper.getAuthBankOrgIds(userID, appId, "cas_bankjournalformrpt", "4730fc9f000007ae");

		// With no authorized bank org for this user and app, the method returns false without
		// checking the org parameters.
		if (authorizedBankOrg.size() == 0) {
			return false;
		}
		
		Boolean result = isTradeManualJournalMode(orgs);
		log.info(String.format("result the operating :%s" , result));
		return result;
	}

	public static boolean isTradeManualJournalMode(DynamicObjectCollection orgs) {
		if (orgs == null || orgs.isEmpty())
			return false;

		try {
			for (DynamicObject org : orgs) {
				DynamicObject currOrg = (DynamicObject) org.get(1);
				if (currOrg == null)
					continue;
				long orgId = currOrg.getLong("id");
				// Only the trade-mix parameter counts here, unlike isManualJournalMode, which also
				// accepts the manual and voucher-mix modes.
				if (SystemParameterHelper.isTradeMixHandJournal(orgId))
					return true;
			}
		} catch (Exception e) {
			log.error("判断交易明细+手工日记账模式有误！", e);
		}
		return false;
	}

	public static List<Object> getAllInitOrgAcctId() {
		DynamicObjectCollection initOrgs = QueryServiceHelper.query("cas_cashmgtinit", "org",
				null);
		// Returns null when the query gives null, and an empty list when there are no init rows.
		if (initOrgs == null) {
			return null;
		}
		List<Object> list = new ArrayList<>();
		for (DynamicObject initOrg : initOrgs) {
			Long org = initOrg.getLong("org");
			// Rows whose org is 0 are left out of the list.
			if (org == 0) {
				continue;
			}
			list.add(org);
		}
		return list;
	}

	public static String checkDate(Date bizDate, Date bookDate) {
		if (bizDate == null)
			return ResManager.loadKDString("业务日期为空。", "ManualJournalHelper_7", "fi-cas-common");
		if (bookDate == null)
			return ResManager.loadKDString("记账日期为空。", "ManualJournalHelper_8", "fi-cas-common");
		// Returns a message when the business date is later than the book date; equal dates pass,
		// and a valid pair returns null.
		if (bizDate.compareTo(bookDate) > 0 || bookDate.compareTo(bizDate) < 0)
			return ResManager.loadKDString("业务日期不能晚于记账日期。", "ManualJournalHelper_9", "fi-cas-common");
		return null;
	}

	/**
	 * 校验借方、贷方金额：都为0（或空）返回-1，都大于0返回-2，否则返回0。
	 * 
	 */
	public static int checkAmount(BigDecimal debit, BigDecimal credit) {
		// Null amounts count as zero. For example, debit 100 with credit null gives 0, both zero
		// gives -1, 50 and 50 give -2, and -5 with 10 gives 0.
		debit = (debit == null) ? BigDecimal.ZERO : debit;
		credit = (credit == null) ? BigDecimal.ZERO : credit;
		if (debit.compareTo(BigDecimal.ZERO) == 0 && credit.compareTo(BigDecimal.ZERO) == 0) {
			return -1;
		}
		if (debit.compareTo(BigDecimal.ZERO) > 0 && credit.compareTo(BigDecimal.ZERO) > 0) {
			return -2;
		}
		return 0;
	}

	/**
	 * 获取总账期间id
	 */
	public static long getPeriodIdByDate(Date date, long ptId) {
		
		// A null date uses the current server time; the method returns 0 when no period of the
		// given type covers the date.
		if (date == null)
			date = TimeServiceHelper.now();
		
		QFilter qfBeginDate = new QFilter("beginDate", "<=", date);
		QFilter qfEndDate = new QFilter("enddate", ">=", date);
		QFilter qfType = new QFilter("periodtype", "=", ptId);
		DynamicObject object = QueryServiceHelper.queryOne("bd_period", "id",
				new QFilter[] { qfBeginDate, qfEndDate, qfType });
		return object != null ? object.getLong("id") : 0L;
	}

	/**
	 * 获取总账期间
	 */
	public static DynamicObject getPeriodByDate(Date date, long ptId) {
		// A null date uses the current server time; the method returns null when no period covers
		// the date. Otherwise the object holds only id, periodyear and periodnumber.
		if (date == null)
			date = TimeServiceHelper.now();
		QFilter qfBeginDate = new QFilter("beginDate", "<=", date);
		QFilter qfEndDate = new QFilter("enddate", ">=", date);
		QFilter qfType = new QFilter("periodtype", "=", ptId);
		DynamicObject object = QueryServiceHelper.queryOne("bd_period", "id, periodyear, periodnumber",
				new QFilter[] { qfBeginDate, qfEndDate, qfType });
		return object;
	}

}
