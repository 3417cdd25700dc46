/*
 * Rewrites bills pulled from the main tenant before they are saved, so that their references point
 * at records of the current environment, and stamps the saved bills afterwards. beforeSave picks a
 * branch by entity name. Change bills get their source bill and entry ids remapped and a BOTP
 * relation saved; payment change bills of type "recchg" also get their changed bank remapped.
 * Payment and receipt bills get their payee or payer remapped, and receipts with hotaccount "2"
 * get their source bill remapped. Base data goes through getMainErpIds, which matches main-tenant
 * ids to local ids by number. beforeSave stores the entity name in entityKey, and
 * afterTargetBillOperation uses it to load and update the saved bills.
 */
package kd.fi.cas.business.xnyos;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ctbotp.plugin.save.ICtSavePlugIn;
import kd.bos.entity.ctbotp.plugin.save.args.AfterTargetBillOperationEventArgs;
import kd.bos.entity.ctbotp.plugin.save.args.BeforeSaveEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.fs.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.xnyos.BillTransXnyosCommon;

/**
 * 用于单据下发时候的字段转化，具体的字段是：
 *   payer 付款人
 *   payee 收款人
 *   afterrecerbank 变更后开户银行
 */
public class BillTransXnyosConvertPlugin implements ICtSavePlugIn {

    private static Log log = LogFactory.getLog(BillTransXnyosConvertPlugin.class);

    /**
     * Holds the entity name of the last non-empty batch seen by beforeSave; doModifyField depends
     * on it, so beforeSave must run first on the same instance.
     */
    private String entityKey = "";

    @Override
    public void beforeSave(BeforeSaveEventArgs e) {
        ICtSavePlugIn.super.beforeSave(e);

        List<DynamicObject> dynamicObjectList = e.getDynamicObjects();
        doBillLog(dynamicObjectList, "beforeSave.begin.");
        if(dynamicObjectList.size() > 0) {
            // Every object in the batch is taken to be of the first object's entity type.
            String entityName = dynamicObjectList.get(0).getDataEntityType().getName();
            entityKey = entityName;

            log.info("BillTransXnyosConvertPlugin.beforeSave.entityKey:{}", entityKey);

            if(entityName.equals("cas_recchgbill") || entityName.equals("cas_paychgbill") ) {
                //按变更单的sourcebillid匹配目标环境中transbillid对应的单据

                QFilter qFilter = new QFilter("transbillid","in",dynamicObjectList.stream().map(o->o.getString("sourcebillid")).collect(Collectors.toSet()));
                String queryName = entityName.equals("cas_recchgbill") ? "cas_recbill" : "cas_paybill";

                // The query returns one row per entry, so a bill with several entries appears
                // several times.
                DynamicObjectCollection targetBusinessBill = QueryServiceHelper.query(queryName, "id,billno,transbillid,entry.id,entry.e_transentryid",
                        new QFilter[]{qFilter});

                if(targetBusinessBill.size() > 0) {
                    // Duplicate transbillid keys, which come from the per-entry rows, keep the
                    // first value. Example: local cas_recbill id 123 with transbillid "9001" gives
                    // {"9001" → "123"}, so a change bill with sourcebillid "9001" becomes "123"
                    // below.
                    Map<String, String> transBillIdToId = targetBusinessBill.stream().collect(Collectors.toMap(k -> k.getString("transbillid"), v -> v.getString("id"), (a, b) -> a));
                    // Change bills without a local source bill are left out of the rewrite and of
                    // the relations saved below.
                    List<DynamicObject> matchedBills = dynamicObjectList.stream().filter(o -> transBillIdToId.containsKey(o.getString("sourcebillid"))).collect(Collectors.toList());

                   //将变更单数据的sourcebillid修改为目标环境中对应单据的id
                    matchedBills.forEach(o->o.set("sourcebillid",transBillIdToId.get(o.getString("sourcebillid"))));

                    //将明细数据 指定的云枢id 更换为 目标环境中的明细数据id
                    Map<String, Long> targetTransEntryIDToEntryID = (Map)targetBusinessBill.stream().collect(Collectors.toMap(k -> k.getString("entry.e_transentryid"), v -> v
                            .getLong("entry.id"), (a, b) -> a));
                    log.info("BillTransXnyosConvertPlugin.targetTransEntryIDToEntryID的大小为:{}",targetTransEntryIDToEntryID.size());

                    if(targetTransEntryIDToEntryID.size() > 0 ) {
                        //变更单数据
                        for (DynamicObject targetRecChangeBill : dynamicObjectList) {

                            DynamicObjectCollection targetChangeEntrys = targetRecChangeBill.getDynamicObjectCollection("entry");
                            for (DynamicObject targetEntry : targetChangeEntrys) {
                                long e_sourcerecbillentryid = targetEntry.getLong("e_sourcerecbillentryid");
                                if(targetTransEntryIDToEntryID.containsKey(String.valueOf(e_sourcerecbillentryid)))
                                {
                                    //将原来从云枢拿回去的变更单数据的明细id修改为关联的目标环境中的明细数据id
                                    targetEntry.set("e_sourcerecbillentryid",targetTransEntryIDToEntryID.get(String.valueOf(e_sourcerecbillentryid)));
                                }
                            }
                        }
                    }

                    for (DynamicObject matchedBill : matchedBills) {
                        // sourcebillid already holds the local id at this point, so the relation
                        // links the local source bill to this change bill.
                        HashSet<Long> targetRecIds = new HashSet<>(Collections.singleton(Long.parseLong(matchedBill.getString("sourcebillid"))));
                        long recchgBillId = matchedBill.getLong("id");
                        log.info("BillTransXnyosConvertPlugin.beforeSave的BOTPID:{},{}",targetRecIds,recchgBillId);
                        //保存关联
                        CasBotpHelper.saveRelation(queryName,targetRecIds,entityName,recchgBillId);
                    }
                }

                if(entityName.equals("cas_paychgbill")) {
                    // Only payment change bills of type "recchg" get their bank remapped. Each of
                    // them must have at least one row in entrys, because get(0) is read without a
                    // check.
                    List<DynamicObject> targetBills = dynamicObjectList.stream().filter(o ->"recchg".equals(o.getString("chgtype"))).collect(Collectors.toList());
                    if(targetBills.size() > 0){
                        // Collects the distinct bank ids from the first entrys row of each bill,
                        // skipping rows that have no bank.
                        HashSet<Long> set = targetBills.stream().map(o -> o.getDynamicObjectCollection("entrys").get(0).getDynamicObject("afterrecerbank"))
                                .filter(bank -> bank != null).map(bank -> bank.getLong("id")).collect(Collectors.toCollection(HashSet::new));
                        if ( set.size() > 0 ) {
                            // Example: main-tenant bank id 500 whose number matches local bank id
                            // 77 yields {500 → 77}.
                            Map<Long, Long> mainErpId = getMainErpIds("bd_bebank",set);
                            targetBills.forEach( o->{
                                // A bill with no bank, or whose bank has no local match, keeps the
                                // bank it was pulled with.
                                DynamicObject bank = o.getDynamicObjectCollection("entrys").get(0).getDynamicObject("afterrecerbank");
                                Long erpId = bank == null ? null : mainErpId.get(bank.getLong("id"));
                                if (erpId == null) {
                                    return;
                                }
                                // Loads the local bank by id, so the field gets a full object
                                // rather than a bare id.
                                Map<Object, DynamicObject> targetBebank = BusinessDataServiceHelper.loadFromCache(
                                        new Object[]{erpId},
                                        "bd_bebank");
                                DynamicObject rowData = o.getDynamicObjectCollection("entrys").get(0);
                                // erpId is a local bank's id, so the lookup finds it.
                                rowData.set("afterrecerbank",targetBebank.values().iterator().next());
                            });
                        }
                    }
                    log.info("BillTransXnyosConvertPlugin.beforeSave的支付信息变更转换结束");
                }
            } else if ( entityName.equals("cas_paybill") ) {
                log.info("开始执行beforeSave付款分支");
                // Groups payee ids by payeetype; a null payeetype makes groupingBy throw. Type
                // "other" is skipped below. Types without a query path in getApiUrl get an empty
                // map, so throwError rejects the whole batch.
                Map<String,Set<Long>> typeToId  = dynamicObjectList.stream().collect(Collectors.groupingBy(k -> k.getString("payeetype"),Collectors.mapping(v->v.getLong("payee"),Collectors.toSet())));
                for (Map.Entry<String, Set<Long>> entry:typeToId.entrySet() ) {
                    log.info("cas_paybill转换类型:{}",entry.getKey());
                    if(entry.getKey().equals("other")) {
                        continue;
                    }
                    Map<Long,Long> mainErpIds = getMainErpIds(entry.getKey(),entry.getValue());
                    // Throws only if no id of this type maps. A payee with no local match keeps the
                    // payee it was pulled with.
                    throwError("cas_paybill",mainErpIds);
                    // The lookup runs once per payee type and is then applied only to the bills of
                    // that type.
                    dynamicObjectList.forEach(o->{
                        // 只转换当前收款人类型的单据
                        if (!entry.getKey().equals(o.getString("payeetype"))) {
                            return;
                        }
                        Long erpId = mainErpIds.get(o.getLong("payee"));
                        if (erpId != null) {
                            o.set("payee",erpId);
                        }
                    });
                }
                log.info("BillTransXnyosConvertPlugin.beforeSave的收款人转换结束");
            } else if ( entityName.equals("cas_recbill")) {
                log.info("开始执行beforeSave收款分支");
                // Works like the payment branch, keyed by payertype and payer.
                Map<String,Set<Long>> typeToId  = dynamicObjectList.stream().collect(Collectors.groupingBy(k -> k.getString("payertype"),Collectors.mapping(v->v.getLong("payer"),Collectors.toSet())));
                for (Map.Entry<String, Set<Long>> entry:typeToId.entrySet() ) {
                    log.info("cas_recbill转换类型:{}",entry.getKey());
                    if(entry.getKey().equals("other")) {
                        continue;
                    }
                    Map<Long,Long> mainErpIds = getMainErpIds(entry.getKey(),entry.getValue());
                    throwError("cas_recbill",mainErpIds);
                    dynamicObjectList.forEach(o->{
                        // 只转换当前付款人类型的单据
                        if (!entry.getKey().equals(o.getString("payertype"))) {
                            return;
                        }
                        Long erpId = mainErpIds.get(o.getLong("payer"));
                        if (erpId != null) {
                            o.set("payer",erpId);
                        }
                    });
                }
                log.info("BillTransXnyosConvertPlugin.beforeSave的付款人转换结束");

                //执行红冲变更转换
                Set<DynamicObject> hotRecBills = dynamicObjectList.stream().filter(o -> "2".equals(o.getString("hotaccount"))).collect(Collectors.toSet());
                if(hotRecBills.size() > 0) {
                    log.info("BillTransXnyosConvertPlugin的红冲变更转换开始");
                    Set<String> hotRecSourceBillIds = hotRecBills.stream().map(t->String.valueOf(t.getLong("sourcebillid"))).collect(Collectors.toSet());
                    Map<Long, List<DynamicObject>> sourceBillIdToDataMap = hotRecBills.stream().collect(Collectors.groupingBy(k -> k.getLong("sourcebillid")));
                    QFilter qFilter = new QFilter("transbillid","in",hotRecSourceBillIds);
                    DynamicObject[] originalRecBills = BusinessDataServiceHelper.load("cas_recbill","id,transbillid",new QFilter[]{qFilter});
                    // toMap has no merge function here, so it throws if two local receipts share a
                    // transbillid; at most one local copy per main-tenant bill is expected.
                    Map<String,Long> transBillIdToIdMap = Arrays.stream(originalRecBills).collect(Collectors.toMap(k->k.getString("transbillid"),v->v.getLong("id")));
                    for (Map.Entry<Long, List<DynamicObject>> entry : sourceBillIdToDataMap.entrySet()) {
                        // Example: sourcebillid 9001 and a local receipt with id 123 and
                        // transbillid "9001" set sourcebillid to 123; without a match the value is
                        // kept.
                        if(transBillIdToIdMap.containsKey(String.valueOf(entry.getKey()))){
                            Long originalId =  transBillIdToIdMap.get(String.valueOf(entry.getKey()));
                            List<DynamicObject> valueList = entry.getValue();
                            valueList.forEach(o->o.set("sourcebillid",originalId));
                        }
                    }

                    log.info("BillTransXnyosConvertPlugin的红冲变更转换结束");
                }


            }
        }

    }

    /**
     * Rejects the batch when a payee or payer type produced no mapping at all; the form id only
     * picks the label that goes into the localized message.
     */
    private void throwError(String formId ,Map<Long,Long> mainErpIds ){

        String errorMsg = "";
        switch (formId) {
            case "cas_recbill":
                errorMsg = "recbill";
                break;
            case "cas_paybill":
                errorMsg = "paybill";
                break;
            default:
                break;
        }
        if ( mainErpIds == null || mainErpIds.size() == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "%1$s的字段转换为空", "BillTransXnyosConvertPlugin_1", "bos-ext-tmc", new Object[0]), errorMsg));
        }
    }

    @Override
    public void afterTargetBillOperation(AfterTargetBillOperationEventArgs e) {
        // Called after the target bills are saved; only the ids that saved successfully are
        // stamped.
        Set<Long> saveSuccessIds = e.getSaveSuccessIds();
        log.info("afterTargetBillOperation的saveSuccessIds大小为:{}",saveSuccessIds.size());
        doModifyField(saveSuccessIds);
    }

    /**
     * 修改字段值
     */
    private void doModifyField(Set<Long> saveSuccessIds) {
        // Loads the saved bills of entityKey, sets transtime to the current time and, for receipts
        // and payments, sets matchflag to "0", then writes them back with
        // SaveServiceHelper.update.
        log.info("BillTransXnyosConvertPlugin.doModifyField.entityKey:{}", entityKey);
        // 修改 数据的transtime字段
        if (!CollectionUtils.isEmpty(saveSuccessIds)) {
            log.info("afterTargetBillOperation.doModifyField.saveSuccessIds:{}", saveSuccessIds.toString());
            String selectProps = "id,transtime";
            // Only receipts and payments load matchflag, matching the fields set below.
            if ( entityKey.equals("cas_recbill") || entityKey.equals("cas_paybill")) {
                selectProps += ",matchflag";
            }
            DynamicObject[] targetBillDatas = BusinessDataServiceHelper.load(entityKey, selectProps,
                    new QFilter[]{
                            new QFilter("id", "in", saveSuccessIds)
                    });
            log.info("afterTargetBillOperation.targetBillDatas.size:{}", targetBillDatas.length);
            Arrays.stream(targetBillDatas).forEach(a->{
                a.set("transtime", new Date());
                if(entityKey.equals("cas_recbill") || entityKey.equals("cas_paybill")){
                    a.set("matchflag","0");
                }
            });

            if (targetBillDatas != null && targetBillDatas.length > 0) {
                SaveServiceHelper.update(targetBillDatas);
            }
        }
    }

    /**
     * Maps in two steps: main-tenant id to number through the main tenant's API, then number to
     * local id by a local query. Example: payee 500 with number "S001" and local "S001" with id 77
     * gives {500 → 77}. Ids that have no number or no local record are left out.
     */
    private Map<Long,Long> getMainErpIds(String formId,Set<Long> ids) {
        Map<String,String>  mainIdNums = getMainIdNumbers(formId,ids);
        if (mainIdNums == null || mainIdNums.size() == 0) {
            return new HashMap<>(0);
        }
        Set<String> nums = new HashSet<>(mainIdNums.size());
        for (Map.Entry<String,String> mainIdNum:mainIdNums.entrySet()) {
            nums.add(mainIdNum.getValue());
        }
        Map<String,Long> erpNumIds = getErpNumberIds(formId,nums);
        return getMainErpIds(mainIdNums,erpNumIds);
    }

    /**
     * Joins the two maps on number; each main-tenant key is parsed as a long.
     */
    private Map<Long,Long> getMainErpIds(Map<String,String>  mainIdNums ,Map<String,Long> erpNumIds) {
        if (mainIdNums == null || mainIdNums.size() == 0) {
            return new HashMap<>(0);
        }
        if (erpNumIds == null || erpNumIds.size() == 0) {
            return new HashMap<>(0);
        }
        Map<Long,Long> returns = new HashMap<>(mainIdNums.size());
        for (Map.Entry<String,String> mainIdNum:mainIdNums.entrySet()) {
            Long mainId = Long.valueOf(mainIdNum.getKey());
            String num = mainIdNum.getValue();
            Long erpId = erpNumIds.get(num);
            if (erpId != null) {
                returns.put(mainId,erpId);
            }
        }
        return returns;
    }

    /**
     * Only these five form ids have a query path; any other form id returns null, which makes
     * getMainErpIds return an empty map.
     */
    private static String getApiUrl(String formId) {
        switch (formId) {
            case "bos_org":
                return "/v2/ctsy/bos_org/paybill_queryorg";
            case "bd_supplier":
                return "/v2/basedata/bd_supplier/paybill_querysupplier";
            case "bd_customer":
                return "/v2/basedata/bd_customer/paybill_querycustomer";
            case "bos_user":
                return "/v2/ctsy/bos_user/paybill_queryuser";
            case "bd_bebank":
                return "/v2/basedata/bd_bebank/paybill_querybebank";
            default:
                return null;
        }
    }

    private Map<String,String> getMainIdNumbers(String formId, Set<Long> ids) {
        if(ids == null || ids.size() == 0) {
            return null;
        }
        String apiUrl = getApiUrl(formId);
        if(StringUtils.isBlank(apiUrl)) {
            return null;
        }
        Map<String,Object> params = new HashMap<>(16);
        params.put("id",new ArrayList<>(ids));
        // getMainErpIds reads the result as main-tenant id string → number.
        return BillTransXnyosCommon.getQueryApiMaps(BillTransXnyosCommon.getMainTenant(),apiUrl,"number",params);
    }

    /**
     * 按编码查询当前环境中的 编码→id 映射
     */
    private Map<String,Long> getErpNumberIds(String formId,Set<String> numbers) {
        if(numbers == null || numbers.size() == 0) {
            return null;
        }
        QFilter filters = new QFilter("number","in",numbers);
        Map<String,Long> returns = new HashMap<>(numbers.size());
        // The DataSet is closed by try-with-resources; if two rows share a number, the later row
        // wins.
        try(DataSet datas = QueryServiceHelper.queryDataSet("getErpNumberIds",formId,"id,number",filters.toArray(),null)) {
            for(Row row:datas) {
                returns.put(row.getString("number"),row.getLong("id"));
            }
        }
        return returns;
    }


    private void doBillLog(List<DynamicObject> dys,String logKey) {
        if (dys == null || dys.size() == 0 ) {
            log.info("BillTransXnyosConvertPlugin.doBillLog.dys.isnull.{}",logKey);
            return;
        }
        // Bill numbers are read through the field that BillTransXnyosCommon gives for entityKey.
        Set<String> billNos = dys.stream().map(o-> o.getString(BillTransXnyosCommon.getBillNoField(entityKey))).collect(Collectors.toSet());
        log.info("BillTransXnyosConvertPlugin.doBillLog.dys:{},{}",logKey,billNos);
    }
}
