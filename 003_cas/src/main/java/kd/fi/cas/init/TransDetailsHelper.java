/*
 * Builds transaction-behaviour detail records ("mon_transaction_bei") from journal entries against
 * one monitoring rule object. getAllMatchResult copies journal fields into a new or previously
 * collected detail, then evaluates three stored condition tags through isMatch and flags suspected
 * duplicate transactions by scanning the other journals. getFilterProperties builds the property
 * map that isMatch evaluates formulas against; it is built once per journal and shared by the
 * three checks. All methods are static and keep no state besides the logger.
 */
package kd.fi.cas.init;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cas.builder.FormulaGetHandle;
import kd.fi.cas.builder.IGetValueHandle;
import kd.fi.cas.builder.ISingleTaskContext;
import kd.fi.cas.builder.SingleTaskContext;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

/**
 * @descripate 交易行为明细表数据生成助手
 */
public class TransDetailsHelper {
    private static final Log logger = LogFactory.getLog(TransDetailsHelper.class);

    /**
     * 计算交易明细数据 根据过滤规则生成交易明细数据
     *
     * @param index           当前处理明细记录索引位置
     * @param journals        流水数据列表
     * @param tradeObject     交易行为监控规则对象
     * @param transDetailMap  转换交易明细数据
     * @return 交易明细数据，记账日期为空或早于规则生效日时返回null
     */
    public static DynamicObject getAllMatchResult(int index, DynamicObject[] journals, DynamicObject tradeObject, Map<Object, DynamicObject> transDetailMap) {
        DynamicObject matchResult = null;
        // Only the journal at index is converted; the whole array is still needed later for the
        // suspicious-transaction scan.
        DynamicObject info = journals[index];
        // With no rule object nothing is built and null is returned, the same result as a rejected
        // date.
        if (EmptyUtil.isNoEmpty(tradeObject)) {
            // A detail already in transDetailMap under this journal's primary key is updated in
            // place; otherwise a new one gets the journal's primary key as its id. The map itself
            // is not written here.
            DynamicObject dynamicObject = transDetailMap.get(info.getPkValue());
            if (EmptyUtil.isEmpty(dynamicObject)) {
                dynamicObject = BusinessDataServiceHelper.newDynamicObject("mon_transaction_bei");
                dynamicObject.set("id", info.getPkValue());
            }
            Date bookdate = info.getDate("bizdate");//记账日期

            //交易行为有前置条件，校验是否通过，通过再进行下一步。
            if (EmptyUtil.isEmpty(bookdate) || bookdate.before(tradeObject.getDate("validdate"))) {
                // A missing bizdate, or one strictly earlier than the rule's validdate, drops the
                // journal before any field is written, so a reused detail is left unchanged; a
                // bizdate equal to validdate passes.
                return null;
            }
            String oppacctnumber = info.getString("oppbanknumber");            //对方账号
            dynamicObject.set("sourcebillnumber", info.getString("billno"));       //原始单据编号
            dynamicObject.set("org_id", info.getDynamicObject("company").getPkValue());//组织
            dynamicObject.set("currency_id", info.getDynamicObject("currency").getPkValue());//币别
            dynamicObject.set("oppacctnumber", info.getString("oppbanknumber"));   //对方账号
            dynamicObject.set("oppunit", info.getString("oppunit"));               //对方户名
            dynamicObject.set("bookdate", info.getDate("bizdate"));   //记账日期

            // Built once and passed to all three condition checks below.
            Map<String, DynamicProperty> fldProperties = getFilterProperties(info);
            //处理大额判断 大额事件集合
            boolean isMatch = isMatch(info, tradeObject.getString("amountconditon_real_Tag"), fldProperties);
            // An empty condition tag makes isMatch return false, so each flag is always written,
            // never left unset.
            dynamicObject.set("islargeamount", isMatch);
            logger.info("TransDetailsHelper getAllMatchResult: islargeamount : {}", tradeObject.getString("amountconditon_real_Tag"));
            //敏感事件判断
            isMatch = isMatch(info, tradeObject.getString("sensitivecondition_real_Tag"), fldProperties);
            dynamicObject.set("issensitive", isMatch);

            //关注事件
            isMatch = isMatch(info, tradeObject.getString("focusconditon_real_Tag"), fldProperties);
            dynamicObject.set("isattention", isMatch);

            //可疑交易监控
            int days = tradeObject.getInt("questionconditon");                //可疑交易监控天数
            Long accountbank = info.getLong("accountbank.id");       //企业账号
            dynamicObject.set("accountbank_id", accountbank);               //企业账号

            BigDecimal creditamount = info.getBigDecimal("creditamount");       //收方金额
            BigDecimal debitamount = info.getBigDecimal("debitamount");         //付方金额
            dynamicObject.set("creditamount", info.getBigDecimal("debitamount"));         //收方金额
            dynamicObject.set("debitamount", info.getBigDecimal("creditamount"));         //付方金额

            //同一企业账号与交易对方，在前后N天内，收、付方金额均相同的流水标记为可疑
            if (oppacctnumber != null && !EmptyUtil.isEmpty(creditamount) && !EmptyUtil.isEmpty(debitamount)) {
                // Both bounds come from DateUtils with days as the offset; because the loop below
                // uses strict after and before, a journal dated exactly on a bound falls outside
                // the window.
                Date beginDate = DateUtils.getLastDay(bookdate, days);      //过N天日期
                Date endDate = DateUtils.getNextDay(bookdate, days);         //之后N天日期

                // Every entry other than index is compared, so both entries of a matching pair
                // get flagged.
                for (int i = 0; i < journals.length; i++) {
                    if (i == index) {
                        continue;
                    }
                    // Reuses bookdate for the other journal's date; the original value is no
                    // longer needed once the window bounds exist.
                    bookdate = journals[i].getDate("bizdate");
                    if (EmptyUtil.isEmpty(bookdate)) {
                        continue;
                    }
                    if (bookdate.after(beginDate) && bookdate.before(endDate)) {
                        // All four must agree, with amounts compared by compareTo so scale is
                        // ignored: journals 0 and 2 both on account 1, counterparty "6222", credit
                        // 100.00 and 100.0, debit 0, inside the window, make journal 0's detail
                        // doubtful.
                        if (accountbank.longValue() == journals[i].getLong("accountbank.id")
                                && oppacctnumber.equals(journals[i].getString("oppbanknumber"))
                                && creditamount.compareTo(journals[i].getBigDecimal("creditamount")) == 0
                                && debitamount.compareTo(journals[i].getBigDecimal("debitamount")) == 0) {
                            // This is the only write of isdoubt in this method; a detail with no
                            // matching journal keeps whatever value it already held.
                            dynamicObject.set("isdoubt", true);
                        }
                    }
                }
            }
            matchResult = dynamicObject;
        }
        return matchResult;
    }

    // 通过规则生成过程提供的信息，获取筛选所需要的字段信息
    private static Map<String, DynamicProperty> getFilterProperties(DynamicObject info) {
        // Keys are property paths such as "company.name", built from a base-data field and one of
        // its aliased children; values are looked up on the journal's own DynamicObjectType.
        Map<String, DynamicProperty> fldProperties = new HashMap<>(10);
        // Property names are walked on the main entity type fetched by the journal's entity name.
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(info.getDataEntityType().getName());

        List<String> selProps = new ArrayList<>();
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        String propName;
        for (IDataEntityProperty property : properties) {
            // Only properties with a non-blank alias are collected, at every nesting level.
            if (StringUtils.isBlank(property.getAlias())) {
                continue;
            }
            propName = property.getName();
            // This substring test applies only to top-level names: any name containing "_id"
            // anywhere is skipped, while nested names are not checked this way.
            if (propName.contains("_id")) {
                //剔除ID字段
                continue;
            }
            // A base-data field is expanded instead of being added itself: its children become
            // "parent.child", and a child that is itself base data is expanded one more level to
            // "parent.child.grandchild", so paths are at most three segments deep.
            if (property instanceof BasedataProp) {
                BasedataProp bdProp = (BasedataProp) property;
                DataEntityPropertyCollection bdProperties = bdProp.getComplexType().getProperties();
                for (IDataEntityProperty prop : bdProperties) {
                    if (StringUtils.isBlank(prop.getAlias())) {
                        continue;
                    }
                    String secPropName = propName + '.' + prop.getName();
                    if (prop instanceof BasedataProp) {
                        BasedataProp tProp = (BasedataProp) prop;
                        DataEntityPropertyCollection tProperties = tProp.getComplexType().getProperties();
                        for (IDataEntityProperty tp : tProperties) {
                            if (StringUtils.isBlank(tp.getAlias())) {
                                continue;
                            }
                            selProps.add(secPropName + '.' + tp.getName());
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
        // Each collected path is resolved against the journal's runtime type, and the map is
        // handed to the formula handle in isMatch.
        for (String prop : selProps) {
            fldProperties.put(prop, dType.getProperty(prop));
        }
        return fldProperties;
    }

    // 根据条件公式，判断当前数据是否满足条件。满足，返回true。不满足，返回false
    private static boolean isMatch(DynamicObject object, String filterStr, Map<String, DynamicProperty> fldProperties) {
        boolean isMatch = false;
        // An empty condition string, or a condition whose built formula is empty, leaves the
        // result false.
        if (EmptyUtil.isNotEmpty(filterStr)) {
            // The tag holds a JSON-serialized CRCondition; buildFullFormula turns it into a
            // formula string over the journal's main entity type.
            CRCondition filterObj = (CRCondition) SerializationUtils.fromJsonString(filterStr, CRCondition.class);
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(object.getDataEntityType().getName());
            String baseFilterStr = filterObj.buildFullFormula(mainEntityType);

            // The context is given the journal's entity type as its source type before the formula
            // handle is created from it.
            ISingleTaskContext taskContext = new SingleTaskContext();
            taskContext.setSrcEntityType(mainEntityType);
            if (EmptyUtil.isNotEmpty(baseFilterStr)) {
                // The handle is typed Boolean and built with Boolean.FALSE as its last argument;
                // its result for this journal is unboxed into isMatch.
                IGetValueHandle<Boolean> basebillFilterHandle = new FormulaGetHandle<>(taskContext, baseFilterStr, Boolean.FALSE);
                isMatch = basebillFilterHandle.GetVchFldValue(fldProperties, object, null);
            }
        }
        return isMatch;
    }
}
