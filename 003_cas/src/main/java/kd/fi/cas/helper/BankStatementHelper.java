/*
 * Helpers for bank statement records. It produces batch numbers from random UUIDs and bill numbers
 * from the code rule service for cas_bankstatement. It gives per-day sort numbers that continue
 * from the highest sortno already stored for the same account, currency and date. It also reads
 * the balance of the latest statement up to a given date.
 */
package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class BankStatementHelper {
	/**
	 * Produces 32 lowercase hex characters: the UUID with its hyphens removed.
	 */
	public static synchronized String getBatchNo() {
		String uuid = UUID.randomUUID().toString();
		uuid = uuid.replace("-", "");
		return uuid.toLowerCase();
	}

	/**
	 * 设置单据编号
	 * 
	 * @param bankStates
	 */
	public static void setBillNo(DynamicObject[] bankStates) {
		if (bankStates == null || bankStates.length == 0) {
			return;
		}
		// 通过编码规则生成单号
		List<String> numbers = generateBillNos(Arrays.stream(bankStates).collect(Collectors.toList()));
		
		// The loop stops at the shorter of the two lengths, so if fewer numbers come back, the
		// remaining statements keep no billno.
		for (int i = 0; i < bankStates.length && i < numbers.size(); i++) {
			bankStates[i].set("billno", numbers.get(i));
		}
	}

	public static void setBillNo(List<DynamicObject> bankStates) {
		if (bankStates == null || bankStates.size() == 0) {
			return;
		}
		List<String> numbers = generateBillNos(bankStates);
		
		for (int i = 0; i < bankStates.size(); i++) {
			bankStates.get(i).set("billno", numbers.get(i));
		}
	}

	/**
	 * 生成单据编码
	 * 
	 * @return
	 */
	public static List<String> generateBillNos(List<DynamicObject> bankStates) {
		if (bankStates == null || bankStates.size() == 0) {
			return new ArrayList<>();
		}
		// 通过编码规则生成单号
		List<String> numbers = CodeRuleServiceHelper.getNumbers("cas_bankstatement", bankStates);

		return numbers;
	}
	
	/**
	 * 设置银行流水顺序号
	 * @param bankStatements
	 */
	public static void setSeqNo(DynamicObject[] bankStatements) {
		if (bankStatements == null || bankStatements.length == 0) {
			return;
		}
		// Sorting by bizdate numbers the batch in date order. Items with equal dates keep their
		// input order, because sorting an ordered stream is stable.
		List<DynamicObject> sortedDys = Arrays.stream(bankStatements)
				.sorted(Comparator.comparing(item -> item.getDate("bizdate"))).collect(Collectors.toList());
		//获取已有流水中对应日期的最大顺序号
		Map<Date, Long> existDateMaxSeqNo = getDateMaxSeqNo(sortedDys);
		for (DynamicObject bill : sortedDys) {
			Date date = bill.getDate("bizdate");
			Long seq = existDateMaxSeqNo.get(date);
			// Example: if the stored maximum sortno for a date is 5, two new items on that date
			// get 6 and then 7. A date with no stored rows starts from 0, so its first item gets
			// 1. Writing seq back lets the next item on the same date continue from it.
			bill.set("sortno", ++seq);
			
			existDateMaxSeqNo.put(date, seq);
		}
	}

	/**
	 * 根据条件查询前一条流水
	 * @param accountId
	 * @param currencyId
	 * @return
	 */
	public static BigDecimal getLastBankStatement(Long accountId, Long currencyId, Date endDate) {
		// An account or currency id of 0 gives a zero balance without querying.
		if (accountId.compareTo(0L) == 0 || currencyId.compareTo(0L) == 0) {
			return new BigDecimal(0);
		}
		QFilter[] filters = new QFilter[] { new QFilter("accountbank", "=", accountId),
				new QFilter("currency", "=", currencyId),
				new QFilter("bizdate", "<=", endDate) };

		String selectField = String.format("%1$s,%2$s,%3$s", "sortno", "sequencenumber",
				"balanceamt");
		// Newest bizdate first, then the highest sortno, sequencenumber and id. The one row loaded
		// is the latest statement on or before endDate, and with none the balance is 0.
		String orderBy = String.format("%1$s desc,%2$s desc,%3$s desc,id desc", "bizdate",
				"sortno", "sequencenumber");
		// 获取之前最后一条流水
		DynamicObject[] dataObjs = BusinessDataServiceHelper.load("cas_bankstatement", selectField, filters, orderBy, 1);
		if (dataObjs == null || dataObjs.length == 0) {
			return new BigDecimal(0);
		}
		return dataObjs[0].getBigDecimal("balanceamt");
	}
	
	/**
	 * 获取批量数据中各日期在已有流水中的最大流水号
	 * 
	 * @param dataEntities
	 * @return
	 */
	private static Map<Date, Long> getDateMaxSeqNo(List<DynamicObject> dataEntities) {
		Map<Date, Long> dateMaxSeq = new HashMap<Date, Long>();
		if (dataEntities == null || dataEntities.size() == 0) {
			return dateMaxSeq;
		}

		// Account and currency come only from the first item, so the whole batch is looked up
		// under that one account and currency. With no account on the first item, the map is
		// empty.
		if (dataEntities.get(0).get("accountbank") == null) {
			return dateMaxSeq;
		}
		
		Object accountBank = ((DynamicObject) dataEntities.get(0).get("accountbank")).getPkValue();
		Object currency = ((DynamicObject) dataEntities.get(0).get("currency")).getPkValue();
		// Grouping by bizdate is used only to collect the distinct dates.
		Set<Date> dateSet = dataEntities.stream()
				.collect(Collectors.groupingBy(item -> item.getDate("bizdate"))).keySet();
		dateMaxSeq.putAll(BankStatementHelper.getDateMaxSeqNo(accountBank, currency, dateSet));

		return dateMaxSeq;
	}

	/**
	 * 获取已有流水中最大的日期流水对应的序号
	 * 
	 * @param accountBank
	 * @param currency
	 * @param dateSet
	 * @return
	 */
	private static Map<Date, Long> getDateMaxSeqNo(Object accountBank, Object currency, Set<Date> dateSet) {
		Map<Date, Long> dateMaxSeq = new HashMap<Date, Long>();
		if (CasHelper.isEmpty(accountBank) || CasHelper.isEmpty(currency) || CasHelper.isEmpty(dateSet)
				|| dateSet.size() == 0) {
			return dateMaxSeq;
		}
		
		String selectFields = String.format("%1$s,%2$s", "bizdate", "sortno");
		// One query per distinct date, sorted by sortno descending and limited to one row. Dates
		// with no stored statement map to 0.
		for (Date d : dateSet) {
			QFilter[] filters = new QFilter[] {
					new QFilter("accountbank", "=", accountBank),
					new QFilter("currency", "=", currency),
					new QFilter("bizdate", "=", d) };
			
			String orderBy = String.format("%1$s desc", "sortno");

			DynamicObjectCollection ds = QueryServiceHelper.query("cas_bankstatement", selectFields, filters, orderBy,
					1);
			if (ds != null && ds.size() > 0) {
				dateMaxSeq.put(d, ds.get(0).getLong("sortno"));
			} else {
				dateMaxSeq.put(d, 0L);
			}
		}

		return dateMaxSeq;
	}
}
