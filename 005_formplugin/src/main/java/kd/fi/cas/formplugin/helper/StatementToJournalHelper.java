/*
 * Translates list filter conditions between the bank statement page and the bank journal page,
 * using field-to-field mappings loaded from cached cas_statement_journal rows. getMappingQFilters
 * and getMappingFastQFilters pick a direction from the page code, load the mapping through
 * getMapping, and rewrite each QFilter's property in place. Properties with no mapping are masked.
 * The amount property has no single counterpart, so it becomes debitamount, creditamount or both,
 * depending on the path taken. The remaining methods serialize, copy and combine filter lists for
 * form events.
 */
package kd.fi.cas.formplugin.helper;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ConfigurationUtil;
import kd.fi.cas.util.EmptyUtil;

@SuppressWarnings("unchecked")
public class StatementToJournalHelper {

	private static final String FORM_ID = "cas_statement_journal";
	private static final String ENTITY_JOURNAL = "journal";
	private static final String PROPERTY_AMOUNT = "amount";
	private static final String MAPPED_DEBIT_AMOUNT = "debitamount";
	private static final String MAPPED_CREDIT_AMOUNT = "creditamount";

	/**
	 * 条件过滤映射
	 *
	 * @param qFilters     所需映射条件
	 * @param loadPageCode 加载界面code,journal是银行对账流水界面,其他不是
	 * @return
	 */
	public static List<QFilter> getMappingQFilters(List<QFilter> qFilters, String loadPageCode) {

		// A null or empty list or a null page code gives a fresh empty list rather than the input.
		if (Objects.isNull(qFilters) || qFilters.isEmpty()
				|| Objects.isNull(loadPageCode)) {
			return new ArrayList<>(16);
		}

		//区分反向映射

		Map<String, String> map = ENTITY_JOURNAL.equals(loadPageCode) ? getFilterToJournalMap() :
				getFilterToStatementMap();

		// With no mapping rows, the caller gets an empty list, so every condition is dropped
		// rather than passed through unmapped.
		if (map.isEmpty()) {
			return new ArrayList<>(16);
		}

		//获取是否启用or查询的配置
		String enableQueryOr = ConfigurationUtil.getString("orquery.enable");
		//如果金额不可以跨屬性筛选，那就不走特殊处理，改为直接参照数据库
		if ("true".equals(enableQueryOr)) {
			// When OR queries are enabled, the same list is rewritten in place and returned, and
			// amount maps only to debitamount.
			toDBAmountFilters(qFilters, map);
			return qFilters;
		}

		// Keyed by toString, so amount conditions with identical text are kept once.
		Map<String, QFilter> amountFilters = new HashMap<>(16);

		if (EmptyUtil.isNoEmpty(qFilters)) {
			for (QFilter qFilter : qFilters) {
				if (EmptyUtil.isNoEmpty(qFilter)
						&& PROPERTY_AMOUNT.equals(qFilter.getProperty())) {
					amountFilters.put(qFilter.toString(), qFilter);
				}
			}
		}

		// Amount conditions are taken out before mapping so replaceProperty does not turn them
		// into debit-or-credit nests; they are rebuilt below as one combined condition, appended
		// at the end.
		qFilters.removeAll(amountFilters.values());
		qFilters.forEach(qFilter -> replaceProperty(qFilter, map));
		// For example, a single "amount > 100" becomes (debitamount != 0 and debitamount > 100) or
		// (creditamount != 0 and creditamount > 100), so a row matches on whichever side actually
		// carries the amount.
		QFilter dAmountFilter = new QFilter(MAPPED_DEBIT_AMOUNT, "!=",
				BigDecimal.ZERO);
		QFilter rAmountFilter = new QFilter(MAPPED_CREDIT_AMOUNT, "!=",
				BigDecimal.ZERO);
		//筛选条件拆分替换filter为对应映射后的,filter取值会从界面上一个条件变成另外一个,故保持条件个数不变
		for (QFilter amountFilter : amountFilters.values()) {
			QFilter thisDAmountFilter = amountFilter.copy();
			thisDAmountFilter.__setProperty(MAPPED_DEBIT_AMOUNT);
			dAmountFilter = dAmountFilter.and(thisDAmountFilter);
			QFilter thisRAmountFilter = amountFilter.copy();
			thisRAmountFilter.__setProperty(MAPPED_CREDIT_AMOUNT);
			rAmountFilter = rAmountFilter.and(thisRAmountFilter);
		}
		if (dAmountFilter != null && rAmountFilter != null) {
			qFilters.add(dAmountFilter.or(rAmountFilter));
		}
		return qFilters;
	}

	/**
	 * Mutates the given filters in place and returns nothing; null or empty input leaves them
	 * untouched.
	 */
	public static void toDBAmountFilters(List<QFilter> qFilters, Map<String,String> map){
		if(qFilters == null || qFilters.isEmpty()){
			return;
		}
		if(map == null){
			return;
		}
		// The copy into a ConcurrentHashMap requires the mapping to hold no null keys or values;
		// getMapping only puts non-null pairs.
		Map<String, String> concurrentMap = new ConcurrentHashMap<>(map);

		qFilters.forEach(qFilter -> processQFilter(qFilter, concurrentMap));
	}

	/**
	 * Maps the top-level property, then each nest returned by getNests(true), through
	 * processNestedFilter.
	 */
	private static void processQFilter(QFilter qFilter, Map<String, String> map) {
		if (PROPERTY_AMOUNT.equals(qFilter.getProperty())) {
			qFilter.__setProperty(MAPPED_DEBIT_AMOUNT);
		} else {
			String mappedProperty = map.get(qFilter.getProperty());

			if (mappedProperty != null) {
				qFilter.__setProperty(mappedProperty);
			} else {
				// Masking keeps an unmapped condition in the list without it naming a field that
				// the target page lacks.
				qFilter.maskCurrent();
			}
		}
		List<QFilter.QFilterNest> qFilterNests = qFilter.getNests(true);
		qFilterNests.forEach(qFilterNest -> processNestedFilter(qFilterNest.getFilter(), map));
	}

	public static void processNestedFilter(QFilter nestedFilter, Map<String, String> map) {
		String property = nestedFilter.getProperty();

		// A nest already on debitamount is left as is, so it is not looked up in the map and
		// masked.
		if (!MAPPED_DEBIT_AMOUNT.equals(property)) {
			if (PROPERTY_AMOUNT.equals(property)) {
				nestedFilter.__setProperty(MAPPED_DEBIT_AMOUNT);
			} else {
				String mappedProperty = map.get(property);
				if (mappedProperty != null) {
					nestedFilter.__setProperty(mappedProperty);
				} else {
					nestedFilter.maskCurrent();
				}
			}
		}
	}

	/**
	 * Captures value and compare operator before any change, because handleAmountProperty reuses
	 * them for the credit-side nest.
	 */
	private static void replaceProperty(QFilter qFilter, Map<String, String> map) {
		String property = qFilter.getProperty();
		Object value = qFilter.getValue();
		String cp = qFilter.getCP();
		if (!PROPERTY_AMOUNT.equals(property)) {
			String mappedProperty = map.get(property);
			if (EmptyUtil.isNoEmpty(mappedProperty)) {
				qFilter.__setProperty(mappedProperty);
			} else {
				qFilter.maskCurrent();
			}
		} else {
			handleAmountProperty(qFilter, cp, value);
		}
		// Nests are read after handleAmountProperty has run, so they include the new creditamount
		// nest, which replacePropertyInNest must skip.
		List<QFilter.QFilterNest> qFilterNests = qFilter.getNests(true);
		qFilterNests.forEach(nest -> replacePropertyInNest(nest, map));
	}

	/**
	 * Turns "amount >= 50" into "debitamount >= 50 OR creditamount >= 50" by adding the credit
	 * comparison as the first nest.
	 */
	private static void handleAmountProperty(QFilter qFilter, String cp, Object value) {
		qFilter.__setProperty(MAPPED_DEBIT_AMOUNT);
		qFilter.addFirstNest(new QFilter(MAPPED_CREDIT_AMOUNT, cp, value), "OR");
	}

	private static void replacePropertyInNest(QFilter.QFilterNest qFilterNest, Map<String, String> map) {
		QFilter nestedFilter = qFilterNest.getFilter();
		String property = nestedFilter.getProperty();
		// Already mapped debit or credit properties are skipped; otherwise the credit nest added
		// for amount would be looked up, find no mapping and be masked.
		if (!MAPPED_DEBIT_AMOUNT.equals(property) && !MAPPED_CREDIT_AMOUNT.equals(property)) {
			if (PROPERTY_AMOUNT.equals(property)) {
				handleAmountProperty(nestedFilter, nestedFilter.getCP(), nestedFilter.getValue());
			} else {
				String mappedProperty = map.get(property);
				if (mappedProperty != null) {
					nestedFilter.__setProperty(mappedProperty);
				} else {
					nestedFilter.maskCurrent();
				}
			}
		}
	}

	/**
	 * 条件过滤映射,用于快速筛选只需要替换映射属性即可
	 *
	 * @param qFilters
	 * @param loadPageCode
	 * @return
	 */
	public static List<QFilter> getMappingFastQFilters(List<QFilter> qFilters, String loadPageCode) {
		// The mapping is loaded before the empty checks, so it is read from cache even for an
		// empty filter list.
		Map<String, String> map = ENTITY_JOURNAL.equals(loadPageCode) ? getFilterToJournalMap() :
				getFilterToStatementMap();
		//为空直接返回
		if (EmptyUtil.isEmpty(qFilters) || EmptyUtil.isEmpty(map)) {
			return new ArrayList<>(16);
		}
		//遍历QFilter将指定字段改为映射字段
		qFilters.forEach(qFilter -> {
			// A fast filter left blank has property "1" and a value of field names, then '#', then
			// the search text.
			if (qFilter.getProperty().equals("1")) {//特殊操作，fastfilter如果不填筛选值，属性是1，值是1#
				String value = (String) qFilter.getValue();
				// The limit of -1 keeps a trailing empty search text, so strings[1] exists
				// whenever the value contains '#'.
				String[] strings = value.split("#", -1);
				//简单剔除，如果筛选字段不对，去掉这个字段
				String[] StringProp = strings[0].trim().split(",");
				// Example with map {a→ja}: value "a,b#x" first loses "b" as unknown, giving
				// "a,#x". The loop below then renames "a", giving "ja,#x".
				for (String s : StringProp) {//去掉不存在的字段
					if (!map.containsKey(s) || map.get(s) == null) {
						strings[0] = strings[0].replace(s, "");
					}
				}
				map.entrySet().forEach(entry -> {
					String filterProperty = entry.getKey();
					String mappingProperty = entry.getValue();
					strings[0] = strings[0].replace(filterProperty, mappingProperty);
				});
				qFilter.__setValue(strings[0] + "#" + strings[1]);
			} else {
				String mappedProperty = map.get(qFilter.getProperty());
				// Unmapped properties are masked instead of being given a null property.
				if (mappedProperty != null) {
					qFilter.__setProperty(mappedProperty);
				} else {
					qFilter.maskCurrent();
				}
				// Nested conditions go through the same debit/credit-aware renaming as the full
				// filter path.
				List<QFilter.QFilterNest> qFilterNests = qFilter.getNests(true);
				qFilterNests.forEach(nest -> replacePropertyInNest(nest, map));
			}
		});

		return qFilters;
	}

	/**
	 * 获取银行对账单映射银行对账流水字段关系
	 *
	 * @return
	 */
	private static Map<String, String> getFilterToJournalMap() {
		return getMapping("filterfiled,journalfiled", new QFilter[]{QFilter.isNotNull("journalfiled")});
	}

	/**
	 * 获取银行对账流水映射银行对账单字段关系
	 *
	 * @return
	 */
	private static Map<String, String> getFilterToStatementMap() {
		return getMapping("filterfiled,statementfiled",
				new QFilter[]{QFilter.isNotNull("statementfiled")});
	}

	/**
	 * 获取指定字段过滤条件映射关系
	 *
	 * @param fields
	 * @param filters
	 * @return
	 */
	private static Map<String, String> getMapping(String fields, QFilter[] filters) {
		// Rows come from the page cache for the mapping form. Only those whose target column is
		// not null are requested, and a later row with the same filter field replaces an earlier
		// one.
		Map<String, String> mapping = new HashMap<>(16);
		Map<Object, DynamicObject> dataFromCache = BusinessDataServiceHelper
				.loadFromCache(FORM_ID, fields, filters);
		if (dataFromCache == null || dataFromCache.isEmpty()) {
			return mapping;
		}
		dataFromCache.forEach((key, value) -> {
			if (value == null) {
				return;
			}
			String filterField = value.getString("filterfiled");
			// The target column name is the second entry of the fields string, so one method
			// serves both directions.
			String targetField = value.getString(fields.split(",")[1].trim());
			if (filterField != null && targetField != null) {
				mapping.put(filterField, targetField);
			}
		});

		return mapping;
	}

	/**
	 * 将条件列表转换为字符串
	 *
	 * @param qFilters
	 * @return
	 */
	public static String qFilersToString(List<QFilter> qFilters) {
		// Each filter is stored as its serialized string inside a JSON array; a null or empty list
		// becomes the empty string.
		if (!EmptyUtil.isEmpty(qFilters)) {
			List<String> qFilterStrList = new ArrayList<>(qFilters.size());
			for (QFilter tQFilter : qFilters) {
				qFilterStrList.add(tQFilter.toSerializedString());
			}
			return JSON.toJSONString(qFilterStrList);
		}
		return "";
	}

	/**
	 * 将字符串转换为条件列表
	 *
	 * @param qFilterStr
	 * @return
	 */
	public static List<QFilter> qFilersFromString(String qFilterStr) {
		if (!EmptyUtil.isEmpty(qFilterStr)) {
			// Inverse of qFilersToString, so it expects a JSON array of serialized QFilter
			// strings.
			List<String> qFilterStrList = JSON.parseArray(qFilterStr, String.class);
			List<QFilter> qFilters = new ArrayList<>(qFilterStrList.size());
			for (String tQFilterStr : qFilterStrList) {
				qFilters.add(QFilter.fromSerializedString(tQFilterStr));
			}
			return qFilters;
		}
		return new ArrayList<>(0);
	}

	/*
	 * 用于合并条件列表中条件,供界面事件使用
	 */
	public static QFilter qFilterAddListFilters(QFilter qFilter, List<QFilter> qFilters) {
		// When either side is empty, the first argument is returned unchanged, possibly null.
		if (EmptyUtil.isEmpty(qFilters) || EmptyUtil.isEmpty(qFilter)) {
			return qFilter;
		}
		for (QFilter f : qFilters) {
			qFilter = qFilter.and(f);
		}
		return qFilter;

	}

	/**
	 * 复制过滤条件
	 *
	 * @return
	 */
	public static List<QFilter> copyListQFilters(List<QFilter> qFilters) {
		if (EmptyUtil.isEmpty(qFilters)) {
			return new ArrayList<>(16);
		}
		// Each element is copied, so later in-place property rewrites do not touch the caller's
		// filters.
		List<QFilter> updateQFilters = new ArrayList<>(qFilters.size());
		for (QFilter qFilter : qFilters) {
			updateQFilters.add(qFilter.copy());
		}
		return updateQFilters;
	}

	/*
	 * 将列表中的条件合并到首个条件上，首个条件会从传入的列表中移除
	 */
	public static QFilter getFilterByList(List<QFilter> stateQFilters) {
		if (EmptyUtil.isEmpty(stateQFilters)) {
			return null;
		}
		QFilter qFilter = stateQFilters.get(0);
		if (stateQFilters.size() == 1) {
			return qFilter;
		}
		// With two or more filters, this removes the first element from the caller's list; a
		// one-element list is returned unchanged.
		stateQFilters.remove(qFilter);
		for (QFilter stateQFilter : stateQFilters) {
			qFilter.and(stateQFilter);
		}
		return qFilter;
	}
}
