/*
 * Static utilities shared by the cash module: empty and equality checks, number formatting,
 * comma-separated id lists, reading ids and the current user, and summarising an OperationResult
 * in the platform's result form. It also turns a stored CRCondition into a query filter or
 * evaluates it against one row. The methods keep no state and do not depend on each other. The
 * other helpers use isEmpty here to test org references. Several methods are marked deprecated,
 * and their docs name the replacements.
 */
package kd.fi.cas.helper;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.formula.FormulaEngine;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;

public class CasHelper {
	public CasHelper() {
	}

	public static boolean isEmpty(Object obj){
		// Delegates to EmptyUtil. A DynamicObject argument resolves to this overload, not to the
		// array overload below.
		return EmptyUtil.isEmpty(obj);
	}
	/**
	 * 判断对象o不为空
	 *
	 * @param o
	 * @return
	 * @deprecated
	 * @see EmptyUtil#isNoEmpty(Object)
	 */
	@SdkDeprecated
	public static boolean isNotEmpty(Object o) {
		return !isEmpty(o);
	}
	//浮点型数
	public static String formatDecimal(BigDecimal val, int scale){
		// Example: scale 2 formats 1234567.891 as "1,234,567.89", rounding in DecimalFormat's
		// default half-even mode.
		DecimalFormat decimalFormat = new DecimalFormat();
		decimalFormat.applyPattern(toPattern(scale));
		return decimalFormat.format(val);
	}

	// 小数格式化
	public static String toPattern(int scale)
	{
		// The fixed prefix groups the integer part in threes and forces at least one integer
		// digit. One '0' per decimal place follows, so scale 3 ends in "0.000".
		StringBuilder s = new StringBuilder(25);
		s.append("###,###,###,###,##0.");
		for (int i = 0; i < scale; i++) {
			s.append('0');
		}
		return s.toString();
	}
	public static String idListToInClause(List<Long> idList) {
		StringBuilder sb = new StringBuilder();
		// An empty list throws rather than returning an empty string.
		if (idList.size() == 0) {
			throw new IllegalArgumentException("intList.size cannot be 0!");
		} else if (idList.size() == 1) {
			sb.append(idList.get(0));
		} else {
			Iterator<Long> it = idList.iterator();
			int n = idList.size();
			// Example: [1, 2, 3] gives "1, 2, 3". The last id is appended after the loop, so there
			// is no trailing separator.
			for (int i = 0; i < n - 1; i++) {
				sb.append(it.next()).append(", ");
			}
			sb.append(it.next());
		}
		return sb.toString();
	}

	public static String idsToInClause(List<String> idList) {
		StringBuilder sb = new StringBuilder();
		if (idList.size() == 0) {
			throw new IllegalArgumentException("intList.size cannot be 0!");
		} else if (idList.size() == 1) {
			sb.append('\'');
			sb.append(idList.get(0));
			sb.append('\'');
		} else {
			Iterator<String> it = idList.iterator();
			int n = idList.size();
			for (int i = 0; i < n - 1; i++) {
				sb.append('\'');
				sb.append(it.next());
				sb.append('\'');
				// Each quoted value except the last is followed by ", " and a newline, so ["a",
				// "b"] gives 'a', then a newline, then 'b'.
				sb.append(", \n");
			}
			sb.append('\'');
			sb.append(it.next());
			sb.append('\'');
		}
		return sb.toString();

	}

	// 获取主键集合，主键为空时取0
	public static List<Long> getIdList(DynamicObject[] infos) {
		List<Long> idList = new ArrayList<Long>(infos.length);
		for (DynamicObject info : infos) {
			// A null primary key becomes 0, so the list keeps the same length and order as the
			// input.
			idList.add(info.getPkValue() == null ? 0
					: Long.parseLong(info.getPkValue().toString()));
		}
		return idList;
	}

	public static String getStackTraceMessage(Exception e) {
		return e.getMessage();
	}

	/**
	 * 判断两个对象是否相等
	 * 
	 * @param obj1
	 * @param obj2
	 * @return
	 */
	public static boolean isEquals(Object obj1, Object obj2) {
		// Two nulls are equal, and further down a null and a blank String are also treated as
		// equal.
		if (obj1 == null && obj2 == null) {
			return true;
		} else if (obj1 != null && obj2 != null) {
			// Objects of different classes never match, so Integer 1 and Long 1 are unequal.
			if (obj1.getClass().equals(obj2.getClass())) {
				if (obj1 instanceof BigDecimal) {
					// compareTo ignores scale, so 1.0 and 1.00 count as equal.
					return ((BigDecimal) obj1).compareTo((BigDecimal) obj2) == 0;
				} else if (obj1 instanceof DynamicObject) {
					// Data objects are compared by primary key only, not by their field values.
					return ((DynamicObject) obj1).getPkValue().equals(((DynamicObject) obj2).getPkValue());
				} else {
					return obj1.equals(obj2);
				}
			} else {
				return false;
			}
		} else if (obj2 == null && obj1 instanceof String) {
			return StringUtils.isBlank(obj1);
		} else if (obj1 == null && obj2 instanceof String) {
			return StringUtils.isBlank(obj2);
		}
		return false;
	}

	/**
	 * 获取数据库字段的属性名
	 * 
	 * @param field
	 * @return
	 */
	public static String removeFieldPrefix(String field) {

		// Strips everything up to and including the first dot, so "org.name" gives "name" and
		// "a.b.c" gives "b.c". A name with no dot or with a leading dot is returned unchanged.
		int index = field.indexOf('.');
		if (index > 0) {
			index++;
		} else {
			index = 0;
		}
		return field.substring(index);
	}

	/**
	 * 获取当前登录人
	 * 
	 * @return
	 */
	public static Long getCurrentUser() {
		return Long.valueOf(RequestContext.get().getUserId());
	}

	/**
	 * 获取多行数据选中的个数
	 * 
	 * @param selectedRows
	 * @return
	 */
	public static int getSelectedRowSize(ListSelectedRowCollection selectedRows) {
		Set<Long> pkIds = new HashSet<Long>();
		// Counting distinct primary keys means several selected rows of the same bill count once.
		// Each key must be a Long, or the cast fails.
		selectedRows.forEach(row -> pkIds.add((Long) row.getPrimaryKeyValue()));
		return pkIds.size();
	}

	@SdkDeprecated
	public static boolean isEmpty(DynamicObject[] objs) {
		if (objs == null || objs.length == 0)
			return true;
		return false;

	}

	/**
	 * @deprecated
	 */
	@SdkDeprecated
	public static OperateErrorInfo getOperateErrorInfo(Object pk, String meg, String title) {
		OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
		operateErrorInfo.setTitle(title);
		operateErrorInfo.setLevel(ErrorLevel.Error);
		operateErrorInfo.setPkValue(pk);
		operateErrorInfo.setMessage(meg);
		return operateErrorInfo;
	}

	public static void showOperationResultMulti(OperationResult operationResult, String operateName, IFormView view) {
		//出错信息集合
		List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();
		// Opens the bos_operationresult form modally and passes it the title, bill numbers, error
		// text and the hasMore flag as custom params.
		FormShowParameter parameters = new FormShowParameter();
		parameters.getOpenStyle().setShowType(ShowType.Modal);
		parameters.setFormId("bos_operationresult");
		parameters.setShowTitle(false);
		parameters.setCustomParam("operateName", operateName);
		HashMap<Object, Object> pkNumbers = new HashMap<>();
		// Bill numbers are passed only when at least one bill succeeded.
		if(operationResult.getSuccessPkIds() != null && !operationResult.getSuccessPkIds().isEmpty() && !operationResult.getBillNos().isEmpty()) {
			pkNumbers.putAll(operationResult.getBillNos());
		}
		parameters.setCustomParam("pkNumbers", pkNumbers);
		DataEntitySerializerOption option = new DataEntitySerializerOption();
		option.setIncludeComplexProperty(true);
		Set<Object> errorPks = new HashSet<>();
		errorInfos.forEach(info -> errorPks.add(info.getPkValue()));
		int errorCount = errorPks.size();
		// Derived from the bill count minus the distinct failed bills, and clamped at zero.
		// Several messages for one bill count as one failure.
		int successCount = operationResult.getBillCount() - errorCount;
		// Example: 2 bills with failures on 3 distinct pks give 0 succeeded and 2 failed.
		if(successCount < 0) {
			successCount = 0;
			errorCount = operationResult.getBillCount();
		}
		String title = String.format(ResManager.loadKDString("共%1$s张单据，其中成功%2$s张，失败%3$s张。",
						"RecWorkbenchPlugin_25", "fi-cas-formplugin", new Object[0]),
				operationResult.getBillCount(), successCount, errorCount);
		parameters.setCustomParam("title", title);
		StringBuilder buf = new StringBuilder();
		buf.append("<div style='overflow:auto;word-wrap:break-word;word-break:break-all;width:100%'>");
		int len = errorInfos.size();
		// Only the first five messages are included, each followed by a line break inside a
		// scrolling div. hasMore tells the form that more messages exist.
		for(int i = 0; i < 5 && i < len; i++) {
			buf.append(errorInfos.get(i).getMessage()).append("<br/>");
		}
		parameters.setCustomParam("hasMore", errorInfos.size() > 5 );
		parameters.setCustomParam("errorMsg", buf.append("</div>").toString().trim());
		view.showForm(parameters);
	}

	public static boolean isNum(String str) {
		try{
			// Anything Double.parseDouble accepts counts, including "1e3" and "NaN". A null input
			// throws inside the try, so the method returns false.
			Double.parseDouble(str);
			return true;
		} catch(Exception e) {
			return false;
		}

	}

	/**
	 * 把传入值转为Long类型
	 *
	 * @param obj
	 * @return
	 */
	public static Long getLong(Object obj) {
		// Goes through the string form, so a Long, an Integer or a numeric String all work. A null
		// becomes "null" and throws NumberFormatException.
		return Long.parseLong(String.valueOf(obj));
	}

	/**
	 * @deprecated use {@link DynamicObject#getLocaleString(String)}
	 */
	@SdkDeprecated
	public static String getLocalValue(DynamicObject obj, String prop) {
		if (obj == null || isEmpty(prop)) {
			return "";
		}
		// Falls back to the plain string value when the current-locale value is empty, and returns
		// "" rather than null.
		String localeValue = obj.getLocaleString(prop).getLocaleValue();
		if (isEmpty(localeValue)) {
			String value = obj.getString(prop);
			if (isEmpty(value)) {
				return "";
			}
			return value;
		}
		return localeValue;
	}
	/**
	 * 将关键字段内所维护的字段组装成list并且过滤掉空字符串以及字符长度为0的(例：id,number,name)
	 * @param keyFields
	 * @return
	 */
	public static List<String>getOverrideField(Object keyFields){
		List<String> fieldList = new ArrayList<String>(10);
		String fields=String.valueOf(keyFields);
		if(isNotEmpty(fields)){
			// Example: "id,,name" gives [id, name], because the empty piece between doubled commas
			// is filtered out.
			String[] field=fields.split(",");
			fieldList=Arrays.asList(field);
			fieldList=fieldList.stream().filter(StringUtils::isNotEmpty).collect(Collectors.toList());
		}
		return fieldList;
	}



	/**
	 * 对账标识超过255个字符时截取前255个字符
	 * @param bankCheckFlag
	 * @return
	 */
	public static String subFlag(String bankCheckFlag) {
		// Flags longer than 255 characters are cut to their first 255, while null and shorter
		// values pass through unchanged.
		return bankCheckFlag != null && bankCheckFlag.length() > 255 ? bankCheckFlag.substring(0, 255) : bankCheckFlag;
	}

	/**
	 * @deprecated use {@link IOperateInfo#getMessage()}
	 */
	@SdkDeprecated
	public static String getFailResultMsg(OperationResult result){
		// Starts with the result's own message, or "" if it has none, then adds each error message
		// on its own line after a CRLF.
		StringBuilder message = new StringBuilder(org.apache.commons.lang3.StringUtils.defaultString(result.getMessage(), ""));
		List<IOperateInfo> operateInfoList = result.getAllErrorOrValidateInfo();
		if(CollectionUtils.isNotEmpty(operateInfoList)){
			for(IOperateInfo info : operateInfoList){
				message.append("\r\n").append(info.getMessage());
			}
		}
		return message.toString();
	}

	public static QFilter getFilterFromTag(String entryName, String filterTag) {
		if (StringUtils.isEmpty(filterTag)) { return null; }

		// The tag holds JSON for a CRCondition. Its filter condition is built against the metadata
		// of the named entity and converted to a QFilter. An empty tag returns null.
		CRCondition condition = JSON.parseObject(filterTag, CRCondition.class);
		FilterCondition filterCondition = condition.getFilterCondition();
		MainEntityType dataType = EntityMetadataCache.getDataEntityType(entryName);
		FilterBuilder fb = new FilterBuilder(dataType, filterCondition, true);
		fb.buildFilter(true);
		return fb.getQFilter();
	}

	public static boolean isMatchCondition(CRCondition condition, DynamicObject row) {
		MainEntityType mainEntityType = (MainEntityType) row.getDataEntityType();
		FilterCondition filterCondition = condition.getFilterCondition();
		FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, filterCondition);
		// Only the first built script is used as the expression.
		String[] scripts = filterBuilder.buildFilterScript();
		String expression = scripts[0];
		RowDataModel rowDataModel = new RowDataModel(mainEntityType.getName(), mainEntityType);
		ExpressionParameter expressionParameter = new ExpressionParameter(expression, rowDataModel);
		// Values are read only for the variables the expression uses. Multilingual values are
		// reduced to the current-locale string before evaluation.
		Set<String> vars = expressionParameter.getBOSExpression().getVars();
		Map<String, Object> params = new HashMap<>(16);
		for (String fieldName : vars) {
			Object value = row.get(fieldName);
			if (value instanceof OrmLocaleValue) {
				params.put(fieldName, ((OrmLocaleValue) value).getLocaleValue());
			} else {
				params.put(fieldName, value);
			}
		}

		// The engine's result is cast to Boolean, so the expression must evaluate to a boolean.
		return (Boolean) FormulaEngine.execExcelFormula(expression, params);
	}
}
