/*
 * Decides which source bills, entries or rows satisfy a conversion rule's run condition. Either
 * init must run first, because every method except the CRCondition overload of isMatchCondition
 * and the field helpers reads the shared context and ruleContext fields. Both runCondition
 * overloads compile the condition and return early when it is a constant true. Otherwise they
 * query the source entity for the key and every source-field variable under aliases, then keep
 * rows for which both the expression executor and the grid filter executor return true.
 * convertToPlainObject and getPropertyType build flat objects holding only chosen fields.
 */
package kd.fi.cas.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.ext.fi.plugin.ArApConvert.util.EmptyUtils;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.SingleRuleContext;
import kd.bos.service.botp.convert.compiler.CRConditionCompiler;
import kd.bos.service.botp.convert.compiler.ConvertRuleCompiler;
import kd.bos.service.botp.convert.getvaluemode.GetConstValue;
import kd.bos.service.botp.convert.getvaluemode.IGetValueMode;
import kd.bos.service.botp.convert.var.IVariableMode;
import kd.bos.service.botp.convert.var.SourceFieldVariable;
import kd.bos.servicehelper.QueryServiceHelper;

public class ConditionFactory
{
    private static final Log logger = LogFactory.getLog(ConditionFactory.class);
	/**
	 * Filled by init; holds the source main type that the runCondition overloads and
	 * isMatchCondition read.
	 */
	protected ConvertContext context;
	/**
	 * Filled by init; holds the rule compiler that supplies the compiled run condition and grid
	 * filter executor.
	 */
	protected SingleRuleContext ruleContext;
	/**
	 * Separator of a reference path such as "a.b", split at its first occurrence by
	 * getPropertyType.
	 */
	private static final String DOT = ".";

	/**
	 * 初始化
	 * @param conditionObj : 匹配条件
	 * @param entityName ：源单实体名称
	 */
	public void init(CRCondition conditionObj,String entityName) {
		// Builds a minimal context: only the source main type and a rule whose run condition is
		// the given condition.
		ConvertContext context = new ConvertContext();
		BillEntityType srcMainType = (BillEntityType)EntityMetadataCache.getDataEntityType(entityName);
		context.setSourceMainType(srcMainType);
		ConvertRuleElement rule = new ConvertRuleElement();
		rule.setRunCondition(conditionObj);

		SingleRuleContext ruleContext = new SingleRuleContext();

		ruleContext.setContext(context);
		ruleContext.setRule(rule);

		// The compiler is stored on ruleContext because every evaluation method fetches it from
		// there.
		ConvertRuleCompiler ruleCompiler = new ConvertRuleCompiler(ruleContext);
		ruleContext.setRuleCompiler(ruleCompiler);
		this.context = context;
		this.ruleContext = ruleContext;
	}

	/**
	 * 直接设置转换上下文变量
	 */
	public void init(ConvertContext context, SingleRuleContext ruleContext) {
		this.context = context;
		this.ruleContext = ruleContext;
	}

	/**
	 * Used when the expression is a constant true but grid filters exist, so the filtering is left
	 * to the database query.
	 */
	private Set<Long> getIdsOnlyGridFilter(CRConditionCompiler runCondCompiler, Set<Long> srcBillIds)
	{
		BillEntityType srcMainType = this.context.getSourceMainType();
		String entityNumber = srcMainType.getName();
		// Restricting by id keeps the result a subset of srcBillIds.
		QFilter idFilter = new QFilter("id", "in", srcBillIds.toArray());
		runCondCompiler.getGridQFilters().add(idFilter);
		QFilter[] filters = (QFilter[])runCondCompiler.getGridQFilters().toArray(new QFilter[0]);
		DynamicObjectCollection col = QueryServiceHelper.query(entityNumber, "id", filters);
		// Ids come from the query result, so a bill is kept only if it is among srcBillIds and
		// passes every grid filter.
		Set<Long> ids = col.stream().map(o -> Long.valueOf(o.getLong("id"))).collect(Collectors.toSet());
		logger.info("ids:{}", Integer.valueOf(ids.size()));
		return ids;
	}

	/**
	 * 转换条件.
	 */
	public Set<Long> runCondition(Set<Long> srcBillIds) {
		ConvertRuleCompiler ruleCompiler = this.ruleContext.getRuleCompiler();
		CRConditionCompiler runCondCompiler = ruleCompiler.compileRunCondition();
		// Constant-true expression with no grid filters: the caller's set is returned as is, with
		// no query.
		if ((runCondCompiler.getGridQFilters().isEmpty()) && ((runCondCompiler.getExpressionExecuter() instanceof GetConstValue)) && ((Boolean) ((GetConstValue) runCondCompiler.getExpressionExecuter()).getConstValue()).booleanValue())
		{
			return srcBillIds;
		}
		// Constant-true expression with grid filters: only the database filter is needed, no
		// per-row evaluation.
		if ((!runCondCompiler.getGridQFilters().isEmpty()) && ((runCondCompiler.getExpressionExecuter() instanceof GetConstValue)) && ((Boolean) ((GetConstValue) runCondCompiler.getExpressionExecuter()).getConstValue()).booleanValue())
		{
			return getIdsOnlyGridFilter(runCondCompiler, srcBillIds);
		}
		List<QFilter> qFilters = new ArrayList();

		BillEntityType srcMainType = this.context.getSourceMainType();
		String entityNumber = srcMainType.getName();
		String pkFieldName = srcMainType.getPrimaryKey().getName();


		// Maps each variable name to its column alias in the query result; the key is mapped to
		// itself.
		Map<String, String> fieldAlias = new HashMap();
		List<String> selectFields = new ArrayList();
		fieldAlias.put(pkFieldName, pkFieldName);
		selectFields.add(pkFieldName);

		IGetValueMode expressExecutor = runCondCompiler.getExpressionExecuter();
		IGetValueMode gridFilterExecutor = this.ruleContext.getRuleCompiler().getRuleCondCompiler().getGridFilterExecuter();
		// With only the key already mapped, aliases start at "f1"; the second call continues from
		// the map's new size.
		addSourceFields(expressExecutor.getVars(), selectFields, fieldAlias);
		addSourceFields(gridFilterExecutor.getVars(), selectFields, fieldAlias);
		String selectString = kd.bos.dataentity.utils.StringUtils.join(selectFields.toArray(), ",");



		// Only the id filter goes into this query; grid filters are applied per row by
		// gridFilterExecutor.
		QFilter idFilter = new QFilter("id", "in", srcBillIds.toArray());
		qFilters.add(idFilter);
		QFilter[] arrQFilters = new QFilter[qFilters.size()];
		arrQFilters = qFilters.toArray(arrQFilters);

		ORM orm = ORM.create();
		 DynamicObjectCollection rows = null;
		try (DataSet ds = orm.queryDataSet(getClass().getName(), entityNumber, selectString, arrQFilters))
		{
			rows = orm.toPlainDynamicObjectCollection(ds);
		}
		// Keyed by variable name but pointing at the aliased column's property, which is what the
		// executors' getValue looks up.
		Map<String, DynamicProperty> fieldPropertys = new HashMap(fieldAlias.size());
		IDataEntityType dType = rows.getDynamicObjectType();
		for (Map.Entry<String, String> aliasItem : fieldAlias.entrySet())
		{
			String fldKey = aliasItem.getKey();
			String fldAlias = aliasItem.getValue();
			DynamicProperty property = (DynamicProperty)dType.getProperties().get(fldAlias);
			fieldPropertys.put(fldKey, property);
		}

		// Matching by String.valueOf lets the queried key, whatever its boxed type, map back to
		// the caller's Long instance.
		Map<String, Long> memIdSet = new HashMap(srcBillIds.size());
		for (Long id : srcBillIds)
		{
			String idString = String.valueOf(id);
			memIdSet.put(idString, id);
		}

		Set<Long> myBillIds = new HashSet();
		for (DynamicObject row : rows) {
			// A row is kept only when both executors return true.
			if ((((Boolean) expressExecutor.getValue(fieldPropertys, row)).booleanValue()) && (((Boolean) gridFilterExecutor.getValue(fieldPropertys, row)).booleanValue())) {
				Object billId = row.get(pkFieldName);
				String idString = String.valueOf(billId);
				Long memBillId = memIdSet.get(idString);
				myBillIds.add(memBillId);
			}
		}
		return myBillIds;
	}

	/**
	 * 转换条件，返回符合条件的分录id与金额.
	 */
	public Map<String, BigDecimal> runCondition(Set<Long> srcBillIds,String amtFieldProp,String entryIdFieldProp) {
		// Keys are entry ids as strings and values are amounts; a repeated entry id keeps the last
		// amount read.
		Map<String, BigDecimal> myBillIds =  new HashMap();
		ConvertRuleCompiler ruleCompiler = this.ruleContext.getRuleCompiler();
		CRConditionCompiler runCondCompiler = ruleCompiler.compileRunCondition();
		BillEntityType srcMainType = this.context.getSourceMainType();
		String entityNumber = srcMainType.getName();
		String pkFieldName = srcMainType.getPrimaryKey().getName();
		List<QFilter> qFilters = new ArrayList();
		QFilter idFilter = new QFilter("id", "in", srcBillIds.toArray());
		qFilters.add(idFilter);
		QFilter[] arrQFilters = new QFilter[qFilters.size()];
		arrQFilters = qFilters.toArray(arrQFilters);

		// A constant-true expression with no grid filters still needs a query to read every entry
		// id and amount of the given bills.
		if ((runCondCompiler.getGridQFilters().isEmpty()) && ((runCondCompiler.getExpressionExecuter() instanceof GetConstValue)) && ((Boolean) ((GetConstValue) runCondCompiler.getExpressionExecuter()).getConstValue()).booleanValue())
		{
			ORM orm = ORM.create();
			DynamicObjectCollection rows = null;
			try (DataSet ds = orm.queryDataSet(getClass().getName(), entityNumber, entryIdFieldProp+","+amtFieldProp, arrQFilters)) {
				rows = orm.toPlainDynamicObjectCollection(ds);
			}
			for (DynamicObject row : rows) {
				Object entryId  = row.get(entryIdFieldProp);
				Object  amt = row.get(amtFieldProp);
				// The amount goes through its string form, so a value of 12.50 becomes BigDecimal
				// 12.50 with scale 2.
				myBillIds.put(String.valueOf(entryId),new BigDecimal(String.valueOf(amt)));
			}
			return  myBillIds;
		}
		Map<String, String> fieldAlias = new HashMap();
		List<String> selectFields = new ArrayList();
		// Mapping amount and entry id to themselves makes addSourceFields skip variables of the
		// same name and start aliases at "f3".
		fieldAlias.put(pkFieldName, pkFieldName);
		fieldAlias.put(amtFieldProp, amtFieldProp);
		fieldAlias.put(entryIdFieldProp, entryIdFieldProp);
		selectFields.add(pkFieldName);
		selectFields.add(amtFieldProp);
		selectFields.add(entryIdFieldProp);

		IGetValueMode expressExecutor = runCondCompiler.getExpressionExecuter();
		IGetValueMode gridFilterExecutor = this.ruleContext.getRuleCompiler().getRuleCondCompiler().getGridFilterExecuter();
		addSourceFields(expressExecutor.getVars(), selectFields, fieldAlias);
		addSourceFields(gridFilterExecutor.getVars(), selectFields, fieldAlias);
		String selectString = kd.bos.dataentity.utils.StringUtils.join(selectFields.toArray(), ",");

		ORM orm = ORM.create();
		 DynamicObjectCollection rows = null;
		try (DataSet ds = orm.queryDataSet(getClass().getName(), entityNumber, selectString, arrQFilters))
		{
			rows = orm.toPlainDynamicObjectCollection(ds);
		}
		Map<String, DynamicProperty> fieldPropertys = new HashMap(fieldAlias.size());
		IDataEntityType dType = rows.getDynamicObjectType();
		for (Map.Entry<String, String> aliasItem : fieldAlias.entrySet())
		{
			String fldKey = aliasItem.getKey();
			String fldAlias = aliasItem.getValue();
			DynamicProperty property = (DynamicProperty)dType.getProperties().get(fldAlias);
			fieldPropertys.put(fldKey, property);
		}

		for (DynamicObject row : rows) {
			if ((((Boolean) expressExecutor.getValue(fieldPropertys, row)).booleanValue()) && (((Boolean) gridFilterExecutor.getValue(fieldPropertys, row)).booleanValue())) {
				Object entryId  = row.get(entryIdFieldProp);
				Object  amt = row.get(amtFieldProp);
				myBillIds.put(String.valueOf(entryId),new BigDecimal(String.valueOf(amt)));
			}
		}
		return myBillIds;
	}

	/**
	 * 判断单据是否符合规则条件
	 */
	public Boolean isMatchCondition(DynamicObject row) {
		// Evaluates one row already in memory, with no query; variables are looked up on the row
		// under their own names.
		ConvertRuleCompiler ruleCompiler = this.ruleContext.getRuleCompiler();
		CRConditionCompiler runCondCompiler = ruleCompiler.compileRunCondition();
        //判断逻辑表达式
		if ((runCondCompiler.getGridQFilters().isEmpty()) && ((runCondCompiler.getExpressionExecuter() instanceof GetConstValue)) && (((Boolean) ((GetConstValue) runCondCompiler.getExpressionExecuter()).getConstValue()).booleanValue()))
		{
			return true;
		}
		BillEntityType srcMainType = this.context.getSourceMainType();
		String pkFieldName = srcMainType.getPrimaryKey().getName();

		Map<String, String> fieldAlias = new HashMap();
		fieldAlias.put(pkFieldName, pkFieldName);

		IGetValueMode expressExecutor = runCondCompiler.getExpressionExecuter();
		IGetValueMode gridFilterExecutor = this.ruleContext.getRuleCompiler().getRuleCondCompiler().getGridFilterExecuter();
		// Only source-field variables need properties, and names map to themselves since no
		// aliased query is involved.
		for (IVariableMode var : expressExecutor.getVars())
		{
			if ((var instanceof SourceFieldVariable))
			{
				fieldAlias.put(var.getVar(), var.getVar());
			}
		}
		for (IVariableMode var : gridFilterExecutor.getVars())
		{
			if ((var instanceof SourceFieldVariable))
			{
				fieldAlias.put(var.getVar(), var.getVar());
			}
		}

		Map<String, DynamicProperty> fieldPropertys = new HashMap(fieldAlias.size());
		IDataEntityType dType = row.getDynamicObjectType();
		for (Map.Entry<String, String> aliasItem : fieldAlias.entrySet())
		{
			String fldKey = aliasItem.getKey();
			String fldAlias = aliasItem.getValue();
			// A variable with no matching property on the row's type is stored with a null
			// property.
			DynamicProperty property = (DynamicProperty)dType.getProperties().get(fldAlias);
			fieldPropertys.put(fldKey, property);
		}

		// A null result from either executor counts as no match; each executor is evaluated again
		// on the next line.
		if ((expressExecutor.getValue(fieldPropertys, row) == null) || (gridFilterExecutor.getValue(fieldPropertys, row) == null)) {
			return Boolean.valueOf(false);
		}
		if ((((Boolean) expressExecutor.getValue(fieldPropertys, row)).booleanValue()) && (((Boolean) gridFilterExecutor.getValue(fieldPropertys, row)).booleanValue())) {
			return Boolean.valueOf(true);
		}
		return Boolean.valueOf(false);
	}

	/**
	 * 按指定条件判断单据是否符合规则条件
	 */
	public Boolean isMatchCondition(CRCondition condition,DynamicObject row) {
		// 2. 构建条件表达式
		MainEntityType mainEntityType = (MainEntityType) row.getDataEntityType();
		// Ignores context and ruleContext: builds a filter script from the given condition against
		// the row's entity type, which must be a MainEntityType.
		FilterCondition filterCondition = condition.getFilterCondition();

		FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, filterCondition);
		String[] scripts = filterBuilder.buildFilterScript();
		// Only the first script produced by the builder is evaluated.
		String expression = scripts[0];

		// 3. 准备表达式变量
		RowDataModel rowDataModel = new RowDataModel(mainEntityType.getName(), mainEntityType);
		ExpressionParameter expressionParameter = new ExpressionParameter(expression, rowDataModel);
		// The variables parsed from the expression are the field names whose values are read from
		// the row below.
		Set<String> vars = expressionParameter.getBOSExpression().getVars();

		// 4. 构建表达式变量数据
		Map<String, Object> params = new HashMap<>(16);
		for (String fieldName : vars) {
			Object value = row.get(fieldName);
			// Locale values are replaced by their locale string so the formula works on plain
			// text.
			if (value instanceof OrmLocaleValue) {
				params.put(fieldName, ((OrmLocaleValue) value).getLocaleValue());
			} else {
				params.put(fieldName, value);
			}
		}

		// 5. 公式引擎过滤
		Boolean res = (Boolean) FormulaEngine.execExcelFormula(expression, params);

		return res;
	}
	/**
	 * 添加变量对应的字段到查询字段中
	 */
	private void addSourceFields(List<IVariableMode> vars, List<String> selectFldStrings, Map<String, String> fieldAlias)
	{
		// Aliases are numbered from the map's current size and advance only when a field is added;
		// a variable already mapped or not a source field is skipped. Each select item reads
		// "<full property name> f<n>".
		int fieldIndex = fieldAlias.size();
		for (IVariableMode var : vars)
		{
			if (((var instanceof SourceFieldVariable)) && (!fieldAlias.containsKey(var.getVar())))
			{
				SourceFieldVariable srcField = (SourceFieldVariable)var;
				String fldAlias = "f" + fieldIndex;
				String selectFldString = srcField.getFullPropName() + " " + fldAlias;
				selectFldStrings.add(selectFldString);

				fieldAlias.put(var.getVar(), fldAlias);
				fieldIndex++;
			}
		}
	}

	/**
	 * 根据匹配记录条件获取条件的所有字段
	 * @param targetCondition ：匹配条件
	 */
	public List<String> getAllFields(CRCondition targetCondition) {
		// Collects the field names of all filter rows, with duplicates removed by the set; the
		// resulting order is not defined.
		Set<String> fields = (Set)targetCondition.getFilterCondition().getFilterRow().stream().map(SimpleFilterRow::getFieldName)
				.collect(Collectors.toSet());
		// "id" is always included, once even if a filter row already names it.
		fields.add("id");
		return new ArrayList<>(fields);
	}

	/**
	 * 把单据转换成只含指定字段的简单对象.
	 */
	public DynamicObject convertToPlainObject(DynamicObject bill,List<String> fields){
		// A fresh type named "PlainObject" is built on each call; a field whose type cannot be
		// resolved is left out, and a dotted path becomes one flat property with that whole name.
		DynamicObjectType dt = new DynamicObjectType("PlainObject");
		DynamicObject obj = new DynamicObject(dt, true);
		// Properties are registered and values written between beginInit and endInit.
		obj.beginInit();
		for (String field : fields) {
			Class<?> propertyType = getPropertyType(field, bill);
			if (propertyType!=null){
				DynamicSimpleProperty property = new DynamicSimpleProperty(field, propertyType, null);
				dt.registerSimpleProperty(property);
				Object val;
				// Locale string properties receive the bill's string value instead of the locale
				// object.
				if (ILocaleString.class.equals(property.getPropertyType())){
					 val =bill.getString(field);
				}else {
					 val =bill.get(field);
				}
				property.setValueFast(obj, val);
			}
		}
		obj.endInit();
		return obj;
	}

	/**
	 * 获取字段类型：主要为了处理关联字段
	 */
	public Class<?> getPropertyType(String field, DynamicObject bill) {
		// Resolves a path recursively: for "a.b.c", the bill's reference "a" is read and "b.c" is
		// resolved on it, then "c" on that object's reference "b".
		int idx = field.indexOf(DOT);
		// No separator: the type comes straight from the object's metadata, or null when the
		// property does not exist.
		if (idx < 0) {
			IDataEntityProperty iDataEntityProperty = bill.getDataEntityType().getProperties().get(field);
			if (EmptyUtils.isNotEmpty(iDataEntityProperty)){
				return iDataEntityProperty.getPropertyType();
			}else {
				return null;
			}
		}
		DynamicObject dynamicObject = bill.getDynamicObject(field.substring(0, idx));
		// An empty reference yields null even when the metadata defines the deeper property.
		if (EmptyUtils.isNotEmpty(dynamicObject)){
			return getPropertyType(field.substring(idx + 1), dynamicObject);
		}else {
			return null;
		}

	}
}
