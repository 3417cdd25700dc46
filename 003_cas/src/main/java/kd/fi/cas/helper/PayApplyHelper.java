/*
 * Provides static helpers for payment application bills and related cash bills. It finds the bank
 * transaction detail ids linked to bills in two ways: through BOTP source links, or through the
 * comma-separated reconciliation flags on the bills. It also opens an electronic receipt list for
 * pay bills, checks whether any supplier payee is payment-frozen, and fills each payee bank
 * reference or bank name from the other. getBotpRtansDetails is the shared lookup that
 * showBotpRtansDetails, getBankCheckFlagNoDetail and getReceiptNoByDetails build on. For bills
 * with no linked details, getbankcheckflagList splits the flags so they can be matched against
 * bei_transdetail_cas records. Apart from the static logger, no state is kept between calls.
 */
package kd.fi.cas.helper;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang.StringUtils;

/**
 * Stateless utility class; every member is static, so callers use it without an instance.
 */
public class PayApplyHelper {
    /**
     * Used only to warn when a bill has no receipt record in the service result.
     */
    private static Log logger = LogFactory.getLog(PayApplyHelper.class);

    /**
     * Converts each key through toString and Long.valueOf, so Long, Integer or numeric String keys
     * all work; a non-numeric key throws NumberFormatException before any lookup.
     */
    public static void payApplyReceipt(DynamicObject[] payBills, Set<Long> isAllSet, OperationResult operationResult, IFormView view, Object[] payBillIds){
        List<Long> pkList = Arrays.stream(payBillIds).map(v -> Long.valueOf(v.toString())).collect(Collectors.toList());
        payApplyReceipt(payBills, isAllSet, operationResult, view, pkList);
    }

    /**
     * Opens the receipt list in a new main tab. It acts only when the operation result is present
     * and successful, or when the caller supplies transaction detail ids in isAllSet; otherwise it
     * does nothing.
     */
    public static void payApplyReceipt(DynamicObject[] payBills, Set<Long> isAllSet, OperationResult operationResult, IFormView view, List<Long> pkList){
        // Either condition is enough. A failed operation still shows receipts when detail ids were
        // collected for the selected bills.
        if((!EmptyUtil.isEmpty(operationResult) && operationResult.isSuccess()) ||
                (CasHelper.isNotEmpty(isAllSet) && isAllSet.size() > 0)){
            //调用内部银企联服务接口查询电子回单ids
            List<Object> receiptIds = getReceiptIdsByInvokeBeiService("cas_paybill", pkList);
            //查询电子回单列表
            FormShowParameter para = new FormShowParameter();
            // Receipt ids and detail ids travel to the cas_multitag form as custom parameters
            // rather than as a filter.
            para.setFormId("cas_multitag");
            //按当前应用确定校验权限的应用
            String appId = view.getFormShowParameter().getAppId();
            // Permissions are checked against a different app depending on the caller: a view
            // opened from "cas" maps to "cbei", and any other app id, including null, maps to
            // "bei".
            if (appId != null && "cas".equals(appId)) {
                appId = "cbei";
            } else {
                appId = "bei";
            }
            para.getCustomParams().put("checkRightAppId", appId);
            // The check comes after the form parameters are built but before the form is shown, so
            // when the lookup yields no receipt ids the user gets a business error and no tab
            // opens.
            if(EmptyUtil.isEmpty(receiptIds)){
                throw new KDBizException(new ErrorCode("cas.COMMON", "%s"), ResManager.loadKDString("下游付款单未关联电子回单。", "PayApplyBillReceiptOp_0", "fi-cas-opplugin", new Object[0]));
            }
            // Receipt ids are serialized as a JSON array in the order the bills appear in pkList,
            // with each bill's receipts grouped together.
            para.setCustomParam("sortreceiptids", JSON.toJSONString(receiptIds));
            // Detail ids are added only when present, so the form receives this parameter only for
            // the isAllSet path.
            if(isAllSet.size() > 0){
                para.setCustomParam("detailIds",     JSON.toJSONString(isAllSet));
            }
            para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            view.showForm(para);
        }

    }
    /**
     * 调用银企联服务查询单据关联的电子回单id
     */
    private static List<Object> getReceiptIdsByInvokeBeiService(String billFormId, List<Long> pkList){
        //调用内部银企联服务接口查询电子回单ids
        Object result = DispatchServiceHelper.invokeBizService("tmc", "bei", "viewreceipt", "getReceiptIdByIds", new Object[] { billFormId, new HashSet(pkList)});
        // The service is expected to return a map from bill id to receipt id set. A null result
        // makes this method return null, which the caller treats as "no receipts" and rejects.
        if (result != null) {
            Map<Long, Set<Long>> receiptMap = (Map)result;
            List<Object> receiptIds = new ArrayList(receiptMap.size());
            // Iterates the caller's ids rather than the map, so output order follows pkList. A
            // bill id listed twice adds its receipts twice, because receiptIds is a list.
            for (Long id : pkList) {
                if ((receiptMap.containsKey(id)) && (!((Set)receiptMap.get(id)).isEmpty())) {
                    receiptIds.addAll((Collection)receiptMap.get(id));
                } else {
                    // A bill missing from the map, or mapped to an empty set, is only logged, so
                    // one bill without receipts does not block the others.
                    logger.warn("单据" + id + "暂无对应的电子回单记录");
                }
            }
            return receiptIds;
        }
        return null;
    }


    /**
     * 功能描述: 统计银企联的交易流水
     */
    public static Set<Long> showBotpRtansDetails(Object[] primaryKeyValues, String entityId){
        // Collects detail ids for every given bill. Keys must be Long because of the cast below.
        // Example: bills 1 and 2, where bill 1 links to details {10,11} and bill 2 links to none;
        // 10 and 11 are added, and bill 2 is queued for a flag-based lookup.
        Set<Long> idsSetAll = new HashSet<>(10);
        List<Long> billIdsBankCheck = new ArrayList<>(10);
        for (Object primaryKeyValue : primaryKeyValues) {
            Long pkId = (Long)primaryKeyValue;
            Set<Long> idsSet = getBotpRtansDetails(pkId,  entityId);
            if(idsSet.size() > 0){
                idsSetAll.addAll(idsSet);
            }
            // Only bills with no BOTP-linked details fall back to reconciliation flags, so a bill
            // never contributes ids through both routes.
            if(idsSet.size() == 0){
                billIdsBankCheck.add((Long)primaryKeyValue);
            }
        }
        // Each entity type keeps its flags in different fields. Entity ids other than the three
        // handled here return only the BOTP-linked ids.
        QFilter idQf = new QFilter("id", "in", billIdsBankCheck);
        if("cas_paybill".equals(entityId)){
            // Pay bills carry one header flag field, bankcheckflag_tag, which getDetailIds reads.
            DynamicObject[] bizBills = BusinessDataServiceHelper.load(entityId, "id,bankcheckflag_tag", new QFilter[] {idQf});
            Set<Long> detailIds = getDetailIds(entityId, bizBills);
            if (detailIds != null && detailIds.size() > 0) {
                idsSetAll.addAll(detailIds);
            }
        }else if("cas_agentpaybill".equals(entityId)){
            // Agent pay bills keep a flag on each entry row, so the entry collection is loaded
            // along with it.
            DynamicObject[] bizBills = BusinessDataServiceHelper.load(entityId, "id,entry,entry.e_bankcheckflag", new QFilter[] {idQf});
            Set<Long> detailIds = getDetailIds(entityId, bizBills);
            if (detailIds != null && detailIds.size() > 0) {
                idsSetAll.addAll(detailIds);
            }
        }else if("cas_exchangebill".equals(entityId)){
            // Exchange bills have three header flags, for the buy, sell and fee legs. All of them
            // are gathered into one list and resolved with a single query.
            DynamicObject[] bizBills = BusinessDataServiceHelper.load(entityId, "id,buybankcheckflag,sellingbankcheckflag,feebankcheckflag", new QFilter[] {idQf});
            List<String> list = new ArrayList<>();
            for(DynamicObject bizBill : bizBills){
                String buybankcheckflag = bizBill.getString("buybankcheckflag");
                String sellingbankcheckflag = bizBill.getString("sellingbankcheckflag");
                String feebankcheckflag = bizBill.getString("feebankcheckflag");
                // getbankcheckflagList appends to and returns the same list, so the reassignment
                // just keeps accumulating flags.
                list = getbankcheckflagList(list, buybankcheckflag);
                list = getbankcheckflagList(list, sellingbankcheckflag);
                list = getbankcheckflagList(list, feebankcheckflag);
            }
            if(list.size() > 0){
                QFilter bankcheckflagQf = new QFilter("bankcheckflag", "in", list);
                DynamicObject[] ids = BusinessDataServiceHelper.load("bei_transdetail_cas", "id", new QFilter[]{bankcheckflagQf});
                // Primary keys of bei_transdetail_cas records are cast straight to Long.
                Set<Long> collect = Arrays.stream(ids).map(o -> (Long)o.getPkValue()).collect(Collectors.toSet());
                if(CasHelper.isNotEmpty(collect) && collect.size() > 0){
                    idsSetAll.addAll(collect);
                }
            }
        }
        return idsSetAll;
    }
    /**
     * 功能描述：单据的流水
     */
    private static Set<Long> getDetailIds(String entityId, DynamicObject[] bizBills){
        // Returns null, not an empty set, when there are no bills or no flags; both callers test
        // for null before merging.
        if(bizBills == null || bizBills.length < 1){
            return null;
        }
        String bankcheckflag;
        List<String> list = new ArrayList<>(bizBills.length);
        for(DynamicObject bizBill : bizBills){
            bankcheckflag = "";
            // Any entity other than the pay bill is read through its "entry" rows; in this file
            // that is the agent pay bill.
            if("cas_paybill".equals(entityId)){
                bankcheckflag = bizBill.getString("bankcheckflag_tag");
                list = getbankcheckflagList(list, bankcheckflag);
            }else {
                DynamicObjectCollection entrys = bizBill.getDynamicObjectCollection("entry");
                for(DynamicObject row : entrys){
                    String e_bankcheckflag = row.getString("e_bankcheckflag");
                    // Blank entry flags are skipped here. getbankcheckflagList would also ignore
                    // them.
                    if(CasHelper.isNotEmpty(e_bankcheckflag)){
                        list = getbankcheckflagList(list, e_bankcheckflag);
                    }
                }
            }
        }
        // The split flags are matched against bei_transdetail_cas in one query. A flag that
        // matches nothing simply adds no id.
        if(list.size() > 0){
            QFilter bankcheckflagQf = new QFilter("bankcheckflag", "in", list);
            DynamicObject[] ids = BusinessDataServiceHelper.load("bei_transdetail_cas", "id", new QFilter[]{bankcheckflagQf});
            return Arrays.stream(ids).map(o -> (Long)o.getPkValue()).collect(Collectors.toSet());
        }
        return null;
    }

    /**
     * 功能描述:查询未关联银行流水的单据的对账标识
     */
    public static String getBankCheckFlagNoDetail(Object[] primaryKeyValues,  String entityId){
        // Returns the reconciliation flags of bills that have no BOTP-linked details, joined with
        // commas. Example: bill A is linked, and bill B has entry flags F1 and F2, which gives
        // "F1,F2". No such bills gives an empty string.
        List<String> bankCheckFlags = new ArrayList<>(10);
        if(CasHelper.isNotEmpty(primaryKeyValues) && primaryKeyValues.length > 0){
            // Flags come from the bankcheckentity entry rows, so one bill can add several flags.
            DynamicObject[] entityDyObjs = BusinessDataServiceHelper.load(entityId, "id,bankcheckentity.ebankcheckflag", new QFilter[] {new QFilter("id", "in", primaryKeyValues)});
            for(DynamicObject dyObj : entityDyObjs) {
                Long pkId = dyObj.getLong("id");
                Set<Long> idsSet = getBotpRtansDetails(pkId,  entityId);
                // Bills with linked details are skipped entirely, so their flags never appear in
                // the result.
                if(idsSet.size() == 0) {
                    DynamicObjectCollection entryEntity = dyObj.getDynamicObjectCollection("bankcheckentity");
                    for (DynamicObject entry : entryEntity) {
                        bankCheckFlags.add(entry.getString("ebankcheckflag"));
                    }
                }
            }
        }
        return StringUtils.join(bankCheckFlags, ",");
    }
    /**
     * 功能描述: 查询单据关联的银行流水的电子回单号
     * @return java.util.List<java.lang.String>
     */
    public static List<String> getReceiptNoByDetails(Object[] primaryKeyValues, String entityId){
        // Returns an empty list when no keys are given. Keys must be Long because of the cast.
        List<String> receiptNos = new ArrayList<>(10);
        if(CasHelper.isNotEmpty(primaryKeyValues) && primaryKeyValues.length > 0){
            Set<Long> detailIds = new HashSet<>(10);
            for (Object primaryKeyValue : primaryKeyValues) {
                Long pkId = (Long)primaryKeyValue;
                // Uses the same four-source BOTP lookup, so ids from bei_intelrec, bei_intelpay
                // and bei_transdetail_cas are included too; ids that are not bei_transdetail
                // records match no row in the query below.
                Set<Long> idsSet = getBotpRtansDetails(pkId,  entityId);
                if(idsSet.size() > 0){
                    detailIds.addAll(idsSet);
                }
            }
            // Reads the receipt number from the matchreceiptentry rows under the alias receiptno.
            // Each returned row contributes one value, duplicates included.
            DynamicObjectCollection details = QueryServiceHelper
                    .query("bei_transdetail", "id,company,accountbank,currency,matchreceiptentry.e_receiptno receiptno",
                            new QFilter[] {new QFilter("id", "in", detailIds)});
            receiptNos = details.stream()
                    .map(detail -> detail.getString("receiptno"))
                    .collect(Collectors.toList());
        }
        return receiptNos;
    }

    /**
     * 功能描述：查询单据关联的银行流水id
     */
    public static Set<Long> getBotpRtansDetails(Long pkId, String entityId){
        // Unions the source bill ids found through BOTP links from four source entities into one
        // set. The result is never null, because mergerSet always builds a new set, so callers can
        // call size() directly.
        Set<Long> oldRecsrcBill = CasBotpHelper.getSrcBillByDestBill(pkId,  entityId, "bei_intelrec");
        Set<Long> oldPaysrcBill = CasBotpHelper.getSrcBillByDestBill(pkId,  entityId, "bei_intelpay");
        Set<Long> newsrcBill = CasBotpHelper.getSrcBillByDestBill(pkId,  entityId, "bei_transdetail");
        Set<Long> handsrcBill = CasBotpHelper.getSrcBillByDestBill(pkId,  entityId, "bei_transdetail_cas");
        // Argument order does not matter, because mergerSet only forms a union of the three sets.
        Set<Long> idsSet = mergerSet(oldPaysrcBill, oldRecsrcBill, newsrcBill);
        // The bei_transdetail_cas links are merged separately, into the same mutable set.
        if(CasHelper.isNotEmpty(handsrcBill)){
            idsSet.addAll(handsrcBill);
        }
        return idsSet;
    }


    /**
     * 功能描述：合并
     */
    public static Set<Long> mergerSet(Set<Long> srcBillByDestBill, Set<Long> paysrcBillByDestBill,  Set<Long> recsrcBillByDestBill){
        // Returns a new mutable HashSet that is never null. Null or empty inputs are skipped, and
        // an id found in several inputs appears once.
        HashSet<Long> set = new HashSet<>();
        if(CasHelper.isNotEmpty(srcBillByDestBill)){
            set.addAll(srcBillByDestBill);
        }

        if(CasHelper.isNotEmpty(paysrcBillByDestBill)){
            set.addAll(paysrcBillByDestBill);
        }
        if(CasHelper.isNotEmpty(recsrcBillByDestBill)){
            set.addAll(recsrcBillByDestBill);
        }
        return set;
    }

    /**
     * 功能描述：将逗号分隔的对账标识加入集合
     */
    private static List<String> getbankcheckflagList(List<String> list, String bankcheckflag){
        // Appends the flags to the given list in place and returns that same list. A blank flag
        // adds nothing. Example: "a,b," adds "a" and "b", because split drops trailing empty
        // strings; ",a" adds "" and "a". Duplicates are kept.
        if(CasHelper.isNotEmpty(bankcheckflag)){
            if(bankcheckflag.contains(",")){
                String[] split = bankcheckflag.split(",");
                Collections.addAll(list, split);
            }else{
                list.add(bankcheckflag);
            }
        }
        return list;
    }

    /**
     * Returns true when at least one supplier payee on any entry of the given bills has payhold
     * set to 1 in bd_supplier. Only entries whose payee type is SUPPLIER and whose payee has a
     * non-zero id are considered.
     */
    public static boolean checkPayeeTypeFreeze(List<DynamicObject> dataEntities) {
        //过滤数据(收款人为供应商的)，再查询其中付款冻结的供应商
        Map<Long, Set<Long>> collectMap = dataEntities.stream().filter(info -> info.getDynamicObjectCollection("cas_payapplyentry")
                .stream().anyMatch(o -> AsstActTypeEnum.SUPPLIER.getValue().equals(o.getString("e_payeetype"))
                        && o.get("e_payee") != null
                        && o.getDynamicObject("e_payee").getLong("id") != 0)
        ).collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getDynamicObjectCollection("cas_payapplyentry").stream()
                .filter(o -> AsstActTypeEnum.SUPPLIER.getValue().equals(o.getString("e_payeetype"))
                        && o.get("e_payee") != null
                        && o.getDynamicObject("e_payee").getLong("id") != 0)
                .map(o -> o.getDynamicObject("e_payee").getLong("id")).collect(Collectors.toSet())));
        // Bills with no qualifying supplier entry are left out of the map, so an empty map means
        // there is nothing to check.
        if(collectMap.size() < 1){
            //没有任何付款单满足要求，直接返回false
            return false;
        }

        // Supplier ids from all bills are flattened into one set, so the database is queried once
        // however many bills there are. The map is keyed by bill id, and two bills with the same
        // id make toMap throw IllegalStateException.
        QFilter tQFilter = new QFilter("id", "in", collectMap.values().stream().flatMap(o->o.stream()).collect(Collectors.toSet()));
        tQFilter.and("payhold", "=", "1");
        DynamicObjectCollection queryResult = QueryServiceHelper.query("bd_supplier", "id", tQFilter.toArray());
        // A null or empty result means none of the suppliers is payment-frozen.
        if(queryResult == null || queryResult.size() < 1){
            return false;
        }

        return true;
    }


    /**
     * 当收款账户字段的“银行”字段和“银行名称”字段，只有二者填写一个时，
     * 保存时去匹配另一字段（如果按名称找到唯一值可匹配就匹配，如果有多个数据就不匹配）
     *
     * @param payApplyBills 付款申请单
     */
    public static void fillPayeeBankData(DynamicObject[] payApplyBills) {
        /**
         * 一，基于名称去查找银行字段进行填充：
         */
        Set<String> payeeBankNameSet = Arrays.stream(payApplyBills).filter(d -> EmptyUtil.isNoEmpty(d.getDynamicObjectCollection("cas_payapplyentry")))
                .map(d -> d.getDynamicObjectCollection("cas_payapplyentry"))
                .flatMap(Collection::stream)
                .filter(e -> EmptyUtil.isEmpty(e.getDynamicObject("e_payeebank")))
                .filter(e -> EmptyUtil.isNoEmpty(e.getString("e_payeebankname")))
                .map(e -> e.getString("e_payeebankname"))
                .collect(Collectors.toSet());
        // Names come from both the payee entries and the payment info entries, and are merged
        // below so that bd_bebank is loaded only once.
        Set<String> payInfoEntryPayeeBankNameSet = Arrays.stream(payApplyBills).filter(d -> EmptyUtil.isNoEmpty(d.getDynamicObjectCollection("cas_payinfo")))
                .map(d -> d.getDynamicObjectCollection("cas_payinfo"))
                .flatMap(Collection::stream)
                .filter(e -> EmptyUtil.isEmpty(e.getDynamicObject("entry_payeebank")))
                .filter(e -> EmptyUtil.isNoEmpty(e.getString("entry_payeebankname")))
                .map(e -> e.getString("entry_payeebankname"))
                .collect(Collectors.toSet());
        payeeBankNameSet.addAll(payInfoEntryPayeeBankNameSet);
        // Only enabled, audited banks can match, so a bank that is disabled or not audited is
        // never filled in.
        if (EmptyUtil.isNoEmpty(payeeBankNameSet)) {
            QFilter qFilter = new QFilter("name", "in", payeeBankNameSet);
            qFilter = qFilter.and(new QFilter("enable", "=", "1"));
            qFilter = qFilter.and(new QFilter("status", "=", BillStatusEnum.AUDIT.getValue()));
            QFilter[] qFilters = new QFilter[]{qFilter};
            DynamicObject[] bankList = BusinessDataServiceHelper.load("bd_bebank", "id,name,number", qFilters);
            // Banks are grouped by exact name. Example: if the name "X" matches two banks, its
            // list has size 2 and the entry is left unfilled; a name that matches no bank returns
            // null from the map and is also skipped.
            Map<String, List<DynamicObject>> bankNameGroupMap = Arrays.stream(bankList).collect(Collectors.groupingBy(bank -> bank.getString("name")));
            Arrays.stream(payApplyBills).forEach(payApplyBill -> {
                DynamicObjectCollection payApplyEntries = payApplyBill.getDynamicObjectCollection("cas_payapplyentry");
                if (EmptyUtil.isNoEmpty(payApplyEntries)) {
                    // The same filter as the collection step is applied, so only rows that have a
                    // name and no bank are changed.
                    payApplyEntries.stream()
                            .filter(e -> EmptyUtil.isEmpty(e.getDynamicObject("e_payeebank")))
                            .filter(e -> EmptyUtil.isNoEmpty(e.getString("e_payeebankname")))
                            .forEach(e -> {
                                List<DynamicObject> bankDyList = bankNameGroupMap != null ? bankNameGroupMap.get(e.getString("e_payeebankname")) : null;
                                if (bankDyList != null && bankDyList.size() == 1) {
                                    // 唯一值，给字段赋值。
                                    e.set("e_payeebank", bankDyList.get(0));
                                }
                            });
                }
                // Payment info rows follow the same rule, using their own field names.
                DynamicObjectCollection payInfoEntries = payApplyBill.getDynamicObjectCollection("cas_payinfo");
                if (EmptyUtil.isNoEmpty(payInfoEntries)) {
                    payInfoEntries.stream()
                            .filter(e -> EmptyUtil.isEmpty(e.getDynamicObject("entry_payeebank")))
                            .filter(e -> EmptyUtil.isNoEmpty(e.getString("entry_payeebankname")))
                            .forEach(e -> {
                                List<DynamicObject> bankNameList = bankNameGroupMap != null ? bankNameGroupMap.get(e.getString("entry_payeebankname")) : null;
                                if (bankNameList != null && bankNameList.size() == 1) {
                                    e.set("entry_payeebank", bankNameList.get(0));
                                }
                            });
                }
            });
        }

        /**
         * 二，基于银行字段去填充银行名称：
         */
        Set<Object> payeeBankIdSet = Arrays.stream(payApplyBills).filter(d -> EmptyUtil.isNoEmpty(d.getDynamicObjectCollection("cas_payapplyentry")))
                .map(d -> d.getDynamicObjectCollection("cas_payapplyentry"))
                .flatMap(Collection::stream)
                .filter(e -> EmptyUtil.isNoEmpty(e.getDynamicObject("e_payeebank")))
                .filter(e -> EmptyUtil.isEmpty(e.getString("e_payeebankname")))
                .map(e -> e.getDynamicObject("e_payeebank").getPkValue())
                .collect(Collectors.toSet());
        // This pass runs after the name-to-bank pass. A bank filled in above already has a name,
        // so it fails the empty-name filter and is left alone.
        Set<Object> payInfoEntryPayeeBankIdSet = Arrays.stream(payApplyBills).filter(d -> EmptyUtil.isNoEmpty(d.getDynamicObjectCollection("cas_payinfo")))
                .map(d -> d.getDynamicObjectCollection("cas_payinfo"))
                .flatMap(Collection::stream)
                .filter(e -> EmptyUtil.isNoEmpty(e.getDynamicObject("entry_payeebank")))
                .filter(e -> EmptyUtil.isEmpty(e.getString("entry_payeebankname")))
                .map(e -> e.getDynamicObject("entry_payeebank").getPkValue())
                .collect(Collectors.toSet());
        payeeBankIdSet.addAll(payInfoEntryPayeeBankIdSet);
        // Bank ids are checked against enabled, audited banks. A referenced bank that fails these
        // filters is missing from the map, so its name stays empty.
        if (EmptyUtil.isNoEmpty(payeeBankIdSet)) {
            QFilter qFilter = new QFilter("id", "in", payeeBankIdSet);
            qFilter = qFilter.and(new QFilter("enable", "=", "1"));
            qFilter = qFilter.and(new QFilter("status", "=", BillStatusEnum.AUDIT.getValue()));
            QFilter[] qFilters = new QFilter[]{qFilter};
            DynamicObjectCollection bankList = QueryServiceHelper.query("bd_bebank", "id,name", qFilters);
            // Ids are unique in bd_bebank, so toMap builds one entry per bank.
            Map<Long, DynamicObject> idAndBankMap = bankList.stream().collect(Collectors.toMap(b -> b.getLong("id"), Function.identity()));
            Arrays.stream(payApplyBills).forEach(payApplyBill -> {
                DynamicObjectCollection payApplyEntries = payApplyBill.getDynamicObjectCollection("cas_payapplyentry");
                if (EmptyUtil.isNoEmpty(payApplyEntries)) {
                    payApplyEntries.stream()
                            .filter(e -> EmptyUtil.isNoEmpty(e.getDynamicObject("e_payeebank")))
                            .filter(e -> EmptyUtil.isEmpty(e.getString("e_payeebankname")))
                            .forEach(e -> {
                                // The lookup key is the referenced bank's id read with getLong;
                                // the query used getPkValue of the same reference, so both refer
                                // to the same bank.
                                DynamicObject bank = idAndBankMap.get(e.getDynamicObject("e_payeebank").getLong("id"));
                                if (EmptyUtil.isNoEmpty(bank)) {
                                    e.set("e_payeebankname", bank.getString("name"));
                                }
                            });
                }
                DynamicObjectCollection payInfoEntries = payApplyBill.getDynamicObjectCollection("cas_payinfo");
                if (EmptyUtil.isNoEmpty(payInfoEntries)) {
                    payInfoEntries.stream()
                            .filter(e -> EmptyUtil.isNoEmpty(e.getDynamicObject("entry_payeebank")))
                            .filter(e -> EmptyUtil.isEmpty(e.getString("entry_payeebankname")))
                            .forEach(e -> {
                                // Payment info rows get the name of the same bank record through
                                // entry_payeebankname.
                                DynamicObject bank = idAndBankMap.get(e.getDynamicObject("entry_payeebank").getLong("id"));
                                if (EmptyUtil.isNoEmpty(bank)) {
                                    e.set("entry_payeebankname", bank.getString("name"));
                                }
                            });
                }
            });
        }
    }
}
