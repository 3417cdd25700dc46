/*
 * Runs the save and submit operation for receipt bills (cas_recbill) that settle by draft or
 * check, keeping draft locks in step with the bills. Before the transaction it loads each bill's
 * stored copy. Inside the transaction it may fill an empty draft info entry from the settlement
 * number when the org's cs123 parameter is on. At transaction end it compares stored and new
 * drafts, asks DraftLockServiceHelper to release dropped drafts and lock current ones, and writes
 * returned log ids back into the entries. Afterwards it blanks rectype and rulename on released
 * receivable bills; on rollback it hands undo work to the same helper instance.
 */
package kd.fi.cas.opplugin.recbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.RecDraftHelper;
import kd.fi.cas.business.paysche.bean.DraftAmountLockSubInfo;
import kd.fi.cas.business.paysche.bean.DraftLockInfo;
import kd.fi.cas.business.paysche.bean.LockResult;
import kd.fi.cas.business.paysche.serive.DraftLockServiceHelper;
import kd.fi.cas.enums.LogBizStatusEnum;
import kd.fi.cas.enums.LogBizTypeEnum;
import kd.fi.cas.enums.LogOperateTypeEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.MultiBaseDataHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.RecDraftSaveValidator;

/**
 * @Description 收款单票据保存提交操作plugin
 */
public class RecDraftSaveOrSubmitOp extends AbstractOperationServicePlugIn {
    private static Log logger = LogFactory.getLog(RecDraftSaveOrSubmitOp.class);

    /**
     * 事务结束后的收款单
     */
    private List<DynamicObject> successPayBill = new ArrayList<>();

    /**
     * Stored state of the bills before this save, loaded in beforeExecuteOperationTransaction and
     * read in lockOrReleaseDraft; lockOrReleaseDraft depends on it having been loaded first.
     */
    private DynamicObject[] dbRecBills = null;

    /**
     * Cleared at the start of every lockOrReleaseDraft call, so it only holds infos for the batch
     * being processed.
     */
    private List<DraftLockInfo> changeLockInfoList = new ArrayList<>();

    /**
     * Never cleared, so it grows over every batch of the operation; lockOrReleaseDraft sends only
     * the part it appended, and afterExecuteOperationTransaction reads the whole list to find
     * released drafts.
     */
    private List<DraftLockInfo> lockOrReleaseInfoList = new ArrayList<>();
    /**
     * 票据锁定服务类
     */
    private DraftLockServiceHelper draftLockServiceHelper = new DraftLockServiceHelper();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds every field that beginOperationTransaction and lockOrReleaseDraft read from the
        // data entities, including the cas_draftinfo entry columns, so the entities handed to
        // those events carry them.
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("draftbill");
        fieldKeys.add("actrecamt");
        fieldKeys.add("sourcebilltype");
        fieldKeys.add("settletype");
        fieldKeys.add("txt_description");
        fieldKeys.add("txt_description_tag");
        fieldKeys.add("billno");
        fieldKeys.add("cas_draftinfo");
        fieldKeys.add("transamount");
        fieldKeys.add("draftbillinfo");
        fieldKeys.add("draftbilllogid");
        fieldKeys.add("cas_draftinfo.recbillcurrency");
        fieldKeys.add("cas_draftinfo.srcbillindex");
        fieldKeys.add("cas_draftinfo.transamount");
        fieldKeys.add("cas_draftinfo.draftbilllogid");
        fieldKeys.add("cas_draftinfo.draftbillinfo");
        fieldKeys.add("org");
        fieldKeys.add("currency");
        fieldKeys.add("payername");
        fieldKeys.add("settletnumber");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        // Registers RecDraftSaveValidator so its checks run before the transaction starts.
        args.addValidator(new RecDraftSaveValidator());
    }

    /**
     * 功能描述：事务执行前，先加载数据库的收款单数据，方便判断新旧数据
     *
     * @param e 参数
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        // Collects the primary keys of all bills in the operation; the query below returns only
        // bills that already exist in the database.
        List<Object> recBillIds = Stream.of(e.getDataEntities()).map(o -> o.getPkValue()).collect(Collectors.toList());
        // Loads only the settlement type and the draft fields, which are exactly what
        // lockOrReleaseDraft compares against the new values.
        this.dbRecBills = BusinessDataServiceHelper.load("cas_recbill", "draftbill,settleType" +
                ",cas_draftinfo,cas_draftinfo.draftbillinfo,cas_draftinfo.draftbilllogid,cas_draftinfo.transamount", new QFilter[]{new QFilter("id", "in", recBillIds)});
    }

    /**
     * 描述: 事务执行前，放入需要同步的数据
     *
     * @param e
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        //  判断票据信息是否为空，若票据信息为空则根据结算号获取

        List<DynamicObject> recBills = new ArrayList<>(16);
        recBills.addAll(Arrays.asList(e.getDataEntities()));
        // Caches the cs123 parameter per org id, so several bills of one org cost a single
        // parameter lookup; for example three bills of org 100 cause one call.
        Map<Long, Boolean> orgAndCS123Map = new HashMap<>(16);
        recBills.stream().forEach(rec -> {
            long orgId = rec.getDynamicObject("org").getLong("id");
            if (!orgAndCS123Map.containsKey(orgId)) {
                boolean result = SystemParameterHelper.getParameterBoolean(orgId, "cs123");
                orgAndCS123Map.put(orgId, result);
            }
        });
        for (DynamicObject recBill : recBills) {
            DynamicObject settleType = recBill.getDynamicObject("settletype");
            String sourcebilltype = recBill.getString("sourcebilltype");

            // 若源单类型不为cdm票据交易单，则去判断结算方式是否为票据
            String txt_description = recBill.getString("txt_description");
            boolean isFromcdm = "cdm_drafttradebill".equals(sourcebilltype);
            boolean typeDraft = BaseDataHelper.isSettleTypeDraft(settleType);
            boolean checkDraft = BaseDataHelper.isSettleTypeCheck(settleType);
            // Compares the description with the localized text loaded through ResManager, so the
            // match follows the current language resource rather than a fixed literal.
            boolean isAlloc = ResManager.loadKDString("票据池内背书", "ReceivRecOp_1", "fi-cas-opplugin", new Object[0]).equals(txt_description);
            boolean isDraftTypeView = typeDraft || checkDraft;
            // Bills that do not settle by draft or check, that come from cdm_drafttradebill, or
            // that are pool endorsements get no automatic draft fill.
            if (!isDraftTypeView || isFromcdm || isAlloc) {
                logger.info("is not draftType or is from cdm" + recBill.getString("billno"));
                continue;
            }
            DynamicObjectCollection newDrafts = recBill.getDynamicObjectCollection("draftbill");
            DynamicObjectCollection draftInfoEntrys = recBill.getDynamicObjectCollection("cas_draftinfo");

            String settletNumber = recBill.getString("settletnumber");
            long orgId = recBill.getDynamicObject("org").getLong("id");
            // Only bills with no draft info entries are filled; existing entries are left exactly
            // as the user entered them.
            if (!EmptyUtil.isEmpty(draftInfoEntrys)) {
                continue;
            }
            // The isNoEmpty check runs before the Boolean is unboxed, and the fill only happens
            // when cs123 is true for the bill's org.
            if (EmptyUtil.isNoEmpty(orgAndCS123Map.get(orgId)) && orgAndCS123Map.get(orgId)) {
                if (EmptyUtil.isEmpty(newDrafts) && EmptyUtil.isNoEmpty(settletNumber)) {
                    // The -1 limit keeps trailing empty parts, so "D1" gives one part while
                    // "D1;D2" and "D1;" both give two and skip the lookup; only a single
                    // settlement number is resolved.
                    String[] splitArr = settletNumber.split(";", -1);
                    if (splitArr.length == 1) {
                        QFilter otherFilter = new QFilter("draftbillno", "=", settletNumber);
                        // The draft must match the settlement number and have an available amount
                        // equal to the bill's actual received amount.
                        otherFilter.and(new QFilter("availableamount", "=", recBill.getBigDecimal("actrecamt")));
                        QFilter draftFilter = RecDraftHelper.getDraftFilterByCasRecBill(recBill, null, otherFilter);
                        DynamicObject[] recDraftBills = BusinessDataServiceHelper.load("cdm_receivablebill", "id", new QFilter[]{draftFilter});
                        if (recDraftBills != null) {
                            // A draft is chosen only when exactly one receivable bill matches;
                            // zero or several matches leave draftbill empty.
                            if (recDraftBills.length == 1) {
                                List<Long> draftIdList = Arrays.stream(recDraftBills).map((draft) -> {
                                    return draft.getLong("id");
                                }).collect(Collectors.toList());
                                // Reloads the chosen draft as cdm_payandrecdraft_f7 so its shape
                                // fits the draftbill multi-basedata field it is put into next.
                                DynamicObject[] draftData = BusinessDataServiceHelper.load(draftIdList.toArray(), MetadataServiceHelper.getDataEntityType("cdm_payandrecdraft_f7"));
                                DynamicObjectCollection draftDataColl = MultiBaseDataHelper.generateMultiPropValue(recBill, "draftbill", draftData);
                                recBill.set("draftbill", draftDataColl);
                            }
                        }
                    }
                }
                // Reads draftbill again because the block above may have just filled it; a draft
                // chosen by the user before saving is also covered here.
                DynamicObjectCollection draftDataColl = recBill.getDynamicObjectCollection("draftbill");
                // Only a single draft yields an entry, so the loop below runs at most once and
                // srcbillindex is always 0.
                if (EmptyUtil.isNoEmpty(draftDataColl) && draftDataColl.size() == 1) {
                    for (DynamicObject newDraft : draftDataColl) {
                        DynamicObject fbasedataid = newDraft.getDynamicObject("fbasedataid");
                        if (EmptyUtil.isNoEmpty(fbasedataid)) {
                            DynamicObject cas_draftinfo = draftInfoEntrys.addNew();
                            // The new entry takes the draft's full available amount as its
                            // transaction amount, plus the draft's currency id.
                            cas_draftinfo.set("transamount", fbasedataid.getBigDecimal("availableamount"));
                            cas_draftinfo.set("recbillcurrency", fbasedataid.getDynamicObject("currency").getLong("id"));
                            cas_draftinfo.set("draftbillinfo", fbasedataid);
                            cas_draftinfo.set("srcbillindex", 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * 描述:  事务结束后，处理票据锁定或释放
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Each call sends only the bills of its own batch.
        this.successPayBill.clear();
        for (DynamicObject paymentBill : e.getDataEntities()) {
            this.successPayBill.add(paymentBill);
        }
        // Runs after beginOperationTransaction, so entries it added there already supply the
        // transaction amounts used in the lock requests.
        this.lockOrReleaseDraft(this.successPayBill);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Gathers released draft ids from every batch of the operation, since
        // lockOrReleaseInfoList is never cleared between batches.
        List<Long> cdmRecBillRelease = new ArrayList<>(lockOrReleaseInfoList.size());
        for (DraftLockInfo draftLockInfo : lockOrReleaseInfoList) {
            // Only sub-infos marked DELETE are releases; lock sub-infos carry no operate type and
            // are ignored.
            List<DraftAmountLockSubInfo> releasedSubInfos = draftLockInfo.getLockSubInfoList().stream().filter(o -> LogOperateTypeEnum.DELETE.getValue().equals(o.getOperateType())).collect(Collectors.toList());
            List<Long> releasedBillIds = releasedSubInfos.stream().map(DraftAmountLockSubInfo::getBillId).collect(Collectors.toList());
            cdmRecBillRelease.addAll(releasedBillIds);
        }
        if (cdmRecBillRelease.size() > 0) {
            // The released draft ids are loaded directly as cdm_receivablebill records.
            DynamicObject[] recReleaseDraftBills = BusinessDataServiceHelper.load(cdmRecBillRelease.toArray(), EntityMetadataCache.getDataEntityType("cdm_receivablebill"));
            for (DynamicObject recDraftBill : recReleaseDraftBills) {
                // Released drafts have rectype and rulename set to empty strings, and all of them
                // are saved in one call.
                recDraftBill.set("rectype", "");
                recDraftBill.set("rulename", "");
            }
            SaveServiceHelper.save(recReleaseDraftBills);
        }
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        super.rollbackOperation(e);
        // Delegates to the helper instance that made the lock calls, so the undo covers the locks
        // this plugin requested.
        this.draftLockServiceHelper.rollback();
    }

    /**
     * @param recBills
     * @return 描述: 处理票据锁定
     */
    private List<LockResult> lockOrReleaseDraft(List<DynamicObject> recBills) {
        logger.info("lockOrReleaseDraft is start");
        // Stays an empty list when no bill needs lock work, so callers never get null.
        List<LockResult> resultList = new ArrayList<>(8);
        this.changeLockInfoList.clear();
        // Marks where this batch's infos begin in the shared list; the subList taken below sends
        // only those to the lock service.
        int lockOrReleaseStart = this.lockOrReleaseInfoList.size();
        // Maps stored bills by primary key; on a duplicate key the first one is kept.
        Map<Object, DynamicObject> dbPayBillMap = Stream.of(this.dbRecBills).collect(Collectors.toMap(DataEntityBase::getPkValue, o -> o, (o1, o2) -> o1, HashMap::new));
        for (DynamicObject recBill : recBills) {
            DynamicObject settleType = recBill.getDynamicObject("settletype");
            String sourcebilltype = recBill.getString("sourcebilltype");
            String txt_description = recBill.getString("txt_description");
            boolean isFromcdm = "cdm_drafttradebill".equals(sourcebilltype);
            boolean isFromclaim = "cas_claimcenterbill".equals(sourcebilltype);
            boolean typeDraft = BaseDataHelper.isSettleTypeDraft(settleType);
            boolean checkDraft = BaseDataHelper.isSettleTypeCheck(settleType);
            boolean isAlloc = ResManager.loadKDString("票据池内背书", "ReceivRecOp_1", "fi-cas-opplugin", new Object[0]).equals(txt_description);
            // 若源单类型不为cdm票据交易单(用来避免递归调用)，或者不是票据池内背书，则去判断结算方式是否为票据
            boolean isDraftTypeView = typeDraft || checkDraft;
            // 判断收款单是否为修改保存(查询数据库的收款单判断是否为结算方式是票据)
            Object pkValue = recBill.getPkValue();
            // A null here means the bill has no stored copy, so nothing was locked before and only
            // new locks are built.
            DynamicObject dbPayBill = dbPayBillMap.get(pkValue);
            if (null != dbPayBill) {
                DynamicObject dbSettleType = dbPayBill.getDynamicObject("settleType");
                boolean isDraftSettleTypeDb = BaseDataHelper.isSettleTypeDraft(dbSettleType);
                boolean checkDraftDb = BaseDataHelper.isSettleTypeCheck(dbSettleType);
                boolean isDraftTypeDb = isDraftSettleTypeDb || checkDraftDb;
                logger.info("isDraftTypeView is" + isDraftTypeView + ",and isDraftTypeDb is:" + isDraftTypeDb);

                // A bill that settled by draft before this edit is still processed even if its new
                // settlement type is not draft, so its old locks can be released; for example a
                // stored draft type with a new cash type still counts.
                isDraftTypeView = isDraftTypeView || isDraftTypeDb;
            }
            if (!isDraftTypeView || isFromcdm || isAlloc) {
                logger.info("is not draftType or is from cdm or claim" + recBill.getString("billno"));
                continue;
            }
            // 数据库修改前已锁定票据id,主要用来获取占用记录以及更新票据状态
            Set<Long> lockedDaftIds = new HashSet<>();
            // 本次保存后需要锁定的票据id
            Set<Long> needLockDraftIds = new HashSet<>();
            HashMap<Long, BigDecimal> draftIdAvailableAmountMapDB = new HashMap<>(10);
            HashMap<Long, Long> draftIdLogIdMapDB = new HashMap<>(10);
            HashMap<Long, BigDecimal> draftIdTranAmountAmountMapDB = new HashMap<>(16);
            DynamicObjectCollection newDrafts = recBill.getDynamicObjectCollection("draftbill");
            DynamicObjectCollection draftInfoEntrys = recBill.getDynamicObjectCollection("cas_draftinfo");
            //获取当前收款单更新后的草稿票据id
            newDrafts.stream().forEach(o -> needLockDraftIds.add(o.getDynamicObject("fbasedataid").getLong("id")));
            // 需要锁定的票据
            DraftLockInfo draftLockInfo = new DraftLockInfo();
            // Loads the current available amount of each draft to be locked, used when an entry
            // gives no transaction amount.
            DynamicObject[] draftBills = BusinessDataServiceHelper.load("cdm_payandrecdraft_f7", "id,availableamount", new QFilter[]{new QFilter("id", "in", needLockDraftIds)});
            //编辑后草稿票据剩余金额
            HashMap<Long, BigDecimal> draftIdAvailableAmountMap = Arrays.stream(draftBills).collect(Collectors.toMap((v) -> {
                return v.getLong("id");
            }, o -> o.getBigDecimal("availableamount"), (o1, o2) -> o1, HashMap::new));
            //获取票据交易金额
            HashMap<Long, BigDecimal> draftIdTranAmountAmountMap = draftInfoEntrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getBigDecimal("transamount"), (o1, o2) -> o1, HashMap::new));
            HashMap<Long, Long> draftIdLogIdMap = draftInfoEntrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getLong("draftbilllogid"), (o1, o2) -> o1, HashMap::new));
            // 获取数据库中收款票据占用信息
            if (null != dbPayBill) {
                DynamicObjectCollection dbDraftEntry = dbPayBill.getDynamicObjectCollection("draftbill");
                DynamicObjectCollection draftInfoEntrysDB = dbPayBill.getDynamicObjectCollection("cas_draftinfo");
                dbDraftEntry.stream().forEach(o -> lockedDaftIds.add(o.getDynamicObject("fbasedataid").getLong("id")));
                // For stored drafts the face amount field "amount" is loaded and kept in
                // draftIdAvailableAmountMapDB, so releases fall back to the face amount.
                DynamicObject[] lockDraftBills = BusinessDataServiceHelper.load("cdm_payandrecdraft_f7", "id,availableamount,amount", new QFilter[]{new QFilter("id", "in", lockedDaftIds)});
                // 修改前已锁定票据的票面金额
                draftIdAvailableAmountMapDB = Arrays.stream(lockDraftBills).collect(Collectors.toMap((v) -> {
                    return v.getLong("id");
                }, o -> o.getBigDecimal("amount"), (o1, o2) -> o1, HashMap::new));
                draftIdLogIdMapDB = draftInfoEntrysDB.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getLong("draftbilllogid"), (o1, o2) -> o1, HashMap::new));
                draftIdTranAmountAmountMapDB = draftInfoEntrysDB.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getBigDecimal("transamount"), (o1, o2) -> o1, HashMap::new));
            }
            // Header shared by the release and lock sub-infos of this bill: the source is this
            // receipt bill and the trade type is RECEIVEBILL.
            draftLockInfo.setSourceBillId(recBill.getLong("id"));
            draftLockInfo.setSourceBillType(recBill.getDataEntityType().getName());
            draftLockInfo.setBizBillNo(recBill.getString("billno"));
            draftLockInfo.setBillTrade(LogBizTypeEnum.RECEIVEBILL.getValue());
            // Within this block, dropped drafts are released first and then every current draft is
            // listed for locking, both on the same DraftLockInfo.
            if (EmptyUtil.isEmpty(sourcebilltype) || !"cdm_drafttradebill".equals(sourcebilltype)) {
                // 修改前已占用且本次未占用金额的票据,占用要释放,
                Set<Long> targetDrafts = new HashSet<>();
                // 保存时占用变化的票据更新
                targetDrafts.addAll(lockedDaftIds);
                // Set difference: with stored drafts {A, B} and new drafts {B, C}, only A is
                // released here.
                targetDrafts.removeAll(needLockDraftIds);
                if (!CollectionUtils.isEmpty(targetDrafts)) {
                    List<DraftAmountLockSubInfo> draftAmountLockSubInfoList = new ArrayList<>(8);
                    for (Long deletedLockDraftId : targetDrafts) {
                        DraftAmountLockSubInfo draftAmountLockInfo = new DraftAmountLockSubInfo();
                        draftAmountLockInfo.setBillId(deletedLockDraftId);
                        BigDecimal availableAmount = draftIdAvailableAmountMapDB.get(deletedLockDraftId) == null ? BigDecimal.ZERO : draftIdAvailableAmountMapDB.get(deletedLockDraftId);
                        // Release amount is the stored entry's transaction amount, else the
                        // draft's face amount, else zero; for example no entry and a face amount
                        // of 5000 gives 5000.
                        BigDecimal transAmount = draftIdTranAmountAmountMapDB.get(deletedLockDraftId) == null ? availableAmount : draftIdTranAmountAmountMapDB.get(deletedLockDraftId);
                        draftAmountLockInfo.setDealAmount(transAmount);
                        Long draftLogId = draftIdLogIdMapDB.get(deletedLockDraftId) == null ? 0L : draftIdLogIdMapDB.get(deletedLockDraftId);
                        // For bills from cas_claimcenterbill, a draft with no stored log id is
                        // skipped, so no release is sent without a log record.
                        if (EmptyUtil.isEmpty(draftLogId) && isFromclaim) {
                            continue;
                        }
                        //释放票据占用
                        draftAmountLockInfo.setBillLogId(draftLogId);
                        draftAmountLockInfo.setBillTrade(LogBizTypeEnum.RECEIVEBILL.getValue());
                        draftAmountLockInfo.setOperateType(LogOperateTypeEnum.DELETE.getValue());
                        draftAmountLockSubInfoList.add(draftAmountLockInfo);
                    }
                    if (EmptyUtil.isNoEmpty(draftAmountLockSubInfoList) && draftAmountLockSubInfoList.size() > 0) {
                        // 释放原有票据占用
                        draftLockInfo.getLockSubInfoList().addAll(draftAmountLockSubInfoList);
                        // The info is added once release sub-infos exist; the lock block below
                        // checks for it before adding.
                        this.lockOrReleaseInfoList.add(draftLockInfo);
                    }
                }
                // 修改后占用的票据新增
                targetDrafts.clear();
                // Every current draft is relocked, not only new ones, so in the {A, B} to {B, C}
                // example both B and C get lock sub-infos.
                targetDrafts.addAll(needLockDraftIds);

                if (!CollectionUtils.isEmpty(targetDrafts)) {
                    List<DraftAmountLockSubInfo> draftAmountLockSubInfoList = new ArrayList<>(8);
                    for (Long lockDraftId : targetDrafts) {
                        DraftAmountLockSubInfo draftAmountLockInfo = new DraftAmountLockSubInfo();
                        draftAmountLockInfo.setBillId(lockDraftId);
                        BigDecimal availableAmount = draftIdAvailableAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO : draftIdAvailableAmountMap.get(lockDraftId);
                        // Lock amount is the current entry's transaction amount, else the draft's
                        // current available amount, else zero.
                        BigDecimal transAmount = draftIdTranAmountAmountMap.get(lockDraftId) == null ? availableAmount : draftIdTranAmountAmountMap.get(lockDraftId);
                        draftAmountLockInfo.setDealAmount(transAmount);
                        Long billLogId = draftIdLogIdMap.get(lockDraftId) == null ? 0L : draftIdLogIdMap.get(lockDraftId);
                        // Claim-center bills again skip drafts that have no log id in their
                        // current entries.
                        if (EmptyUtil.isEmpty(billLogId) && isFromclaim) {
                            continue;
                        }
                        draftAmountLockInfo.setBillLogId(billLogId);
                        draftAmountLockInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                        draftAmountLockInfo.setBillTrade(LogBizTypeEnum.RECEIVEBILL.getValue());
                        // Only positive amounts are locked; a draft with a zero transaction amount
                        // or no amount at all gets no lock sub-info.
                        if (transAmount.compareTo(BigDecimal.ZERO) > 0) {
                            draftAmountLockSubInfoList.add(draftAmountLockInfo);
                        }
                    }
                    if (EmptyUtil.isNoEmpty(draftAmountLockSubInfoList) && draftAmountLockSubInfoList.size() > 0) {
                        // 新增票据占用
                        draftLockInfo.getLockSubInfoList().addAll(draftAmountLockSubInfoList);
                        // contains guards against listing the same info twice when the release
                        // block already added it, since equals is reflexive for the same instance.
                        if (!this.lockOrReleaseInfoList.contains(draftLockInfo)) {
                            this.lockOrReleaseInfoList.add(draftLockInfo);
                        }
                    }
                }

            } else {
                draftLockInfo.setSourceBillId(recBill.getLong("sourcebillid"));
                draftLockInfo.setSourceBillType(sourcebilltype);
                draftLockInfo.setTargetBillId(recBill.getLong("id"));
                draftLockInfo.setTargetBillType(recBill.getDataEntityType().getName());
                for (Long draftnoId : needLockDraftIds) {
                    DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
                    draftAmountLockSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                    BigDecimal dealAmount = draftIdAvailableAmountMap.get(draftnoId) == null ? BigDecimal.ZERO : draftIdAvailableAmountMap.get(draftnoId);
                    BigDecimal transAmount = draftIdTranAmountAmountMap.get(draftnoId) == null ? dealAmount : draftIdTranAmountAmountMap.get(draftnoId);
                    draftAmountLockSubInfo.setDealAmount(transAmount);
                    Long billLogId = draftIdLogIdMap.get(draftnoId) == null ? 0L : draftIdLogIdMap.get(draftnoId);
                    draftAmountLockSubInfo.setBillLogId(billLogId);
                    draftAmountLockSubInfo.setBillId(draftnoId);
                    draftLockInfo.getLockSubInfoList().add(draftAmountLockSubInfo);
                }
                if (!CollectionUtils.isEmpty(needLockDraftIds)) {
                    changeLockInfoList.add(draftLockInfo);
                }
            }
        }
        logger.info("changeLockInfoList size:" +changeLockInfoList.size()+";lockOrReleaseInfoList size:"+lockOrReleaseInfoList.size());
        if (!CollectionUtils.isEmpty(changeLockInfoList)) {
            resultList = this.draftLockServiceHelper.changeDraftLock(changeLockInfoList);
        }
        // Copies this batch's slice so the service call sees a fixed list even if the shared list
        // changes later.
        List<DraftLockInfo> batchLockOrReleaseInfoList = new ArrayList<>(this.lockOrReleaseInfoList.subList(lockOrReleaseStart, this.lockOrReleaseInfoList.size()));
        if (!CollectionUtils.isEmpty(batchLockOrReleaseInfoList)) {
            // The lock service's results replace resultList and are reshaped below to find the log
            // ids of newly created lock records.
            resultList = this.draftLockServiceHelper.releaseOrLockDraft(batchLockOrReleaseInfoList);
            List<LockResult> addLockResult = new ArrayList<>(8);
            for (LockResult lockResult : resultList) {
                LockResult lockResultAddNew = new LockResult();
                LockResult lockResultReleaseNew = new LockResult();

                Map<Long, BigDecimal> billIdDiffAmountMap = lockResult.getBillIdDiffAmountMap();
                Map<Long, Long> billIdLogIdMap = lockResult.getBillIdLogIdMap();
                Long sourceBillId = lockResult.getSourceBillId();
                boolean success = lockResult.isSuccess();
                lockResultReleaseNew.setSourceBillId(sourceBillId);
                lockResultReleaseNew.setSuccess(success);
                lockResultAddNew.setSourceBillId(sourceBillId);
                lockResultAddNew.setSuccess(success);
                lockResultAddNew.setBillIdDiffAmountMap(billIdDiffAmountMap);
                // Keeps only draft ids that have a difference amount in the result, pairing each
                // with its log id.
                Map<Long, Long> addMap = new HashMap<>(8);

                for (Map.Entry<Long, Long> entry : billIdLogIdMap.entrySet()) {
                    Long key = entry.getKey();
                    Long value = entry.getValue();
                    BigDecimal bigDecimal = billIdDiffAmountMap.get(key);
                    //存在差额的则为新增分录
                    if (null != bigDecimal) {
                        addMap.put(key, value);
                    }
                }
                // A result with no such draft ids produces no write-back entry.
                if (EmptyUtil.isNoEmpty(addMap) && addMap.size() > 0) {
                    lockResultAddNew.setBillIdLogIdMap(addMap);
                    addLockResult.add(lockResultAddNew);
                }
            }
            // 回填日志id字段
            if (EmptyUtil.isNoEmpty(addLockResult)) {
                // Every bill of the batch is passed; bills without a matching result are left
                // unchanged by updateEntryLogIds.
                for (DynamicObject data : recBills) {
                    this.updateEntryLogIds(addLockResult, data);
                }
                // Persists the written-back log ids of all bills in the batch in one update call.
                SaveServiceHelper.update(recBills.toArray(new DynamicObject[0]));
            }
        }
        logger.info("deal billlog end");
        return resultList;
    }

    /**
     * @param lockResults
     * @param data
     * @Description 将票据锁定结果中的日志id回填到票据信息分录
     */
    private void updateEntryLogIds(List<LockResult> lockResults, DynamicObject data) {
        //如果存在回填数据则获取
        if (!EmptyUtil.isEmpty(lockResults)) {
            // Collectors.toMap without a merge function throws IllegalStateException if two
            // results share a source bill id; results with an empty source bill id are dropped
            // first.
            Map<Long, LockResult> recIdAndDyMap = lockResults.stream().filter(o -> EmptyUtil.isNoEmpty(o.getSourceBillId())).collect(Collectors.toMap(LockResult::getSourceBillId, x -> x));
            if (EmptyUtil.isNoEmpty(recIdAndDyMap)) {
                // 回填日志id
                long recBillId = data.getLong("id");
                DynamicObjectCollection entrys = data.getDynamicObjectCollection("cas_draftinfo");
                for (DynamicObject entry : entrys) {
                    Long draftBillId = entry.getDynamicObject("draftbillinfo").getLong("id");
                    // 获取当前收款单的锁定结果
                    LockResult lockResult = recIdAndDyMap.get(recBillId);
                    if (EmptyUtil.isNoEmpty(lockResult)) {
                        Map<Long, Long> billIdLogIdMap = lockResult.getBillIdLogIdMap();
                        boolean success = lockResult.isSuccess();
                        Long billLogId = billIdLogIdMap.get(draftBillId);
                        // A log id is written only for drafts in the result's map and only when
                        // the lock succeeded; other entries keep their current value.
                        if (EmptyUtil.isNoEmpty(billLogId) && success) {
                            // The log id is stored as its string form.
                            entry.set("draftbilllogid", String.valueOf(billLogId));
                        }
                    }
                }
            }
        }
    }
}
