/*
 * Runs automatic bank reconciliation for a list of request maps that carry org, accountbank,
 * currency, bizdate, bizdateend, unreachdata and id, processing them in batches on worker threads.
 * For each request, getMatchData loads the enabled reconciliation rule entries for the org, or
 * those of the base org as a fallback. It parses each entry's JSON match plan into a CompareRule
 * group and gathers the fields those rules reference. Unchecked, valid bank statements become the
 * source rows and bank journals the target rows, each flattened into string maps with dates
 * written as yyyy-MM-dd. CompareEngine then applies BankAutoMatchStrategy, and the outcome is
 * wrapped in a CheckResult carrying the request's id and dates.
 */
package kd.fi.cas.business.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.compare.BankAutoMatchStrategy;
import kd.fi.cas.compare.CompareEngine;
import kd.fi.cas.compare.concurrent.MultiThreadOperationExecutor;
import kd.fi.cas.compare.data.CompareRule;
import kd.fi.cas.compare.data.CompareRuleGroup;
import kd.fi.cas.compare.result.CompareResult;
import kd.fi.cas.dao.CheckMatch;
import kd.fi.cas.dao.MatchData;
import kd.fi.cas.enums.MatchPlanEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.DateUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 银行自动对账Helper类
 *
 */
public class BankAutoMatchCheckHelper {

	/**
	 * Organization whose rules are used when the request's own org has no enabled reconciliation
	 * rule.
	 */
	private static final Long BASE_ORGID = 100000000000000001L;

	/**
	 * 日志
	 */
	private static final Log logger = LogFactory.getLog(BankAutoMatchCheckHelper.class);

	public static List<CheckResult> autoMatchCal(List<Map<String, Object>> dataMap) {
		//多线程分批计算
		MultiThreadOperationExecutor executor = new MultiThreadOperationExecutor();
		// The input is copied before it is handed to the executor; each batch turns its request
		// maps into CheckResults and drops nulls, so requests without rules, statements or
		// journals yield no result.
		List<CheckResult> resultList = executor.doBatchOperation(new ArrayList<>(dataMap), 4, dataList -> {
			List<CheckResult> results = new ArrayList<>();
			for (Object map : dataList) {
				CheckResult result = calForThread(map);
				if(result != null) {
					results.add(result);
				}
			}
			return results;
		});
		return resultList;
	}

	@SuppressWarnings("unchecked")
	private static CheckResult calForThread(Object map) {
		if (map == null){
			return null;
		}
		// The executor hands elements over as Object, so the request map is cast back here.
		Map<String, Object> dataMap = (Map<String, Object>) map;
		MatchData matchData = getMatchData(dataMap);
		if(matchData == null || matchData.getSrcDataList() == null
				|| matchData.getTarDataList() == null) {
			return null;
		}
		CompareEngine engine = new CompareEngine(matchData.getSrcDataList(), matchData.getTarDataList());
		BankAutoMatchStrategy strategy = new BankAutoMatchStrategy(matchData.getCompareRuleGroupList(), true);
		List<CompareResult> resultList = engine.compare(strategy);
		CheckResult result = new CheckResult();
		result.setId((Long)dataMap.get("id"));
		// This is the header id of the first rule row, not the id of the rule entry that matched.
		result.setRuleId((Long)matchData.getRuleId());
		result.setCompareResults(resultList);
		result.setBizData((Date)dataMap.get("bizdate"));
		result.setBizDataEnd((Date)dataMap.get("bizdateend"));
		// A request without an unreachdata key yields a null flag here.
		result.setUnReachData((Boolean)dataMap.get("unreachdata"));
		return result;
	}

	/**
	 * 静态匹配字段，不含表达式
	 */
	private static final String[] staticMatchField = new String[] { "id", "entryentity.id",
			"entryentity.e_rulesname", "entryentity.e_datafilterdesc_real_TAG"};

	/**
	 * Returns null when no enabled rule exists for the org or the fallback org, when no statements
	 * match, or when no journals match.
	 */
	private static MatchData getMatchData(Map<String, Object> dataMap) {
		//查询业务组织方案，没有则用默认
		QFilter smartListFilter = new QFilter("enable", "=", "1")
				.and(new QFilter("orgfield", "=", dataMap.get("org")));
		String[] matchField = staticMatchField;
		// One row comes back per rule entry, ordered by entry seq, so row 0 is the first entry of
		// the rule used for logging and for the rule id.
		DynamicObjectCollection smartmatchDCs = QueryServiceHelper.query("cas_reconciliationrule",
				String.join(",", matchField), new QFilter[] { smartListFilter }, "entryentity.seq");
		if (smartmatchDCs == null || smartmatchDCs.size() <= 0) {
			smartListFilter = new QFilter("enable", "=", "1")
					.and(new QFilter("orgfield", "=", BankAutoMatchCheckHelper.BASE_ORGID));
			smartmatchDCs = QueryServiceHelper.query("cas_reconciliationrule", String.join(",", matchField),
					new QFilter[] { smartListFilter }, "entryentity.seq");
		}
		if (smartmatchDCs == null || smartmatchDCs.size() <= 0) {
			return null;
		}

		logger.info("=======使用对账匹配规则名称："+smartmatchDCs.get(0).getString("entryentity.e_rulesname"));
		//对账单匹配字段
		Set<String> detailFields = new HashSet<>();
		Set<String> bizFields = new HashSet<>();
		List<CompareRuleGroup> compareRuleGroupList = new ArrayList<>(10);
		for (DynamicObject smartmatchDC : smartmatchDCs) {
			// The tag holds a JSON array of match conditions; an entry with empty text contributes
			// no rule group.
			String matchplan = smartmatchDC.getString("entryentity.e_datafilterdesc_real_TAG");
			Long entryRuleId = smartmatchDC.getLong("entryentity.id");
			if (!CasHelper.isEmpty(matchplan)) {
				//解析该组规则
				JSONArray matchplanArr = (JSONArray) JSONObject.parse(matchplan);
				List<CheckMatch> matches = matchplanArr.toJavaList(CheckMatch.class);

				List<CompareRule> rules = new ArrayList<>(matches.size());
				for (CheckMatch sm : matches) {
					// Each condition pairs a statement field with a journal field; the sets decide
					// which columns are queried below, and repeated fields collapse to one.
					detailFields.add(sm.getBankstatement());
					bizFields.add(sm.getBankjournal());
					rules.add(transRule(sm));
				}
				CompareRuleGroup compareRuleGroup = new CompareRuleGroup();
				compareRuleGroup.setCompareRuleList(rules);
				compareRuleGroup.setRuleId(entryRuleId);
				compareRuleGroupList.add(compareRuleGroup);
			}
		}
		//补充id及银行对账标识字段
		bizFields.add("id");
		// id is always loaded on both sides, and bankcheckflag_tag is added on the journal side so
		// the bankcheckflag branch below can read it.
		detailFields.add("id");
		bizFields.add("bankcheckflag_tag");
		logger.info("=======对账单匹配字段：{},日记账匹配字段：{}", String.join(",", detailFields), String.join(",", bizFields));

		//源数据
		List<Map<String, Object>> srcDataList = new ArrayList<>();
		// Source rows are bank statements with isbank = 1, filtered on bizdate by getQfilter.
		DynamicObjectCollection statems = QueryServiceHelper.query("cas_bankstatement",
				String.join(",", detailFields),
				new QFilter[] { getQfilter(dataMap, "bizdate"),new QFilter("isbank", "=", "1") });
		if (statems == null || statems.size() == 0) {
			return null;
		}
		// Date-typed columns are written as yyyy-MM-dd, so their time part is dropped before
		// comparison; a null date becomes an empty string.
		Set<String> StatmDateFields = getDateFields("cas_bankstatement");
		List<String> ids = new ArrayList<>();
		statems.forEach(state -> {
			Map<String, Object> srcDataMap = new HashMap<>(detailFields.size());
			for (String detailField : detailFields) {
				String value = "";
				if (StatmDateFields.contains(detailField)) {
					Date date = state.getDate(detailField);
					if(date == null) {
						value = "";
					}else {
						value = DateUtils.formatString(date, "yyyy-MM-dd");
					}
				} else if (getNoNullColunm().contains(detailField) && CasHelper.isEmpty(state.getString(detailField))) {
					value = "statm";
				} else {
					// Any other field is trimmed; a blank value stays an empty string.
					if (StringUtils.isNotBlank(state.getString(detailField))) {
						value = state.getString(detailField).trim();
					}
				}
				srcDataMap.put(detailField, value);
			}
			// The collected ids are used only in the log line below.
			ids.add(state.getString("id"));
			srcDataList.add(srcDataMap);
		});
		logger.info("=======对账单ID:" + String.join(",", ids));

		//目标数据
		List<Map<String, Object>> tarDataList = new ArrayList<>();
		// Target rows are bank journals filtered on bookdate; getQfilter also restricts them to
		// the org unless the account is an authority account for it.
		DynamicObjectCollection journals = QueryServiceHelper.query("cas_bankjournal",
				String.join(",", bizFields),
					new QFilter[]{getQfilter(dataMap, "bookdate")});
		if (journals == null || journals.size() == 0) return null;
		Set<String> journalDateFields = getDateFields("cas_bankjournal");
		// The same list is reused to log the journal ids.
		ids.clear();
		journals.forEach(journal -> {
			Map<String, Object> recBillMap = new HashMap<>(bizFields.size());
			for (String bizField : bizFields) {
				String value = "";
				if (journalDateFields.contains(bizField)) {
					Date date = journal.getDate(bizField);
					if(date == null) {
						value = "";
					}else {
						value = DateUtils.formatString(date, "yyyy-MM-dd");
					}
				} else if (getNoNullColunm().contains(bizField) && CasHelper.isEmpty(journal.getString(bizField))) {
					value = "journal";
				} else {
					logger.info("=======对账单bizField:{},String bizField:{}", bizField,journal.getString(bizField));
					// For bankcheckflag, the value comes from bankcheckflag_tag rather than from
					// the field itself.
					if ("bankcheckflag".equals(bizField)) {
						value = journal.getString("bankcheckflag_tag").trim();
					} else if (StringUtils.isNotBlank(journal.getString(bizField))) {
						value = journal.getString(bizField).trim();
					}

				}
				recBillMap.put(bizField, value);
			}
			ids.add(journal.getString("id"));
			tarDataList.add(recBillMap);
		});
		logger.info("=======日记账ID:" + String.join(",", ids));
		MatchData md = new MatchData();
		md.setRuleId(smartmatchDCs.get(0).getLong("id"));
		md.setCompareRuleGroupList(compareRuleGroupList);
		md.setSrcDataList(srcDataList);
		md.setTarDataList(tarDataList);
		return md;
	}

	/**
	 * Collects the full names of filter fields whose property is a date, time, date-time,
	 * modify-date or create-date type; the match loops use these names to choose day formatting.
	 */
	private static Set<String> getDateFields(String entryName) {
		Set<String> dateFields = new HashSet<>();
		MainEntityType transEntityType = EntityMetadataCache.getDataEntityType(entryName);
		EntityTypeUtil transEntityTypeUtil = new EntityTypeUtil();
		List<FilterField> transFields = transEntityTypeUtil.getFilterFields(transEntityType);
		for (FilterField transField : transFields) {
			IDataEntityProperty fieldProp = transField.getFieldProp();
			if (fieldProp instanceof DateProp || fieldProp instanceof TimeProp || fieldProp instanceof DateTimeProp
					|| fieldProp instanceof ModifyDateProp || fieldProp instanceof CreateDateProp) {
				dateFields.add(transField.getFullFieldName());
			}
		}
		return dateFields;
	}

	/**
	 * 根据条件构建对账单或日记账的查询过滤条件
	 * @param dataMap 查询条件的集合
	 * @param dateColunm 日期字段，bookdate 为日记账（cas_bankjournal表）的日期字段
	 */
	private static QFilter getQfilter(Map<String, Object> dataMap, String dateColunm){
		// Both sides share these conditions: same account and currency, not yet checked, and
		// valid.
		QFilter filter = new QFilter("accountbank", "=", dataMap.get("accountbank"))
				.and("currency", "=", dataMap.get("currency"))
				.and("ischeck", "=", "0")
				.and("isvalid", "=", "1");
		Object unreachdata = dataMap.get("unreachdata");
		// Only the journal side, which passes bookdate, can add an org condition.
		if ("bookdate".equals(dateColunm)) {
			//查询银行账户
			DynamicObject accountBank = AccountBankHelper.getAccountBankById(((Long)dataMap.get("accountbank")).longValue());
			boolean authorityAccount = AccountBankHelper.isAuthorityAccount(accountBank, (Long)dataMap.get("org"));
			//默认账户对账单和日记账组织应一致
			if (!authorityAccount) {
				filter.and("org", "=", dataMap.get("org"));
			}
		}
		//未勾选未达数据时按起始日期过滤
		if (CasHelper.isNotEmpty(unreachdata) && !(boolean)unreachdata && dataMap.get("bizdate") != null) {
			filter.and(dateColunm, ">=", dataMap.get("bizdate"));
		}
		if(dataMap.get("bizdateend") != null) {
			filter.and(dateColunm, "<=", dataMap.get("bizdateend"));
		}
		return filter;
	}

	/**
	 * Turns one parsed match condition into a CompareRule that pairs a statement field (source)
	 * with a journal field (target) under a symbol chosen by transSymbol.
	 */
	private static CompareRule transRule(CheckMatch sm){
		CompareRule r = new CompareRule();
		r.setSymbol(transSymbol(sm.getCondition()));
		if(CasHelper.isNotEmpty(sm.getNum())){
			// num is parsed as an integer, so a non-numeric value throws NumberFormatException.
			r.setExtraVal(Integer.valueOf(sm.getNum()));
		}
		//去匹配银行流水的摘要是否把对账单摘要包含在流水摘要里面
		if (MatchPlanEnum.CONTAIN.getValue().equals(sm.getCondition())) {
			// For a contain condition, the comma replaces any value taken from num.
			r.setExtraVal(",");
		}
		if(StringUtils.isNotBlank(sm.getIsnullmatch())){
			// Any non-blank value other than "true" sets the flag to false.
			r.setNullMatch(sm.getIsnullmatch().equals("true") ? Boolean.TRUE:Boolean.FALSE);
		}
		if(StringUtils.isNotBlank(sm.getIsallnullmatch())){
			r.setAllNullMatch(sm.getIsallnullmatch().equals("true") ? Boolean.TRUE:Boolean.FALSE);
		}else{
			// Example: isnullmatch "true" with a blank isallnullmatch sets allNullMatch to true; a
			// non-blank isallnullmatch is always used as given.
			if("true".equals(sm.getIsnullmatch())){
				//当都为空都匹配上时
				r.setAllNullMatch(true);
			}
		}
		r.setPropNameSrc(sm.getBankstatement());
		r.setPropNameTgt(sm.getBankjournal());
		// For string matches the extra value becomes a direction flag and overwrites any num
		// value: 1 for LIKE, -1 for LIKERIGHT, and 0 for LIKEBOTH.
		if (CompareRule.Symbol.STR_MATCH == r.getSymbol()){
			//创建字段规则-银行流水的摘要是否被包含在对账单的摘要里面
			if (MatchPlanEnum.LIKE.getValue().equals(sm.getCondition())){
				r.setExtraVal(1);
			} else if (MatchPlanEnum.LIKERIGHT.getValue().equals(sm.getCondition())){
				r.setExtraVal(-1);
			} else
				r.setExtraVal(0);
		}
		return r;

	}

	/**
	 * DIFF maps to DATE_DIFF; the three like conditions map to STR_MATCH; CONTAIN maps to
	 * CONTAINS; anything else, null included, maps to EQUALS.
	 */
	private static CompareRule.Symbol transSymbol(String relation){
		if(MatchPlanEnum.DIFF.getValue().equals(relation)){
			return CompareRule.Symbol.DATE_DIFF;
		} else if (MatchPlanEnum.LIKE.getValue().equals(relation) || MatchPlanEnum.LIKERIGHT.getValue().equals(relation)
				|| MatchPlanEnum.LIKEBOTH.getValue().equals(relation)) {
			return CompareRule.Symbol.STR_MATCH;
		} else if (MatchPlanEnum.CONTAIN.getValue().equals(relation)) {
			return CompareRule.Symbol.CONTAINS;
		}
		else
			return CompareRule.Symbol.EQUALS;
	}

	/**
	 * Bank-check flag columns, on the statement header and on its entry, that get a side-specific
	 * placeholder when they are empty.
	 */
	private static List<String> getNoNullColunm() {
		List<String> colunms = new ArrayList<>();
		colunms.add("bankcheckflag");
		colunms.add("bankcheckentity.ebankcheckflag");
		return  colunms;
	}

	/**
	 * Uses the same filters as getMatchData to return statement ids on the left and journal ids on
	 * the right; journals are not queried when no statement matches, so the right list then stays
	 * empty.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Pair<List<Object>, List<Object>> getMatchIdList(Map<String, Object> dataMap) {
		/**
		 * 获取匹配id集合,结构为：<单据id集合,关联单据id集合>
		 */
		List<Object> orgIdList = new ArrayList<>(10);
		List<Object> tarIdList = new ArrayList<>(10);
		// 获取单据id集合
		DynamicObjectCollection statementColl = QueryServiceHelper.query("cas_bankstatement", "id",
				new QFilter[]{getQfilter(dataMap, "bizdate"),new QFilter("isbank", "=", "1")});
		if (statementColl == null || statementColl.size() == 0) {
			return Pair.of(orgIdList, tarIdList);
		}

		orgIdList = statementColl.stream().map(e -> e.get("id")).collect(Collectors.toList());
		// 获取关联单据id集合
		DynamicObjectCollection journalColl = QueryServiceHelper.query("cas_bankjournal", "id",
				new QFilter[]{getQfilter(dataMap, "bookdate")});
		if (journalColl == null || journalColl.size() == 0) {
			return Pair.of(orgIdList, tarIdList);
		}

		tarIdList = journalColl.stream().map(e -> e.get("id")).collect(Collectors.toList());

		return Pair.of(orgIdList, tarIdList);
	}
}
