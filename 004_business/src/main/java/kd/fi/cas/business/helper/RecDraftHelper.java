/*
 * Fills receipt bills (cas_recbill) with a matching receivable draft bill, adds draft-info entry
 * rows, locks the draft amounts and writes the lock log ids back onto those rows. fillDraft drives
 * the flow batch by batch. It keeps bills whose org has the cs123 parameter on and that pass
 * needFillDraft, then submits and audits pending cdm_receivablebill records carrying the same
 * settlement number. It uses getDraftFilter to find exactly one matching draft, fills the bill,
 * saves it, calls DraftLockServiceHelper.releaseOrLockDraft and lets updateEntryLogIds copy the
 * returned log ids. getDraftFilter and getDraftFilterByCasRecBill build the same filter; the first
 * loads the bill by id, the second takes a bill already loaded.
 */
package kd.fi.cas.business.helper;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cas.business.paysche.bean.DraftAmountLockSubInfo;
import kd.fi.cas.business.paysche.bean.DraftLockInfo;
import kd.fi.cas.business.paysche.bean.LockResult;
import kd.fi.cas.business.paysche.serive.DraftLockServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.LogBizStatusEnum;
import kd.fi.cas.enums.LogBizTypeEnum;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.helper.MultiBaseDataHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.commons.lang3.StringUtils;

/**
 每次加100个进行查询锁定
 **/
public class RecDraftHelper {

    private static final Log logger = LogFactory.getLog(RecDraftHelper.class);

    /**
     * Batch size for fillDraft; 250 ids give batches of 100, 100 and 50, each loaded, saved and
     * locked before the next starts, so an exception in a later batch comes after earlier batches
     * were already passed to save.
     */
    private static int BATCHNUM = 100;

    @SdkDeprecated
    public static List<DynamicObject> fillDraft(Object[] totalRecPks, boolean isSave) {
        // Lists.partition needs a List, so the pk array is copied into one before being cut into
        // consecutive batches.
        List<Object> recBillList = Arrays.stream(totalRecPks).collect(Collectors.toList());
        logger.info("fillDraft is start and size is:{}", totalRecPks.length);
        List<List<Object>> recIdLists =
                Lists.partition(recBillList, BATCHNUM);
        logger.info("recIdLists size is:{}", recIdLists.size());


        // Collects the filled bills of every batch; skipped batches add nothing.
        List<DynamicObject> allFillRecBills = new ArrayList(8);

        for (List<Object> recPks : recIdLists) {
            // Loads full cas_recbill entities so the draftbill field and the cas_draftinfo entries
            // can be changed and saved later.
            DynamicObject[] recBills = BusinessDataServiceHelper.load(recPks.toArray(new Object[0]), EntityMetadataCache.getDataEntityType("cas_recbill"));
            // Caches the cs123 parameter per org, so it is read once per org in each batch rather
            // than once per bill.
            Map<Long, Boolean> orgAndCS123Map = new HashMap<>(16);
            Arrays.stream(recBills).forEach(rec -> {
                long orgId = rec.getDynamicObject("org").getLong("id");
                if (!orgAndCS123Map.containsKey(orgId)) {
                    boolean cs123Enabled = SystemParameterHelper.getParameterBoolean(orgId,"cs123");
                    orgAndCS123Map.put(orgId, cs123Enabled);
                }
            });

            List<DynamicObject> needFillDraftBills = new ArrayList<>(recBills.length);
            List<String> settletnumbers = new ArrayList<>(recBills.length);
            // Every bill's org is a key of the map, because the map was built from this same
            // array, so the Boolean lookup below always finds a value.
            for (DynamicObject recBill : recBills) {
                // 判断是否需要填充汇票
                if (orgAndCS123Map.get(recBill.getDynamicObject("org").getLong("id"))
                        && needFillDraft(recBill)) {
                    needFillDraftBills.add(recBill);
                    settletnumbers.add(recBill.getString("settletnumber"));
                }
            }
            // A batch with no qualifying bill skips all queries, saving and locking and goes on to
            // the next batch.
            if (needFillDraftBills.size() <= 0) {
                logger.info("needFillDraftBills is null");
                continue;
            }


            // Finds receivable bills whose draft number equals any qualifying settlement number
            // and that are still in save or submit status, loading only id and billstatus.
            DynamicObject[] receivablebills = BusinessDataServiceHelper.load("cdm_receivablebill", "id,billstatus",
                    new QFilter[]{new QFilter("draftbillno", "in", settletnumbers),
                            new QFilter("billstatus", "in", new String[]{BillStatusEnum.SAVE.getValue(), BillStatusEnum.SUBMIT.getValue()}),
                            new QFilter("rptype", "=", "receivebill")});
            // 已存在的收票单：保存状态的先提交，再全部审核
            if (receivablebills.length > 0) {
                // Save-status bills are submitted first and then every found bill is audited;
                // getDraftFilter only matches audited bills, so a bill that does not reach audited
                // status is not matched below.
                List<Object> saveBillIds = Arrays.stream(receivablebills).filter(rec -> {
                    return BillStatusEnum.SAVE.getValue().equals(rec.getString("billstatus"));
                }).map(rec -> {
                    return rec.getPkValue();
                }).collect(Collectors.toList());
                // The same option, with ishasright set to true, is passed to both the submit and
                // the audit calls.
                OperateOption create = OperateOption.create();
                create.setVariableValue("ishasright", "true");
                /**
                 * 提交公共层收票单
                 */
                if (saveBillIds.size() > 0) {
                    OperateServiceHelper.execOperateWithoutThrow("submit", "cdm_receivablebill", saveBillIds.toArray(), create);
                }
                // The audit list covers the bills just submitted as well as those already in
                // submit status.
                List<Object> submitBillIds = Arrays.stream(receivablebills).map(rec -> {
                    return rec.getPkValue();
                }).collect(Collectors.toList());
                /**
                 * 审核公共层收票单
                 */
                OperateServiceHelper.execOperateWithoutThrow("audit", "cdm_receivablebill", submitBillIds.toArray(), create);
            }

            /**
             * 过滤每个收款单填充的汇票数据，同一结算号只填充一次
             */
            Set<String> settletnumberSet = new HashSet<>(needFillDraftBills.size());
            // Only bills that actually got a draft end up here; bills that qualified but found no
            // single match are left out.
            List<DynamicObject> fillRecBills = new ArrayList<>(needFillDraftBills.size());
            // One DraftLockInfo per filled bill, sent together to the lock service after saving.
            List<DraftLockInfo> saveDraftAmountLockInfos = new ArrayList<>(10);
            // 填充汇票并且封装加锁数据
            for (DynamicObject recBill : needFillDraftBills) {
                // The match needs the draft number to equal the settlement number and the
                // available amount to equal actrecamt, on top of every condition from
                // getDraftFilter, which reloads the bill by its pk.
                String settletNumber = recBill.getString("settletnumber");
                QFilter otherFilter = new QFilter("draftbillno", "=", settletNumber);
                otherFilter.and(new QFilter("availableamount", "=", recBill.getBigDecimal("actrecamt")));
                QFilter draftFilter = getDraftFilter(recBill.getPkValue(), null, otherFilter);
                DynamicObject[] recDraftBills = BusinessDataServiceHelper.load("cdm_receivablebill", "id", new QFilter[]{draftFilter});
                // Exactly one match is required; zero or several matches skip the bill. If two
                // bills in a batch share settlement number N, the first fills and the set makes
                // the second skip.
                if (recDraftBills != null && recDraftBills.length == 1 && !settletnumberSet.contains(settletNumber)) {
                    settletnumberSet.add(settletNumber);

                    //填充汇票
                    List<Long> draftIdList = Arrays.stream(recDraftBills).map(draft -> draft.getLong("id")).collect(Collectors.toList());
                    // Loads the draft through the cdm_payandrecdraft_f7 entity, the type the
                    // multi-basedata draftbill field holds.
                    DynamicObject[] draftData = BusinessDataServiceHelper.load(draftIdList.toArray(), MetadataServiceHelper.getDataEntityType("cdm_payandrecdraft_f7"));
                    // Each element of the built collection carries the draft in its fbasedataid
                    // property, which the code below reads.
                    DynamicObjectCollection draftDataColl = MultiBaseDataHelper.generateMultiPropValue(recBill, "draftbill", draftData);
                    recBill.set("draftbill", draftDataColl);
                    // 汇票信息
                    DynamicObjectCollection entrys = recBill.getDynamicObjectCollection("cas_draftinfo");
                    // cas_draftinfo.draftbillinfo
                    Set<Long> draftInfoIdSet = new HashSet<>(16);
                    // Gathers draft ids already present in the entries, so an existing row is
                    // never added a second time.
                    if (EmptyUtil.isNoEmpty(entrys)) {
                        Set<Long> collect = entrys.stream()
                                .map(e -> e.getDynamicObject("draftbillinfo").getLong("id"))
                                .collect(Collectors.toSet());
                        if (EmptyUtil.isNoEmpty(collect)) {
                            draftInfoIdSet.addAll(collect);
                        }
                    }

                    // 添加汇票信息entity
                    for (DynamicObject newDraft : draftDataColl)
                    {
                        DynamicObject fbasedataid = newDraft.getDynamicObject("fbasedataid");
                        // A new row takes the draft's full available amount as transamount, the
                        // draft's currency id and srcbillindex 0.
                        if (EmptyUtil.isNoEmpty(fbasedataid) && !draftInfoIdSet.contains(fbasedataid.getLong("id"))) {
                            DynamicObject cas_draftinfo = entrys.addNew();
                            cas_draftinfo.set("transamount", fbasedataid.getBigDecimal("availableamount"));
                            cas_draftinfo.set("recbillcurrency", fbasedataid.getDynamicObject("currency").getLong("id"));
                            cas_draftinfo.set("draftbillinfo", fbasedataid);
                            cas_draftinfo.set("srcbillindex", 0);
                        }
                    }

                    fillRecBills.add(recBill);

                    //当前收款单对应的汇票锁定数据
                    Set<Long> draftBillIds = draftDataColl.stream().map(v -> {
                        DynamicObject value = v.getDynamicObject("fbasedataid");
                        return value.getLong("id");
                    }).collect(Collectors.toSet());

                    // Reloads id and available amount only, to have the amount the deal amount
                    // falls back to.
                    DynamicObject[] draftBills = BusinessDataServiceHelper.load("cdm_payandrecdraft_f7", "id,availableamount",
                            new QFilter[]{new QFilter("id", "in", draftBillIds)});

                    // toMap keeps the first value on a duplicate id instead of throwing.
                    HashMap<Long, BigDecimal> draftIdAvailableAmountMap = Arrays.stream(draftBills).collect(Collectors.toMap(v-> v.getLong("id"), o -> o.getBigDecimal("availableamount"), (o1, o2) -> o1, HashMap::new));

                    long recBillId = recBill.getLong("id");
                    String dataTypeStr = recBill.getDataEntityType().getName();
                    //每个单据建立一个关联关系实体对象
                    DynamicObjectCollection draftInfoEntrys = recBill.getDynamicObjectCollection("cas_draftinfo");

                    // Both maps are keyed by draft id from the entry rows; a duplicate draft id
                    // keeps its first row's value.
                    HashMap<Long, BigDecimal> draftIdTranAmountAmountMap = draftInfoEntrys.stream().collect(Collectors.toMap(v-> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getBigDecimal("transamount"), (o1, o2) -> o1, HashMap::new));
                    HashMap<Long, Long> draftIdLogIdMap = draftInfoEntrys.stream().collect(Collectors.toMap(v-> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getLong("draftbilllogid"), (o1, o2) -> o1, HashMap::new));

                    //封装每个单据汇票锁定数据
                    List<DraftAmountLockSubInfo> draftAmountLockInfoList = new ArrayList(8);
                    DraftLockInfo draftLockInfo = new DraftLockInfo();
                    draftLockInfo.setSourceBillType(dataTypeStr);
                    draftLockInfo.setBizBillNo(recBill.getString("billno"));
                    draftLockInfo.setSourceBillId(recBillId);
                    // Deal amount comes from the row's transamount, else the draft's available
                    // amount, else zero. A row with 5000 gives 5000; no row but 3000 available
                    // gives 3000; neither gives 0, and that draft is dropped by the positive check
                    // below.
                    for (Long lockDraftId : draftBillIds) {
                        DraftAmountLockSubInfo draftAmountLockInfo = new DraftAmountLockSubInfo();
                        draftAmountLockInfo.setBillId(lockDraftId);
                        BigDecimal availableAmount = (draftIdAvailableAmountMap.get(lockDraftId)) == null ? BigDecimal.ZERO : draftIdAvailableAmountMap.get(lockDraftId);
                        BigDecimal transAmount = (draftIdTranAmountAmountMap.get(lockDraftId)) == null ? availableAmount : draftIdTranAmountAmountMap.get(lockDraftId);
                        draftAmountLockInfo.setDealAmount(transAmount);
                        //获取单据行设置的流水ID
                        Long billLogId = draftIdLogIdMap.get(lockDraftId) == null ? 0 : draftIdLogIdMap.get(lockDraftId);
                        draftAmountLockInfo.setBillLogId(billLogId);
                        // Every sub-info is marked as an in-process endorsement.
                        draftAmountLockInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                        draftAmountLockInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
                        // Only positive deal amounts are locked; a draft with zero amount stays
                        // unlocked.
                        if(transAmount.compareTo(BigDecimal.ZERO)>0){
                            draftAmountLockInfoList.add(draftAmountLockInfo);
                        }

                    }
                    // A bill is sent for locking only if at least one of its drafts has a positive
                    // deal amount.
                    if(EmptyUtil.isNoEmpty(draftAmountLockInfoList) && draftAmountLockInfoList.size()>0){
                        draftLockInfo.getLockSubInfoList().addAll(draftAmountLockInfoList);
                        //保存的时候进行锁定汇票
                        saveDraftAmountLockInfos.add(draftLockInfo);
                    }
                }
            }
            // Filled bills are saved before locking, so the lock requests refer to bills already
            // stored.
            if (isSave && fillRecBills.size() > 0) {
                // 批量保存
                SaveServiceHelper.save(fillRecBills.toArray(new DynamicObject[0]));
            }

            try {
                /**
                 * 组装锁定汇票信息，锁定汇票、更新收款单汇票关联信息
                 */
                List<LockResult> lockResults = new ArrayList<>(10);
                // Locking runs only when saving; the full request list is logged by reflection
                // before the call and the results after it.
                if (isSave && !CollectionUtils.isEmpty(saveDraftAmountLockInfos)) {
                    logger.info("RecDraftHelper lockBillsByLog is start,{}",
                            ToStringBuilder.reflectionToString(saveDraftAmountLockInfos, ToStringStyle.SHORT_PREFIX_STYLE));
                    DraftLockServiceHelper draftLockServiceHelper = new DraftLockServiceHelper();
                    lockResults = draftLockServiceHelper.releaseOrLockDraft(saveDraftAmountLockInfos);
                    logger.info("RecDraftHelper lockBillsByLog is end,{}",
                            ToStringBuilder.reflectionToString(lockResults, ToStringStyle.SHORT_PREFIX_STYLE));
                }

                // 填充流水到收款单的汇票信息行
                if (!EmptyUtil.isEmpty(lockResults)) {
                    // All qualifying bills of the batch are passed to update, including those not
                    // filled; updateEntryLogIds only changes rows whose bill has a successful lock
                    // result.
                    DynamicObject[] dataEntities = needFillDraftBills.toArray(new DynamicObject[0]);

                    for (DynamicObject data : dataEntities) {
                        updateEntryLogIds(lockResults, data);
                    }
                    SaveServiceHelper.update(dataEntities);
                }
            } catch (Exception e) {
                // Logs and rethrows, so the batch loop stops and later batches are not processed.
                logger.error("RecDraftHelper tx-> has error:", e);
                throw e;
            }

            // Added only after locking and the log id update end without an exception.
            allFillRecBills.addAll(fillRecBills);
        }
        return allFillRecBills;
    }

    /**
     * Copies lock log ids from the lock results onto the bill's draft-info rows, matching the
     * result by bill id and then the row by draft id.
     */
    private static void updateEntryLogIds(List<LockResult> lockResults, DynamicObject data) {
        if (!EmptyUtil.isEmpty(lockResults)) {
            // Results with an empty source bill id are dropped before the results are keyed by
            // bill id.
            Map<Long, LockResult> recIdAndDyMap = lockResults.stream()
                    .filter(o -> EmptyUtil.isNoEmpty(o.getSourceBillId()))
                    .collect(Collectors.toMap(LockResult::getSourceBillId, x -> x));
            if (EmptyUtil.isNoEmpty(recIdAndDyMap)) {
                long recBillId = data.getLong("id");
                DynamicObjectCollection entrys = data.getDynamicObjectCollection("cas_draftinfo");
                for (DynamicObject entry : entrys) {
                    Long draftBillId = entry
                            .getDynamicObject("draftbillinfo").getLong("id");

                    // The same result is looked up for each row, since all rows belong to one
                    // bill.
                    LockResult lockResult = recIdAndDyMap.get(recBillId);
                    if (EmptyUtil.isNoEmpty(lockResult)) {
                        Map<Long, Long> billIdLogIdMap = lockResult.getBillIdLogIdMap();

                        // 获取锁定是否完成
                        boolean success = lockResult.isSuccess();
                        Long billLogId = billIdLogIdMap.get(draftBillId);
                        // A log id is written only when the lock succeeded and the result holds an
                        // id for that draft; it is stored as a string.
                        if (EmptyUtil.isNoEmpty(billLogId) && success) {
                            entry.set("draftbilllogid", String.valueOf(billLogId));
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads the bill's org, currency, settlement type and payer, queries matching audited
     * receivable drafts, filters them again in memory, and returns an id-in filter over the
     * survivors, optionally OR-ed with drafts already chosen.
     */
    public static QFilter getDraftFilter(Object recBillId, List<Long> selectedDraftIds, QFilter otherFilter) {
        DynamicObject recBillData = BusinessDataServiceHelper.loadSingle(recBillId, "cas_recbill",
                "org,currency,settletype,payername");
        DynamicObject org = (DynamicObject) recBillData.get("org");
        DynamicObject currency = (DynamicObject) recBillData.get("currency");
        Object settleType = recBillData.get("settletype");
        String payername = recBillData.getString("payername");

        // The draft must belong to the bill's org as company and name the bill's payer as
        // deliverer.
        QFilter billHandleFilter = new QFilter(String.join(".", "company", "id"), "=", org.getLong("id"));
        billHandleFilter.and(new QFilter("delivername", "=", payername));

        String appId = AppMetadataCache.getAppInfo("cdm").getId();
        // The allowed draft statuses come from the cdm app parameter noticeclaimallowstatus for
        // this org as a comma-separated list; blank items from doubled or trailing commas are
        // dropped.
        String noticeClaimAllowStatus = (String) SystemParamServiceHelper.getAppParameter(appId, "08",
                org.getLong("id"), "noticeclaimallowstatus");
        List<String> allowStatusList = Arrays.asList(noticeClaimAllowStatus.split(","));
        List<String> draftBillStatusList = new ArrayList<>();
        for (String allowStatus : allowStatusList) {
            if (!EmptyUtil.isEmpty(allowStatus)) {
                draftBillStatusList.add(allowStatus);
            }
        }

        billHandleFilter.and(new QFilter("draftbillstatus", "in", draftBillStatusList));
        // Drafts must not come from cas, must be receivable, not endorse-paid, in the bill's
        // currency, audited and hold a positive available amount.
        billHandleFilter.and(new QFilter("source", "!=", "cas"));
        billHandleFilter.and(new QFilter("rptype", "=", "receivebill"));
        billHandleFilter.and(new QFilter("isendorsepay", "=", "0"));
        billHandleFilter.and(new QFilter("currency", "=", currency.getPkValue()));
        billHandleFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        billHandleFilter.and(new QFilter("availableamount", ">", 0));
        // With a settlement type set, the draft bill type must be one that DraftHelper returns for
        // it; without one, any type passes.
        if (settleType != null) {

            DynamicObject settleTypeObj = (DynamicObject) settleType;
            List<Object> billTypeIdList = DraftHelper.getBillTypeIdList(settleTypeObj.getPkValue(), settleTypeObj.getString("settlementtype"));
            billHandleFilter.and(new QFilter("draftbilltype.id", "in", billTypeIdList));
        }
        // The caller's extra conditions are joined with AND, so they can only narrow the result.
        if (otherFilter != null) {
            billHandleFilter.and(otherFilter);
        }
        DynamicObject[] billHandleDataArr = BusinessDataServiceHelper.load("cdm_receivablebill",
                "id,claimnoticebillno,releatedcasbillentrys,releatedcasbillentrys.rel_billtype,availableamount,amount", new QFilter[]{billHandleFilter});
        // In memory a draft is kept only if existsRecBill is false for it, it has no claim notice
        // bill number and its available amount equals its full amount: amount 10000 with 10000
        // available passes, 6000 available fails. existsRecBill runs once per candidate.
        List<Object> billIdList = Arrays.stream(billHandleDataArr).filter(i -> !RecBillHepler.existsRecBill(i.getLong("id"))).filter(x -> EmptyUtil.isEmpty(x.getString("claimnoticebillno")))
                .filter(o -> o.getBigDecimal("availableamount").compareTo(o.getBigDecimal("amount")) == 0).map(i -> i.get("id"))
                .collect(Collectors.toList());
        // With no survivor the filter is id in an empty list.
        QFilter qFilter = new QFilter("id", "in", billIdList);

        // 如果 需要单据上已选择的汇票一样要带出
        if (selectedDraftIds != null && selectedDraftIds.size() > 0) {
            // Drafts already selected on the bill are added by OR, so they come back even when
            // they fail every condition above.
            qFilter.or(new QFilter("id", "in", selectedDraftIds));
        }
        return qFilter;
    }

    /**
     * Same filter as getDraftFilter, built from a bill object already in hand; it must carry org,
     * currency, settletype and payername.
     */
    public static QFilter getDraftFilterByCasRecBill(DynamicObject recBillData, List<Long> selectedDraftIds, QFilter otherFilter) {
        DynamicObject org = (DynamicObject) recBillData.get("org");
        DynamicObject currency = (DynamicObject) recBillData.get("currency");
        Object settleType = recBillData.get("settletype");
        String payername = recBillData.getString("payername");

        QFilter billHandleFilter = new QFilter(String.join(".", "company", "id"), "=", org.getLong("id"));
        billHandleFilter.and(new QFilter("delivername", "=", payername));

        String appId = AppMetadataCache.getAppInfo("cdm").getId();
        String noticeClaimAllowStatus = (String) SystemParamServiceHelper.getAppParameter(appId, "08",
                org.getLong("id"), "noticeclaimallowstatus");
        List<String> allowStatusList = Arrays.asList(noticeClaimAllowStatus.split(","));
        List<String> draftBillStatusList = new ArrayList<>();
        for (String allowStatus : allowStatusList) {
            if (!EmptyUtil.isEmpty(allowStatus)) {
                draftBillStatusList.add(allowStatus);
            }
        }

        billHandleFilter.and(new QFilter("draftbillstatus", "in", draftBillStatusList));
        billHandleFilter.and(new QFilter("source", "!=", "cas"));
        billHandleFilter.and(new QFilter("rptype", "=", "receivebill"));
        billHandleFilter.and(new QFilter("isendorsepay", "=", "0"));
        billHandleFilter.and(new QFilter("currency", "=", currency.getPkValue()));
        billHandleFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        billHandleFilter.and(new QFilter("availableamount", ">", 0));
        if (settleType != null) {

            DynamicObject settleTypeObj = (DynamicObject) settleType;
            List<Object> billTypeIdList = DraftHelper.getBillTypeIdList(settleTypeObj.getPkValue(), settleTypeObj.getString("settlementtype"));
            billHandleFilter.and(new QFilter("draftbilltype.id", "in", billTypeIdList));
        }
        if (otherFilter != null) {
            billHandleFilter.and(otherFilter);
        }
        DynamicObject[] billHandleDataArr = BusinessDataServiceHelper.load("cdm_receivablebill",
                "id,claimnoticebillno,releatedcasbillentrys,releatedcasbillentrys.rel_billtype,availableamount,amount", new QFilter[]{billHandleFilter});
        List<Object> billIdList = Arrays.stream(billHandleDataArr).filter(i -> !RecBillHepler.existsRecBill(i.getLong("id"))).filter(x -> EmptyUtil.isEmpty(x.getString("claimnoticebillno")))
                .filter(o -> o.getBigDecimal("availableamount").compareTo(o.getBigDecimal("amount")) == 0).map(i -> i.get("id"))
                .collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "in", billIdList);

        // 如果 需要单据上已选择的汇票一样要带出
        if (selectedDraftIds != null && selectedDraftIds.size() > 0) {
            qFilter.or(new QFilter("id", "in", selectedDraftIds));
        }
        return qFilter;
    }


    /**
     * True only when the settlement type's settlementtype is 1, 2, 5 or 6, draftbill is empty,
     * settletnumber is not blank and the cdm parameter for that type is on for the bill's org.
     */
    public static boolean needFillDraft(DynamicObject recBillData) {
        Object settlementType = recBillData.get(String.join(".", "settletype", "settlementtype"));
        DynamicObjectCollection draftBillColl = recBillData.getDynamicObjectCollection("draftbill");
        String settletnumber = recBillData.getString("settletnumber");
        if (("1".equals(settlementType) || "2".equals(settlementType) || "5".equals(settlementType) || "6".equals(settlementType))
                && draftBillColl.size() == 0 && StringUtils.isNotBlank(settletnumber)) {
            String type = "";
            // Picks the cdm parameter key by code: 5 and 6 both read isdraft, 1 reads ischeck and
            // 2 reads ispromissorynote.
            switch (settlementType.toString()) {
                case "5":
                case "6":
                    type = "isdraft";
                    break;
                case "1":
                    type = "ischeck";
                    break;
                case "2":
                    type = "ispromissorynote";
                    break;
            }

            return SystemParameterHelper.getCdmParameterBoolean(recBillData.getDynamicObject("org").getLong("id"), type);
        }
        return false;
    }


}
