/*
 * Completes handle bills pushed from claim bills after field mapping. It first loads, in batches,
 * the source bills, the target bills, the notice bills linked by claim number and the candidate
 * receive/pay rules. Then, for each target bill, it sets the settlement org on the first receive
 * and pay entry rows. It matches a rule by the source's rule name, org, business type and handle
 * scheme, and fills in the receiving type, fund flow item and payer data. Finally it sets the
 * claim type, switching to APPEAL and resetting several fields when the appeal option is on or the
 * notice bill's status calls for it.
 */
package kd.fi.cas.formplugin.recclaim.convert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.enums.ClaimTypeEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.RecClaimHelper;
import kd.fi.cas.param.RecPayRuleParam;
import kd.fi.cas.util.EmptyUtil;

/**
 * @Description 认领单下推处理单插件：设置结算组织、按收付规则匹配类型并设置认领类型
 */
public class ClaimHandleConvertPlugin extends AbstractConvertPlugIn {

  @Override
  public void afterFieldMapping(AfterFieldMappingEventArgs e) {
    super.afterFieldMapping(e);
    OperateOption operateOption = this.getOption();
    // The "appeal" option defaults to "0"; only "1" turns appeal on. Even then, the appeal branch
    // below runs only for bills that have a matching notice bill.
    boolean isAppeal =
        StringUtils.equals(operateOption.getVariableValue("appeal", "0"), "1") ? true : false;
    // 目标单实体标识
    String targetEntityNumber = this.getTgtMainType().getName();
    // 目标单单据对象
    ExtendedDataEntity[] billDataEntitys =
        e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
    // All lookups are batched before the loop, so the loop does no per-bill rule query; rules are
    // filtered in memory per bill.
    Map<Long, DynamicObject> sourceBillMap = getSourceBills(e, billDataEntitys);
    // 获取目标单数据
    Map<Long, DynamicObject> targetBillMap = getTargetBills(billDataEntitys);
    // 查关联的认领通知单
    Map<Object, DynamicObject> claimNoticeBillMap = this.getClaimNoticeBills(targetBillMap);
    DynamicObjectCollection recPayRuleCollection = getRecPayRules(sourceBillMap, targetBillMap);
    for (ExtendedDataEntity billDataEntity : billDataEntitys) {
      // 获取源单数据
      List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");

      // Only the first source row of each target bill identifies its source claim bill.
      Object pkValue =
          e.getFldProperties().get("id").getValue(srcRows.get(0));
      DynamicObject sourceBill = sourceBillMap.get(pkValue);

      DynamicObject targetBill = billDataEntity.getDataEntity();
      EntryProp prop =
          (EntryProp)
              EntityMetadataCache.getDataEntityType(targetBill.getDataEntityType().getName())
                  .findProperty("entryentity");
      // The fresh entry row is added only when the target has no entry rows; otherwise only its
      // values are copied into the first existing row.
      DynamicObjectType dt = prop.getDynamicCollectionItemPropertyType();
      DynamicObject entryObject = new DynamicObject(dt);
      entryObject.set("e_settleorg", getSettleOrg(targetBill));

      //付款字段
      EntryProp payProp =
          (EntryProp)
              EntityMetadataCache.getDataEntityType(targetBill.getDataEntityType().getName())
                  .findProperty("payentity");
      DynamicObjectType payDt = payProp.getDynamicCollectionItemPropertyType();
      DynamicObject payEntryObject = new DynamicObject(payDt);

      // getSettleOrg runs again here, repeating its loads, so the pay row gets the same settlement
      // org as the receive row.
      payEntryObject.set("e_paysettleorg", getSettleOrg(targetBill));

      //规则名称
      String rulesname = sourceBill.getString("rulesname");
      // 收款处理 rec
      String biztype = "rec";
      // 收款处理方案 recv
      String handlescheme = "recv";
      // Business type "recticket" switches to the ("recticket", "ticket") pair; any other type
      // uses ("rec", "recv"). These are the only values getRecPayRules queries.
      if(StringUtils.equals("recticket",targetBill.getString("businesstype"))){
        // 业务类型 recticket
        biztype = "recticket";
        // 处理方案 ticket
        handlescheme = "ticket";
      }
      RecPayRuleParam recPayRuleParam = new RecPayRuleParam();
      recPayRuleParam.setBusinessType(targetBill.getString("businesstype"));
      recPayRuleParam.setOrg(targetBill.getDynamicObject("org").getLong("id"));

      // 对方户名、对方账号用于匹配
      recPayRuleParam.setName(targetBill.get("oppunit"));
      recPayRuleParam.setOppBankNumber(targetBill.get("oppbanknumber"));
      // This stays false unless a rule is found below, where it is set to true.
      recPayRuleParam.setIsMatch(false);

      if (!EmptyUtil.isEmpty(rulesname)) {
        // Query rows are flattened, one per rule entry and org entry. The name is compared
        // case-insensitively here, while getRecPayRule then compares it exactly.
        List<DynamicObject> ruleCollect =
            recPayRuleCollection.stream()
                .filter(
                    o ->
                        rulesname.equalsIgnoreCase(o.getString("entryentity.e_rulesname")))
                .collect(Collectors.toList());
        DynamicObject recpayrule = getRecPayRule(
            ruleCollect, targetBill.getDynamicObject("org").getLong("id"), biztype, handlescheme, rulesname);
        if (EmptyUtil.isNoEmpty(recpayrule)) {
          // 通过规则匹配收款类型
          DynamicObject[] recpaytypeArr = BusinessDataServiceHelper.load(
                  new Object[] {recpayrule.get("entryentity.e_receivingtype")},
                  EntityMetadataCache.getDataEntityType("cas_receivingbilltype"));
          // Only the first loaded receiving type is used. It goes on the header and on every
          // existing entry row, but not on the fresh entryObject.
          if(!EmptyUtil.isEmpty(recpaytypeArr)){
            targetBill.set("recpaytype", recpaytypeArr[0]);
            DynamicObjectCollection entries = targetBill.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entries) {
              entry.set("e_receivingtype", recpaytypeArr[0]);
            }

          }
          recPayRuleParam.setPayerType(recpayrule.get("entryentity.e_payertype"));
          recPayRuleParam.setPayer(recpayrule.get("entryentity.e_payer"));
          DynamicObject[] fundFlowItems = BusinessDataServiceHelper.load(
                  new Object[] {recpayrule.get("entryentity.e_fundflowitem")},
                  EntityMetadataCache.getDataEntityType("cas_fundflowitem"));
          if(!EmptyUtil.isEmpty(fundFlowItems)){
            // The fund flow item is put on the fresh entryObject. It then reaches the bill either
            // as the new row or by being copied into the first existing row.
            entryObject.set("e_fundflowitem", fundFlowItems[0]);
          }
          recPayRuleParam.setIsMatch(true);
          recPayRuleParam.setSaveNotifiTAG(recpayrule.getString("entryentity.e_datafilter_TAG"));
        }
      }

      DynamicObjectCollection entryEntity =
          targetBill.getDynamicObjectCollection("entryentity");
      // When entry rows exist, only the first one is touched, and its mapped fund flow item is
      // kept unless the rule supplied one.
      if (CasHelper.isNotEmpty(entryEntity) && entryEntity.size() > 0) {
        entryEntity.get(0)
            .set("e_settleorg", entryObject.get("e_settleorg"));

        Object fundFlowItem = entryObject.get("e_fundflowitem");
        //有从规则获取的值再赋值，否则不动
        if(fundFlowItem !=null){
          entryEntity.get(0).set("e_fundflowitem",fundFlowItem);
        }

      } else {
        entryEntity.add(entryObject);
      }

      //赋值付款
      DynamicObjectCollection payEntryEntity =
              targetBill.getDynamicObjectCollection("payentity");
      // Same rule for the pay entry: update the first row's settlement org, or add the fresh row
      // when there is none.
      if (CasHelper.isNotEmpty(payEntryEntity) && payEntryEntity.size() > 0) {
        payEntryEntity.get(0)
                .set("e_paysettleorg", payEntryObject.get("e_paysettleorg"));
        Object payFundFlowItem = payEntryObject.get("e_payfundflowitem");
        //有从规则获取的值再赋值，否则不动
        if(payFundFlowItem !=null){
          payEntryEntity.get(0).set("e_payfundflowitem",payFundFlowItem);
        }
      } else {
        payEntryEntity.add(payEntryObject);
      }


      // matchInfo works on the param; payer type and payer are read back afterwards and copied
      // only when non-empty, so mapped values survive an empty result.
      RecClaimHelper.matchInfo(recPayRuleParam);
      if (EmptyUtil.isNoEmpty(recPayRuleParam.getPayerType())) {
        targetBill.set("paymenttype", recPayRuleParam.getPayerType());
      }
      if (EmptyUtil.isNoEmpty(recPayRuleParam.getPayer())) {
        targetBill.set("recpayer", recPayRuleParam.getPayer());
      }

      // CLAIM is the default and is kept when no notice bill is found for the claim number.
      String claimtype = ClaimTypeEnum.CLAIM.getValue();
      // 如果存在认领单据
      DynamicObject noticeClaim = claimNoticeBillMap.get(targetBill.getString("claimno"));
      if (!EmptyUtil.isEmpty(noticeClaim)) {
        String claimstatus = noticeClaim.getString("claimstatus");
        // Example: a notice bill with status SURE gives APPEAL even without the appeal option;
        // with the option, any existing notice bill does.
        if (isAppeal
            || StringUtils.equals(claimstatus, ClaimStatusEnum.SURE.getValue())
            || StringUtils.equals(claimstatus, ClaimStatusEnum.APPEAL.getValue())) {

          claimtype = ClaimTypeEnum.APPEAL.getValue();
          // 申诉时，认领日期默认为当前时间
          targetBill.set("bizdate", new Date());
          // 多收款类型默认为false
          targetBill.set("multireceivingtype", false);
          // 删除多类型信息
          targetBill.set("recpaytype", null);
          // These resets override the payer and receiving type set by rule matching above.
          targetBill.set("paymenttype", null);
          targetBill.set("recbasepayer", null);
          DynamicObjectCollection entries = targetBill.getDynamicObjectCollection("entryentity");
          // All entry rows are dropped, including the one prepared earlier. A single new row is
          // left whose settlement org is the header org, not the result of getSettleOrg.
          entries.clear();
          DynamicObject entry = entries.addNew();
          entry.set("e_settleorg", targetBill.get("org"));
        }
      }

      targetBill.set("claimtype", claimtype);
    }
  }

  /**
   * Scans the rows in list order and returns the first one whose business type, handle scheme and
   * rule name all match. The row's org must also equal orgId or be empty according to EmptyUtil. A
   * row for another org is skipped. The order comes from the descending sort on org_entry.u_org in
   * getRecPayRules. Returns null when nothing matches.
   */
  private DynamicObject getRecPayRule(
      List<DynamicObject> ruleCollect,
      long orgId,
      String bizType,
      String handleScheme,
      String ruleName) {
    DynamicObject result = null;
    for (DynamicObject rule : ruleCollect) {
      long uOrg = rule.getLong("org_entry.u_org");
      String oBizType = rule.getString("biztype");
      String eHandleScheme = rule.getString("entryentity.e_handlescheme");
      String eRuleName = rule.getString("entryentity.e_rulesname");
      boolean flag =
          StringUtils.equals(bizType, oBizType)
              && StringUtils.equals(handleScheme, eHandleScheme)
              && StringUtils.equals(ruleName, eRuleName);
      if (orgId == uOrg && flag) {
        result = rule;
        break;
      }
      if (EmptyUtil.isEmpty(uOrg) && flag) {
        result = rule;
        break;
      }
    }
    return result;
  }

  /**
   * Queries enabled rules restricted to both business types, both handle schemes and the rule
   * names of every non-null source bill. The exact business type, scheme and org pairing is
   * checked later per bill.
   */
  private DynamicObjectCollection getRecPayRules(
      Map<Long, DynamicObject> sourceBillMap, Map<Long, DynamicObject> targetBillMap) {

    List<String> bizTypeList = new ArrayList<String>(2);
    bizTypeList.add("rec");
    bizTypeList.add("recticket");

    List<String> handleSchemeList = new ArrayList<String>(2);
    handleSchemeList.add("recv");
    handleSchemeList.add("ticket");

    List<String> ruleNames = new ArrayList<String>(10);
    for (Map.Entry<Long, DynamicObject> mapEntry : sourceBillMap.entrySet()) {
      DynamicObject value = mapEntry.getValue();
      if (value != null) {
        ruleNames.add(value.getString("rulesname"));
      }
    }

    QFilter ruleFilter = new QFilter("biztype", "in", bizTypeList);

    ruleFilter.and("enable", "=", Boolean.TRUE);
    ruleFilter.and(new QFilter("entryentity.e_handlescheme", "in", handleSchemeList));
    ruleFilter.and(new QFilter("entryentity.e_rulesname", "in", ruleNames));

    String properties =
        "id,org_entry.u_org,biztype,entryentity.e_handlescheme,entryentity.e_rulesname,entryentity.e_receivingtype, entryentity.e_payertype, entryentity.e_payer, entryentity.e_fundflowitem ,entryentity.e_datafilter_TAG";
    return QueryServiceHelper.query(
        "cas_recpayrule",
        properties,
        new QFilter[] {ruleFilter},
        "org_entry.u_org desc");
  }

  /**
   * Collects the distinct claim numbers of the target bills and loads the matching notice bills
   * keyed by billno. The map is empty when there are no claim numbers or no matches. Two loaded
   * bills with the same billno would make Collectors.toMap throw IllegalStateException.
   */
  private Map<Object, DynamicObject> getClaimNoticeBills(Map<Long, DynamicObject> targetBillMap) {
    Set<String> billNoSet = new HashSet<>(10);
    Map<Object, DynamicObject> result = new HashMap<>(10);
    if (targetBillMap != null) {
      for (Map.Entry<Long, DynamicObject> mapEntry : targetBillMap.entrySet()) {
        DynamicObject value = mapEntry.getValue();
        if (value != null) {
          billNoSet.add(value.getString("claimno"));
        }
      }
    }

    if (billNoSet.size() > 0) {
      String properties = "billno,claimstatus";
      QFilter transFilter = new QFilter("billno", "in", billNoSet);
      DynamicObject[] noticeClaim =
          BusinessDataServiceHelper.load(
              "cas_claimcenterbill", properties, new QFilter[] {transFilter});
      result =
          Arrays.stream(noticeClaim)
              .collect(
                  Collectors.toMap(k -> k.getString("billno"), v -> v));
    }
    return result;
  }

  /** 获取目标单数据 */
  private Map<Long, DynamicObject> getTargetBills(ExtendedDataEntity[] billDataEntitys) {
    // The map is keyed by target id; targets sharing an id keep the last one put.
    Map<Long, DynamicObject> result = new HashMap<>(10);

    for (ExtendedDataEntity billDataEntity : billDataEntitys) {
      DynamicObject targetBill = billDataEntity.getDataEntity();
      result.put(targetBill.getLong("id"), targetBill);
    }
    return result;
  }

  /**
   * 结算组织：收款组织是核算组织，则结算组织=收款组织；收款组织不是核算组织,则结算组织为收款账号的开户组织，如果开户组织也不是核算组织，结算组织为空
   *
   * @param targetBill 目标单
   * @return 结算组织
   */
  private DynamicObject getSettleOrg(DynamicObject targetBill) {

    DynamicObject recOrg = (DynamicObject) targetBill.get("org");

    if (EmptyUtil.isEmpty(recOrg)) {
      return null;
    }

    // Only the fisaccounting field is loaded, by the org's primary key and entity type name.
    DynamicObject centerOrg =
        BusinessDataServiceHelper.loadSingle(recOrg.getPkValue(),
            recOrg.getDynamicObjectType().getName(), "fisaccounting");

    if (!EmptyUtil.isEmpty(centerOrg) && centerOrg.getBoolean("fisaccounting")) {
      return recOrg;
    }

    // 去找开户组织
    DynamicObject recAccount = targetBill.getDynamicObject("accountbank");
    // Without a bank account there is no fallback, so the result is null.
    if (recAccount != null) {
      DynamicObject openOrg = recAccount.getDynamicObject("openorg");

      DynamicObject openOrgObj =
          BusinessDataServiceHelper.loadSingle(openOrg.getPkValue(),
              openOrg.getDynamicObjectType().getName(), "fisaccounting");
      if (!EmptyUtil.isEmpty(openOrgObj) && openOrgObj.getBoolean("fisaccounting")) {
        return openOrg;
      } else {
        return null;
      }
    } else {
      return null;
    }
  }

  /** 获取源单数据 */
  private Map<Long, DynamicObject> getSourceBills(
      AfterFieldMappingEventArgs e, ExtendedDataEntity[] billDataEntitys) {
    // Collects the first source row id of every target bill and loads all source bills in one call
    // with the source main type, keyed by their id.
    List<Object> pkValueList = new ArrayList<>(10);
    for (ExtendedDataEntity billDataEntity : billDataEntitys) {
      // 获取源单数据
      List<DynamicObject> srcRows =
          (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
      Object pkValue =
          e.getFldProperties().get("id").getValue(srcRows.get(0));
      pkValueList.add(pkValue);
    }

    DynamicObject[] sourceBill =
        BusinessDataServiceHelper.load(pkValueList.toArray(new Object[0]), this.getSrcMainType());
    return Arrays.stream(sourceBill).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
  }
}
