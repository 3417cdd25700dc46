/*
 * Migrates pending matching rules from cas_matchingrule (isupdate = 0, business type REC or PAY)
 * into cas_recpayrule records, with one target rule per organization and type. syncMatchingRule
 * groups the source rules under a display key made from the org name and a localized bill-type
 * suffix. It then checks the static containUseId map, which getNewTableData first fills from
 * existing target rules, to decide whether to create a rule or append to one. Each source entry
 * becomes one target entry with a filter expression, receiving and payment types and a sequence
 * number. containData does the appending, and after each save the source rule is flagged isupdate
 * and the target rule is reloaded into the map.
 */
package kd.fi.cas.init;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CodeRuleHelper;
import kd.fi.cas.util.StringUtils;

/**
 * All members are static, and one migration run is a single call to syncMatchingRule, which
 * recreates the shared map before any helper reads it.
 */
public class MatchingRuleSynDataHelper {


    /**
     * Shared lookup keyed by the org-and-type display key: the key itself maps to a loaded
     * cas_recpayrule, and key + "fesq" maps to the Integer seq that the next appended entry takes;
     * syncMatchingRule, containData and getNewTableData all read and write it.
     */
    private static HashMap<String, Object> containUseId;

    /**
     * Field list used for every cas_recpayrule load (existing rules and the reloads after saving),
     * so map values carry their entry rows with seq values.
     */
    private static String recPayRule = "number," +
            "name," +
            "org," +
            "biztype," +
            "entryentity," +
            "createtime," +
            "modifytime," +
            "modifier," +
            "creator," +
            "createorg," +
            "useorg," +
            "enable," +
            "ctrlstrategy," +
            "status," +
            "masterid," +
            "entryentity.e_rulesname," +
            "entryentity.e_datafilterdesc," +
            "entryentity.e_datafilter," +
            "entryentity.e_receivingtype," +
            "entryentity.e_payertype," +
            "entryentity.e_paymenttype," +
            "entryentity.e_payeetype," +
            "entryentity.e_fundflowitem," +
            "entryentity.e_datafilter_TAG," +
            "entryentity.e_remark," +
            "entryentity.seq";

    /**
     * Source rules already flagged isupdate are excluded by the filter below, so a later call only
     * picks up rules not yet migrated.
     */
    public static void syncMatchingRule() {
        
        // orgData holds one row per unmigrated rule, so the same org can appear several times.
        // Re-adding the same rule for the same key is avoided by this grouping, which adds each
        // rule once per key, and by the "only" list below.
        QFilter isupdateFilter = new QFilter("isupdate", "=", "0");
        DynamicObject[] orgData = BusinessDataServiceHelper.load("cas_matchingrule", "org", new QFilter[]{isupdateFilter});
        // With no pending source rule, the method returns before containUseId is recreated or any
        // target rule is read.
        if (CasHelper.isEmpty(orgData) || orgData.length == 0) {
            return;
        }
        // Source fields needed to rebuild the target: the header values copied to a new rule, plus
        // each entry's customer, pay account, internal flag, fund flow item, receiving and payment
        // types, and abstract.
        String matchRuleStr = "id,org,businesstype,accountbank,auditdate,createtime,modifier,modifytime,billno,billstatus,creator," +
                "enable,entryentity,entryentity.customer,entryentity.payaccount,entryentity.isinternal,entryentity.fundflowitem," +
                "entryentity.rectype,entryentity.paytype,entryentity.abstract,isupdate,rulecoding,schemename,auditor,expirationdate," +
                "effectivedate,customerf7";
        QFilter recPayFilter = new QFilter("businesstype", "in", Arrays.asList("REC", "PAY"));
        DynamicObject[] recPayData = BusinessDataServiceHelper.load("cas_matchingrule", matchRuleStr, new QFilter[]{recPayFilter, isupdateFilter});
        // Grouping by businesstype splits each org's receipt and payment rules so they go to
        // different target rules.
        Map<String, List<DynamicObject>> recPayDataMap = Arrays.stream(recPayData).collect(Collectors.groupingBy(r -> r.getString("businesstype")));
        // getOrDefault keeps the loops below working when one of the two types has no pending
        // rule.
        List<DynamicObject> recData = recPayDataMap.getOrDefault("REC", new ArrayList<>());
        List<DynamicObject> payData = recPayDataMap.getOrDefault("PAY", new ArrayList<>());
        // Maps a key formatted from the localized "%s-收款单" or "%s-付款单" pattern and the org name to
        // that org's pending rules of one type; the same key later becomes the target rule's name.
        HashMap<String, List<DynamicObject>> typeAndOrg = new HashMap<>();
        for (DynamicObject orgDatum : orgData) {
            DynamicObject org = orgDatum.getDynamicObject("org");
            for (DynamicObject recDatum : recData) {
                DynamicObject recorg = recDatum.getDynamicObject("org");
                // Org ids are compared by value, as in the PAY loop below.
                if (org.getPkValue().equals(recorg.getPkValue()) || org.getPkValue() == recorg.getPkValue()) {
                    // The key is built from the org name, not its id, so orgs that share a name
                    // also share one list and one target rule.
                    List<DynamicObject> recOrgList = typeAndOrg.get(String.format(ResManager.loadKDString("%s-收款单", "MatchingRuleSynDataHelper_2", "fi-cas-common", new Object[0]), org.getString("name")));
                    if (CasHelper.isEmpty(recOrgList) || recOrgList.size() == 0) {
                        recOrgList = new ArrayList<>();
                    }
                    if (!recOrgList.contains(recDatum)) {
                        recOrgList.add(recDatum);
                    }
                    typeAndOrg.put(String.format(ResManager.loadKDString("%s-收款单", "MatchingRuleSynDataHelper_2", "fi-cas-common", new Object[0]), org.getString("name")), recOrgList);
                }
            }
            for (DynamicObject payDatum : payData) {
                DynamicObject payorg = payDatum.getDynamicObject("org");
                if (org.getPkValue().equals(payorg.getPkValue()) || org.getPkValue() == payorg.getPkValue()) {
                    // Same grouping for payment rules, under the payment-bill key.
                    List<DynamicObject> recOrgList = typeAndOrg.get(String.format(ResManager.loadKDString("%s-付款单", "MatchingRuleSynDataHelper_3", "fi-cas-common", new Object[0]), org.getString("name")));
                    if (CasHelper.isEmpty(recOrgList) || recOrgList.size() == 0) {
                        recOrgList = new ArrayList<>();
                    }
                    if (!recOrgList.contains(payDatum)) {
                        recOrgList.add(payDatum);
                    }
                    typeAndOrg.put(String.format(ResManager.loadKDString("%s-付款单", "MatchingRuleSynDataHelper_3", "fi-cas-common", new Object[0]), org.getString("name")), recOrgList);
                }
            }
        }

        // The map must exist before getNewTableData writes into it, and it is recreated on every
        // run so nothing from an earlier call is reused.
        containUseId = new HashMap<>();
        getNewTableData();
        // Collects ids of source rules handled in this run; the loop below and containData skip
        // any id it holds.
        List<String> only = new ArrayList<>();
        for (Map.Entry<String, List<DynamicObject>> orgAndBizEntry : typeAndOrg.entrySet()) {
            String orgAndBizType = orgAndBizEntry.getKey();
            Object recPayRuleData = containUseId.get(orgAndBizType);
            // A target rule already exists for this key, so containData appends entries for every
            // rule in the list, with null for only so none are skipped.
            if (!CasHelper.isEmpty(recPayRuleData) && !"".equals(recPayRuleData)) {
                DynamicObject existingRule = (DynamicObject) recPayRuleData;
                containData(existingRule, typeAndOrg,orgAndBizType,null);
                continue;
            }
            // No target rule yet: the first source rule with entries fills this new object, and
            // once it is saved and put in the map, the remaining rules of the list take the
            // containData branch below.
            DynamicObject cas_recpayrule = BusinessDataServiceHelper.newDynamicObject("cas_recpayrule");
            List<DynamicObject> matchRuleDatas = orgAndBizEntry.getValue();
            Object org = null;
            String biztype = null;
            Date createtime = null;
            Date modifytime = null;
            Object modifier = null;
            Object creator = null;
            Object enable = null;
            Object status = null;
            DynamicObjectCollection entryentity = cas_recpayrule.getDynamicObjectCollection("entryentity");
            for (DynamicObject matchRuleData : matchRuleDatas) {
                if (!CasHelper.isEmpty(only) && only.size() > 0 && only.contains(matchRuleData.getString("id"))) {
                    continue;
                }

                // Example with rules A, B and C under one key: A creates and saves the rule and
                // its id joins only; at B the map holds the rule, so containData appends B and C
                // and adds both ids to only; C is then skipped by the check above.
                DynamicObject  recPayRuleHasData = (DynamicObject)containUseId.get(orgAndBizType);
                if(!CasHelper.isEmpty(recPayRuleHasData) && !"".equals(recPayRuleHasData)) {
                    containData(recPayRuleHasData, typeAndOrg, recPayRuleHasData.getString("name"),only);
                    continue;
                }

                //获取规则数据值
                org = matchRuleData.getDynamicObject("org").getPkValue();
                // The type is stored lowercased, so "REC" becomes "rec", which getNewTableData
                // maps back to the receipt suffix.
                biztype = matchRuleData.getString("businesstype").toLowerCase();
                createtime = matchRuleData.getDate("createtime");
                modifytime = matchRuleData.getDate("modifytime");
                modifier = matchRuleData.get("modifier");
                creator = matchRuleData.get("creator");
                enable = matchRuleData.get("enable");
                status = matchRuleData.get("billstatus");
                // A new rule numbers its entries from 1; after n entries fesq is n + 1, and that
                // value is stored as the next seq for appends.
                Integer fesq = 1;
                DynamicObject accountbank = matchRuleData.getDynamicObject("accountbank");
                // The bank name becomes the first half of each entry's rule name, as "bank
                // name/fund flow item name".
                String old_bankname = accountbank.getString("name");
                DynamicObjectCollection old_entryentity = matchRuleData.getDynamicObjectCollection("entryentity");
                // A source rule without entries creates and saves nothing, yet its id still
                // reaches only, so the next rule in the list that has entries creates the target
                // rule.
                if(!CasHelper.isEmpty(old_entryentity) && old_entryentity.size() > 0) {
                    for (DynamicObject old_entry : old_entryentity) {
                        DynamicObject addNewRecPayRuleDataEntry = entryentity.addNew();
                        DynamicObject fundflowitem = old_entry.getDynamicObject("fundflowitem");
                        String fundflowitemName = fundflowitem.getString("name");

                        DynamicObject rectype = old_entry.getDynamicObject("rectype");
                        DynamicObject paytype = old_entry.getDynamicObject("paytype");

                        //给分录数据赋值
                        DynamicObject old_fundflowitem = old_entry.getDynamicObject("fundflowitem");

                        //规则名称赋值
                        addNewRecPayRuleDataEntry.set("e_rulesname",old_bankname+"/"+fundflowitemName);

                        //设置分录的筛选条件数据
                        CRCondition crCondition = new CRCondition();
                        // Each non-empty value adds a "field = 'value' and " clause, and the
                        // IsInnerSC() clause always ends the expression; e.g. account 6222 and
                        // internal false give "accountbank.bankaccountnumber = '6222' and
                        // IsInnerSC() = false".
                        StringBuilder stringBuilder = new StringBuilder();
                        if (!CasHelper.isEmpty(accountbank.get("bankaccountnumber")) && !"".equals(accountbank.get("bankaccountnumber"))) {
                            stringBuilder.append("accountbank.bankaccountnumber = '").append(accountbank.get("bankaccountnumber")).append('\'').append(" and  ");
                        }
                        if (!CasHelper.isEmpty(old_entry.getString("abstract")) && !"".equals(old_entry.getString("abstract"))) {

                            stringBuilder.append("  description  = '").append(old_entry.getString("abstract")).append('\'').append(" and ");
                        }
                        if (!CasHelper.isEmpty(old_entry.getString("customer")) && !"".equals(old_entry.getString("customer"))) {
                            stringBuilder.append(" oppunit = '").append(old_entry.getString("customer")).append('\'').append(" and ");
                        }
                        if (!CasHelper.isEmpty(old_entry.getString("payaccount")) && !"".equals(old_entry.getString("payaccount"))) {
                            stringBuilder.append("  oppbanknumber  = '").append(old_entry.getString("payaccount")).append('\'').append(" and ");
                        }
                        crCondition.setExpression(stringBuilder.append(" IsInnerSC() = ").append(old_entry.getBoolean("isinternal")).toString());
                        // The JSON form is stored in e_datafilter_TAG and the expression read back
                        // from it fills e_datafilterdesc; because the IsInnerSC clause is always
                        // present, the trimmed expression is never empty here.
                        String conditionJson = SerializationUtils.toJsonString(crCondition);
                        CRCondition filterObj = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
                        if (StringUtils.isNotEmpty(filterObj.getExpression().trim())) {
                                addNewRecPayRuleDataEntry.set("e_datafilterdesc", filterObj.getExpression());
                        }
                        addNewRecPayRuleDataEntry.set("e_datafilter_TAG", conditionJson);
                        //设置收付款类型
                        addNewRecPayRuleDataEntry.set("e_receivingtype",rectype);
                        // An empty receiving type falls back to the cas_receivingbilltype whose
                        // biztype is "999"; the payer type below is still derived from the
                        // original rectype, so it becomes "other".
                        if(CasHelper.isEmpty(rectype) || "".equals(rectype)) {
                            QFilter otherTypeFilter = new QFilter("biztype", "=", "999");
                            DynamicObject load = BusinessDataServiceHelper.loadSingle("cas_receivingbilltype", "id", new QFilter[]{otherTypeFilter});
                            addNewRecPayRuleDataEntry.set("e_receivingtype",load.getPkValue());

                        }
                        addNewRecPayRuleDataEntry.set("e_payertype",getPayerType(rectype));
                        addNewRecPayRuleDataEntry.set("e_paymenttype",paytype);
                        // Same fallback for payment types, using cas_paymentbilltype with biztype
                        // "999"; the payee type still comes from the original paytype.
                        if(CasHelper.isEmpty(paytype) || "".equals(paytype)) {
                            QFilter otherTypeFilter = new QFilter("biztype", "=", "999");
                            DynamicObject load = BusinessDataServiceHelper.loadSingle("cas_paymentbilltype", "id", new QFilter[]{otherTypeFilter});
                            addNewRecPayRuleDataEntry.set("e_paymenttype",load.getPkValue());

                        }
                        addNewRecPayRuleDataEntry.set("e_payeetype",getRecerType(paytype));
                        addNewRecPayRuleDataEntry.set("e_fundflowitem",old_fundflowitem);

                        //设置分录序号
                        addNewRecPayRuleDataEntry.set("seq",fesq);
                        fesq ++;

                    }
                    //设置表头数据
                    cas_recpayrule.set("name",orgAndBizType);
                    cas_recpayrule.set("org",org);
                    cas_recpayrule.set("createorg",org);
                    cas_recpayrule.set("biztype",biztype);
                    cas_recpayrule.set("createtime",createtime);
                    cas_recpayrule.set("modifytime",modifytime);
                    cas_recpayrule.set("modifier",modifier);
                    cas_recpayrule.set("creator",creator);
                    cas_recpayrule.set("enable",enable);
                    cas_recpayrule.set("status",status);
                    // The number is generated after the header is filled, because the code rule
                    // receives the whole object along with the org id.
                    cas_recpayrule.set("number", getNumber(cas_recpayrule, String.valueOf(org)));
                    // The target rule is saved before the source rule is flagged isupdate, so a
                    // source rule is marked migrated only after its entries are stored.
                    SaveServiceHelper.save(new DynamicObject[]{cas_recpayrule});
                    matchRuleData.set("isupdate",true);
                    SaveServiceHelper.save(new DynamicObject[]{matchRuleData});
                    QFilter  recPayRuleName = new QFilter("name", "=", orgAndBizType);
                    // Reloaded by name with the recPayRule fields; the map entry and the next seq
                    // make later rules in this list append to it through containData.
                    DynamicObject recpayrule = BusinessDataServiceHelper.loadSingle("cas_recpayrule",recPayRule , new QFilter[]{recPayRuleName});
                    containUseId.put(orgAndBizType,recpayrule);
                    containUseId.put(orgAndBizType+"fesq",fesq);
                }
                //记录下已经处理的规则信息
                String useId = matchRuleData.getString("id");
                // Reached for rules with and without entries, but not for rules diverted to
                // containData, which records ids itself.
                if (CasHelper.isEmpty(only) || only.size() == 0) {
                    only = new ArrayList<>();
                }
                only.add(useId);
            }
        }
    }


    /**
     * 分录追加数据
     * @param recPayRuleData
     */
    private static void containData(DynamicObject recPayRuleData, HashMap<String, List<DynamicObject>> typeAndOrg,String orgAndBizType,List<String > only
         ) {
        // Appends one entry per source entry of every rule listed under orgAndBizType, skipping
        // ids in only when a list is given, and keeps adding to the recPayRuleData passed in even
        // after the map entry is replaced by a reload.
        DynamicObjectCollection entryentity = recPayRuleData.getDynamicObjectCollection("entryentity");
        List<DynamicObject>  matchTableDatas = typeAndOrg.get(orgAndBizType);
        for (DynamicObject matchTableData : matchTableDatas) {
            if (!CasHelper.isEmpty(only) && only.size() > 0 && only.contains(matchTableData.getString("id"))) {
                continue;
            }

            DynamicObject accountbank = matchTableData.getDynamicObject("accountbank");
            String old_bankname = accountbank.getString("name");
            DynamicObjectCollection old_entryentity = matchTableData.getDynamicObjectCollection("entryentity");
            if(!CasHelper.isEmpty(old_entryentity) && old_entryentity.size() >0) {
                // Read once per source rule, advanced per entry and written back afterwards; e.g.
                // a stored 4 and two entries give seq 4 and 5 and store 6.
                Integer entry_fesq = (Integer) containUseId.get(orgAndBizType+"fesq");
                for (DynamicObject old_entry : old_entryentity) {
                    DynamicObject recPayNewEntry = entryentity.addNew();
                    DynamicObject fundflowitem = old_entry.getDynamicObject("fundflowitem");
                    String fundflowitemname = fundflowitem.getString("name");
                    DynamicObject rectype = old_entry.getDynamicObject("rectype");
                    DynamicObject paytype = old_entry.getDynamicObject("paytype");
                    //给分录数据赋值
                    DynamicObject old_fundflowitem = old_entry.getDynamicObject("fundflowitem");
                    //分录规则名称赋值
                    recPayNewEntry.set("e_rulesname",old_bankname+"/"+fundflowitemname);
                    // The expression is built the same way as on the create path: a clause for
                    // each non-empty value, then the IsInnerSC() clause.
                    CRCondition crCondition = new CRCondition();

                    //设置分录的筛选条件数据
                    StringBuilder stringBuilder = new StringBuilder();
                    if (!CasHelper.isEmpty(accountbank.get("bankaccountnumber")) && !"".equals(accountbank.get("bankaccountnumber"))) {
                        stringBuilder.append("accountbank.bankaccountnumber = '").append(accountbank.get("bankaccountnumber")).append('\'').append(" and  ");
                    }
                    if (!CasHelper.isEmpty(old_entry.getString("abstract")) && !"".equals(old_entry.getString("abstract"))) {
                        stringBuilder.append("  description  = '").append(old_entry.getString("abstract")).append('\'').append(" and ");
                    }
                    if (!CasHelper.isEmpty(old_entry.getString("customer")) && !"".equals(old_entry.getString("customer"))) {
                        stringBuilder.append(" oppunit = '").append(old_entry.getString("customer")).append('\'').append(" and ");
                    }
                    if (!CasHelper.isEmpty(old_entry.getString("payaccount")) && !"".equals(old_entry.getString("payaccount"))) {
                        stringBuilder.append("  oppbanknumber  = '").append(old_entry.getString("payaccount")).append('\'').append(" and ");
                    }
                    crCondition.setExpression(stringBuilder.append(" IsInnerSC() = ").append(old_entry.getBoolean("isinternal")).toString());
                    String conditionJson = SerializationUtils.toJsonString(crCondition);
                    CRCondition filterObj = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
                    if (StringUtils.isNotEmpty(filterObj.getExpression().trim())) {
                            recPayNewEntry.set("e_datafilterdesc", filterObj.getExpression());
                    }
                    recPayNewEntry.set("e_datafilter_TAG", conditionJson);

                    //设置收付款类型
                    recPayNewEntry.set("e_receivingtype",rectype);
                    // Empty types fall back to the biztype "999" bill types, while the payer and
                    // payee types are derived from the original, possibly empty, values.
                    if(CasHelper.isEmpty(rectype) || "".equals(rectype)) {
                        QFilter otherTypeFilter = new QFilter("biztype", "=", "999");
                        DynamicObject load = BusinessDataServiceHelper.loadSingle("cas_receivingbilltype", "id", new QFilter[]{otherTypeFilter});
                        recPayNewEntry.set("e_receivingtype",load.getPkValue());

                    }
                    recPayNewEntry.set("e_payertype",getPayerType(rectype));

                    recPayNewEntry.set("e_paymenttype",paytype);
                    if(CasHelper.isEmpty(paytype) || "".equals(paytype)) {
                        QFilter otherTypeFilter = new QFilter("biztype", "=", "999");
                        DynamicObject load = BusinessDataServiceHelper.loadSingle("cas_paymentbilltype", "id", new QFilter[]{otherTypeFilter});
                        recPayNewEntry.set("e_paymenttype",load.getPkValue());

                    }
                    recPayNewEntry.set("e_payeetype",getRecerType(paytype));

                    //给分录数据赋值
                    recPayNewEntry.set("e_fundflowitem",old_fundflowitem);

                    //设置分录序号
                    recPayNewEntry.set("seq",entry_fesq);
                    entry_fesq ++;
                }
               // The target rule is saved before the source rule is flagged isupdate, once per
               // source rule that has entries.
               SaveServiceHelper.save(new DynamicObject[]{recPayRuleData});
                matchTableData.set("isupdate",true);
                SaveServiceHelper.save(new DynamicObject[]{matchTableData});
                //重新加载已保存的收付款规则
                QFilter orgFilter = new QFilter("org", "=", matchTableData.getDynamicObject("org").getPkValue());
                QFilter biztypeFilter = new QFilter("biztype", "=", matchTableData.getString("businesstype").toLowerCase());
                DynamicObject savedRule = BusinessDataServiceHelper.loadSingle("cas_recpayrule",recPayRule , new QFilter[]{orgFilter, biztypeFilter});
                containUseId.put(orgAndBizType,savedRule);
                containUseId.put(orgAndBizType+"fesq",entry_fesq);
            }
            // The existing-rule path passes null, so nothing is recorded there; the create path
            // passes its list, and the added ids make its loop skip these rules.
            if(CasHelper.isNotEmpty(only)){
                only.add(matchTableData.getString("id"));
            }
        }
    }

    private static void getNewTableData() {
        // Loads every cas_recpayrule with no filter and registers each under the org name plus the
        // localized "-收款单" suffix for biztype rec, or "-付款单" for any other biztype. A lookup from
        // syncMatchingRule hits only when this text equals the key formatted there from "%s-收款单"
        // or "%s-付款单".
        DynamicObject[] newTableData = BusinessDataServiceHelper.load("cas_recpayrule", recPayRule, null);
        if (CasHelper.isEmpty(newTableData) || newTableData.length == 0) {
            return;
        }else{
            for (DynamicObject newTableDatum : newTableData) {
                DynamicObject org = newTableDatum.getDynamicObject("org");
                String orgName = org.getString("name");
                String biztype = newTableDatum.getString("biztype");
                if("rec".equalsIgnoreCase(biztype)){
                    biztype = ResManager.loadKDString("-收款单", "MatchingRuleSynDataHelper_0", "fi-cas-common", new Object[0]);
                }else{
                    biztype = ResManager.loadKDString("-付款单", "MatchingRuleSynDataHelper_1", "fi-cas-common", new Object[0]);
                }
                DynamicObjectCollection entryentity = newTableDatum.getDynamicObjectCollection("entryentity");
                // The next seq is the larger of 1 and the largest seq, plus 1: seqs 1, 2, 3 give
                // 4, and a rule with no entries gives 2.
                Integer entry_fesq = 1;
                //取分录最大序号
                for (DynamicObject dynamicObject : entryentity) {
                    int seq = dynamicObject.getInt("seq");
                    entry_fesq = entry_fesq > seq ? entry_fesq: seq;
                }
                // Rules sharing an org name and type share one key, so the one loaded last wins.
                containUseId.put(orgName+biztype,newTableDatum);
                containUseId.put(orgName+biztype+"fesq",entry_fesq +1);
            }
        }
    }

    /**
     * 根据收款类型获取付款人类型
     * @param recType
     * @return
     */
    private static String getPayerType(DynamicObject recType) {
        // Returns "other" for an empty type; otherwise it loads the receiving bill type by id and
        // returns "bd_customer" when ispartreceivable is set.
        String payerType = "other";
        if(!CasHelper.isEmpty(recType) && !"".equals(recType)){
             DynamicObject cas_receivingbilltype = BusinessDataServiceHelper.loadSingle(recType.getPkValue(), "cas_receivingbilltype");
             boolean ispartreceivable = cas_receivingbilltype.getBoolean("ispartreceivable");
             if(ispartreceivable){
                 payerType = "bd_customer";
             }else {
                 payerType= "other";
             }
             return payerType;
         }
        return payerType;
    }

    private static String getRecerType(DynamicObject payType){
        // Returns "other" for an empty type; otherwise it loads the payment bill type by id and
        // returns "bd_supplier" when ispartpayment is set.
        String payerType = "other";
        if(!CasHelper.isEmpty(payType) && !"".equals(payType)){
            DynamicObject cas_receivingbilltype = BusinessDataServiceHelper.loadSingle(payType.getPkValue(), "cas_paymentbilltype");
            boolean ispartreceivable = cas_receivingbilltype.getBoolean("ispartpayment");
            if(ispartreceivable){
                payerType = "bd_supplier";
            }else {
                payerType= "other";
            }
            return payerType;
        }
        return payerType;
    }

    /**
     * 获取单据编号
     * @param dy
     * @param orgId
     * @return
     */
    private static String getNumber(DynamicObject dy, String orgId) {
        // Passes the new rule and the org id as a string to the code-rule helper for
        // cas_recpayrule and returns the generated number.
        return CodeRuleHelper.generateNumber("cas_recpayrule", dy, orgId, null);
    }

}
