/*
 * Builds the pieces of a condition-expression dialog for a bill: flat field lists keyed by entity
 * path, a cached field-tree JSON, the modal expression form and the write-back of its result, plus
 * a query that reads a bill with every aliased field path. getFieldColumn takes fields from
 * getFilterFields and names them through getParentSign; getFilterProperties gathers its select
 * list through the recursive seekProperties. A caller opens the dialog with openExpressionForm,
 * usually passing a tree from getSourceBillFieldNode, and handles the close callback it registers
 * by calling dealCallbackOfCloseForm. The calling plugin's page cache is shared state: it keeps
 * the serialized function types and each field tree under the caller's key.
 */
package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SingleOrgContextHelper;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.util.EntityFieldTreeOption;
import kd.fi.cas.util.EntityFieldTreeResult;
import kd.fi.cas.util.EntityTreeUtil;
import kd.fi.cas.util.ExpressionType;

/**
 * 跳转条件表达式设置页面 相关处理方法
 */
public class ExpressionFromHelper {


	/**
	 * 获取条件字段下拉框字段：创建类似于‘交易账户.余额币别’ 称之为“把带分录的字段‘拉平’”；剔除非业务字段（无翻译名称的字段）
	 * @param haveParent 字段名称是否需要显示父类名称 （true-包含‘交易账户.’   false-全部显示字段的具体名称）
	 * @param filterEntry 需要过滤的分录实体 （可为空）
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, LocaleString> getFieldColumn(String pageStr, boolean haveParent, boolean filter, String... filterEntry) {
		Map<String, LocaleString> map = new HashMap<>(16);
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(pageStr);
		// With filter true only fields with a non-blank alias are kept, so fields without one
		// never reach the list.
		List<IDataEntityProperty> entryProps = getFilterFields(entityType,filter);
		for (IDataEntityProperty prop : entryProps) {
			// With haveParent true a head field keeps its bare name, while a field on entry
			// "entryentity" of page "cas_paybill" becomes "entryentity.currency"; with false,
			// same-named fields on different entries share one key and the last one read wins.
			String fullFieldName = haveParent ? getParentSign(pageStr,prop.getParent(), prop.getName()) : prop.getName();
			LocaleString localeName = prop.getDisplayName();
			// Fields without a display name count as non-business fields and are left out.
			if (null == localeName) {
				continue;
			}
			map.put(fullFieldName, localeName);
		}
		if (null != filterEntry && filterEntry.length > 0) {
			// Keys that begin with any given prefix are dropped; the test is a plain text prefix,
			// so with haveParent true the prefix "entryentity" removes every "entryentity.xxx"
			// key.
			List<Map.Entry<String, LocaleString>> entryList = map.entrySet().stream().filter(field -> {
				boolean keep = true;
				for (String entry : filterEntry) {
					keep = keep && !field.getKey().startsWith(entry);
					if (!keep){
						break;
					}
				}
				return keep;
			}).collect(Collectors.toList());
			map = entryList.stream().collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
		}
		return map;
	}

	public static List<IDataEntityProperty> getFilterFields(IDataEntityType dataEntityType,boolean filter){
		List<IDataEntityProperty> oneLevelProp = new ArrayList<>(10);
		// The cast means only a MainEntityType is accepted; any other type throws
		// ClassCastException.
		MainEntityType mainType =(MainEntityType)dataEntityType;
		for (IDataEntityProperty fieldProp : mainType.getAllFields().values()) {
			if (fieldProp instanceof IFieldHandle) {
				IDataEntityType parentType = fieldProp.getParent();
				// && binds tighter than ||, so a field is skipped when its parent is a link entry
				// or when the single-org helper marks it hidden; fields that are not IFieldHandle
				// never get here.
				if (null != parentType&&parentType instanceof LinkEntryType || SingleOrgContextHelper.isFieldNeedHide(fieldProp)) {
					continue;
				}else {
					if(filter){
						String alias = fieldProp.getAlias();
						if(StringUtils.isNotBlank(alias)){
							oneLevelProp.add(fieldProp);
							continue;
						}
					}else {
						oneLevelProp.add(fieldProp);
					}

				}
			}
		}
		return  oneLevelProp;
	}

	/**
	 * 获取字段完整路径 如：交易账户.币别
	 */
	public static String getParentSign(String pageStr,IDataEntityType propType, String prefix) {
		// 为空则直接返回
		if (null == propType) {
			return prefix;
		}
		// Walks up the parent chain, prefixing each ancestor name until it meets the page entity
		// (case-insensitive) or a null parent; for field "qty" in sub-entry "subentry" under
		// "entryentity" the result is "entryentity.subentry.qty".
		String parentName = propType.getName();
		if (!pageStr.equalsIgnoreCase(parentName)) {
			prefix = String.format("%s.%s", parentName, prefix);
			prefix = getParentSign(pageStr,propType.getParent(), prefix);
		}
		return prefix;
	}
	
	
	/**
	 * 打开表达式设置页面
	 * 
	 * <pre>
	 *     formId 要打开的页面标示
	 *     sourceBillId 页面标示
	 *     conditionJson 条件的json串
	 *     fieldNode 条件描述中可选字段的树形结构json串
	 *     callbackId 关闭回调标识
	 *     plugin 当前表单的页面，为了构建FormShowParameter的CloseCallBack
	 * </pre>
	 * */
	public static void openExpressionForm(String formId, String sourceBillId, 
			String conditionJson, String fieldNode, String callbackId, AbstractFormPlugin plugin) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(formId);
		showParameter.getCustomParams().put("formula", conditionJson);
		showParameter.getCustomParams().put("entitynumber", sourceBillId);
		showParameter.getCustomParams().put("treenodes", fieldNode);
		// The function-type XML is serialized once and kept in the calling plugin's page cache
		// under "functiontypes", so later openings on the same page reuse it.
		String funcsXML = plugin.getPageCache().get("functiontypes");
		if (StringUtils.isBlank(funcsXML)) {
			FunctionTypes functionTypes = FunctionTypes.get();
			funcsXML = FunctionTypes.serializeToXML(functionTypes);
			plugin.getPageCache().put("functiontypes", funcsXML);
		}
		showParameter.getCustomParams().put("functiontypes", funcsXML);
		// The close event returns to the plugin tagged with callbackId, which lets its handler
		// tell this dialog apart before passing the event to dealCallbackOfCloseForm.
		showParameter.setCloseCallBack(new CloseCallBack(plugin, callbackId));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		plugin.getView().showForm(showParameter);
	}
	
	
	/**
	 * 表达式截面返回后的处理
	 * <pre>
	 *     evt 关闭截面的事件参数
	 *     signCondiDesc 条件描述字段标识
	 *     signCondiSave 条件json串保存字段标识
	 *     plugin 当前表单插件
	 * </pre>
	 * */
	public static void dealCallbackOfCloseForm(ClosedCallBackEvent evt,  
			String signCondiDesc, String signCondiSave, AbstractFormPlugin plugin) {
		IDataModel model = plugin.getView().getModel();
		// A null return value becomes a null string and takes the blank branch below.
		String condition = Optional.ofNullable(evt.getReturnData()).map(o -> o.toString()).orElseGet(() -> null);
		if (StringUtils.isBlank(condition)) {
			// On a blank result the saved JSON field is left as it is and the description field is
			// written back with its current value.
			model.setValue(signCondiDesc, model.getValue(signCondiDesc));
		} else {
			CRCondition filterObj = (CRCondition) SerializationUtils.fromJsonString(condition, CRCondition.class);
			model.setValue(signCondiSave, condition);
			String desp = "";
			if (StringUtils.isNotEmpty(filterObj.getExprTran().trim())) {
				desp = filterObj.getExprTran();
			}
			// Only the description is capped at 1024 characters, so a 1500-character text keeps
			// its first 1024 while the full JSON is still stored in signCondiSave.
			if (desp.length() > 1024) {
				desp = desp.substring(0, 1024);
			}
			model.setValue(signCondiDesc, desp);
		}
	}
	
	/**
	 * 获取源单的字段构建的树形结构 json串
	 * <pre>
	 *     formId            （表单标示）
	 *     casheKey        （缓存key）
	 *     exType          (当前实体树形表达字段的表达式类型)
	 *     readChildEntity (是否读取该实体的子分录)
	 *     cls             （定义只读取何种类型的字段）
	 *     plugin           （设置数据到缓存的对象）
	 * </pre>
	 * */
	public static String getSourceBillFieldNode(String formId, String casheKey, 
			ExpressionType exType, boolean readChildEntity, Class<?> cls, AbstractFormPlugin plugin) {
		// The cached JSON is returned without checking formId or the other options, so each
		// distinct tree needs its own cache key.
		String fieldJson = plugin.getPageCache().get(casheKey);
		if (StringUtils.isBlank(fieldJson)) {
			MainEntityType entity = EntityMetadataCache.getDataEntityType(formId);
			// When the entity type is null the result is an empty string and nothing is cached, so
			// the next call tries again.
			fieldJson = Optional.ofNullable(entity).map(o -> {
				EntityFieldTreeOption option = EntityFieldTreeOption.create();
				option.setEntityType(o);
				option.setReadEntryEntity(readChildEntity);
				option.setExprType(exType);
				option.setFieldType(cls);
				// Field nodes are built from the options, arranged into a bill tree and
				// serialized; the JSON is cached before it is returned.
				EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);
				TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());
				String fields = SerializationUtils.toJsonString(tree);
				plugin.getPageCache().put(casheKey, fields);
				return fields;
			}).orElseGet(() -> "");
		}
		return fieldJson;
	}


	/**
	 * 通过元数据获取字段，结合上filters数据对象，返回一个新的dynamicObjectCollection对象，该对象中的DynamicObject的type都是基于当前的billNo
	 * @param fldProperties 字段集合
	 * @param filters  过滤条件
	 * @param billNo   单据标识
	 * @return   返回一个新的dynamicObjectCollection对象，该对象中的DynamicObject的type都是基于当前的billNo
	 * */
	public static DynamicObjectCollection getFilterProperties(Map<String, DynamicProperty> fldProperties, QFilter[] filters, String billNo) {
		MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(billNo);
		Set<String> propSet=new HashSet<>();
		DataEntityPropertyCollection properties = mainEntityType.getProperties();
		//获取属性集合
		seekProperties(propSet,"",properties);
		// The collected paths form the select list, for example "billno,org.number"; set order
		// decides the column order.
		String propStr = propSet.stream().collect(Collectors.joining(","));
		DynamicObjectCollection rows=null;
		// try-with-resources closes the DataSet after its rows are copied into a plain collection.
		try (DataSet dsn = QueryServiceHelper.queryDataSet(ExpressionFromHelper.class.getName(), billNo, propStr, filters, null)){
			rows= ORM.create().toPlainDynamicObjectCollection(dsn);
		}
		// fldProperties serves as an output: for a non-empty result each collected path is mapped
		// to that path's property from the result type, and an empty result leaves it untouched.
		Optional.ofNullable(rows).filter(o->!o.isEmpty()).ifPresent(doc->{
			DynamicObjectType dType = doc.getDynamicObjectType();
			propSet.forEach(elem->{
				DynamicProperty property = fldProperties.put(elem, dType.getProperty(elem));
			});
			// Each row's type is renamed to billNo so the rows carry the bill's identifier as
			// their type name.
			doc.forEach(o->o.getDynamicObjectType().setName(billNo));
		});
		return rows;
	}

	/**查出所有字段
	 * @param propName 当前属性名称
	 * @param properties 属性集合
	 * */
	public static void seekProperties(Set<String> propSets,String propName,DataEntityPropertyCollection properties){
		for (IDataEntityProperty property : properties) {
			// Only aliased properties whose name does not contain "_id" are taken.
			if (!StringUtils.isBlank(property.getAlias()) && !property.getName().contains("_id")) {
				String tempPropName = StringUtils.isBlank(propName) ? property.getName() : String.format("%s.%s", propName, property.getName()).trim();
				// A basedata property is not listed itself; its own properties are walked with the
				// dotted prefix, so an aliased "number" under basedata "org" yields "org.number".
				if(property instanceof BasedataProp){
					BasedataProp bdProp=(BasedataProp)property;
					DataEntityPropertyCollection bdProperties = bdProp.getComplexType().getProperties();
					seekProperties(propSets,tempPropName,bdProperties);
					continue;
				}
				propSets.add(tempPropName);
			}
		}
	}

	private ExpressionFromHelper() {
	}
	

	

}
