package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.builder.FormulaGetHandle;
import kd.fi.cas.builder.IGetValueHandle;
import kd.fi.cas.builder.ISingleTaskContext;
import kd.fi.cas.builder.SingleTaskContext;
import kd.fi.cas.errorcode.KDBatchDealDBException;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

/**
 * @Description 列表更新类
 */
public class CasBankJournalHelper {

	/**
	 * Used by the batch methods to log a group's failure before it is recorded, and to log save
	 * failures before they are rethrown.
	 */
	private static Log logger = LogFactory.getLog(CasBankJournalHelper.class);

	/**
	 * 加入余额处理表
	 * 
	 * @param journals     银行日记账数组
	 * @param businesstype 处理类型
	 */
	public static void addBalanceTask(DynamicObject[] journals, String businesstype) {
		// A null or empty array returns before any service call.
		if (EmptyUtil.isEmpty(journals)) {
			return;
		}
		// 保存余额处理对象
		List<DynamicObject> saveBalanceList = new ArrayList<>(journals.length);
		for (DynamicObject journal : journals) {
			if (StringUtils.equals("cas_bankjournal", journal.getDynamicObjectType().getName())) {
				DynamicObject newDynamicObject = BusinessDataServiceHelper
						.newDynamicObject("cas_balancetask");
				newDynamicObject.set("org", journal.get("org"));
				newDynamicObject.set("bankaccount", journal.get("accountbank"));
				newDynamicObject.set("currency", journal.get("currency"));
				// The book date goes through truncateDate, the same normalisation the balance
				// methods below apply before comparing days.
				newDynamicObject.set("bookdate",
						DateUtils.truncateDate(journal.getDate("bookdate")));
				newDynamicObject.set("creditamount", journal.getBigDecimal("creditamount"));
				newDynamicObject.set("debitamount", journal.getBigDecimal("debitamount"));
				newDynamicObject.set("businesstype", businesstype);
				newDynamicObject.set("journaltype", "bank");
				newDynamicObject.set("createdate", new Date());
				newDynamicObject.set("modifydate", new Date());
				newDynamicObject.set("taskstatus", "0");
				newDynamicObject.set("sourceid", journal.getPkValue());
				saveBalanceList.add(newDynamicObject);
			}
		}
		// No save is made when no element was a bank journal.
		if (EmptyUtil.isNoEmpty(saveBalanceList)) {
			SaveServiceHelper.save(saveBalanceList.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * 更新银行日记账字段值
	 * 
	 * @param journals 银行日记账数组
	 */
	public static void updateBillValue(DynamicObject[] journals) {
		if (EmptyUtil.isEmpty(journals)) {
			return;
		}
		// 获取单据必要属性
		DynamicObject bill = null;
		for (int i = 0; i < journals.length; i++) {
			bill = journals[i];
			if (StringUtils.equals("cas_bankjournal", bill.getDynamicObjectType().getName())) {
				updateRecPayInfo(bill);
				bill.set("isinternal", isInternal(bill));
				// Matching gets the whole array and the index so it compares this journal only
				// with later elements; the later member of a pair is flagged while the earlier one
				// is processed.
				getAddMetchResult(i, journals);
			}
		}
	}

	/**
	 * 更新银行余额处理列表
	 * 
	 * @param journals 银行日记账数组
	 */
	public static void updateBalanceTask(DynamicObject[] journals) {
		if (EmptyUtil.isEmpty(journals)) {
			return;
		}
		// Keys have the form org_bankaccount_currency built from primary keys and are split on "_"
		// again below, so each part must parse as a Long.
		String key = "";
		Map<String, Date> minDateMap = new HashMap<>();
		Date minDate = null;
		// First pass keeps, per key, the earliest truncated book date; e.g. dates on the 5th, 3rd
		// and 7th under one key leave the 3rd, so the load below brings in every row that can
		// change.
		for (DynamicObject journal : journals) {
			key = String.format("%s_%s_%s", DynamicObjectHelper.getPk(journal, "org"),
					DynamicObjectHelper.getPk(journal, "bankaccount"),
					DynamicObjectHelper.getPk(journal, "currency"));
			minDate = minDateMap.get(key);
			if (EmptyUtil.isEmpty(minDate) || minDate.after(DateUtils.truncateDate(journal.getDate("bookdate")))) {
				minDateMap.put(key, DateUtils.truncateDate(journal.getDate("bookdate")));
			}
		}

		// 查询数据库是否有相关数据
		// 相同的银行。日期相同的要变成一条数据
		Map<String, List<DynamicObject>> updateBalanceMap = new HashMap<>(minDateMap.size());
		List<DynamicObject> updateBalance = null;
		String[] keyArr = null;

		for (Map.Entry<String, Date> min : minDateMap.entrySet()) {
			// The three parts are parsed back to org, bank account and currency ids for the
			// filters.
			keyArr = min.getKey().split("_");
			QFilter orgQFilter = new QFilter("org", "=", Long.valueOf(keyArr[0]));
			QFilter accQFilter = new QFilter("bankaccount", "=", Long.valueOf(keyArr[1]));
			QFilter curQFilter = new QFilter("currency", "=", Long.valueOf(keyArr[2]));
			QFilter bookQFilter = new QFilter("bookdate", ">=", min.getValue());
			// Rows come back newest first and are copied into a mutable list because new day rows
			// may be appended to it.
			updateBalance = new ArrayList<>(Arrays
					.asList(BusinessDataServiceHelper.load("cas_accountbalance",
							String.join(",", EntityPropertyHelper.getPropertys("cas_accountbalance")),
							new QFilter[] { orgQFilter, accQFilter, curQFilter, bookQFilter },
							"bookdate desc")));
			updateBalanceMap.put(min.getKey(), updateBalance);
		}
		List<DynamicObject> listjournalTemp = Arrays.asList(journals);
		// Arrays.asList is backed by the input array, so this sort reorders the caller's array in
		// place, newest book date first. Newest first matters: a day row created for a later date
		// is already in the list when an earlier journal shifts all later rows, so it receives
		// that earlier change too.
		listjournalTemp.sort((dy1, dy2) -> dy2.getDate("bookdate").compareTo(dy1.getDate("bookdate")));
		
		for(DynamicObject journal:listjournalTemp) {
			// A cas_cashmgtinit record for the org whose start period begins after this book date
			// means the row predates initialisation, so it leaves balances alone.
			QFilter initQFilter = new QFilter("org", "=", DynamicObjectHelper.getPk(journal, "org"));
			initQFilter.and(new QFilter("startperiod.begindate", ">", journal.getDate("bookdate")));
			if(QueryServiceHelper.exists("cas_cashmgtinit", new QFilter[] {initQFilter})) {
				continue;
			}
			key = String.format("%s_%s_%s", DynamicObjectHelper.getPk(journal, "org"),
					DynamicObjectHelper.getPk(journal, "bankaccount"),
					DynamicObjectHelper.getPk(journal, "currency"));
			updateBalance = updateBalanceMap.get(key);
			// Stays true unless a stored or newly created row for the same day is found in the
			// list.
			boolean notHaveData= true;
			if (EmptyUtil.isNoEmpty(updateBalance)) {
				for (DynamicObject updateDy : updateBalance) {
					// Same day: count +1, daytradeamount += debit + credit, and amount moves by
					// debit − credit; e.g. amount 1000 with debit 200 and credit 50 becomes 1150
					// and daytradeamount grows by 250.
					if (updateDy.getDate("bookdate").compareTo(DateUtils.truncateDate(journal.getDate("bookdate"))) == 0) {// 相同日期
						notHaveData = false;
						updateDy.set("daytradenum", updateDy.getLong("daytradenum") + 1);// 交易笔数
						updateDy.set("daytradeamount", updateDy.getBigDecimal("daytradeamount").add(journal.getBigDecimal("debitamount")).add(journal.getBigDecimal("creditamount")));// 交易总金额
						updateDy.set("creditamount", updateDy.getBigDecimal("creditamount").add(journal.getBigDecimal("creditamount")));// 贷方发生额累计
						updateDy.set("debitamount", updateDy.getBigDecimal("debitamount").add(journal.getBigDecimal("debitamount")));// 借方发生额累计
						updateDy.set("amount", updateDy.getBigDecimal("amount").add(journal.getBigDecimal("debitamount")).subtract(journal.getBigDecimal("creditamount")));// 余额
					}else if(updateDy.getDate("bookdate").compareTo(DateUtils.truncateDate(journal.getDate("bookdate"))) > 0) {
						updateDy.set("daybalance", updateDy.getBigDecimal("daybalance").add(journal.getBigDecimal("debitamount")).subtract(journal.getBigDecimal("creditamount")));// 期初余额
						updateDy.set("amount", updateDy.getBigDecimal("amount").add(journal.getBigDecimal("debitamount")).subtract(journal.getBigDecimal("creditamount")));// 余额
					}
				}
				
			} else {
				// No rows for the key, so an empty list is registered to take the new day row.
				updateBalance = new ArrayList<>(10);
				updateBalanceMap.put(key, updateBalance);
			}
			// With no row for the day, the opening balance is the amount of the latest stored row
			// on or before that day, or zero if none, and the row closes at opening + debit −
			// credit; e.g. previous 800 with credit 300 gives daybalance 800 and amount 500.
			if (notHaveData) {
				QFilter orgQFilter = new QFilter("org", "=", DynamicObjectHelper.getPk(journal, "org"));
				QFilter accQFilter = new QFilter("bankaccount", "=", DynamicObjectHelper.getPk(journal, "bankaccount"));
				QFilter curQFilter = new QFilter("currency", "=", DynamicObjectHelper.getPk(journal, "currency"));
				QFilter bookQFilter = new QFilter("bookdate", "<=", DateUtils.truncateDate(journal.getDate("bookdate")));
				
			  	// 获取最后一天的数据
				DynamicObjectCollection queryColl = QueryServiceHelper.query("cas_accountbalance", "id,amount",
						new QFilter[] { orgQFilter, accQFilter, curQFilter, bookQFilter }, "bookdate desc" , 1);
				BigDecimal lastBalance = BigDecimal.ZERO;
				if (EmptyUtil.isNoEmpty(queryColl)) {
					lastBalance = queryColl.get(0).getBigDecimal("amount");
				}
				DynamicObject newDynamicObject = BusinessDataServiceHelper
						.newDynamicObject("cas_accountbalance");

				newDynamicObject.set("org", journal.get("org"));
				newDynamicObject.set("bankaccount", journal.get("bankaccount"));
				newDynamicObject.set("currency", journal.get("currency"));
				newDynamicObject.set("daytradenum", 1L);
				newDynamicObject.set("debitamount", journal.getBigDecimal("debitamount"));
				newDynamicObject.set("creditamount", journal.getBigDecimal("creditamount"));
				newDynamicObject.set("daytradeamount", journal.getBigDecimal("debitamount").add(journal.getBigDecimal("creditamount")));
				newDynamicObject.set("daybalance", lastBalance);// 期初余额
				newDynamicObject.set("amount",lastBalance.add(journal.getBigDecimal("debitamount")).subtract(journal.getBigDecimal("creditamount")));// 余额
				newDynamicObject.set("bookdate", DateUtils.truncateDate(journal.getDate("bookdate")));
				// Added to the key's list so later inputs of the same day update this row instead
				// of creating another.
				updateBalance.add(newDynamicObject);
			}
		}

		// Rows are split by whether id is set: loaded rows go to the changed list, rows created
		// above to the new list; new rows are saved before changed ones.
		List<DynamicObject> tempBalanceList = new ArrayList<>();
		List<DynamicObject> saveBalanceList = new ArrayList<>();// 新增余额数据
		List<DynamicObject> dbBalanceList = new ArrayList<>();// 修改的余额数据
		for (Map.Entry<String, List<DynamicObject>> updateList : updateBalanceMap.entrySet()) {
			tempBalanceList = updateList.getValue();
			if (EmptyUtil.isNoEmpty(tempBalanceList)) {
				for (DynamicObject dy : tempBalanceList) {
					if (EmptyUtil.isNoEmpty(dy.getLong("id"))) {
						dbBalanceList.add(dy);
					} else {
						saveBalanceList.add(dy);
					}
				}
			}
		}
		if (EmptyUtil.isNoEmpty(saveBalanceList)) {
			SaveServiceHelper.save(saveBalanceList.toArray(new DynamicObject[0]));
		}
		if (EmptyUtil.isNoEmpty(dbBalanceList)) {
			SaveServiceHelper.save(dbBalanceList.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * 更新银行余额列表
	 * 
	 * @param journals 银行日记账数组
	 */
	public static void updateBalance(DynamicObject[] journals) {
		// Queues "add" tasks through addBalanceTask rather than touching cas_accountbalance.
		addBalanceTask(journals, "add");
	}

	/**
	 * Reverses the given rows' effect on stored cas_accountbalance rows: the same day's count and
	 * sums go down and its amount moves by credit − debit, and later days' opening and closing
	 * balances shift the same way. Before any change it throws if a row's day has no stored
	 * balance row, so a day without balance data stops the call with nothing saved.
	 */
	public static void deleteBalanceTask(DynamicObject[] journals) {
		if (EmptyUtil.isEmpty(journals)) {
			return;
		}
		String key = "";
		Map<String, Date> minDateMap = new HashMap<>();
		Date minDate = null;
		// Rows before the organisation's cash management start are skipped in both the
		// earliest-date scan and the existence check.
		for (DynamicObject journal : journals) {
			QFilter initQFilter = new QFilter("org", "=", DynamicObjectHelper.getPk(journal, "org"));
			initQFilter.and(new QFilter("startperiod.begindate", ">", journal.getDate("bookdate")));
			if(QueryServiceHelper.exists("cas_cashmgtinit", new QFilter[] {initQFilter})) {
				continue;
			}
			key = String.format("%s_%s_%s", DynamicObjectHelper.getPk(journal, "org"),
					DynamicObjectHelper.getPk(journal, "bankaccount"),
					DynamicObjectHelper.getPk(journal, "currency"));
			minDate = minDateMap.get(key);
			if (EmptyUtil.isEmpty(minDate) || minDate.after(DateUtils.truncateDate(journal.getDate("bookdate")))) {
				minDateMap.put(key, DateUtils.truncateDate(journal.getDate("bookdate")));
			}
			
			
			// 重复删除的控制：当天未生成余额数据时不允许处理
			QFilter existsOrg  = new QFilter("org", "=", DynamicObjectHelper.getPk(journal, "org"));
			QFilter existsAcc  = new QFilter("bankaccount", "=", DynamicObjectHelper.getPk(journal, "bankaccount"));
			QFilter existsCurr = new QFilter("currency", "=", DynamicObjectHelper.getPk(journal, "currency"));
			QFilter existsBook = new QFilter("bookdate", "=", DateUtils.truncateDate(journal.getDate("bookdate")));
			// The check runs for every remaining row before any balance is changed; the message
			// carries the key and the truncated date.
			if(!QueryServiceHelper.exists("cas_accountbalance", new QFilter[] {existsOrg, existsAcc, existsCurr, existsBook})){
				throw new KDBizException(String.format(ResManager.loadKDString("当日未生成余额数据，生成余额后处理%s", "CasBankJournalHelper_2", "fi-cas-common"),key)+DateUtils.truncateDate(journal.getDate("bookdate")));
			}
		}

		// 查询数据库是否有相关数据
		// 相同的银行。日期相同的要变成一条数据
		Map<String, List<DynamicObject>> updateBalanceMap = new HashMap<>(minDateMap.size());
		List<DynamicObject> updateBalance = null;
		String[] keyArr = null;

		for (Map.Entry<String, Date> min : minDateMap.entrySet()) {
			keyArr = min.getKey().split("_");
			QFilter orgQFilter = new QFilter("org", "=", Long.valueOf(keyArr[0]));
			QFilter accQFilter = new QFilter("bankaccount", "=", Long.valueOf(keyArr[1]));
			QFilter curQFilter = new QFilter("currency", "=", Long.valueOf(keyArr[2]));
			QFilter bookQFilter = new QFilter("bookdate", ">=", min.getValue());
			updateBalance = new ArrayList<>(Arrays
					.asList(BusinessDataServiceHelper.load("cas_accountbalance",
							String.join(",", EntityPropertyHelper.getPropertys("cas_accountbalance")),
							new QFilter[] { orgQFilter, accQFilter, curQFilter, bookQFilter },
							"bookdate desc")));
			updateBalanceMap.put(min.getKey(), updateBalance);
		}
		List<DynamicObject> listJournals = Arrays.asList(journals);
		// Same in-place, newest-first sort of the caller's array as in updateBalanceTask.
		listJournals.sort((dy1, dy2) -> dy2.getDate("bookdate").compareTo(dy1.getDate("bookdate")));
		for (DynamicObject journal : listJournals) {
			QFilter initQFilter = new QFilter("org", "=", DynamicObjectHelper.getPk(journal, "org"));
			initQFilter.and(new QFilter("startperiod.begindate", ">", journal.getDate("bookdate")));
			if(QueryServiceHelper.exists("cas_cashmgtinit", new QFilter[] {initQFilter})) {
				continue;
			}
			
			key = String.format("%s_%s_%s", DynamicObjectHelper.getPk(journal, "org"),
					DynamicObjectHelper.getPk(journal, "bankaccount"),
					DynamicObjectHelper.getPk(journal, "currency"));
			updateBalance = updateBalanceMap.get(key);
			if (EmptyUtil.isNoEmpty(updateBalance)) {
				
				for (DynamicObject updateDy : updateBalance) {
					// Example: amount 1150 with debit 200 and credit 50 returns to 1000, the count
					// drops by one and daytradeamount by 250; continue only moves to the next
					// stored row.
					if (updateDy.getDate("bookdate").compareTo(DateUtils.truncateDate(journal.getDate("bookdate"))) == 0) {// 相同日期
						updateDy.set("daytradenum", updateDy.getLong("daytradenum") - 1);// 交易笔数
						updateDy.set("daytradeamount", updateDy.getBigDecimal("daytradeamount").subtract(journal.getBigDecimal("debitamount")).subtract(journal.getBigDecimal("creditamount")));// 交易总金额
						updateDy.set("creditamount", updateDy.getBigDecimal("creditamount").subtract(journal.getBigDecimal("creditamount")));// 贷方发生额累计
						updateDy.set("debitamount", updateDy.getBigDecimal("debitamount").subtract(journal.getBigDecimal("debitamount")));// 借方发生额累计
						updateDy.set("amount", updateDy.getBigDecimal("amount").subtract(journal.getBigDecimal("debitamount")).add(journal.getBigDecimal("creditamount")));// 余额
						continue;
					} else if (updateDy.getDate("bookdate").compareTo(
							DateUtils.truncateDate(journal.getDate("bookdate"))) > 0) {
						// Later days: opening and closing balances both move by credit − debit.
						updateDy.set("daybalance",
								updateDy.getBigDecimal("daybalance").subtract(journal.getBigDecimal("debitamount")).add(
										journal.getBigDecimal("creditamount")));// 期初余额
						updateDy.set("amount",
								updateDy.getBigDecimal("amount")
										.subtract(journal.getBigDecimal("debitamount"))
										.add(journal.getBigDecimal("creditamount")));// 余额
					}
				}
			}
		}
		// 保存删除后更新的余额数据
		List<DynamicObject> saveBalanceList = new ArrayList<>();// 待保存的余额数据
		List<DynamicObject> tempBalanceList = null;
		// Every loaded row under every key is saved, including rows no input changed.
		for (Map.Entry<String, List<DynamicObject>> updateList : updateBalanceMap.entrySet()) {
			tempBalanceList = updateList.getValue();
			if (EmptyUtil.isNoEmpty(tempBalanceList)) {
				saveBalanceList.addAll(tempBalanceList);
			}
		}

		if (EmptyUtil.isNoEmpty(saveBalanceList)) {
			SaveServiceHelper.save(saveBalanceList.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * Queues "delete" tasks through addBalanceTask; deleteBalanceTask is not called here.
	 */
	public static void deleteBalance(DynamicObject[] journals) {
		addBalanceTask(journals, "delete");
	}

	/**
	 * 更新应收应付类型
	 * 
	 * @param bill 银行日记账
	 */
	private static void updateRecPayInfo(DynamicObject bill) {
		if (EmptyUtil.isNoEmpty(bill.getString("sourcebilltype"))
				&& EmptyUtil.isNoEmpty(bill.getLong("sourcebillid"))) {
			DynamicObject billInfo = null;
			String billType = bill.getString("sourcebilltype");
			Object billId = bill.get("sourcebillid");
			QFilter[] qFilters = new QFilter[] { new QFilter("id", "=", billId) };
			switch (billType) {
			case "cas_paybill":
				billInfo = QueryServiceHelper.queryOne("cas_paybill", "id,paymenttype,payeetype,payee",
						qFilters);
				if (EmptyUtil.isNoEmpty(billInfo)) {
					bill.set("recpaytype", "cas_paymentbilltype");
					bill.set("recpaytypeid_id", billInfo.getLong("paymenttype"));
					bill.set("recpayertype", billInfo.getString("payeetype"));
					bill.set("recpayer_id", billInfo.getLong("payee"));
				}
				break;
			case "cas_recbill":
				billInfo = QueryServiceHelper.queryOne("cas_recbill",
						"id,receivingtype,payertype,payer", qFilters);
				if (EmptyUtil.isNoEmpty(billInfo)) {
					bill.set("recpaytype", "cas_receivingbilltype");
					bill.set("recpaytypeid_id", billInfo.getLong("receivingtype"));
					bill.set("recpayertype", billInfo.getString("payertype"));
					bill.set("recpayer_id", billInfo.getLong("payer"));
				}
				break;
			case "cas_agentpaybill":
				// The payee comes from the entry rows, and the single row returned by queryOne
				// supplies it.
				billInfo = QueryServiceHelper.queryOne("cas_agentpaybill",
						"id,paymenttype,payeetype,entry.payee", qFilters);
				if (EmptyUtil.isNoEmpty(billInfo)) {
					bill.set("recpaytype", "cas_paymentbilltype");
					bill.set("recpaytypeid_id", billInfo.getLong("paymenttype"));
					bill.set("recpayertype", billInfo.getString("payeetype"));
					bill.set("recpayer_id", billInfo.getLong("entry.payee"));
				}
				break;
			}
		}
	}

	/**
	 * 加载是否是内部单位
	 * 
	 * @param bill 银行日记账
	 */
	private static boolean isInternal(DynamicObject bill) {
		String recpayertype = bill.getString("recpayertype");
		Long recpayer = bill.getLong("recpayer_id");
		if (recpayer == 0 || EmptyUtil.isEmpty(recpayertype)) {
			return false;
		} else if (!recpayertype.equals("bd_supplier")
				&& !recpayertype.equals("bd_customer")) {
			return false;
		} else {
			try {
				DynamicObject object = BusinessDataServiceHelper.loadSingle(recpayer, recpayertype);
				if (!EmptyUtil.isNoEmpty(object)) {
					return false;
				}
				return object.getLong("internal_company_id") > 0;
			} catch (Exception e) {
				return false;
			}
		}
	}

	/**
	 * 匹配银行数据作为确信数据
	 * 
	 * @param index    当前银行日记账下标
	 * @param journals 银行日记账数组
	 */
	private static void getAddMetchResult(int index, DynamicObject[] journals) {
		DynamicObject info = journals[index];
		long orgId = DynamicObjectHelper.getPk(info, "org");
		// 写死配置参数的编码为：bankjournal
		QFilter qFilter = new QFilter("entryentity.e_org", "=", orgId).and("datasource", "=", "bankjournal").and("enable", "=", "1");
		
		List<String> lstFiled = Arrays.asList("id","amountconditon_real_Tag","sensitivecondition_real_Tag","focusconditon_real_Tag","questionconditon");
		// queryOne yields one plan even when several qualify for the org.
		DynamicObject tradeObject = QueryServiceHelper.queryOne("mon_transactionplan",String.join(",", lstFiled),new QFilter[] {qFilter});
		
		if (EmptyUtil.isNoEmpty(tradeObject)) {
			Map<String, DynamicProperty> fldProperties = getFilterProperties(info);
			// 配置大额疑点分析列表中，金额是否满足疑点条件
			boolean isMatch = isMatch(info, tradeObject.getString("amountconditon_real_Tag"), fldProperties);
			info.set("islargeamount", isMatch);
			// 配置大额疑点分析列表中，是否满足敏感词组的条件
			isMatch = isMatch(info, tradeObject.getString("sensitivecondition_real_Tag"), fldProperties);
			info.set("issensitive", isMatch);
			// 配置大额疑点分析列表中，是否满足重点关注名单的条件
			isMatch = isMatch(info, tradeObject.getString("focusconditon_real_Tag"), fldProperties);
			info.set("isattention", isMatch);
			// 疑点分析的天数范围：银行账户、对方账号、借贷方向、借贷金额均相同，且日期相差N天之内的数据为可疑数据
			int days = tradeObject.getInt("questionconditon");
			// 以下字段均不为空才继续计算可疑数据
			Date bookdate = info.getDate("bookdate");
			Long accountbank = DynamicObjectHelper.getPk(info, "accountbank");// 本单位的
			String oppacctnumber = info.getString("oppacctnumber");// 对方
			String direction = (String) info.get("direction");
			BigDecimal creditamount = info.getBigDecimal("creditamount");
			BigDecimal debitamount = info.getBigDecimal("debitamount");
			// A missing comparison field stops here with the three condition flags already set; a
			// null oppacctnumber stops it but an empty one does not.
			if (EmptyUtil.isEmpty(bookdate) || oppacctnumber == null || EmptyUtil.isEmpty(direction)
					|| EmptyUtil.isEmpty(creditamount) || EmptyUtil.isEmpty(debitamount)) {
				return;
			}
			// 先判断本次批量更新的数据
			for (int i = index + 1; i < journals.length; i++) {
				if (StringUtils.equals("cas_bankjournal",
						journals[i].getDynamicObjectType().getName()) && accountbank
								.compareTo(DynamicObjectHelper.getPk(journals[i], "accountbank")) == 0
						&& oppacctnumber.equals(journals[i].getString("oppacctnumber"))
						&& direction.equals(journals[i].get("direction"))
						&& creditamount.compareTo(journals[i].getBigDecimal("creditamount")) == 0
						&& debitamount.compareTo(journals[i].getBigDecimal("debitamount")) == 0) {
					info.set("isdoubt", true);
					journals[i].set("isdoubt", true);
				}
			}

			// The window runs from getLastDay(bookdate, days) to getNextDay(bookdate, days), both
			// bounds included, with the plan's questionconditon as the day count.
			QFilter bookQFilter = new QFilter("bookdate", ">=", DateUtils.getLastDay(bookdate, days)).and(
					new QFilter("bookdate", "<=", DateUtils.getNextDay(bookdate, days)));
			QFilter accQFilter = new QFilter("accountbank.id", "=", accountbank);
			QFilter oppQFilter = new QFilter("oppacctnumber", "=", oppacctnumber);
			QFilter dirQFilter = new QFilter("direction", "=", direction);
			QFilter creQFilter = new QFilter("creditamount", "=", creditamount);
			QFilter debQFilter = new QFilter("debitamount", "=", debitamount);
			// The journal's own stored copy is left out of the rows it matches.
			QFilter idQFilter = new QFilter("id", "!=", info.getLong("id"));
			DynamicObject[] dbbills = BusinessDataServiceHelper.load("cas_bankjournal",
					"id,isdoubt", new QFilter[] { bookQFilter, accQFilter, oppQFilter, dirQFilter, creQFilter,
							debQFilter, idQFilter });
			if (EmptyUtil.isNoEmpty(dbbills)) {
				info.set("isdoubt", true);
				for (DynamicObject dynamicObject : dbbills) {
					dynamicObject.set("isdoubt", true);
				}
				// 进行保存
				SaveServiceHelper.save(dbbills);
			}
		}
	}
	
	/**
	 * 匹配银行数据作为确信数据
	 * 
	 * @param index       当前银行日记账下标
	 * @param journals    银行日记账数组
	 * @param tradeObject 交易监控方案
	 */
	public static void getAllMetchResult(int index, DynamicObject[] journals,DynamicObject tradeObject) {
		DynamicObject info = journals[index];
		
		if (EmptyUtil.isNoEmpty(tradeObject)) {
			Date bookdate = info.getDate("bookdate");
			// 流水日期早于生效日期，则直接返回
			if(EmptyUtil.isEmpty(bookdate) || bookdate.before(tradeObject.getDate("validdate"))) {
				return ;
			}
			Map<String, DynamicProperty> fldProperties = getFilterProperties(info);
			// 配置大额疑点分析列表中，金额是否满足疑点条件
			boolean isMatch = isMatch(info, tradeObject.getString("amountconditon_real_Tag"), fldProperties);
			info.set("islargeamount", isMatch);
			// 配置大额疑点分析列表中，是否满足敏感词组的条件
			isMatch = isMatch(info, tradeObject.getString("sensitivecondition_real_Tag"), fldProperties);
			info.set("issensitive", isMatch);
			// 配置大额疑点分析列表中，是否满足重点关注名单的条件
			isMatch = isMatch(info, tradeObject.getString("focusconditon_real_Tag"), fldProperties);
			info.set("isattention", isMatch);
			// 疑点分析的天数范围：银行账户、对方账号、借贷方向、借贷金额均相同，且日期相差N天之内的数据为可疑数据
			int days = tradeObject.getInt("questionconditon");
			// 以下字段均不为空才继续计算可疑数据
			Long accountbank = info.getLong("accountbank.id");// 本单位的
			String oppacctnumber = info.getString("oppacctnumber");// 对方
			Long direction = info.getLong("direction");
			BigDecimal creditamount = info.getBigDecimal("creditamount");
			BigDecimal debitamount = info.getBigDecimal("debitamount");
			if (oppacctnumber == null || EmptyUtil.isEmpty(direction)
					|| EmptyUtil.isEmpty(creditamount) || EmptyUtil.isEmpty(debitamount)) {
				return;
			}
			Date beginDate = DateUtils.getLastDay(bookdate, days);
			Date endDate = DateUtils.getNextDay(bookdate, days);
			// 先判断本次批量更新的数据
			for (int i = index + 1; i < journals.length; i++) {
				bookdate = journals[i].getDate("bookdate");
				// 不在日期范围内的跳过
				if(EmptyUtil.isEmpty(bookdate) || !bookdate.after(beginDate) || !bookdate.before(endDate)) {
					continue;
				}
				// The Long values unbox against the primitive longs returned by getLong, so the
				// comparison is by value.
				if (accountbank.longValue() == journals[i].getLong("accountbank.id")
						&& oppacctnumber.equals(journals[i].getString("oppacctnumber"))
						&& direction == journals[i].getLong("direction")
						&& creditamount.compareTo(journals[i].getBigDecimal("creditamount")) == 0
						&& debitamount.compareTo(journals[i].getBigDecimal("debitamount")) == 0) {
					info.set("isdoubt", true);
					journals[i].set("isdoubt", true);
				}
			}
		}
	}
	
	/**
	 * Builds the property map the formula evaluator reads: every aliased top-level cas_bankjournal
	 * property, and for base-data properties their aliased child paths up to two levels deep such
	 * as a.b or a.b.c, skipping top-level names that contain "_id". Each path is resolved against
	 * the journal's own type. The metadata walk runs on every call; getProps with
	 * getFilterPropertiesByBatch splits it so a batch walks the metadata once.
	 */
	private static Map<String, DynamicProperty> getFilterProperties(DynamicObject info) {
		Map<String, DynamicProperty> fldProperties = new HashMap<>(10);
		MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("cas_bankjournal");
		List<String> selProps = new ArrayList<>();
		DataEntityPropertyCollection properties = mainEntityType.getProperties();
		// 展开基础资料属性，最多两层
		for (IDataEntityProperty property : properties) {
			if (StringUtils.isBlank(property.getAlias())) {
				continue;
			}
			String propName = property.getName();
			if(propName.contains("_id")) {
				continue;
			}
			if (property instanceof BasedataProp) {
				BasedataProp bdProp = (BasedataProp) property;
				DataEntityPropertyCollection bdProperties = bdProp.getComplexType().getProperties();
				for (IDataEntityProperty prop : bdProperties) {
					if (StringUtils.isBlank(prop.getAlias())) {
						continue;
					}
					String secPropName = propName + "." + prop.getName();
					if (prop instanceof BasedataProp) {
						BasedataProp tProp = (BasedataProp) prop;
						DataEntityPropertyCollection tProperties = tProp.getComplexType().getProperties();
						for (IDataEntityProperty tp : tProperties) {
							if (StringUtils.isBlank(tp.getAlias())) {
								continue;
							}
							selProps.add(secPropName + "." + tp.getName());
						}
					} else {
						selProps.add(secPropName);
					}
				}
			} else {
				selProps.add(propName);
			}
		}
		DynamicObjectType dType = info.getDynamicObjectType();
		for (String prop : selProps) {
			fldProperties.put(prop, dType.getProperty(prop));
		}
		return fldProperties;
	}

	/**
	 * Deserialises filterStr as a CRCondition, builds its full formula against cas_bankjournal
	 * metadata and evaluates it on the object through FormulaGetHandle with FALSE as default. An
	 * empty filter string or an empty built formula gives false.
	 */
	private static boolean isMatch(DynamicObject object, String filterStr, Map<String, DynamicProperty> fldProperties) {
		boolean isMatch = false;
		if (EmptyUtil.isNotEmpty(filterStr)) {
			CRCondition filterObj = (CRCondition) SerializationUtils.fromJsonString(filterStr, CRCondition.class);
			MainEntityType mainEntityType = MetadataServiceHelper
					.getDataEntityType("cas_bankjournal");
			String baseFilterStr = filterObj.buildFullFormula(mainEntityType);
			ISingleTaskContext taskContext = new SingleTaskContext();
			taskContext.setSrcEntityType(mainEntityType);
			if (EmptyUtil.isNotEmpty(baseFilterStr)) {
				IGetValueHandle<Boolean> basebillFilterHandle = new FormulaGetHandle<Boolean>(taskContext,
						baseFilterStr, Boolean.FALSE);
				isMatch = basebillFilterHandle.GetVchFldValue(fldProperties, object, null);
			}
		}
		return isMatch;
	}
	
	/**
	 * 更新银行日记账字段值
	 * 
	 * @param journals 银行日记账数组
	 */
	public static void updateAllBillValue(DynamicObject[] journals) {
		if (EmptyUtil.isEmpty(journals)) {
			return;
		}
		// 获取单据必要属性
		DynamicObject bill = null;
		Map<Long,DynamicObject> transactionplanMap = new HashMap<>();
		QFilter qFilter = new QFilter("datasource", "=", "bankjournal").and("enable", "=", "1");
		DynamicObject[] transactionplanDys = BusinessDataServiceHelper.load("mon_transactionplan","validdate,amountconditon_real_Tag,sensitivecondition_real_Tag,focusconditon_real_Tag,questionconditon,entryentity.e_org",new QFilter[] {qFilter});
		if(EmptyUtil.isNoEmpty(transactionplanDys)) {
			transactionplanMap = Stream.of(transactionplanDys).collect(Collectors.toMap(dy->dy.getLong("entryentity.e_org.id"), dy->dy,(m1, m2) -> m1));
		}
		for (int i = 0; i < journals.length; i++) {
			bill = journals[i];
			updateRecPayInfo(bill);
			bill.set("isinternal", isInternal(bill));
			getAllMetchResult(i, journals,transactionplanMap.get(bill.getLong("org.id")));
		}
	}

	/**
	 * 现金余额初始化银行初始化余额表
	 * 
	 * @param cashMgtInit 现金管理初始化
	 */
	public static void initBalanceAccount(DynamicObject cashMgtInit) {
		QFilter acctFlt = AccountBankHelper.getAccountBankFilterByOrg(cashMgtInit.getLong("org.id"));
		DynamicObject[] accts = BusinessDataServiceHelper.load("bd_accountbanks", "id,company,number,currency", new QFilter[] { acctFlt });
		if (EmptyUtil.isEmpty(accts)) {
			return;
		}
		DynamicObjectCollection dyColl = cashMgtInit.getDynamicObjectCollection("entrybank");
		
		//  现金余额初始化需要确保唯一性
		Map<String,DynamicObject> initAcct = dyColl.stream().collect(Collectors.toMap(row->String.format("%s_%s_%s", DynamicObjectHelper.getPk(cashMgtInit, "org"),DynamicObjectHelper.getPk(row, "bank_accountbank"),DynamicObjectHelper.getPk(row, "bank_currency")),row->row,(dy1,dy2)->dy1));

		Object currPk = null;
		DynamicObject newDynamicObject = null;
		List<DynamicObject> saveDynamicObject = new ArrayList<>();
		// 每个账户币种的余额数据
		List<DynamicObject> accDynamicObject = null;
		String key = "";
		
		DynamicObject dyInit = null;
		for (DynamicObject acc : accts) {
			// 获取银行账号的所有币种
			DynamicObjectCollection currencys = acc.getDynamicObjectCollection("currency");
			
			for (DynamicObject dy : currencys) {
				// 每个币种初始化一条数据,最后根据日期进行排序
				accDynamicObject = new ArrayList<>(10);
				// Currencies form a multi-select collection, so each element's fbasedataid_id is
				// the currency id.
				currPk = dy.get("fbasedataid_id");
				key = String.format("%s_%s_%s", DynamicObjectHelper.getPk(cashMgtInit, "org"),DynamicObjectHelper.getPk(acc, "id"),currPk);
				// 如果相同以现金现金管理的期初数据为准，否则以流水计算为准
				if(initAcct.containsKey(key)) {
					dyInit = initAcct.get(key);
					newDynamicObject = BusinessDataServiceHelper
							.newDynamicObject("cas_accountbalance");

					newDynamicObject.set("org", cashMgtInit.getLong("org.id"));
					newDynamicObject.set("bookdate", DateUtils.getLastDay(cashMgtInit.getDate("startperiod.begindate"),1));
					newDynamicObject.set("bankaccount", DynamicObjectHelper.getPk(acc, "id"));
					newDynamicObject.set("currency", currPk);
					newDynamicObject.set("daytradenum", 0L);// 交易笔数
					newDynamicObject.set("debitamount", dyInit.getBigDecimal("bank_journaldebit"));// 借方发生额累计
					newDynamicObject.set("creditamount", dyInit.getBigDecimal("bank_journalcredit"));// 贷方发生额累计
					newDynamicObject.set("daytradeamount", dyInit.getBigDecimal("bank_journaldebit").add(dyInit.getBigDecimal("bank_journalcredit"))); // 变动绝对额合总计
					// The opening row's daybalance is balance − debit + credit; e.g. balance 1000,
					// debit 300, credit 100 give daybalance 800 and amount 1000.
					newDynamicObject.set("daybalance", dyInit.getBigDecimal("bank_journalbalance").subtract(dyInit.getBigDecimal("bank_journaldebit")).add(dyInit.getBigDecimal("bank_journalcredit")));// 期初余额
					newDynamicObject.set("amount", dyInit.getBigDecimal("bank_journalbalance")); // 余额=期初余额+ 借方发生额累计-贷方发生额累计
					accDynamicObject.add(newDynamicObject);
				}
				QFilter orgQFilter = new QFilter("org", "=", cashMgtInit.getLong("org.id"));
				QFilter accQFilter = new QFilter("accountbank", "=", DynamicObjectHelper.getPk(acc, "id"));
				QFilter curQFilter = new QFilter("currency", "=", currPk);
				QFilter bookQFilter = new QFilter("bookdate", ">=", cashMgtInit.getDate("startperiod.begindate"));

				DynamicObjectCollection bankjournalColl = QueryServiceHelper.query("cas_bankjournal",
						"bookdate,debitamount,creditamount,billno",
						new QFilter[] { orgQFilter, accQFilter, curQFilter, bookQFilter });

			
				Map<Date, BigDecimal[]> dateMaps = new HashMap<>(bankjournalColl.size());
				BigDecimal[] amount = null;
				Date bookdate = null;
				for (DynamicObject bankjournal : bankjournalColl) {
					// 借方发生额，贷方发生额，交易笔数
					bookdate = bankjournal.getDate("bookdate");
					bookdate = DateUtils.truncateDate(bookdate);
					amount = dateMaps.get(bookdate);
					// The first journal of a day seeds [debit, credit, 1] with null amounts read
					// as zero; later ones add to each slot, so the array holds debit, credit and
					// count for the day.
					if (amount == null || amount.length < 3) {
						amount = new BigDecimal[] {
								bankjournal.getBigDecimal("debitamount") == null ? BigDecimal.ZERO
										: bankjournal.getBigDecimal("debitamount"),
								bankjournal.getBigDecimal("creditamount") == null ? BigDecimal.ZERO
										: bankjournal.getBigDecimal("creditamount"),
								BigDecimal.ONE };
					} else {
						amount[0] = amount[0].add(bankjournal.getBigDecimal("debitamount"));
						amount[1] = amount[1].add(bankjournal.getBigDecimal("creditamount"));
						amount[2] = amount[2].add(BigDecimal.ONE);
					}
					dateMaps.put(bookdate, amount);

				}
				for (Map.Entry<Date, BigDecimal[]> dateMap : dateMaps.entrySet()) {
					amount = dateMap.getValue();
					newDynamicObject = BusinessDataServiceHelper
							.newDynamicObject("cas_accountbalance");

					newDynamicObject.set("org", cashMgtInit.getLong("org.id"));
					newDynamicObject.set("bankaccount", DynamicObjectHelper.getPk(acc, "id"));
					newDynamicObject.set("currency", currPk);
					// The count is stored as the BigDecimal accumulated above.
					newDynamicObject.set("daytradenum", amount[2]);// 交易笔数
					newDynamicObject.set("debitamount", amount[0]);// 借方发生额累计
					newDynamicObject.set("creditamount", amount[1]);// 贷方发生额累计
					newDynamicObject.set("daytradeamount", amount[0].add(amount[1]));// 变动绝对额合总计
					newDynamicObject.set("bookdate", dateMap.getKey());
					// Opening zero and amount debit − credit are provisional; the chaining below
					// rewrites both for every row except the first in date order.
					newDynamicObject.set("daybalance", BigDecimal.ZERO); // 期初余额
					newDynamicObject.set("amount", newDynamicObject.getBigDecimal("debitamount").subtract(newDynamicObject.getBigDecimal("creditamount"))); // 余额=期初余额+ 借方发生额累计-贷方发生额累计
					accDynamicObject.add(newDynamicObject);
				}
				accDynamicObject.sort((dy1, dy2) -> dy1.getDate("bookdate").compareTo(dy2.getDate("bookdate")));

				// Example: a first row with amount 500, then a day with debit 100 and credit 30,
				// then a day with credit 70 give 500, then 500 to 570, then 570 to 500. A single
				// row keeps its own values.
				if (accDynamicObject.size() > 1) {
					BigDecimal daybalance = accDynamicObject.get(0).getBigDecimal("amount");
					BigDecimal amountBalance = BigDecimal.ZERO;
					for (int i = 1; i < accDynamicObject.size(); i++) {
						newDynamicObject = accDynamicObject.get(i);
						newDynamicObject.set("daybalance", daybalance);// 期初=前一天余额
						amountBalance = daybalance.add(newDynamicObject.getBigDecimal("debitamount")).subtract(newDynamicObject.getBigDecimal("creditamount"));
						newDynamicObject.set("amount", amountBalance);// 余额=期初+借方发生额-贷方发生额;
						daybalance = amountBalance;
					}

				}

				saveDynamicObject.addAll(accDynamicObject);
			}
		}
		// save is called even when the list is empty.
		SaveServiceHelper.save(saveDynamicObject.toArray(new DynamicObject[0]));
	}

	/**
	 * Deletes the organisation's cas_accountbalance rows for each bank account whose company is
	 * the organisation and each of that account's currencies, one delete call per account and
	 * currency. Accounts are selected by company = org, not by the AccountBankHelper filter used
	 * in initBalanceAccount.
	 */
	public static void deInitBalanceAccount(DynamicObject cashMgtInit) {
		QFilter companyQf = new QFilter("company", "=", cashMgtInit.getLong("org.id"));
		DynamicObject[] accts = BusinessDataServiceHelper.load("bd_accountbanks", "id,company,number,currency",
				new QFilter[] { companyQf });
		if (EmptyUtil.isEmpty(accts)) {
			return;
		}
		Object currPk = null;
		for (DynamicObject acc : accts) {
			// 获取银行账号的所有币种
			DynamicObjectCollection currencys = acc.getDynamicObjectCollection("currency");
			for (DynamicObject dy : currencys) {
				currPk = dy.get("fbasedataid_id");
				QFilter orgQFilter = new QFilter("org", "=", cashMgtInit.getLong("org.id"));
				QFilter accQFilter = new QFilter("bankaccount", "=", DynamicObjectHelper.getPk(acc, "id"));
				QFilter curQFilter = new QFilter("currency", "=", currPk);
				DeleteServiceHelper.delete("cas_accountbalance",
						new QFilter[] { orgQFilter, accQFilter, curQFilter });
			}
		}

	}
	
	/**
	 * 更新银行日记账字段值
	 * 
	 * @param errorResult       出错的分组及异常
	 * @param journalsMap       按分组的银行日记账
	 * @param errorVoucherIdSet 出错的分组
	 */
	public static void updateBillValues(Map<Long, Exception> errorResult, Map<Long, List<DynamicObject>> journalsMap, Set<Long> errorVoucherIdSet) {
		if (EmptyUtil.isEmpty(journalsMap)) {
			return;
		}
		// 1.遍历分团取数据
		List<DynamicObject> journals = new ArrayList<>();
		for (Map.Entry<Long, List<DynamicObject>> entry : journalsMap.entrySet()) {
			journals.addAll(entry.getValue());
		}
		Set<Long> orgids = new HashSet<>();
		Map<Long,List<DynamicObject>> orgidMap = new HashMap<>();
		List<String> selProps = getProps();
		for (DynamicObject journal : journals) {
			if("cas_bankjournal".equalsIgnoreCase(journal.getDynamicObjectType().getName())) {
				orgids.add(DynamicObjectHelper.getPk(journal, "org"));
			}
		}
		// Holds journals already known to be external (no payer, or a payer type other than
		// supplier or customer); mayBeInnerMap groups the remaining payer ids by entity type for
		// loading.
		Set<Long> sureInnerMap = new HashSet<>();
		Map<String,Set<Long>> mayBeInnerMap = new HashMap<>();
		Set<Long> cas_paybillIdSet = new HashSet<>();
		Set<Long> cas_recbillIdSet = new HashSet<>();
		Set<Long> cas_agentpaybillIdSet = new HashSet<>();
		
		Set<Long> accountbankSet = new HashSet<>();
		Set<String> oppacctnumberSet = new HashSet<>();
		Set<String> directionSet = new HashSet<>();
		Set<BigDecimal> creditamountSet = new HashSet<>();
		Set<BigDecimal> debitamountSet = new HashSet<>();
		Date theEarlyTime = null;
		Date theLastTime = null;
		if(orgids.size() > 0) {
			QFilter qFilter = new QFilter("entryentity.e_org", "in",orgids).and("datasource", "=", "bankjournal").and("enable", "=", "1");
			List<String> lstFiled = Arrays.asList("id","amountconditon_real_Tag","sensitivecondition_real_Tag","focusconditon_real_Tag","questionconditon","entryentity.e_org");
			DynamicObjectCollection tradeObject = QueryServiceHelper.query("mon_transactionplan",String.join(",", lstFiled),new QFilter[] {qFilter});
			// Plans are grouped by organisation; only the first plan of each group is used below.
			orgidMap = tradeObject.stream().collect(Collectors.groupingBy(e->e.getLong("entryentity.e_org")));
		}
		DynamicObject[] dbbills = new DynamicObject[0];
		for (DynamicObject journal : journals) {
			if("cas_bankjournal".equalsIgnoreCase(journal.getDynamicObjectType().getName())) {
				// 2.遍历取内外行数据
				Long orgId = DynamicObjectHelper.getPk(journal, "org");
				String recpayertype = journal.getString("recpayertype");
				Long recpayer = journal.getLong("recpayer_id");
				Long journalId = journal.getLong("id");
				// This classification uses the payer values the journal carries now, before
				// source-bill info is applied in the second loop.
				if (recpayer == 0 || EmptyUtil.isEmpty(recpayertype)) {
					sureInnerMap.add(journalId);
				} else if (!recpayertype.equals("bd_supplier")
						&& !recpayertype.equals("bd_customer")) {
					sureInnerMap.add(journalId);
				} else { // 不确定内外行的数据
					Set<Long> recpayers = mayBeInnerMap.get(recpayertype);
					if(null != recpayers) {
						recpayers.add(recpayer);
					}else {
						Set<Long> recpayerSet = new HashSet<>();
						recpayerSet.add(recpayer);
						mayBeInnerMap.put(recpayertype,recpayerSet);
					}
				}
				
				String billType = journal.getString("sourcebilltype");
				Long billId = journal.getLong("sourcebillid");
				if (EmptyUtil.isNoEmpty(billType) && EmptyUtil.isNoEmpty(billId)) {
					switch (billType) {
					case "cas_paybill":
						cas_paybillIdSet.add(billId);
						break;
					case "cas_recbill":
						cas_recbillIdSet.add(billId);
						break;
					case "cas_agentpaybill":
						cas_agentpaybillIdSet.add(billId);
						break;
					}
				}
				
				
				Date bookdate = journal.getDate("bookdate");
				Long accountbank = DynamicObjectHelper.getPk(journal, "accountbank");// 本单位的
				String oppacctnumber = journal.getString("oppacctnumber");// 对方
				String direction = (String) journal.get("direction");
				BigDecimal creditamount = journal.getBigDecimal("creditamount");
				BigDecimal debitamount = journal.getBigDecimal("debitamount");
				if (EmptyUtil.isEmpty(bookdate) || oppacctnumber == null || EmptyUtil.isEmpty(direction)
						|| EmptyUtil.isEmpty(creditamount) || EmptyUtil.isEmpty(debitamount)) {
					// A journal missing a comparison field adds nothing to the value sets or
					// window, but its payer and source bill were already collected above.
					continue;
				}
				accountbankSet.add(accountbank);
				oppacctnumberSet.add(oppacctnumber);
				directionSet.add(direction);
				creditamountSet.add(creditamount);
				debitamountSet.add(debitamount);
				// The window widens to cover every journal of an org with a plan; e.g. days 3
				// around the 10th and the 20th give the span from getLastDay(10th, 3) to
				// getNextDay(20th, 3).
				if(EmptyUtil.isNoEmpty(orgidMap.get(orgId))) {
					int days = orgidMap.get(orgId).get(0).getInt("questionconditon");
					Date earlyTime = DateUtils.getLastDay(bookdate, days);
					Date lastTime = DateUtils.getNextDay(bookdate, days);
					if(null == theEarlyTime || earlyTime.before(theEarlyTime)) {
						theEarlyTime = earlyTime;
					}
					if(null == theLastTime || lastTime.after(theLastTime)) {
						theLastTime = lastTime;
					}
				}
			}
		}
		Map<Object, DynamicObject> allInnerMap = new HashMap<>();
		if(mayBeInnerMap.size() > 0) {
			try {
				for (Map.Entry<String, Set<Long>> recpayertype : mayBeInnerMap.entrySet()) {
					// One loadFromCache per payer type; a failure is logged and leaves whatever
					// loaded, so journals whose payer is missing from the map get isinternal
					// false.
					Map<Object, DynamicObject> object = BusinessDataServiceHelper.loadFromCache(recpayertype.getValue().toArray(),recpayertype.getKey());
					allInnerMap.putAll(object);
				}
			} catch (Exception e) {
				logger.error("query inner customer error",e);
			}
		}
		
		DynamicObjectCollection billInfoData = new DynamicObjectCollection();
		// 批量获取付款单数据
		if(cas_paybillIdSet.size() > 0) {
			 QFilter[] qFilters = new QFilter[] { new QFilter("id", "in", cas_paybillIdSet) };
			 DynamicObjectCollection billInfo = QueryServiceHelper.query("cas_paybill", "id,paymenttype,payeetype,payee", qFilters);
			 billInfoData.addAll(billInfo);
		}
		
		// 批量获取收款单
		if(cas_recbillIdSet.size() > 0) {
			QFilter[] qFilters = new QFilter[] { new QFilter("id", "in", cas_recbillIdSet) };
			DynamicObjectCollection billInfo = QueryServiceHelper.query("cas_recbill", "id,receivingtype,payertype,payer", qFilters);
			billInfoData.addAll(billInfo);
		}
		
		// 批量获取代付单
		if(cas_agentpaybillIdSet.size() > 0) {
			QFilter[] qFilters = new QFilter[] { new QFilter("id", "in", cas_agentpaybillIdSet) };
			DynamicObjectCollection billInfo = QueryServiceHelper.query("cas_agentpaybill", "id,paymenttype,payeetype,entry.payee", qFilters);
			billInfoData.addAll(billInfo);
		}
		// 代付单按分录展开时同一单据有多行，取第一行
		Map<Long, DynamicObject> billInfoMap = billInfoData.stream().collect(Collectors.toMap(e->e.getLong("id"), e->e, (e1, e2) -> e1));
		
		// The in filters only narrow the candidates; exact per-journal matching happens in
		// getAddMetchResults. With no window, no plan applies and dbbills stays empty.
		if(theLastTime != null && theEarlyTime != null) {
			QFilter bookQFilter = new QFilter("bookdate", ">=", theEarlyTime).and(
					new QFilter("bookdate", "<=", theLastTime));
			QFilter accQFilter = new QFilter("accountbank.id", "in", accountbankSet);
			QFilter oppQFilter = new QFilter("oppacctnumber", "in", oppacctnumberSet);
			QFilter dirQFilter = new QFilter("direction", "in", directionSet);
			QFilter creQFilter = new QFilter("creditamount", "in", creditamountSet);
			QFilter debQFilter = new QFilter("debitamount", "in", debitamountSet);
			dbbills = BusinessDataServiceHelper.load("cas_bankjournal",
					"id,isdoubt,bookdate,accountbank.id,oppacctnumber,direction,creditamount,debitamount", new QFilter[] { bookQFilter,
							accQFilter, oppQFilter, dirQFilter, creQFilter, debQFilter });
		}
		DynamicObject bill = null;
		List<DynamicObject> willSaveData = new ArrayList<>();
		for (Map.Entry<Long, List<DynamicObject>> voucherId : journalsMap.entrySet()) { // 遍历分团数据数据
			try {
				List<DynamicObject> vouchers = voucherId.getValue();
				int size = vouchers.size();
				for (int i = 0; i < size; i++) {
					bill = vouchers.get(i);
					if (StringUtils.equals("cas_bankjournal", bill.getDynamicObjectType().getName())) {
						DynamicObject billInfo = billInfoMap.get(bill.getLong("sourcebillid"));
						if (billInfo != null) {
							updateRecPayInfos(bill, billInfo);
						}
						// When source info was found the flag is recomputed from the refreshed
						// payer with one load per journal; otherwise the first-pass classification
						// and the batch-loaded payers decide it.
						boolean isInner = sureInnerMap.contains(bill.getLong("id"));
						if(billInfo != null) {
							bill.set("isinternal", isInternal(bill));
						}else if(isInner) {
							bill.set("isinternal", false);
						}else { // 找公司赋值
							Long recpayer = bill.getLong("recpayer_id");
							if(EmptyUtil.isNoEmpty(allInnerMap.get(recpayer))) {
								DynamicObject object = allInnerMap.get(recpayer);
								boolean isinner = object.getLong("internal_company_id") > 0;
								bill.set("isinternal", isinner);
							}else {
								bill.set("isinternal", false);
							}
						}
						Long orgid = DynamicObjectHelper.getPk(bill, "org");
						List<DynamicObject> listData = orgidMap.get(orgid);
						if(null != listData && listData.size() > 0) {
							// A fresh array of the group is built for each journal so matching
							// compares only with later journals of the same group; returned stored
							// matches are kept for the final save.
							willSaveData.addAll(getAddMetchResults(i, vouchers.toArray(new DynamicObject[0]),listData.get(0),selProps,dbbills));
						}
					}
				}
			} catch (Exception e) {
				errorVoucherIdSet.add(voucherId.getKey());
				errorResult.put(voucherId.getKey(), e);
				logger.error("error:",e);
			}
		}
		// Matches added before a group failed stay in willSaveData and are saved with the rest.
		if (willSaveData.size() > 0) {
			try {
				SaveServiceHelper.save(willSaveData.toArray(new DynamicObject[0]));
			} catch (Exception e) {
				logger.error(e);
				throw new KDBatchDealDBException(ResManager.loadKDString("更新银行日记账资金监控字段失败。", "CasBankJournalHelper_3", "fi-cas-common"));
			}
		}
	}
	
	/**
	 * 更新应收应付类型
	 * 
	 * @param bill     银行日记账
	 * @param billInfo 来源单据信息
	 */
	private static void updateRecPayInfos(DynamicObject bill,DynamicObject billInfo) {
		String billType = bill.getString("sourcebilltype");
		switch (billType) {
		case "cas_paybill":
			if (EmptyUtil.isNoEmpty(billInfo)) {
				bill.set("recpaytype", "cas_paymentbilltype");
				bill.set("recpaytypeid_id", billInfo.getLong("paymenttype"));
				bill.set("recpayertype", billInfo.getString("payeetype"));
				bill.set("recpayer_id", billInfo.getLong("payee"));
			}
			break;
		case "cas_recbill":
			if (EmptyUtil.isNoEmpty(billInfo)) {
				bill.set("recpaytype", "cas_receivingbilltype");
				bill.set("recpaytypeid_id", billInfo.getLong("receivingtype"));
				bill.set("recpayertype", billInfo.getString("payertype"));
				bill.set("recpayer_id", billInfo.getLong("payer"));
			}
			break;
		case "cas_agentpaybill":
			if (EmptyUtil.isNoEmpty(billInfo)) {
				bill.set("recpaytype", "cas_paymentbilltype");
				bill.set("recpaytypeid_id", billInfo.getLong("paymenttype"));
				bill.set("recpayertype", billInfo.getString("payeetype"));
				bill.set("recpayer_id", billInfo.getLong("entry.payee"));
			}
			break;
		}
	}

	/**
	 * Batch form of getAddMetchResult: evaluates plan conditions with a precomputed property list,
	 * flags later matching journals of the same group, and scans the preloaded allBills instead of
	 * querying. A stored journal other than this one, dated strictly between the window ends and
	 * equal on account, counterparty number, direction and both amounts, is marked doubtful and
	 * returned for the caller to save; any such hit also marks this journal.
	 */
	private static List<DynamicObject> getAddMetchResults(int index, DynamicObject[] journals,DynamicObject tradeObject,List<String> selProps,DynamicObject[] allBills) {
		DynamicObject info = journals[index];
		List<DynamicObject> dbbillsByPart = new ArrayList<>();
		if (EmptyUtil.isNoEmpty(tradeObject)) {
			Map<String, DynamicProperty> fldProperties = getFilterPropertiesByBatch(info,selProps);
			// 配置大额疑点分析列表中，金额是否满足疑点条件
			boolean isMatch = isMatch(info, tradeObject.getString("amountconditon_real_Tag"), fldProperties);
			info.set("islargeamount", isMatch);
			// 配置大额疑点分析列表中，是否满足敏感词组的条件
			isMatch = isMatch(info, tradeObject.getString("sensitivecondition_real_Tag"), fldProperties);
			info.set("issensitive", isMatch);
			// 配置大额疑点分析列表中，是否满足重点关注名单的条件
			isMatch = isMatch(info, tradeObject.getString("focusconditon_real_Tag"), fldProperties);
			info.set("isattention", isMatch);
			// 疑点分析的天数范围：银行账户、对方账号、借贷方向、借贷金额均相同，且日期相差N天之内的数据为可疑数据
			int days = tradeObject.getInt("questionconditon");
			// 以下字段均不为空才继续计算可疑数据
			Date bookdate = info.getDate("bookdate");
			Long accountbank = DynamicObjectHelper.getPk(info, "accountbank");// 本单位的
			String oppacctnumber = info.getString("oppacctnumber");// 对方
			String direction = (String) info.get("direction");
			BigDecimal creditamount = info.getBigDecimal("creditamount");
			BigDecimal debitamount = info.getBigDecimal("debitamount");
			if (EmptyUtil.isEmpty(bookdate) || oppacctnumber == null || EmptyUtil.isEmpty(direction)
					|| EmptyUtil.isEmpty(creditamount) || EmptyUtil.isEmpty(debitamount)) {
				// The empty list means nothing is saved for this journal, while the three
				// condition flags stay set.
				return dbbillsByPart;
			}
			// 先判断本次批量更新的数据
			for (int i = index + 1; i < journals.length; i++) {
				if (StringUtils.equals("cas_bankjournal",
						journals[i].getDynamicObjectType().getName()) && accountbank
								.compareTo(DynamicObjectHelper.getPk(journals[i], "accountbank")) == 0
						&& oppacctnumber.equals(journals[i].getString("oppacctnumber"))
						&& direction.equals(journals[i].get("direction"))
						&& creditamount.compareTo(journals[i].getBigDecimal("creditamount")) == 0
						&& debitamount.compareTo(journals[i].getBigDecimal("debitamount")) == 0) {
					info.set("isdoubt", Boolean.TRUE);
					journals[i].set("isdoubt", Boolean.TRUE);
				}
			}
			Date theEarlyTime = DateUtils.getLastDay(bookdate, days);
			Date theLastTime = DateUtils.getNextDay(bookdate, days);
			// Both window ends are excluded here, whereas the database load of allBills included
			// them.
			for(DynamicObject dbbill:allBills) {
				if(dbbill.getLong("id") != info.getLong("id")
						&& dbbill.getDate("bookdate").after(theEarlyTime) && dbbill.getDate("bookdate").before(theLastTime)
						&& accountbank.compareTo(dbbill.getLong("accountbank.id")) == 0 && oppacctnumber.equals(dbbill.getString("oppacctnumber")) 
						&& direction.equals(dbbill.getString("direction")) && creditamount.compareTo(dbbill.getBigDecimal("creditamount")) == 0
						&& debitamount.compareTo(dbbill.getBigDecimal("debitamount")) == 0) {
					dbbill.set("isdoubt", Boolean.TRUE);
					dbbillsByPart.add(dbbill);
				}
			}
			if(dbbillsByPart.size() > 0) {
				info.set("isdoubt", Boolean.TRUE);
			}
		}
		return dbbillsByPart;
	}
	
	/**
	 * 获取银行日记账用于条件匹配的属性
	 */
	private static List<String> getProps() {
		MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("cas_bankjournal");
		List<String> selProps = new ArrayList<>();
		DataEntityPropertyCollection properties = mainEntityType.getProperties();
		// 展开基础资料属性，最多两层
		for (IDataEntityProperty property : properties) {
			if (StringUtils.isBlank(property.getAlias())) {
				continue;
			}
			String propName = property.getName();
			if(propName.contains("_id")) {
				continue;
			}
			if (property instanceof BasedataProp) {
				BasedataProp bdProp = (BasedataProp) property;
				DataEntityPropertyCollection bdProperties = bdProp.getComplexType().getProperties();
				for (IDataEntityProperty prop : bdProperties) {
					if (StringUtils.isBlank(prop.getAlias())) {
						continue;
					}
					String secPropName = propName + "." + prop.getName();
					if (prop instanceof BasedataProp) {
						BasedataProp tProp = (BasedataProp) prop;
						DataEntityPropertyCollection tProperties = tProp.getComplexType().getProperties();
						for (IDataEntityProperty tp : tProperties) {
							if (StringUtils.isBlank(tp.getAlias())) {
								continue;
							}
							selProps.add(secPropName + "." + tp.getName());
						}
					} else {
						selProps.add(secPropName);
					}
				}
			} else {
				selProps.add(propName);
			}
		}
		return selProps;
	}
	
	/**
	 * Resolves the precomputed paths against the journal's own type, so each journal gets
	 * properties of its actual type.
	 */
	private static Map<String, DynamicProperty> getFilterPropertiesByBatch(DynamicObject info, List<String> selProps) {
		Map<String, DynamicProperty> fldProperties = new HashMap<>(selProps.size());
		DynamicObjectType dType = info.getDynamicObjectType();
		for (String prop : selProps) {
			fldProperties.put(prop, dType.getProperty(prop));
		}
		return fldProperties;
	}

	/**
     * 更新银行余额
     */
    public static void updateBalances(Map<Long, Exception> errorResult, Map<Long, List<DynamicObject>> journalsMap, Set<Long> errorVoucherIdSet){
    	addBalanceTasks(errorResult,journalsMap,errorVoucherIdSet,"add");
    }
    
    
    /**
     * 加入余额处理表
     * 
     * @param errorResult       出错的分组及异常
     * @param journalsMap       按分组的银行日记账
     * @param errorVoucherIdSet 出错的分组
     * @param businesstype      处理类型
     */
    public static void addBalanceTasks(Map<Long, Exception> errorResult, Map<Long, List<DynamicObject>> journalsMap, Set<Long> errorVoucherIdSet,String businesstype) {
    	List<DynamicObject> allJournalList = new ArrayList<>(64);
    	for (Map.Entry<Long, List<DynamicObject>> entry : journalsMap.entrySet()) { // 遍历分团数据数据
			Long voucherId = entry.getKey();
			List<DynamicObject> journals = entry.getValue();
			try {
				// Empty groups are skipped with no entry in the error collections.
				if (EmptyUtil.isEmpty(journals)) {
					continue;
				}
				// 保存余额处理对象
				List<DynamicObject> saveBalanceList = new ArrayList<>(journals.size());
				for (DynamicObject journal : journals) {
					if (StringUtils.equals("cas_bankjournal", journal.getDynamicObjectType().getName())) {
						DynamicObject newDynamicObject = BusinessDataServiceHelper
								.newDynamicObject("cas_balancetask");
						newDynamicObject.set("org",
								journal.get("org"));
						newDynamicObject.set("bankaccount", journal.get("accountbank"));
						newDynamicObject.set("currency", journal.get("currency"));
						newDynamicObject.set("bookdate",
								DateUtils.truncateDate(journal.getDate("bookdate")));
						newDynamicObject.set("creditamount", journal.getBigDecimal("creditamount"));
						newDynamicObject.set("debitamount", journal.getBigDecimal("debitamount"));
						newDynamicObject.set("businesstype", businesstype);
						newDynamicObject.set("journaltype", "bank");
						newDynamicObject.set("createdate", new Date());
						newDynamicObject.set("modifydate", new Date());
						newDynamicObject.set("taskstatus", "0");
						newDynamicObject.set("sourceid", journal.getPkValue());
						saveBalanceList.add(newDynamicObject);
					}
				}

				if (EmptyUtil.isNoEmpty(saveBalanceList)) {
					allJournalList.addAll(saveBalanceList);
				}
			} catch(Exception e) {
        		errorVoucherIdSet.add(voucherId);
    			errorResult.put(voucherId, e);
    			logger.error("error:",e);
        	}
		}
    	try {
    		if(allJournalList.size() > 0) {
        		SaveServiceHelper.save(allJournalList.toArray(new DynamicObject[0]));
        	}
		} catch (Exception e) {
			logger.error(e);
			throw new KDBatchDealDBException(ResManager.loadKDString("余额数据更新失败。", "CasErrorCode_11", "fi-cas-business"));
		}
		
    }

	/**
	 * 是否生成银行流水
	 * @param bizBill 应收应付单
	 * @return boolean true 生成 false反之
	 */
	public static boolean bookByBizBillSettleType(DynamicObject bizBill) {
		long orgId = DynamicObjectHelper.getPk(bizBill, "org");
		if (CasBankJournalHelper.considerBillBookJournal(orgId)) { // 面向单据、凭证混合场景生成银行流水
			DynamicObject settle = (DynamicObject) bizBill.get("settletype");
			// 结算方式为空，默认生成银行流水
			if (settle != null) {
				String settleType = settle.getString("settlementtype");
				// 取参数的配置
				return ExtendConfigHelper.bookBySettleType(settleType) || "1".equals(settleType);
			}
		}
		return true;
	}

	/**
	 * 是否生成银行流水
	 * @param bizBill 应收应付单
	 * @param isSpot 是否现结
	 * @return boolean true 生成 false反之
	 */
	public static boolean bookByBizBillSettleType(DynamicObject bizBill, boolean isSpot) {
		long orgId = DynamicObjectHelper.getPk(bizBill, "org");
		if (CasBankJournalHelper.considerBillBookJournal(orgId)) { // 面向单据、凭证混合场景生成银行流水
			DynamicObject settle = (DynamicObject) bizBill.get("settletype");
			// 结算方式为空，默认生成银行流水
			if (settle != null) {
				String settleType = settle.getString("settlementtype");
				// 场景单据现结，直接生成银行流水
				if("1".equals(settleType) && isSpot){
					return true;
				}
				// 取参数的配置
				return ExtendConfigHelper.bookBySettleType(settleType);
			}
		}
		return true;
	}

	/**
	 * 考虑面向单据生成银行流水
	 * @param orgId 组织ID
	 * @return boolean true 考虑 false反之
	 */
	public static boolean considerBillBookJournal(long orgId) {
		return SystemParameterHelper.isBillBookJournal(orgId)
				|| SystemParameterHelper.isVoucherMixBookJournal(orgId);
	}

}
