/*
 * Fills the payment acceptance bills produced from cash payment bills during a bill conversion.
 * afterFieldMapping first batch-loads every source payment bill and the organisations and flags it
 * needs. It then walks the target bills one by one to set the transfer type, settlement center,
 * source references and agent payer account, along with that account's financial institution and
 * category. fillProxyBebankactno picks the agent payer account from enabled linked-payment
 * relations whose entries name the bill's payer account. It tests each entry with matchRuleBill,
 * which evaluates a serialized condition against the bill through the property map from
 * getFilterProperties.
 */
package kd.fi.cas.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cas.builder.FormulaGetHandle;
import kd.fi.cas.builder.ISingleTaskContext;
import kd.fi.cas.builder.SingleTaskContext;
import kd.fi.cas.business.helper.LinkagePaymentHelper;
import kd.fi.cas.enums.TransTypeEnum;
import kd.fi.cas.helper.PayBillCrossHelper;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 付款单生成付款受理单的转换插件
 */
public class PayAcceptanceBotpConvertPlugin extends AbstractConvertPlugIn {

    private static Log logger = LogFactory.getLog(PayAcceptanceBotpConvertPlugin.class);

    public PayAcceptanceBotpConvertPlugin() {
        super();
    }

    /**
     * 流程填值
     *
     * @param e
     */
    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        // All lookups are done in batch before the loop, so each target bill reads only from
        // in-memory maps. A target's source bill is found through the "id" field of its first
        // ConvertSource row, so a target built from several rows is matched on the first row's
        // bill.
        String targetEntityNumber = this.getTgtMainType().getName();
        String billType = getTgtMainType().getBillType();
        ExtendedDataEntity[] billDataEntities = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        // One primary key per target bill, in the same order as billDataEntities; the loop
        // recomputes the same key to look up the loaded bill.
        List<Object> pkValues = Arrays.stream(billDataEntities).map(o ->
                e.getFldProperties().get("id").getValue(((List<DynamicObject>) o.getValue("ConvertSource")).get(0))
        ).collect(Collectors.toList());
        DynamicObject[] casPayBillObjects = BusinessDataServiceHelper.load(pkValues.toArray(),
                MetadataServiceHelper.getDataEntityType("cas_paybill"));
        // Keyed by primary key so the loop can fetch each target's source bill; Collectors.toMap
        // throws on a duplicate key.
        Map<Object, DynamicObject> idToObj = Arrays.stream(casPayBillObjects).collect(Collectors.toMap(o -> o.getPkValue(), Function.identity()));
        // Per-bill flag computed by PayBillCrossHelper from the payee account field; the loop
        // reads it unboxed for every bill.
        Map<Long, Boolean> idToIsIfm = PayBillCrossHelper.batchIsIfmAcc(Arrays.asList(casPayBillObjects), "payeeacctbank");
        // Bills with no inner account are left out of this map, so idToInnerAccId.get returns null
        // for them.
        Map<Object, Long> idToInnerAccId = Arrays.stream(casPayBillObjects).filter(o -> o.getDynamicObject("inneraccount") != null)
                .collect(Collectors.toMap(o -> o.getPkValue(), o -> o.getDynamicObject("inneraccount").getLong("id")));
        Map<Long, Long> accIdToOrgId = PayBillCrossHelper.batchGetSettleCenterOrgIdByBankAcct(idToInnerAccId.values());
        // Loads the settlement-center organisations in one query, selecting only id, and indexes
        // them by id for the linkage branch.
        QFilter qFilterOrgId = new QFilter("id", "in", accIdToOrgId.values());
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bos_org", "id", qFilterOrgId.toArray());
        Map<Long, DynamicObject> orgIdToOrg = Arrays.stream(orgs).collect(Collectors.toMap(o -> o.getLong("id"), Function.identity()));

        // Same chain as above but starting from the payer account; it serves bills that are not
        // linkage payments.
        Map<Object, Long> idToPayerAccId = Arrays.stream(casPayBillObjects).filter(o -> o.getDynamicObject("payeracctbank") != null)
                .collect(Collectors.toMap(o -> o.getPkValue(), o -> o.getDynamicObject("payeracctbank").getLong("id")));
        Map<Long, Long> payerAccIdToOrgId = PayBillCrossHelper.batchGetSettleCenterOrgIdByBankAcct(idToPayerAccId.values());
        QFilter qFilterPayerOrgId = new QFilter("id", "in", payerAccIdToOrgId.values());
        DynamicObject[] payerOrgs = BusinessDataServiceHelper.load("bos_org", "id", qFilterPayerOrgId.toArray());
        Map<Long, DynamicObject> payerOrgIdToOrg = Arrays.stream(payerOrgs).collect(Collectors.toMap(o -> o.getLong("id"), Function.identity()));
        for (ExtendedDataEntity billDataEntity : billDataEntities) {
            List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            Object pkValue = e.getFldProperties().get("id").getValue(srcRows.get(0));
            DynamicObject casPayBillObject = idToObj.get(pkValue);
            //转账关系类型
            boolean isInnerAcc = idToIsIfm.get(pkValue);
            if (isInnerAcc) {
                //关系类型为内部，受理单的为内部转账
                billDataEntity.setValue("transtype", TransTypeEnum.INNER_TRANSFER.getValue());
            } else {
                //外部则为内部代付
                billDataEntity.setValue("transtype", TransTypeEnum.INNER_AGENT_PAY.getValue());
            }
            boolean isLinkagePayment = LinkagePaymentHelper.isLinkagePayment(casPayBillObject);
            // A linkage payment overrides the type just set, so a bill flagged true that is also a
            // linkage payment ends as INNER_LINKAGE_PAY. Its settlement center then comes from the
            // inner account rather than the payer account.
            if (isLinkagePayment) {
                billDataEntity.setValue("transtype", TransTypeEnum.INNER_LINKAGE_PAY.getValue());
                //1.设置结算中心
                Long settleCenter = accIdToOrgId.get(idToInnerAccId.get(pkValue));
                DynamicObject settleCenterObject = orgIdToOrg.get(settleCenter);
                billDataEntity.getDataEntity().set("scorg", settleCenterObject);
                //2.设置代付付款账户
                DynamicObject parentacct = casPayBillObject.getDynamicObject("parentacct");
                // Provisional value: fillProxyBebankactno below may replace it with a relation's
                // parent account, and the block after that recomputes agentfinorgcat from
                // whichever account remains.
                billDataEntity.getDataEntity().set("agentpayeraccount", parentacct);
                //3.设置代付付款金融机构类别
                Optional<DynamicObject> type = Optional.ofNullable(parentacct).map(b -> b.getDynamicObject("bank"));
                if (type.isPresent()) {
                    // The category is read from the financial institution record of the parent
                    // account's bank; when that record does not load, agentfinorgcat stays unset
                    // here.
                    DynamicObject bank = BusinessDataServiceHelper.loadSingle(type.get().getPkValue(), "bd_finorginfo",
                            "id,bank_cate");
                    if (bank != null) {
                        billDataEntity.getDataEntity().set("agentfinorgcat", bank.getDynamicObject("bank_cate"));
                    }
                }
            } else {
                // Non-linkage bills take the settlement center of their payer account; a bill with
                // no payer account is absent from idToPayerAccId, so the lookup key is null.
                Long settleCenter = payerAccIdToOrgId.get(idToPayerAccId.get(pkValue));
                DynamicObject settleCenterObject = payerOrgIdToOrg.get(settleCenter);
                billDataEntity.getDataEntity().set("scorg", settleCenterObject);
            }
            //来源付款单ID
            billDataEntity.setValue("sourcebillid", pkValue);
            //目标单据的单据类型
            billDataEntity.setValue("sbilltype", billType);
            //来源单据类型：动态表单标识
            billDataEntity.setValue("sourcebilltype", "cas_paybill");
            //根据付款单带出
            fillProxyBebankactno(casPayBillObject, billDataEntity);
            //根据代付付款账户带出金融机构
            DynamicObject agentPayerAccount = (DynamicObject) billDataEntity.getValue("agentpayeraccount");
            // Runs for both branches after the relation lookup. When an agent payer account is
            // set, agentfinorg and agentfinorgcat are derived from it: the account is reloaded
            // from the bd_accountbanks cache to reach its bank, and that bank is reloaded as
            // bd_finorginfo to reach bank_cate. This overwrites any category set in the linkage
            // branch.
            if (agentPayerAccount != null && EmptyUtil.isNoEmpty(agentPayerAccount)) {
                agentPayerAccount = BusinessDataServiceHelper.loadSingleFromCache(agentPayerAccount.getPkValue(), "bd_accountbanks");
                DynamicObject bankObject = agentPayerAccount.getDynamicObject("bank");
                Long bankId = (Long) bankObject.getPkValue();
                bankObject = BusinessDataServiceHelper.loadSingleFromCache(bankId, "bd_finorginfo");
                DynamicObject bankCateObject = bankObject.getDynamicObject("bank_cate");
                billDataEntity.getDataEntity().set("agentfinorg", bankObject);
                billDataEntity.getDataEntity().set("agentfinorgcat", bankCateObject);
            }
        }
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
    }

    /**
     * 根据代付关系规则  获取代理付款银行
     *
     * @param casPayBillObject
     * @param billDataEntity
     */
    private void fillProxyBebankactno(DynamicObject casPayBillObject, ExtendedDataEntity billDataEntity) {
        // Sets agentpayeraccount from the linked-payment relations of the bill's payer account. It
        // leaves the field untouched when no relation applies or none has a parent account.
        boolean isInnerBank = false;
        DynamicObject defaultRule = null;
        // Throws if the payer account has no bank.
        DynamicObject payeraAcctBank = casPayBillObject.getDynamicObject("payeracctbank");
        if (payeraAcctBank == null) {
            return;
        }
        Long payeraAcctBankId = payeraAcctBank.getLong("id");
        Long bankId = payeraAcctBank.getDynamicObject("bank").getLong("id");
        DynamicObject bank = BusinessDataServiceHelper.loadSingle(bankId, "bd_finorginfo");
        DynamicObject finorgType = bank.getDynamicObject("finorgtype");
        String type = finorgType.getString("type");
        // Financial institution type "1" sets isInnerBank, which switches both the query column
        // and the entry field compared below from e_account to e_internalacct.
        if ("1".equals(type)) {
            isInnerBank = true;
        }
        // Loads only enabled relations that have at least one entry for this account; other
        // entries of those relations come back too and are skipped in the loop.
        QFilter qFilter = new QFilter("enable", "=", "1");
        if (isInnerBank) {
            qFilter.and("entryentity.e_internalacct", "=", payeraAcctBankId);
        } else {
            qFilter.and("entryentity.e_account", "=", payeraAcctBankId);
        }
        DynamicObject[] linkPayRelations = BusinessDataServiceHelper.load("am_linkpayrelation",
                "entryentity,entryentity.e_account,entryentity.e_internalacct,entryentity.e_parentacct,entryentity.e_bank,entryentity.e_default" +
                        ",entryentity.e_datafilter,entryentity.e_datafilter_tag",
                new QFilter[]{qFilter});
        if (EmptyUtil.isEmpty(linkPayRelations)) {
            return;
        }
        for (DynamicObject linkPayRelation : linkPayRelations) {
            DynamicObjectCollection entries = linkPayRelation.getDynamicObjectCollection("entryentity");
            // Entries are tried in load order, and the first one whose condition matches and that
            // has a parent account wins at once. The last entry marked default is remembered as a
            // fallback, but a default entry is still tested against its own condition first like
            // any other.
            for (DynamicObject entry : entries) {
                if (isInnerBank) { //内部银行账号
                    DynamicObject e_internalacct = entry.getDynamicObject("e_internalacct");
                    if (e_internalacct == null) {
                        continue;
                    }
                    Long internalacctId = e_internalacct.getLong("id");
                    if (!internalacctId.equals(payeraAcctBankId)) {
                        continue;
                    }
                    //缺省规则
                    boolean e_default = entry.getBoolean("e_default");
                    if (e_default) {
                        defaultRule = entry;
                    }
                } else {
                    DynamicObject e_account = entry.getDynamicObject("e_account");
                    if (e_account == null) {
                        continue;
                    }
                    Long accountId = e_account.getLong("id");
                    if (!accountId.equals(payeraAcctBankId)) {
                        continue;
                    }
                    //缺省规则
                    boolean e_default = entry.getBoolean("e_default");
                    if (e_default) {
                        defaultRule = entry;
                    }
                }
                String dataFilter;
                // e_datafilter takes precedence, and e_datafilter_tag is used only when it is
                // blank. If both are blank, matchRuleBill returns true, so an entry with no
                // condition and a parent account ends the search.
                if (StringUtils.isNotBlank(entry.getString("e_datafilter"))) {
                    dataFilter = entry.getString("e_datafilter");
                } else {
                    dataFilter = entry.getString("e_datafilter_tag");
                }
                boolean isMatchRule = matchRuleBill(dataFilter, casPayBillObject);   //根据json反序列生成公式，匹配DynamicObject对象
                if (isMatchRule) {
                    DynamicObject e_parentacct = entry.getDynamicObject("e_parentacct");
                    if (e_parentacct != null) {
                        //带入代付付款账号
                        billDataEntity.getDataEntity().set("agentpayeraccount", e_parentacct);
                        return;
                    }
                }
            }
        }
        // Reached only when no entry both matched and had a parent account; the remembered default
        // supplies the account if it has one.
        if (defaultRule != null) {
            DynamicObject e_parentacct = defaultRule.getDynamicObject("e_parentacct");
            if (e_parentacct != null) {
                //带入代付付款账号
                billDataEntity.getDataEntity().set("agentpayeraccount", e_parentacct);
                return;
            }
        }
    }

    /**
     * 匹配关系的条件规则
     *
     * @param filterStr
     * @param detailDy
     * @return
     */
    public boolean matchRuleBill(String filterStr, DynamicObject detailDy) {
        // Returns true when the filter string is blank or builds an empty formula, so a rule
        // without a condition matches every bill; otherwise the result is the formula's value on
        // detailDy.
        Map<String, DynamicProperty> fldProperties = getFilterProperties(detailDy);
        boolean isMatchRule = false;
        //filterObj：规则对象
        if (StringUtils.isNotBlank(filterStr)) {
            // The filter is a JSON-serialized CRCondition. Its full formula is built against the
            // cas_paybill metadata, which is also set as the source entity type of the evaluation
            // context.
            CRCondition filterObj = (CRCondition) SerializationUtils
                    .fromJsonString(filterStr, CRCondition.class);
            MainEntityType mainEntityType = MetadataServiceHelper
                    .getDataEntityType("cas_paybill");
            //规则生成公式
            String baseFilterStr = filterObj.buildFullFormula(mainEntityType);
            ISingleTaskContext taskContext = new SingleTaskContext();
            taskContext.setSrcEntityType(mainEntityType);
            if (!"".equals(baseFilterStr)) {
                FormulaGetHandle<Boolean> basebillFilterHandle = new FormulaGetHandle(taskContext,
                        baseFilterStr, Boolean.FALSE);
                //detailDy:源单对象
                boolean baseBoolean = basebillFilterHandle.GetVchFldValue(fldProperties,
                        detailDy, null);
                if (baseBoolean) {
                    isMatchRule = true;
                }
            } else {
                isMatchRule = true;
            }
        } else {
            isMatchRule = true;
        }
        return isMatchRule;
    }

    /**
     * 加载数据的属性
     *
     * @param info
     * @return
     */
    private static Map<String, DynamicProperty> getFilterProperties(DynamicObject info) {
        // Builds dotted property paths from the cas_paybill metadata and maps each one to the
        // property of the same path in info's own type; matchRuleBill hands this map to the
        // formula handle.
        Map<String, DynamicProperty> fldProperties = new HashMap<String, DynamicProperty>(10);
        // 付款单
        MainEntityType mainEntityType = MetadataServiceHelper
                .getDataEntityType("cas_paybill");
        List<String> selProps = new ArrayList<>();
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        for (IDataEntityProperty property : properties) {
            String propName = property.getName();
            // At the top level, properties without an alias and names containing "_id" are
            // skipped; nested levels skip only properties without an alias.
            if (StringUtils.isBlank(property.getAlias())) {
                continue;
            }
            if (propName.contains("_id")) {
                continue;
            }
            // Basedata fields are expanded rather than added by name. A basedata field A yields
            // "A.b" for each aliased plain property b; when b is itself basedata, it yields
            // "A.b.c" for each aliased c. Paths therefore stop at three levels, and A alone is
            // never a key.
            if (property instanceof BasedataProp) {
                BasedataProp bdProp = (BasedataProp) property;
                DataEntityPropertyCollection bdProperties = bdProp.getComplexType().getProperties();
                for (IDataEntityProperty prop : bdProperties) {
                    if (kd.bos.dataentity.utils.StringUtils.isBlank(prop.getAlias())) {
                        continue;
                    }
                    String secPropName = propName + "." + prop.getName();
                    if (prop instanceof BasedataProp) {
                        BasedataProp tProp = (BasedataProp) prop;
                        DataEntityPropertyCollection tProperties = tProp.getComplexType().getProperties();
                        for (IDataEntityProperty tp : tProperties) {
                            if (kd.bos.dataentity.utils.StringUtils.isBlank(tp.getAlias())) {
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

        // Paths are resolved on info's type rather than the metadata, and each path is put into
        // the map with whatever getProperty returns for it.
        DynamicObjectType dType = info.getDynamicObjectType();
        for (String prop : selProps) {
            fldProperties.put(prop, dType.getProperty(prop));
        }
        return fldProperties;
    }
}
