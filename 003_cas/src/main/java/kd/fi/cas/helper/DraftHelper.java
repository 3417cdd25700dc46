/*
 * Static helpers for payment and receipt bills of the cash module that settle through draft-type
 * settlement methods. They classify a bill's settlement type, build the warning shown when CDM
 * parameters forbid confirming such a bill, and keep the link between cas bills and draft records.
 * That link is the releatedcasbillentrys collection on each draft in cdm_payablebill or
 * cdm_receivablebill: updateDraftCasEntry writes rows there, and checkRefusedData,
 * getRelatedBillNoSet, getReleatedCasPayBill, getReleatedRecPayBill and getBatchDealCasBillId read
 * them back to find drafts still in use or bills sharing a batch flag. Other helpers read
 * available amounts, bill types for a settlement type, default split settings and the newest ids
 * of endorsed drafts after splitting. Nothing is kept between calls except the sets and maps that
 * callers pass into getBatchDealCasBillId, which it fills in place.
 */
package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Holds no instance state; every method is static and each call reads or loads what it needs.
 */
public class DraftHelper {
    private static Log logger = LogFactory.getLog(DraftHelper.class);


    /**
     * @param recbillid                 业务单据id
     * @param entityNumber              实体
     * @return 是否是票据单据
     */
    public static boolean isDraftBill(Long recbillid, String entityNumber) {
        // A bill is a draft bill only if a row with this id exists in entityNumber and its
        // settlement type's category is one of the BUSINESS, BANK, PROMISSORY or CHECK values; an
        // unknown id or any other category gives false.
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("id", "=", recbillid));
        // The four enum values are passed as a String array so the query runs as a single "in"
        // condition on the referenced settlement type's category field.
        qFilters.add(new QFilter("settletype.settlementtype", "in", new String[]{SettleMentTypeEnum.BUSINESS.getValue(), SettleMentTypeEnum.BANK.getValue(), SettleMentTypeEnum.PROMISSORY.getValue(), SettleMentTypeEnum.CHECK.getValue()}));
        return QueryServiceHelper.exists(entityNumber, qFilters.toArray(new QFilter[0]));
    }

    /**
     * 获取结算方式是否是商业汇票和银行汇票
     *
     * @param settletype
     * @return
     */
    @SdkDeprecated
    public static boolean isSettlePromise(Object settletype) {
        // An empty settletype returns false before the cast; otherwise the value must be a
        // DynamicObject. Only the BUSINESS and BANK categories give true, so PROMISSORY and CHECK
        // give false here, unlike in isSettle.
        if (!CasHelper.isEmpty(settletype)) {
            DynamicObject settle = (DynamicObject) settletype;
            String type = (String) settle.get("settlementtype");
            if (SettleMentTypeEnum.BUSINESS.getValue().equals(type) || SettleMentTypeEnum.BANK.getValue().equals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取结算方式是否是票据
     *
     * @param settletype
     * @return
     */
    public static boolean isSettle(Object settletype) {
        // Same test as isSettlePromise, widened to all four draft categories that isDraftBill also
        // queries.
        if (!CasHelper.isEmpty(settletype)) {
            DynamicObject settle = (DynamicObject) settletype;
            String type = (String) settle.get("settlementtype");
            if (SettleMentTypeEnum.BUSINESS.getValue().equals(type) ||
                    SettleMentTypeEnum.BANK.getValue().equals(type) ||
                    SettleMentTypeEnum.PROMISSORY.getValue().equals(type) ||
                    SettleMentTypeEnum.CHECK.getValue().equals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断是否需要确认票据
     *
     * @param primaryKeyValue
     * @param entityPaymentbill
     * @return
     */
    public static boolean isParameterDraftOn(Long primaryKeyValue, String entityPaymentbill) {
        // Loads the full bill by id, then reads the CDM parameter of the bill's org whose key
        // getKey picks from the bill's settlement type. Both the bill and its org must exist for
        // the pk lookup to succeed.
        DynamicObject payBill = BusinessDataServiceHelper.loadSingle(primaryKeyValue, entityPaymentbill);
        long orgId = (long) payBill.getDynamicObject("org").getPkValue();
        boolean isOpen = false;
        // The value set by the initialiser above is always overwritten here; the result is simply
        // this parameter flag.
        isOpen = SystemParameterHelper.getCdmParameterBoolean(orgId, DraftHelper.getKey(payBill.get("settletype")));
        if (!isOpen) {
            return false;
        }
        return true;
    }

    /**
     * 获取票据确认警告信息
     *
     * @return 警告信息
     */
    public static String getWarnMesg(DynamicObject info, String key, String entity, boolean selectDraftFlag) {
        // 确认前提示
        if (CasHelper.isEmpty(key)) {
            // An empty key, such as getKey returns for a settlement type outside the draft
            // categories, means there is nothing to warn about.
            return "";
        }
        long orgId = (long) info.getDynamicObject("org").getPkValue();
        // The same word fills both %2$s and %3$s of the final message. Any entity other than
        // cas_paybill gets the receipt wording.
        String tip = "cas_paybill".equals(entity) ? ResManager.loadKDString("付款", "DraftHelper_0", "fi-cas-common", new Object[0]) : ResManager.loadKDString("收款", "DraftHelper_1", "fi-cas-common", new Object[0]);
        List<String> typeList = new ArrayList<>();
        boolean isOpen = false;
        isOpen = SystemParameterHelper.getCdmParameterBoolean(orgId, key);
        boolean isdraft = false;
        boolean ischeck = false;
        boolean ispromissorynote = false;
        // Exits are checked in order: parameter off, payment bill whose drafts are all usable
        // payable drafts, draft selection allowed, receipt bill that already has draft rows. Only
        // when none applies is the message built.
        if (!isOpen) {
            return "";
        }
        if ("cas_paybill".equals(entity)) {
            // For payment bills a non-empty draft list in which every draft passes
            // isAllPayDrafBill allows confirmation, so no warning is given.
            if(isAllPayDrafBill(info.getDynamicObjectCollection("draftbill"))){
                return "";
            }
        }
        // When the caller reports draft selection as enabled (the Long overload reads it from
        // parameter cs122), no warning is given for either entity.
        if (selectDraftFlag) {
            return "";
        }
        if ("cas_recbill".equals(entity)) {
            DynamicObjectCollection draftBillCol = info.getDynamicObjectCollection("draftbill");
            // A receipt bill with at least one draft row gets no warning; an empty or null
            // collection falls through to the message.
            if (draftBillCol != null && draftBillCol.size() > 0) {
                return "";
            }
        }
        // Each of the three category flags adds its localized name when it is on. Example: isdraft
        // and ischeck on and ispromissorynote off gives two names, joined by the localized "or"
        // text into %1$s.
        isdraft = SystemParameterHelper.getCdmParameterBoolean(orgId, "isdraft");
        ischeck = SystemParameterHelper.getCdmParameterBoolean(orgId, "ischeck");
        ispromissorynote = SystemParameterHelper.getCdmParameterBoolean(orgId, "ispromissorynote");
        if (true == isdraft) {
            typeList.add(ResManager.loadKDString("汇票", "DraftHelper_4", "fi-cas-common", new Object[0]));
        }
        if (true == ischeck) {
            typeList.add(ResManager.loadKDString("支票", "DraftHelper_5", "fi-cas-common", new Object[0]));
        }
        if (true == ispromissorynote) {
            typeList.add(ResManager.loadKDString("本票", "DraftHelper_6", "fi-cas-common", new Object[0]));
        }
        // Builds the final text from the DraftHelper_7 template: %1$s is the joined category
        // names, and %2$s and %3$s are both the bill-type word.
        return String.format(ResManager.loadKDString("结算方式类别为%1$s的%2$s单不支持确认%3$s。", "DraftHelper_7", "fi-cas-common", new Object[0]), String.join(ResManager.loadKDString("或", "DraftHelper_8", "fi-cas-common", new Object[0]), typeList), tip, tip);
    }

    public static String getWarnMesg(Long primaryKeyValue, String key, String entity) {
        // Convenience overload: loads the bill, reads cs122 for the bill's org as selectDraftFlag,
        // then delegates to the DynamicObject version.
        DynamicObject payBill = BusinessDataServiceHelper.loadSingle(primaryKeyValue, entity);
        boolean selectDraftFlag = SystemParameterHelper.getParameterBoolean(payBill.getDynamicObject("org").getLong("id"), "cs122");
        return getWarnMesg(payBill, key, entity, selectDraftFlag);
    }

    /**
     * Receipt-only variant that reads the same flags from a preloaded map keyed first by org id
     * string and then by parameter key, so a batch of bills needs no parameter call per bill.
     * Unlike getWarnMesg it does not look at draft rows or cs122.
     */
    public static String getRecWarnMesg(Map<String, Map<String, Object>> systemParamsCdmMap, String key, String orgId) {
        // 确认前提示
        if (CasHelper.isEmpty(key)) {
            return "";
        }
        String tip = ResManager.loadKDString("收款", "DraftHelper_1", "fi-cas-common", new Object[0]);
        List<String> typeList = new ArrayList<>();
        // The map must contain orgId, and the key must map to a Boolean, because the value is
        // unboxed by the negation below and by the true == comparisons later.
        Boolean isOpen = (Boolean) systemParamsCdmMap.get(orgId).get(key);
        if (!isOpen) {
            return "";
        }
        Boolean isdraft = (Boolean) systemParamsCdmMap.get(orgId).get("isdraft");
        Boolean ischeck = (Boolean) systemParamsCdmMap.get(orgId).get("ischeck");
        Boolean ispromissorynote = (Boolean) systemParamsCdmMap.get(orgId).get("ispromissorynote");

        if (true == isdraft) {
            typeList.add(ResManager.loadKDString("汇票", "DraftHelper_4", "fi-cas-common", new Object[0]));
        }
        if (true == ischeck) {
            typeList.add(ResManager.loadKDString("支票", "DraftHelper_5", "fi-cas-common", new Object[0]));
        }
        if (true == ispromissorynote) {
            typeList.add(ResManager.loadKDString("本票", "DraftHelper_6", "fi-cas-common", new Object[0]));
        }
        return String.format(ResManager.loadKDString("结算方式类别为%1$s的%2$s单不支持确认%3$s。", "DraftHelper_7", "fi-cas-common", new Object[0]), String.join(ResManager.loadKDString("或", "DraftHelper_8", "fi-cas-common", new Object[0]), typeList), tip, tip);
    }

    /**
     * Returns true only for a non-empty collection in which every row's draft has rptype paybill
     * and a draftbillstatus other than payoffed. A null or empty collection gives false.
     */
    public static boolean isAllPayDrafBill(DynamicObjectCollection draftBills) {
        if(draftBills==null||draftBills.isEmpty()){
            return false;
        }

        boolean result = true;
        for (DynamicObject draftBill : draftBills) {
            // Each row's fbasedataid must be set. The loop stops at the first row that is not a
            // paybill draft or is payoffed.
            if (!"paybill".equals(((DynamicObject) draftBill.get("fbasedataid")).getString("rptype"))
                    || "payoffed".equals(((DynamicObject) draftBill.get("fbasedataid")).getString("draftbillstatus"))) {
                result = false;
                break;
            }
        }
        return result;
    }


    /**
     * 判断用那个票据的参数
     * @param settletype
     * @return
     */
    public static String getKey(Object settletype) {
        // Picks which CDM flag key (isdraft, ischeck or ispromissorynote) governs a settlement
        // type from its category code. Codes 5 and 6 share the isdraft key. Any other code, or an
        // empty settletype, gives an empty key, which getWarnMesg treats as no warning.
        if (!CasHelper.isEmpty(settletype)) {
            DynamicObject settle = (DynamicObject) settletype;
            String type = (String) settle.get("settlementtype");
            switch (type) {
                case "5":
                case "6":
                    return "isdraft";
                case "1":
                    return "ischeck";
                case "2":
                    return "ispromissorynote";
                default:
                    break;
            }
        }
        return "";
    }

    /**
     * 是否关联预约通知书确认信息
     * @param recbillId
     * @return
     */
    public static boolean isNoticeTicketPush(Object recbillId) {
        // True only when the receipt bill was generated from a cas_claimcenterbill whose
        // businesstype is recticket. Any other source type, or a missing source bill, leaves
        // false.
        boolean isNoticeTicket = false;
        DynamicObject recBill = BusinessDataServiceHelper.loadSingle(recbillId, "cas_recbill");

        if ("cas_claimcenterbill".equals(recBill.getString("sourcebilltype"))) {

            // Loads the source bill by sourcebillid, using the entity type named in
            // sourcebilltype, which the check above has fixed to cas_claimcenterbill.
            DynamicObject[] claimBills = BusinessDataServiceHelper.load(new Object[]{recBill.get("sourcebillid")}, EntityMetadataCache.getDataEntityType(recBill.getString("sourcebilltype")));

            // An empty array means the source bill no longer exists, so the result stays false.
            if (!CasHelper.isEmpty(claimBills)) {
                DynamicObject claimBill = claimBills[0];

                if (StringUtils.equals(claimBill.getString("businesstype"), "recticket")) {
                    isNoticeTicket = true;
                }


            }
        }

        return isNoticeTicket;

    }

    /**
     * 收款单的票据是否有应收票
     * @return
     */
    public static boolean isHasRecDrafBill(DynamicObjectCollection drafBills){
        // Returns true on the first row whose draft has rptype receivebill. Rows with no draft are
        // skipped, and an empty collection gives false; the collection itself must not be null.
        for (DynamicObject drafBill:drafBills) {
            DynamicObject basedata = (DynamicObject) drafBill.get("fbasedataid");
            if(basedata != null){
                if("receivebill".equals(basedata.getString("rptype"))){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 根据 结算方式主表id 找单据类型
     * @param settlementTypeId
     * @return
     */
    public static List<Object> getBillTypeIdList(Object settlementTypeId, String settlementType) {
        // 解决 根据 结算方式主表 id 和 结算方式类型 来查询符合条件的单据类型(先根据结算方式id查询，
        // 查询不到，则 根据 结算方式类型 做查询，说明该结算方式可能是从结算类型中初始化过来的，
        // 此时单据类型中结算方式保存的参数和结算类型一致，二者中的一个可以匹配上，则支持使用该单据类型的规则)
        DynamicObject[] dynObjWithId = null;
        // First looks for cdm_billtype rows whose multi-valued settlement-type field contains the
        // given settlement type id.
        dynObjWithId = BusinessDataServiceHelper.load("cdm_billtype", "id", new QFilter[]{
                new QFilter("settlementtypebd.fbasedataid.id", "in", settlementTypeId)});
        if (dynObjWithId.length == 0) {
            // If nothing matches by id, falls back to bill types whose settlementtype code equals
            // settlementType and whose settlement-type list is empty, so a bill type that names
            // specific settlement types is never matched by code alone.
            dynObjWithId = BusinessDataServiceHelper.load("cdm_billtype", "id", new QFilter[]{
                    new QFilter("settlementtype", "=", settlementType),
                    QFilter.isNull("settlementtypebd.fbasedataid.id")});
        }
        // Returns the primary keys of the matches, skipping nulls; the list is empty when neither
        // lookup finds anything.
        return Arrays.stream(dynObjWithId).filter(Objects::nonNull).map(DataEntityBase::getPkValue).collect(Collectors.toList());
    }


    /**
     * 获取付款单中的票据已被其他付款单引用的票据编号
     *
     * @param payBillInfo payBillInfo
     * @return Set<String> 已经引用的票据编号
     */
    public static Set<String> getRelatedBillNoSet(DynamicObject payBillInfo) {
        // 已引用的集合
        Set<String> hasRelatedSet = new HashSet<>();
        // 用于限制cdm_payandrecdraft_f7的过滤范围
        DynamicObjectCollection draftBillList = payBillInfo.getDynamicObjectCollection("draftbill");
        // A bill with no draft rows references nothing, so the empty set is returned at once.
        if (EmptyUtil.isEmpty(draftBillList)) {
            return hasRelatedSet;
        }
        // 付款单单中的票据
        DynamicObject[] draftDataArr = BusinessDataServiceHelper.load(draftBillList.stream().filter(e -> "paybill".equals(e.getString("fbasedataid.rptype"))).map(e -> e.get("fbasedataid.id")).toArray(),
                MetadataServiceHelper.getDataEntityType("cdm_payandrecdraft_f7"));
        // Only rows whose draft has rptype paybill are loaded, through the cdm_payandrecdraft_f7
        // type; their ids form draftIds. When the bill has only receivable drafts, draftIds is
        // empty and the result is empty.
        Set<Long> draftIds = Arrays.stream(draftDataArr).map(o -> o.getLong("id")).collect(Collectors.toSet());
        if (EmptyUtil.isEmpty(draftIds)) {
            return hasRelatedSet;
        }
        QFilter filter = new QFilter("draftbill.fbasedataid", "in", draftIds);
        // A bill already saved is excluded so it does not count its own reference. A new bill has
        // no stored row, so no exclusion is needed.
        if (payBillInfo.getDataEntityState().getFromDatabase()) {
            filter.and(new QFilter("id", "!=", payBillInfo.getPkValue()));
        }
        // Loads every other payment bill that lists any of these drafts, with the fields needed
        // for the amount check and the per-draft scan.
        DynamicObject[] payBillList = BusinessDataServiceHelper.load("cas_paybill", "id,draftbill.fbasedataid,actpayamt,billstatus",
                new QFilter[]{filter});

        // 票据id-编码
        Map<Long, String> draftIdAndNumMap = new HashMap<>(8);

        //所有引用过票据的id
        Set<Long> allDraftIdSet = new HashSet<>(8);
        //用付款引用过票据的id
        Set<Long> payDraftIdSet = new HashSet<>(8);
        //用收款引用过票据的id
        Set<Long> recDraftIdSet = new HashSet<>(8);
        if (EmptyUtil.isNoEmpty(payBillList)) {
            // 已付款状态的单据实付金额合计为零时视为未引用
            BigDecimal sum = Arrays.stream(payBillList).filter(payBill -> StringUtils.equals(payBill.getString("billstatus"), BillStatusEnum.PAY.getValue()))
                    .map(payBill -> EmptyUtil.isNoEmpty(payBill.get("actpayamt")) ? payBill.getBigDecimal("actpayamt") : BigDecimal.ZERO)
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            // Only bills in PAY status take part in this sum. If their actpayamt values add up to
            // zero, including when none of the found bills is in PAY status, the whole result is
            // empty. Example: one PAY bill with actpayamt 0 and one saved bill with 500 gives sum
            // 0, so no draft counts as referenced.
            if (BigDecimal.ZERO.compareTo(sum) == 0) {
                return hasRelatedSet;
            }
            // Collects, from every found bill, the drafts that also appear in this bill's
            // draftIds, recording number, id and rptype so closed links can be removed later.
            Arrays.stream(payBillList).forEach(payBill -> {
                DynamicObjectCollection draftBillListFromDB = payBill.getDynamicObjectCollection("draftbill");
                draftBillListFromDB.stream().filter(Objects::nonNull).forEach(draftBill -> {
                    DynamicObject base = draftBill.getDynamicObject("fbasedataid");
                    if (EmptyUtil.isNoEmpty(base) && draftIds.contains(base.getLong("id"))) {
                        //存入编码
                        String draftbillno = base.getString("draftbillno");
                        String rptypeStr = base.getString("rptype");
                        //关联id
                        long draftId = base.getLong("id");
                        //存入编码集合
                        hasRelatedSet.add(draftbillno);
                        //存入id与编码map
                        draftIdAndNumMap.put(draftId, draftbillno);

                        allDraftIdSet.add(draftId);
                        //区分付/收款票据id
                        if ("paybill".equals(rptypeStr)) {
                            payDraftIdSet.add(draftId);
                        } else {
                            recDraftIdSet.add(draftId);
                        }
                    }
                });
            });
        }
        // When references were found, drafts whose stored links contain no live cas_paybill row
        // (see checkRefusedData) are dropped from allDraftIdSet.
        if (EmptyUtil.isNoEmpty(hasRelatedSet) && hasRelatedSet.size() > 0) {
            Set<String> newDraftIdSet = new HashSet<>();
            //查出这些单是否处于业务关闭状态
            Set<Long> needRemovepayDraftIdSet = checkRefusedData(payDraftIdSet, "cdm_payablebill");

            if (EmptyUtil.isNoEmpty(needRemovepayDraftIdSet) && needRemovepayDraftIdSet.size() > 0) {
                allDraftIdSet.removeAll(needRemovepayDraftIdSet);
            }
            Set<Long> needRemoverecDraftIdSet = checkRefusedData(recDraftIdSet, "cdm_receivablebill");

            if (EmptyUtil.isNoEmpty(needRemoverecDraftIdSet) && needRemoverecDraftIdSet.size() > 0) {
                allDraftIdSet.removeAll(needRemoverecDraftIdSet);
            }
            if (EmptyUtil.isNoEmpty(allDraftIdSet) && allDraftIdSet.size() > 0) {
                // Maps the remaining draft ids back to draft numbers. If every draft was removed,
                // the result is an empty set rather than hasRelatedSet.
                newDraftIdSet = allDraftIdSet.stream().map(draftIdAndNumMap::get).collect(Collectors.toSet());
            }
            return newDraftIdSet;
        }
        // Reached only when the scan found no shared draft, so this set is empty.
        return hasRelatedSet;
    }

    /**
     * 只用该付款单处理过的付款票据
     *
     * @param payBill payBill
     * @return 付款单id - 付款票据id集合
     */
    public static Map<Long, Set<Long>> getOnlyUsePayDraftBillMap(DynamicObject payBill) {
        // Returns a single-entry map from the bill id to its payable draft ids only when every
        // draft row with a draft has rptype paybill. Example: drafts 7 and 8, both paybill, give
        // {billId: [7, 8]}; adding one receivebill draft makes rptypeSet hold two values, so the
        // map stays empty.
        Map<Long, Set<Long>> needUpdatePayDraftBillMap = new HashMap<>(16);
        DynamicObjectCollection payBillDrafts = payBill.getDynamicObjectCollection("draftbill");

        // 付款票据id集合
        Set<Long> payDraftBillIdSet = new HashSet<>(16);
        Set<String> rptypeSet = new HashSet<>(16);
        // Rows without a draft are ignored and affect neither set.
        for (DynamicObject payBillDraft : payBillDrafts) {
            DynamicObject fbasedataid = payBillDraft.getDynamicObject("fbasedataid");
            if (EmptyUtil.isNoEmpty(fbasedataid)) {
                String rpTypeStr = fbasedataid.getString("rptype");
                rptypeSet.add(rpTypeStr);
                if ("paybill".equals(rpTypeStr)) {
                    payDraftBillIdSet.add(fbasedataid.getLong("id"));
                }
            }
        }
        // 当只引用了付款票据， 才返回 处理过的付款票据的id
        if (rptypeSet.size() == 1 && payDraftBillIdSet.size() > 0) {
            needUpdatePayDraftBillMap.put(payBill.getLong("id"), payDraftBillIdSet);
        }

        return needUpdatePayDraftBillMap;
    }


    /**
     * 处理各个票据的cas中间表
     *
     * @param casBill      casBill
     * @param draftIdSet   draftIdSet
     * @param addOrDelete 是添加还是删除
     * @param billType     实体类型
     * @return 将票据添加中间表
     */
    public static Set<DynamicObject> updateDraftCasEntry(DynamicObject casBill, Set<Long> draftIdSet, String billType, String addOrDelete, String batchStr) {
        // Returns the drafts whose link rows were changed. The loaded objects are only edited
        // here; saving them is left to the caller.
        Set<DynamicObject> needUpdateDySet = new HashSet<DynamicObject>(16);
        if (EmptyUtil.isEmpty(draftIdSet)) {
            return needUpdateDySet;
        }
        // The draft is loaded with its header id and every link-row field that is read or written
        // below.
        String selectPayPropStr = "id,releatedcasbillentrys,releatedcasbillentrys.rel_billtype,releatedcasbillentrys.rel_billno,releatedcasbillentrys.rel_billid,"
                + "releatedcasbillentrys.rel_bizdate,releatedcasbillentrys.rel_billamount,releatedcasbillentrys.rel_isrefuse,releatedcasbillentrys.rel_createtime," +
                "releatedcasbillentrys.rel_modifytime,releatedcasbillentrys.rel_batchuseflag";
        String billno = casBill.getString("billno");
        String casBillType = casBill.getDataEntityType().getName();
        // For a receipt bill the draft's rectype is loaded as well; the fields and rows are the
        // same for both bill types.
        if (casBillType.equalsIgnoreCase("cas_recbill")) {
            selectPayPropStr = "id,rectype,releatedcasbillentrys,releatedcasbillentrys.rel_billtype,releatedcasbillentrys.rel_billno,releatedcasbillentrys.rel_billid,"
                    + "releatedcasbillentrys.rel_bizdate,releatedcasbillentrys.rel_billamount,releatedcasbillentrys.rel_isrefuse,releatedcasbillentrys.rel_createtime," +
                    "releatedcasbillentrys.rel_modifytime,releatedcasbillentrys.rel_batchuseflag";
        }
        long payBillId = casBill.getLong("id");
        // billType names the draft entity (cdm_payablebill or cdm_receivablebill) that holds the
        // ids in draftIdSet.
        DynamicObject[] recBills = BusinessDataServiceHelper.load(billType, selectPayPropStr,
                new QFilter[]{new QFilter("id", "in", draftIdSet)});

        for (DynamicObject data : recBills) {
            DynamicObjectCollection releatedcasbillEntrys = data.getDynamicObjectCollection("releatedcasbillentrys");

            // 判断是否已经包含该单据信息了
            Set<DynamicObject> matchCasBills = releatedcasbillEntrys.stream().filter(entry -> payBillId == entry.getLong("rel_billid") && !entry.getBoolean("rel_isrefuse"))
                    .collect(Collectors.toSet());
            // A live link is a row whose rel_billid equals this bill's id and whose rel_isrefuse
            // is false. Refused rows are ignored, so add appends a new row even when a refused row
            // for the same bill already exists.
            if (EmptyUtil.isEmpty(matchCasBills) || matchCasBills.size() == 0) {
                // With "add" and no live link, a new row is appended. With "add" and a live link,
                // the draft is left untouched, which keeps repeated calls from creating duplicate
                // links.
                if ("add".equals(addOrDelete)) {
                    Date bizdate = casBill.getDate("bizdate");
                    BigDecimal actpayamt = BigDecimal.ZERO;
                    DynamicObject newCasBillEntry = releatedcasbillEntrys.addNew();
                    // 将付款单加入到对方的中间表中去
                    newCasBillEntry.set("rel_billid", payBillId);
                    newCasBillEntry.set("rel_billno", billno);

                    // The linked amount is actpayamt for payment bills and actrecamt for receipt
                    // bills; any other entity records zero.
                    if (casBillType.equalsIgnoreCase("cas_paybill")) {
                        actpayamt = casBill.getBigDecimal("actpayamt");
                    } else if (casBillType.equalsIgnoreCase("cas_recbill")) {
                        actpayamt = casBill.getBigDecimal("actrecamt");
                    }

                    newCasBillEntry.set("rel_billtype", casBillType);
                    newCasBillEntry.set("rel_bizdate", bizdate);
                    newCasBillEntry.set("rel_billamount", actpayamt);
                    newCasBillEntry.set("rel_createtime", new Date());
                    // Creation and modification times are both set to the current time when the
                    // link is created.
                    newCasBillEntry.set("rel_modifytime", new Date());
                    // The batch flag is stored only when given. getBatchDealCasBillId later groups
                    // bills that share the same flag on one draft.
                    if (EmptyUtil.isNoEmpty(batchStr)) {
                        newCasBillEntry.set("rel_batchuseflag", batchStr);
                    }

                    needUpdateDySet.add(data);
                }
            } else {
                if (EmptyUtil.isNoEmpty(matchCasBills) && "delete".equals(addOrDelete)) {
                    // With "delete", every live link row of this bill is removed, while refused
                    // rows stay. Any value of addOrDelete other than add or delete changes
                    // nothing.
                    releatedcasbillEntrys.removeAll(matchCasBills);
                    needUpdateDySet.add(data);
                }
            }
        }
        return needUpdateDySet;
    }


    /**
     * 获取收款引用的付款单
     * @param payFilter
     * @param cdmConstant
     * @return
     */
    public static Set<Long> getReleatedCasPayBill(QFilter payFilter,String cdmConstant) {
        // Returns the ids of the cdmConstant records that pass payFilter and have at least one
        // link row of type cas_paybill that is not refused (rel_isrefuse = "0"). With no match the
        // empty set is returned.
        Set<Long> hasCasPayIdSet = new HashSet<>(8);
        DynamicObjectCollection hasCasPayBillRecDraft = QueryServiceHelper.query(
                cdmConstant,
                "id,releatedcasbillentrys,releatedcasbillentrys.rel_billtype",
                new QFilter[]{payFilter, new QFilter("releatedcasbillentrys.rel_billtype", "=", "cas_paybill"), new QFilter("releatedcasbillentrys.rel_isrefuse", "=", "0")});
         if(EmptyUtil.isNoEmpty(hasCasPayBillRecDraft)){
             hasCasPayIdSet = hasCasPayBillRecDraft.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        }

        return hasCasPayIdSet;

    }

    /**
     * 获取付款引用的收款单
     * @param payFilter
     * @param cdmConstant
     * @return
     */
    public static Set<Long> getReleatedRecPayBill(QFilter payFilter,String cdmConstant) {
        // Same lookup for links of type cas_recbill, but without the refused condition, so refused
        // links also count.
        Set<Long> hasCasPayIdSet = new HashSet<>(8);
        DynamicObjectCollection hasCasRecBillRecDraft = QueryServiceHelper.query(
                cdmConstant,
                "id,releatedcasbillentrys,releatedcasbillentrys.rel_billtype",
                new QFilter[]{payFilter, new QFilter("releatedcasbillentrys.rel_billtype", "=", "cas_recbill")});
         if(EmptyUtil.isNoEmpty(hasCasRecBillRecDraft)){
             hasCasPayIdSet =  hasCasRecBillRecDraft.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        }

        return hasCasPayIdSet;

    }

    public static void addCasDraftInfoEntry(DynamicObjectCollection draftInfoEntries, DynamicObject draftBill) {
        // Appends one draft-info row carrying the draft's face amount, its currency id and the
        // draft itself. The draft's currency must be set for getPkValue to be read.
        DynamicObject newDraftEntry = draftInfoEntries.addNew();
        //将票面金额和传输票据的原币币种设置进去
        newDraftEntry.set("transamount", draftBill.get("amount"));
        newDraftEntry.set("paybillcurrency", draftBill.getDynamicObject("currency").getPkValue());
        newDraftEntry.set("draftbillinfo", draftBill);

    }


    /**
     * 获取最新的 票据id-可用额
     *
     * @param draftbillColl         cas单据中票据entryId所在行的所有数据
     * @param settlenumberOrDraft 查询票据是查询结算号还是查询票据id
     * @return
     */
    public static Map<Long, BigDecimal> getNewestAvailamountMap(DynamicObjectCollection draftbillColl, String settlenumberOrDraft) {
        // Returns the current availableamount of each draft, read freshly from cdm_payablebill or
        // cdm_receivablebill. An empty input gives an empty map.
        Map<Long, BigDecimal> draftIdAndAvailaAmountMap = new HashMap<>(8);
        if(EmptyUtil.isEmpty(draftbillColl)){
            return draftIdAndAvailaAmountMap;
        }
        //付款票据id集合
        Set<Long> payDraftIdSet = new HashSet<>(8);
        //收款票据id集合
        Set<Long> recDraftIdSet = new HashSet<>(8);
        // "settlenumber" means the rows are cas draft entries whose draft sits in fbasedataid;
        // "draft" means the rows are draft objects themselves. Any other mode collects no ids and
        // returns an empty map.
        if("settlenumber".equals(settlenumberOrDraft)){
            for (DynamicObject entryInfoDy : draftbillColl) {
                DynamicObject fbasedataid = entryInfoDy.getDynamicObject("fbasedataid");
                if(EmptyUtil.isNoEmpty(fbasedataid)){
                    long draftId = fbasedataid.getLong("id");
                    String rptype = fbasedataid.getString("rptype");
                    // rptype paybill, compared without case, selects the payable entity; any other
                    // value, null included, goes to the receivable query.
                    if("paybill".equalsIgnoreCase(rptype)){
                        payDraftIdSet.add(draftId);
                    }else{
                        recDraftIdSet.add(draftId);
                    }
                }
            }
        }else if("draft".equals(settlenumberOrDraft)){
            for (DynamicObject draftDy : draftbillColl) {
                long draftId = draftDy.getLong("id");
                String rptype = draftDy.getString("rptype");
                if( "paybill".equalsIgnoreCase(rptype)){
                    payDraftIdSet.add(draftId);
                }else{
                    recDraftIdSet.add(draftId);
                }
            }
        }
        if(EmptyUtil.isNoEmpty(payDraftIdSet)){
            DynamicObjectCollection payDraftDyColl = QueryServiceHelper.query(
                    "cdm_payablebill",
                    "id,availableamount",
                    new QFilter[]{new QFilter("id", "in", payDraftIdSet)});
            // Collectors.toMap requires unique ids and non-null amounts; each id is queried once
            // from header fields.
            Map<Long, BigDecimal> payDraftIdMap = payDraftDyColl.stream().collect(Collectors.toMap(e -> e.getLong("id"),e->e.getBigDecimal("availableamount")));
            if(EmptyUtil.isNoEmpty(payDraftDyColl)){
                draftIdAndAvailaAmountMap.putAll(payDraftIdMap);
            }
        }
        if(EmptyUtil.isNoEmpty(recDraftIdSet)){
            DynamicObjectCollection recDraftDyColl = QueryServiceHelper.query(
                    "cdm_receivablebill",
                    "id,availableamount",
                    new QFilter[]{new QFilter("id", "in", recDraftIdSet)});
            Map<Long, BigDecimal> recDraftIdMap = recDraftDyColl.stream().collect(Collectors.toMap(e -> e.getLong("id"),e->e.getBigDecimal("availableamount")));
            if(EmptyUtil.isNoEmpty(recDraftDyColl)){
                draftIdAndAvailaAmountMap.putAll(recDraftIdMap);
            }
        }
        // Payable and receivable amounts are merged into one map keyed by draft id.
        return draftIdAndAvailaAmountMap;
    }

    /**
     *     获取中间表已引用,但是cas状态已经关闭的数据
     * @param payDraftIdSet
     * @return
     */
    public static Set<Long> checkRefusedData(Set<Long> payDraftIdSet,String cdmConstant) {

        //被移除数据的票据Id
        Set<Long> needRemoveDraftIdSet = new HashSet<>(16);
        // Returns the ids of the loaded drafts that have at least one link row but no cas_paybill
        // link that is still unrefused. Drafts with no link rows are never returned, and an empty
        // input gives an empty set.
        if(EmptyUtil.isNoEmpty(payDraftIdSet)&&payDraftIdSet.size()>0){
            //找到中间表已经引用但是已经业务关闭的数据
            DynamicObject[] hasCasPayBillRecDraftArr = BusinessDataServiceHelper.load(
                    cdmConstant,
                    "id,releatedcasbillentrys,releatedcasbillentrys.rel_billtype,releatedcasbillentrys.rel_isrefuse",
                    new QFilter[]{new QFilter("id", "in", payDraftIdSet)});

            for (DynamicObject hasCasPayBillRecDraft : hasCasPayBillRecDraftArr) {
                DynamicObjectCollection releatedcasbillentrys = hasCasPayBillRecDraft.getDynamicObjectCollection("releatedcasbillentrys");
                if (EmptyUtil.isNoEmpty(releatedcasbillentrys) && releatedcasbillentrys.size() != 0) {
                    // Only cas_paybill links count as live, even when cdmConstant is
                    // cdm_receivablebill. Example: links [cas_paybill refused, cas_recbill live]
                    // still mark the draft for removal.
                    Set<DynamicObject> not_refuseSet = releatedcasbillentrys.stream().filter(e -> "cas_paybill".equals(e.getString("rel_billtype")) && !e.getBoolean("rel_isrefuse")).collect(Collectors.toSet());
                    if(EmptyUtil.isEmpty(not_refuseSet)||not_refuseSet.size()==0){
                        long needRemoveDraftId = hasCasPayBillRecDraft.getLong("id");
                        needRemoveDraftIdSet.add(needRemoveDraftId);
                    }
                }
            }
        }
        return needRemoveDraftIdSet;
    }

    /**
     * @param paybills
     * @param dealReleRecIdSet
     * @param releaIdAndPayIdMap
     * @param payIdAndDraftIdSetMap
     * @return map 单据id - 同批次的其他单据id集合
     */
    public static Map<Long, Set<Long>> getBatchDealCasBillId(DynamicObject[] paybills, Set<Long> dealReleRecIdSet, Map<Long, Long> releaIdAndPayIdMap, Map<Long, Set<Long>> payIdAndDraftIdSetMap) {
        // Finds, for each passed bill, other bills in the same batch (same rel_batchuseflag on its
        // single draft) that were not passed in. dealReleRecIdSet, releaIdAndPayIdMap and
        // payIdAndDraftIdSetMap belong to the caller and are filled in place, so they carry state
        // across calls.
        Map<Long, Set<Long>> map = new HashMap<>(16);
        Map<Long, List<DynamicObject>> payDraftBillsMap = new HashMap<>(16);
        Map<Long, List<DynamicObject>> recDraftBillsMap = new HashMap<>(16);

        //本次传入的所有单据id
        List<Long> recBillIds = Arrays.stream(paybills).map(o -> o.getLong("id")).collect(Collectors.toList());
        Set<Long> payDraftIdSet = new HashSet<>(16);
        Set<Long> recDraftIdSet = new HashSet<>(16);
        //遍历所有单据, 提取出他们的票据id集合
        for (DynamicObject info : paybills) {
            // Only bills with exactly one draft-info row take part. That row's draftbillinfo must
            // be set and have a rptype.
            DynamicObjectCollection draftInfoEntrys = info.getDynamicObjectCollection("cas_draftinfo");
            if (draftInfoEntrys.size() == 1) {
                DynamicObject draftDy = draftInfoEntrys.get(0).getDynamicObject("draftbillinfo");
                String rptype = draftDy.getString("rptype");
                //根据该单据引用的票据类型,分成付款票据,收款票据
                if (rptype.equals("paybill")) {
                    payDraftIdSet.add(draftDy.getLong("id"));
                } else {
                    recDraftIdSet.add(draftDy.getLong("id"));
                }
            }
        }
        //如果有付款类型的票据,将票据加载出来,并且票据id分组
        if (EmptyUtil.isNoEmpty(payDraftIdSet)) {
            DynamicObjectCollection payDraftBills = QueryServiceHelper.query(
                    "cdm_payablebill",
                    "id,releatedcasbillentrys,releatedcasbillentrys.rel_billtype,releatedcasbillentrys.rel_billno,releatedcasbillentrys.rel_billid," +
                            "releatedcasbillentrys.rel_bizdate,releatedcasbillentrys.rel_billamount,releatedcasbillentrys.rel_isrefuse,releatedcasbillentrys.rel_batchuseflag",
                    new QFilter[]{new QFilter("id", "in", payDraftIdSet)});

            // The query returns one row per link entry, with entry fields under dotted names, so
            // grouping by id gathers all link rows of one draft into one list.
            payDraftBillsMap = payDraftBills.stream().collect(Collectors.groupingBy(e -> e.getLong("id")));
        }
        //如果有收款类型的票据,将票据加载出来
        if (EmptyUtil.isNoEmpty(recDraftIdSet)) {
            DynamicObjectCollection recDraftBills = QueryServiceHelper.query(
                    "cdm_receivablebill",
                    "id,releatedcasbillentrys,releatedcasbillentrys.rel_billtype,releatedcasbillentrys.rel_billno,releatedcasbillentrys.rel_billid," +
                            "releatedcasbillentrys.rel_bizdate,releatedcasbillentrys.rel_billamount,releatedcasbillentrys.rel_isrefuse,releatedcasbillentrys.rel_batchuseflag",
                    new QFilter[]{new QFilter("id", "in", recDraftIdSet)});
            recDraftBillsMap = recDraftBills.stream().collect(Collectors.groupingBy(e -> e.getLong("id")));
        }
        //开始遍历所有传入的单据
        for (DynamicObject info : paybills) {
            //当前单据id
            long casBillId = info.getLong("id");
            DynamicObjectCollection draftInfoEntrys = info.getDynamicObjectCollection("cas_draftinfo");
            //仅单独处理单据引用单个票据的情况
            if (draftInfoEntrys.size() == 1) {
                Set<Long> draftIdSet = new HashSet<>(1);
                DynamicObject draftDy = draftInfoEntrys.get(0).getDynamicObject("draftbillinfo");
                //该票据的id
                long draftId = draftDy.getLong("id");
                draftIdSet.add(draftId);
                String rptype = draftDy.getString("rptype");
                //将已经加载的票据转存
                List<DynamicObject> recBills;
                if (rptype.equals("paybill")) {
                    // Picks the link rows of this bill's draft from the map matching its rptype.
                    recBills = payDraftBillsMap.get(draftId);
                } else {
                    recBills = recDraftBillsMap.get(draftId);
                }
                //符合条件的票据中间表筛选:当前的单据,并且batchuseflag字段不为空的票据
                List<String> rel_batchuseflagList = recBills.stream().filter(bill -> casBillId == (bill.getLong("releatedcasbillentrys.rel_billid"))
                        && EmptyUtil.isNoEmpty(bill.getString("releatedcasbillentrys.rel_batchuseflag"))).map(bill -> bill.getString("releatedcasbillentrys.rel_batchuseflag")).collect(Collectors.toList());
                // Takes the batch flag from the first link row of this bill that has one; rows
                // without a flag are not part of any batch.
                if (EmptyUtil.isNoEmpty(rel_batchuseflagList) && rel_batchuseflagList.size() > 0) {
                    //获得一个当前单据的batchuseflag字符串
                    String rel_batchuseflag = rel_batchuseflagList.get(0);
                    //提取其他所有有相同batchuseflag的单据id  (与当前单据同属一个批次)
                    Set<Long> rel_billidSet = recBills.stream().filter(
                            bill -> casBillId != bill.getLong("releatedcasbillentrys.rel_billid")
                                    && rel_batchuseflag.equals(bill.getString("releatedcasbillentrys.rel_batchuseflag")))
                            .map(bill -> bill.getLong("releatedcasbillentrys.rel_billid")).collect(Collectors.toSet());
                    // Other bills with the same flag on the same draft make up the batch; this
                    // bill's own rows are excluded.
                    if (EmptyUtil.isNoEmpty(rel_billidSet) && rel_billidSet.size() > 0) {
                        //用于存放同属一个批次,但不在本次传入范围内的单据id
                        Set<Long> notInCallButBatchReleaRecIdSet = new HashSet<>(16);
                        // Only batch members outside this call are considered. Each one is added
                        // to dealReleRecIdSet whether it is new or not, so across calls it is
                        // reported once and maps in releaIdAndPayIdMap to the first bill that
                        // found it. Example: A and B passed, draft linked to A, B and C with flag
                        // x: A yields {A: [C]} and C→A, and B then finds C already handled.
                        for (Long rel_billid : rel_billidSet) {
                            //同批次的单据不在本次传入的单据中
                            if (!recBillIds.contains(rel_billid)) {
                                //尚未处理过的才记录
                                if (!dealReleRecIdSet.contains(rel_billid)) {
                                    notInCallButBatchReleaRecIdSet.add(rel_billid);
                                    releaIdAndPayIdMap.put(rel_billid, casBillId);
                                }
                                dealReleRecIdSet.add(rel_billid);
                            }
                        }

                        //存在需额外处理的同批次单据时,才需要存到map中
                        if (EmptyUtil.isNoEmpty(notInCallButBatchReleaRecIdSet) && notInCallButBatchReleaRecIdSet.size() > 0) {
                            // Both output maps get an entry only when this bill found at least one
                            // batch member not yet handled.
                            map.put(casBillId, notInCallButBatchReleaRecIdSet);
                            payIdAndDraftIdSetMap.put(casBillId, draftIdSet);
                        }
                    }

                }
            }
        }


        return map;
    }
    /**
     * 商业汇票默认拆分
     *
     */
    public static void setSubBillInfo(DynamicObject targetBill,BigDecimal actpayamt) {
        // Nothing changes unless issplit is set on the target draft.
        boolean issplit = targetBill.getBoolean("issplit");
        if (issplit) {
            // Sub-bills are counted in units of 0.01, so the sub-bill count equals the amount in
            // hundredths.
            targetBill.set("standardbillamount",new BigDecimal("0.01"));
            String subbillrange = targetBill.getString("subbillrange");
            // An existing range other than empty or "0" is kept; only then are range, quantity and
            // start and end flags derived.
            if (EmptyUtil.isEmpty(subbillrange) || "0".equals(subbillrange)) {
                // Example: actpayamt 123.45 gives 12345, so the range is "1-12345" with quantity
                // 12345. longValue drops any fraction, so 1.234 gives 123.
                long subEndFlag = actpayamt.multiply(new BigDecimal("100")).longValue();
                long subStartFlag = 1;
                targetBill.set("subbillrange", subStartFlag + "-" + subEndFlag);
                targetBill.set("subbillquantity", subEndFlag);
                targetBill.set("subbillstartflag", subStartFlag);
                targetBill.set("subbillendflag", subEndFlag);
            }
        }

    }
    /**
     *获得校验结果的错误信息
     */
    public static String getValidateMsg(String batchStr, ValidateResultCollection validateResults){
        // Output is batchStr on the first line, then each error message of every failed validation
        // on its own line, all ending in CRLF. Example: "B1" and two errors give
        // "B1\r\nm1\r\nm2\r\n". Null results give only the header line.
        StringBuilder errorMsg =new StringBuilder();
        errorMsg.append(batchStr);
        errorMsg.append("\r\n");
        if(null != validateResults){
            List<ValidateResult> list = validateResults.getValidateErrors();
            for(ValidateResult vr: list){
                List<OperateErrorInfo> errInfoList = vr.getAllErrorInfo();
                for(OperateErrorInfo info: errInfoList){
                    errorMsg.append(info.getMessage()).append("\r\n");
                }
            }
        }
        return errorMsg.toString();
    }
    /**
     * 校验应收票据, 且所属公司的 单据处理参数 是否需要先收款后付款
     * @param draftBillColl  应收票据
     * @return
     */
    public static String getNeedPreRecButNotRec(DynamicObject[] draftBillColl) {
        // Returns one message line per receivable draft whose company requires receipt before
        // payment and that no receipt bill in PAY status references yet. Returns an empty string
        // when nothing is found.
        String errorMsg = "";
        //公司id  与 票据id 映射关系, 为了校验参数而做的准备
        Map<Long,Set<Long>> orgIdAndDrftIdMap = new HashMap<>(16);
        //票据id对票据编码
        Map<Long,String> draftIdAndDrfBillnoMap = new HashMap<>(16);

        for (DynamicObject draftDy : draftBillColl) {
            String rptype = draftDy.getString("rptype");
            // Only drafts with rptype receivebill, compared without case, are checked. Each must
            // have a company; its id groups the drafts so the parameter is read once per company.
            if("receivebill".equalsIgnoreCase(rptype)){
                draftIdAndDrfBillnoMap.put(draftDy.getLong("id"),draftDy.getString("billno"));
                long companyId = draftDy.getDynamicObject("company").getLong("id");
                Set<Long> draftBillIdSet = orgIdAndDrftIdMap.get(companyId);
                if(EmptyUtil.isNoEmpty(draftBillIdSet)){
                    draftBillIdSet.add(draftDy.getLong("id"));
                }else{
                    Set<Long> draftBillIdSetNew = new HashSet<>(1);
                    draftBillIdSetNew.add(draftDy.getLong("id"));
                    orgIdAndDrftIdMap.put(companyId,draftBillIdSetNew);
                }
            }
        }

        //所有需要校验参数的票据
        Set<Long> needCheckDraftIdSet = new HashSet<>(16);
        for (Map.Entry<Long, Set<Long>> entry : orgIdAndDrftIdMap.entrySet()) {
            Long  orgId = entry.getKey();
            String appId = AppMetadataCache.getAppInfo("cdm").getId();
            // Reads the isneedrecfirst parameter of the cdm app for this company. A null value
            // skips the company, so its drafts are not checked.
            Object isneedrecfirstOb = SystemParamServiceHelper.getAppParameter(appId, "08", orgId, "isneedrecfirst");
            if(null != isneedrecfirstOb){
                boolean isneedrecfirst = (boolean) isneedrecfirstOb;

                if(isneedrecfirst){
                    Set<Long> draftIds = entry.getValue();
                    if(EmptyUtil.isNoEmpty(draftIds)){
                        needCheckDraftIdSet.addAll(draftIds);
                    }
                }
            }
        }

        if(EmptyUtil.isNoEmpty(needCheckDraftIdSet)){
            //查找已收款的收款单中已引用的应收票据
            QFilter filter = new QFilter("draftbill.fbasedataid.id", "in", needCheckDraftIdSet);
            // Drafts referenced by a receipt bill in PAY status have completed receipt and are
            // removed from the set to check.
            filter.and("billstatus","=", BillStatusEnum.PAY.getValue());
            DynamicObjectCollection cas_recbills = QueryServiceHelper.query("cas_recbill",
                    "draftbill.fbasedataid.id as draftid",
                    new QFilter[]{filter});
            if(EmptyUtil.isNoEmpty(cas_recbills)){
                Set<Long> haRecDraftIdSet = cas_recbills.stream().map(e -> e.getLong("draftid")).collect(Collectors.toSet());
                needCheckDraftIdSet.removeAll(haRecDraftIdSet);
            }
            if(EmptyUtil.isNoEmpty(needCheckDraftIdSet)){
                //组装提示信息
                StringJoiner stringJoiner = new StringJoiner("\r\n");
                for (Long draftid : needCheckDraftIdSet) {
                    String drfatbillnoStr = draftIdAndDrfBillnoMap.get(draftid);
                    // The draft number is filled into the DraftHelper_9 template, one line per
                    // remaining draft.
                    String msg = ResManager.loadKDString("应收票据 “%s” 未完成票据收款业务闭环，请先完成票据收款后再用于付款。", "DraftHelper_9", "fi-cas-common", new Object[]{drfatbillnoStr});
                    stringJoiner.add(msg);
                }
                if(EmptyUtil.isNoEmpty(stringJoiner)){
                    errorMsg = stringJoiner.toString();
                }
            }
        }



        return errorMsg;
    }

    /**
     * 获取历史转让票据的最新的票据id
     * @param billHandleDataArr   历史转让的所有票据的id 和 分录信息
     * @return 历史转让票据 已经最新的 id 集合
     */
    public static Set<Long> getCorrectEndorseTRadeDraftId(DynamicObject[] billHandleDataArr) {
        // Maps each endorsement (trade) record's drafts to their current ids. Where a receivable
        // draft was split for that trade, the child's id replaces the parent's.
        Set<Long> realNeedQueryDraftIdSet = new HashSet<>(16);
        Set<Long> tradeBillIdSet = new HashSet<>(16);
        //  所有批次对应的票据 id
        Set<Long> billIdList = new HashSet<>(16);
        Map<Long, Set<Long>> tradeIdAndDraftIdSetMap = new HashMap<>(16);
        for (DynamicObject billHandleData : billHandleDataArr) {
            long draftradeBillId = billHandleData.getLong("id");
            DynamicObjectCollection draftEntrys = billHandleData.getDynamicObjectCollection("entrys");
            // Every entry's draftbill must be set here. A trade whose entries yield no ids is left
            // out of both the map and the query.
            Set<Long> draftIdSet = draftEntrys.stream().map(i -> i.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toSet());
            if (EmptyUtil.isNoEmpty(draftIdSet)) {
                tradeIdAndDraftIdSetMap.put(draftradeBillId, draftIdSet);
                tradeBillIdSet.add(draftradeBillId);
                billIdList.addAll(draftIdSet);
            }
        }


        //查询表头历史转让id 被拆分的id 与 用于的中间id
        DynamicObjectCollection splitBillIdColl = QueryServiceHelper.query("cdm_receivablebill",
                "id,equaltradebillid,supperbillid", new QFilter[]{new QFilter("equaltradebillid", "in", tradeBillIdSet)});
        //存在拆分的票据
        if (EmptyUtil.isNoEmpty(splitBillIdColl) && splitBillIdColl.size() > 0) {
            // Each split child found by the query is keyed as "tradeId_parentId". Example: trade
            // 10 that used draft 100, split into child 101, gives key "10_100" mapped to 101.
            Map<String, Long> subAndSupperIdMap = new HashMap<>(16);
            //拆分的历史转让id 集合
            Set<Long> hasSplitTradeBillIdSet = new HashSet<>(16);
            for (DynamicObject splitBillIdDy : splitBillIdColl) {
                long supperbillid = splitBillIdDy.getLong("supperbillid");
                long equaltradebillid = splitBillIdDy.getLong("equaltradebillid");
                long subDraftId = splitBillIdDy.getLong("id");
                String keyStr = equaltradebillid + "_" + supperbillid;
                subAndSupperIdMap.put(keyStr, subDraftId);
                hasSplitTradeBillIdSet.add(equaltradebillid);
            }

            //再次遍历所有历史转让的票据, 该转让票据如果存在于 中间id 关系图中  取相应的最终id  如果不存在直接取票据id
            for (DynamicObject billHandleData : billHandleDataArr) {
                long draftradeBillId = billHandleData.getLong("id");
                // A trade with no split child contributes its original draft ids unchanged.
                if (!hasSplitTradeBillIdSet.contains(draftradeBillId)) {
                    Set<Long> draftIdSet = tradeIdAndDraftIdSetMap.get(draftradeBillId);
                    realNeedQueryDraftIdSet.addAll(draftIdSet);
                } else {
                    DynamicObjectCollection draftEntrys = billHandleData.getDynamicObjectCollection("entrys");
                    for (DynamicObject draftEntry : draftEntrys) {
                        DynamicObject draftbill = draftEntry.getDynamicObject("draftbill");
                        if (EmptyUtil.isNoEmpty(draftbill)) {
                            long draftId = draftbill.getLong("id");
                            String keyStr = draftradeBillId + "_" + draftId;
                            //查看有无中间id
                            Long subDraftId = subAndSupperIdMap.get(keyStr);
                            // A trade that has split children resolves each draft separately: the
                            // child id when a key matches, otherwise the original id.
                            if (EmptyUtil.isNoEmpty(subDraftId)) {
                                //有值取中间id
                                realNeedQueryDraftIdSet.add(subDraftId);
                            } else {
                                //没有取原本id
                                realNeedQueryDraftIdSet.add(draftId);
                            }
                        }
                    }
                }
            }
            Set<Long> splitBillIdSet = splitBillIdColl.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
            billIdList.addAll(splitBillIdSet);

        } else {
            //所有的都是原始票据
            realNeedQueryDraftIdSet.addAll(billIdList);
        }

        return realNeedQueryDraftIdSet;
    }
}
