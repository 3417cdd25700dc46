/*
 * Decides whether a payment bill meets the planning-source rule set up for its organization. It
 * first requires the psd001 parameter of the psd app to be on for the bill's org. It then loads
 * the enabled psd_schedule_source rule for that org or, failing that, one with no org. The rule's
 * JSON condition becomes a formula on cas_paybill; its variables drive a query of the saved bill
 * that supplies a flat field layout, an object of that layout is filled from the in-memory bill,
 * and the formula is evaluated against it. No rule, a failed query or a formula error each give
 * false.
 */
package kd.fi.cas.payment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cas.builder.FormulaGetHandle;
import kd.fi.cas.builder.ISingleTaskContext;
import kd.fi.cas.builder.SingleTaskContext;
import kd.fi.cas.util.EmptyUtil;

/**
 * description: 付款单获取计划来源需满足条件
 *
 */
public class PaymentPayScheduleSource {

    private static Log logger = LogFactory.getLog(PaymentPayScheduleSource.class);

    /**
     * 单例模式
     */
    static class Singleton {
        /**
         * Holder idiom: the JVM creates the instance when Singleton is first initialized, on the
         * first getInstance call, under thread-safe class initialization.
         */
        private static PaymentPayScheduleSource instance = new PaymentPayScheduleSource();
    }

    public static PaymentPayScheduleSource getInstance() {
        return Singleton.instance;
    }

    /** 判断付款单是否符合添加计划来源规则
     * @param info 付款单
     * @return 是否符合
     */
    public Boolean isAddScheduleSource(DynamicObject info){
        // 判断组织参数psd001是否开启
        DynamicObject orgDO = info.getDynamicObject("org");
        // The parameter is read from the psd app's "08" parameter set for the bill org's primary
        // key and cast to Boolean.
        String appId = AppMetadataCache.getAppInfo("psd").getId();
        Object sysParameter = SystemParamServiceHelper.getAppParameter(appId,"08",(Long) orgDO.getPkValue(),"psd001");
        Boolean isOpenSchedule = (Boolean) sysParameter;
        if (!isOpenSchedule){
            return false;
        }
        // 根据付款单的组织获取计划来源中对应的过滤条件
        String filterStr = getFilter(info);
        // No enabled rule for the org nor for all orgs yields an empty string, so the bill never
        // matches.
        if (StringUtils.isEmpty(filterStr)){
            return false;
        }
        // 获取过滤条件的字段集合
        Set<String> filterProps = getFilterProps(filterStr);
        // The query only provides the dynamic object type with the rule's field paths flattened;
        // the values evaluated come from the in-memory bill, not the stored row.
        DynamicObjectCollection scheduleBills = getFldProperties(info, filterProps);
        if (scheduleBills == null){
            return false;
        }
        DynamicObjectType dType = scheduleBills.getDynamicObjectType();
        Map<String,DynamicProperty> fldProperties = new HashMap<>(filterProps.size());
        DynamicObject dynamicObject = new DynamicObject(scheduleBills.getDynamicObjectType());
        for (String prop : filterProps) {
            fldProperties.put(prop, dType.getProperty(prop));
            // Each rule variable is set from the in-memory bill by path, and its property metadata
            // is kept in fldProperties for the formula handler.
            dynamicObject.set(prop, getPlainValue(info, prop));
        }
        // 解析过滤条件，并和付款单字段属性来判断是否需要生成计划来源。其中条件可能存在业务上下文公式以及基础资料属性获取不存在的情况，所以这里统一放在一个try中处理
        Boolean isMatch = isMatchRule(filterStr, dynamicObject, fldProperties);
        logger.info(String.format("PaymentPayScheSaveOrSubmitOp::the result of match is %s", isMatch));
        return isMatch;
    }

    /**
     * description:  按字段路径从内存中的付款单取值，基础资料取其主键，与查询出的平铺字段一致
     * @param info 付款单
     * @param prop 字段路径
     * @return java.lang.Object
     */
    private Object getPlainValue(DynamicObject info, String prop) {
        // Walks a dotted path such as a.b one step at a time; a missing property or a non-object
        // value midway returns null. A final reference object is reduced to its primary key,
        // matching what the flat query returns for a base-data field.
        Object value = info;
        for (String name : prop.split("\\.")) {
            if (!(value instanceof DynamicObject) || !((DynamicObject) value).containsProperty(name)) {
                return null;
            }
            value = ((DynamicObject) value).get(name);
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }


    /**
     * description:  根据付款单组织获取过滤条件
     * @param info 付款单
     * @return java.lang.String
     */
    private String getFilter(DynamicObject info){
        DynamicObject organization = (DynamicObject) info.get("org");
        Long orgId = organization.getLong("id");
        // The org-specific enabled rule wins; the second lookup, whose entry org is empty, acts as
        // the rule for all organizations.
        QFilter statusFilter = new QFilter("enable", "=", "1");
        QFilter orgFilter = new QFilter("entryentity.org", "=", orgId);
        DynamicObject orgObject = BusinessDataServiceHelper.loadSingle("psd_schedule_source", "id, e_datafilterdesc_real_TAG",
                new QFilter[]{statusFilter, orgFilter});
        String filterStr = "";
        if (EmptyUtil.isNoEmpty(orgObject)) {
            filterStr = orgObject.getString("e_datafilterdesc_real_TAG");
        } else {
            QFilter allOrgFilter = new QFilter("entryentity.org", "is null", null);
            DynamicObject allOrgObject = BusinessDataServiceHelper.loadSingle("psd_schedule_source", "id, e_datafilterdesc_real_TAG",
                    new QFilter[]{statusFilter, allOrgFilter});
            if (EmptyUtil.isNoEmpty(allOrgObject)) {
                filterStr = allOrgObject.getString("e_datafilterdesc_real_TAG");
            }
        }

        return filterStr;
    }

    /**
     * description:  获取过滤条件的字段集合
     * @param filterStr 过滤条件
     * @return java.util.Set<java.lang.String>
     */
    private Set<String> getFilterProps(String filterStr) {
        Set<String> filterProps = new HashSet<>();
        CRCondition filterObj = (CRCondition) SerializationUtils.fromJsonString(filterStr, CRCondition.class);
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("cas_paybill");
        // Building the full formula against cas_paybill metadata turns the stored condition into
        // formula text, whose variable names become the field paths to query; an empty formula
        // gives an empty set.
        String baseFilterStr = filterObj.buildFullFormula(mainEntityType);
        if (EmptyUtil.isNotEmpty(baseFilterStr)) {
            String[] vars = FormulaEngine.extractVariables(baseFilterStr);
            filterProps.addAll(Arrays.asList(vars));
        }
        return filterProps;
    }

    /**
     * description:  查询db组成DynamicObjectCollection
     * @param info 付款单
     * @param filterProps 过滤条件字段
     * @return kd.bos.dataentity.entity.DynamicObjectCollection
     */
    private DynamicObjectCollection getFldProperties(DynamicObject info, Set<String> filterProps) {
        DynamicObjectCollection scheduleBills = null;
        QFilter pkFilter = new QFilter("id", "in", info.getPkValue());
        // 过滤条件字段是业务上下文公式的，如果接着调用，selects不接受空集合，所以这里需要加上id
        Set<String> selProps = new HashSet<>(filterProps);
        // Copied first so the caller's filterProps keeps only rule variables and does not gain id.
        selProps.add("id");
        String selectString = StringUtils.join(selProps.toArray(new String[selProps.size()]), ",");
        // 将付款单查询出来去匹配业务上下文公式中的内容是否包含该付款单
        try (DataSet dsn = QueryServiceHelper.queryDataSet(PaymentPayScheduleSource.class.getName(), "cas_paybill", selectString,
                new QFilter[]{pkFilter}, null)) {
            scheduleBills = ORM.create().toPlainDynamicObjectCollection(dsn);
        } catch (Exception e) {
            logger.error(e);
            return null;
        }
        logger.info(String.format("PaymentPayScheSaveOrSubmitOp::The object of scheduleBills is %s", scheduleBills));
        return scheduleBills;
    }

    /**
     * description:  判断是否匹配
     * @param filterStr 过滤条件
     * @param schedulebill 付款单数据
     * @param fldProperties 字段属性
     * @return java.lang.Boolean
     */
    private Boolean isMatchRule(String filterStr, DynamicObject schedulebill, Map<String, DynamicProperty> fldProperties){
        CRCondition filterObj = (CRCondition) SerializationUtils.fromJsonString(filterStr, CRCondition.class);
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("cas_paybill");
        // The condition is parsed and built again here rather than reused from getFilterProps; an
        // empty formula counts as no match.
        String baseFilterStr = filterObj.buildFullFormula(mainEntityType);
        if (StringUtils.isEmpty(baseFilterStr)){
            return Boolean.FALSE;
        }
        try {
            ISingleTaskContext taskContext = new SingleTaskContext();
            taskContext.setSrcEntityType(mainEntityType);
            // The handler evaluates the formula on the prepared object with Boolean.FALSE as its
            // default; any exception, such as a referenced base-data property that cannot be read,
            // is logged and the result is false.
            FormulaGetHandle<Boolean> basebillFilterHandle = new FormulaGetHandle<>(taskContext, baseFilterStr, Boolean.FALSE);
            Boolean baseBoolean = basebillFilterHandle.GetVchFldValue(fldProperties, schedulebill, null);
            if (baseBoolean) {
                return Boolean.TRUE;
            }
        }catch (Exception e){
            logger.error(e);
        }
        return Boolean.FALSE;
    }

}
