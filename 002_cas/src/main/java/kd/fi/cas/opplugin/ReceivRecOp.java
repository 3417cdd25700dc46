/*
 * Runs the confirm-receipt operation on cas_recbill receipt bills as a platform operation plugin.
 * Before the transaction it takes one mutex lock per bill and aborts if any lock fails. Inside the
 * transaction it attaches drafts, sets cashier and payee date, books journals, creates pay bills,
 * sets PAY status, saves, registers an async write-back and locks or completes draft amounts.
 * Afterwards it runs the expense, payable, voucher, log, sync and auto-refund follow-ups.
 * succLockSet carries locks to onReturnOperation or rollbackOperation, param is filled in
 * onAddValidators and read in beginOperationTransaction, and batchRecIdList is set there and read
 * by the later draft steps.
 */
package kd.fi.cas.opplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.RecBillHepler;
import kd.fi.cas.business.helper.RecBillOverAmountHelper;
import kd.fi.cas.business.helper.VoucherCheckHepler;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.business.opservice.IOpService;
import kd.fi.cas.business.opservice.factory.RecBillFactory;
import kd.fi.cas.business.opservice.helper.RecBillSupDivideHelper;
import kd.fi.cas.business.opservice.helper.RecSaleServiceHelper;
import kd.fi.cas.business.opservice.helper.ReceServiceHelper;
import kd.fi.cas.business.paysche.bean.DraftAmountLockSubInfo;
import kd.fi.cas.business.paysche.bean.DraftLockInfo;
import kd.fi.cas.business.paysche.bean.LockResult;
import kd.fi.cas.business.paysche.serive.DraftLockServiceHelper;
import kd.fi.cas.business.pojo.RecParam;
import kd.fi.cas.business.refund.RefundService;
import kd.fi.cas.business.service.oplog.OpLogFactory;
import kd.fi.cas.business.service.oplog.recoplog.IRecBillOpLog;
import kd.fi.cas.business.writeback.RecWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.LogBizStatusEnum;
import kd.fi.cas.enums.LogBizTypeEnum;
import kd.fi.cas.enums.LogOperateTypeEnum;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.BookDateHelper;
import kd.fi.cas.helper.CasBankJournalHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.helper.InitCashHelper;
import kd.fi.cas.helper.MultiBaseDataHelper;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.PayBillCrossHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.info.WriteBackTaskInfo;
import kd.fi.cas.opplugin.helper.BillOperateHelper;
import kd.fi.cas.params.ParamMap;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;
import kd.fi.cas.validator.rec.RecBillWriteBackValidator;
import kd.fi.cas.validator.recchg.RecBillRecValidator;

/**
 * Description      :收款单确认收款操作插件
 */
public class ReceivRecOp extends AbstractOperationServicePlugIn {

    //收款服务
    protected IOpService service = RecBillFactory.getRecService();
    //参数集合
    protected ParamMap param = new ParamMap();

    private static final Log logger = LogFactory.getLog(ReceivRecOp.class);

    /**
     * One adapter instance is shared by RecBillRecValidator and by the batch journal booking in
     * beginOperationTransaction, whose getJournalMapBatchBook result is then copied back onto the
     * bills.
     */
    private JournalServiceAdapter journalServiceAdapter = new JournalServiceAdapter();
    /**
     * 已经锁定成功的单据 rec+id (用于操作完成之后，解锁业务数据)
     */
    private Set<String> succLockSet = new HashSet<>();

    /**
     * The same instance runs releaseOrLockDraft in endOperationTransaction and
     * lockSelectDraftAmount, and its rollback() in rollbackOperation, so the locking and the
     * rollback go through one object.
     */
    private DraftLockServiceHelper draftLockServiceHelper;

    /**
     * Receipt bill ids read from the batchselect option in beginOperationTransaction. It starts
     * empty, so every contains check on it is false unless that option was given.
     */
    private List<Long> batchRecIdList = new ArrayList<>(16);

    /**
     * The draft lock helper is created once per plugin instance, so all operation hooks of one run
     * share it.
     */
    public ReceivRecOp() {
        this.draftLockServiceHelper = new DraftLockServiceHelper();
    }

    /**
     * Adds the fields the later hooks read (the draft entries, transaction amounts, log ids,
     * actual amount, book date and the service's own selector). Without these, the draft and
     * journal steps would read fields that were never loaded.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> lst = e.getFieldKeys();
        lst.addAll(service.getSelector());
        lst.add("settletype");
        lst.add("billno");
        lst.add("sourcebilltype");
        lst.add("txt_description");//摘要
        lst.add("txt_description_tag");//摘要
        lst.add("cas_draftinfo");//票据信息分录
        lst.add("transamount");//票据交易金额
        lst.add("draftbillinfo");
        lst.add("draftbilllogid");
        lst.add("actrecamt");//实收金额
        lst.add("recbillcurrency");
        lst.add("bookdate");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The operate option variables are copied into param before service.prepare. This lets
        // prepare, and later beginOperationTransaction (draftids, draftbillno, batchselect), read
        // them from param.
        param.getParams().putAll(operateOption.getVariables());
        //准备收款参数
        service.prepare(e.getDataEntities(), param);
        // The receipt validator gets the shared journal adapter, so validation and booking use the
        // same journal service state.
        e.getValidators().add(new RecBillRecValidator(journalServiceAdapter));
        e.addValidator(new RecBillWriteBackValidator(WriteBackOperateEnum.RECEIVEVALIDATE));
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // 对单据加业务锁，有单据锁定失败则中止操作
        Map<String, String> mapOfIdAndbillno = Arrays.stream(e.getDataEntities())
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(item -> "rec" + item.getString("id"), item -> item.getString("billno")));
        Set<String> idSet = mapOfIdAndbillno.keySet();
        StringJoiner errorMsg = new StringJoiner(";");
        List<String> requestIds = new ArrayList<>();
        List<String> requestFailIds = new ArrayList<>();
        String billType = "reclockcas_recbill";
        try {
            List<String> billids =new ArrayList(idSet);
            // The map returns one success flag per lock key. Keys are split into locked and failed
            // lists so that partial success can be undone.
            Map<String, Boolean> lockResultMap = MutexServiceHelper.batchRequest(billids, "cas_recbill", billType);
            Iterator<Map.Entry<String, Boolean>> iterator = lockResultMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Boolean> next = iterator.next();
                String key = next.getKey();
                if (next.getValue()) {
                    requestIds.add(key);
                } else {
                    requestFailIds.add(key);
                }
            }
            // Each failed key adds its bill number to the joined message. For example, if rec1001
            // locks and rec1002 fails, only SK-02 is reported and rec1001 is released on the next
            // lines.
            if (requestFailIds.size() > 0) {
                for (String requestFailId : requestFailIds) {
                    String billno = mapOfIdAndbillno.get(requestFailId);
                    errorMsg.add(String.format(ResManager.loadKDString("单据“%s”已被锁定，请稍后再试。", "ReceivErrorCode_25", "fi-cas-business", new Object[0]), billno));
                }
                if (!requestIds.isEmpty()) {
                    MutexServiceHelper.batchRelease(requestIds, "cas_recbill", billType);
                }
            } else {
                // Locks are kept for release only when every bill locked. If any bill failed, the
                // ones that did lock are released here at once, before the operation aborts.
                succLockSet.addAll(requestIds);
            }
        } catch (Exception e1) {
            logger.error("to get lock Exception is:", e1);
            errorMsg.add(ResManager.loadKDString("单据加锁失败，请稍后再试。", "ReceivErrorCode_33", "fi-cas-business", new Object[0]));
        }
        // All messages are joined with ";" into one business exception, which stops the operation
        // before the transaction starts.
        if (errorMsg.length() > 0) {
            throw new KDBizException(errorMsg.toString());
        }
    }

    @Override
    public void initializeOperationResult(OperationResult result) {
        super.initializeOperationResult(result);
    }

    /**
     * Releases the locks taken in beforeExecuteOperationTransaction once the operation returns.
     * This is skipped when nothing was locked, for example when locking failed.
     */
    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        super.onReturnOperation(e);
        //解锁业务数据
        if (CollectionUtils.isEmpty(succLockSet)) {
            return;
        }
        releaseBizLock();
    }

    /**
     * Clears succLockSet in finally even when the release throws. A second call, such as
     * onReturnOperation after rollbackOperation, therefore finds the set empty and does nothing.
     */
    private void releaseBizLock() {
        if (!succLockSet.isEmpty()) {
            try {
                String billType = "reclockcas_recbill";
                List<String> listRelease = new ArrayList<>(succLockSet);
                MutexServiceHelper.batchRelease(listRelease, "cas_recbill", billType);
            } catch (Exception e1) {
                logger.error("rec eror is:",e1);
                throw new KDBizException(ResManager.loadKDString("确认收款失败。","ReceivErrorCode_32","fi-cas-business", new Object[0]));
            } finally {
                succLockSet.clear();
            }
        }
    }

    /**
     * Order inside the transaction: check the batch selection, load parameters per org, then for
     * each bill handle drafts and set cashier, payee date, agent push, divide op, write-back task
     * and book date. After the loop it books journals, generates pay bills, sets PAY status, saves
     * once and queues the write-back tasks. Status and save come last, so the journal and pay-bill
     * steps still see the bills before they are marked PAY.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] infos = e.getDataEntities();
        // draftids is expected to be a JSON array of draft ids, which is parsed into draftIdList
        // below. draftbillno is only tested for null when choosing whether to run draft handling.
        Object draftids = param.get("draftids");//所选草稿单id集合
        Object draftBillId = param.get("draftbillno");//草稿单id
        List<Object> draftIdList = null;
        if (draftids != null) {
            draftIdList = JSON.parseArray(draftids.toString(), Object.class);
        }
        Object batchselect = param.get("batchselect");//批量选票的收款单id
        if(EmptyUtil.isNoEmpty(batchselect)){
            // Every id named in batchselect must be one of the bills in this operation. For
            // example, batchselect [1,2] with bills {1} fails containsAll and throws, with the
            // message merged into the current validate results by DraftHelper.
            Set<Long> pkIds = Arrays.stream(infos).parallel().map(d -> d.getLong("id")).collect(Collectors.toSet());
            batchRecIdList = JSON.parseArray(batchselect.toString(), Long.class);
            if(EmptyUtil.isNoEmpty(batchRecIdList) && EmptyUtil.isNoEmpty(pkIds) && !pkIds.containsAll(batchRecIdList)){
                String batchStr = ResManager.loadKDString("收款单批量选票收款失败。","ReceivErrorCode_37","fi-cas-business", new Object[0]);
                ValidateResultCollection validateResults = this.getOperationResult().getValidateResult();
                String errorMsg = DraftHelper.getValidateMsg(batchStr, validateResults);
                throw new KDBizException(errorMsg);
            }
        }
        // Parameters are fetched once per distinct org rather than per bill. The maps below are
        // keyed by org id, and the parameter map by the id as a string.
        List<Long> orgIds = Arrays.stream(infos).map(d -> d.getDynamicObject("org").getLong("id")).distinct().collect(Collectors.toList());
        Map<String,Map<String,Object>> sysParamOrgIdMap = SystemParameterHelper.getSystemParamsByOrgIds(orgIds);
        // The cs1052 and cs105 parameter values and the initial cash settings per org are only
        // passed through to BookDateHelper.payBookDate to derive each bill's book date.
        Map<String, Object> syncBookDate = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList(orgIds),"cs1052");
        Map<Long, DynamicObject> initCashes = InitCashHelper.getCashInitByOrgs(new HashSet<>(orgIds));
        Map<String, Object> orgParamMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList(orgIds),"cs105");
        List<WriteBackTaskInfo> taskInfos = new ArrayList<WriteBackTaskInfo>(e.getDataEntities().length);
        for (DynamicObject info : infos) {
            DynamicObjectCollection draftbillEntrys = info.getDynamicObjectCollection("draftbill");
            // 草稿单处理
            if (draftIdList != null || draftBillId == null && draftbillEntrys != null && !draftbillEntrys.isEmpty()) {
                draftBillHandle(info, draftIdList);
            }
            // Each confirmed bill records the current user as cashier, overwriting any earlier
            // value.
            info.set("cashier", CasHelper.getCurrentUser());
            boolean isAgent = info.getBoolean("isagent");
            String orgId = info.getDynamicObject("org").getString("id");
            Map<String,Object> currOrgSysParamMap = sysParamOrgIdMap.get(String.valueOf(orgId));
            Object value = currOrgSysParamMap.get("selectrecdate");
            // The org's selectrecdate parameter picks the payee date. "bizdate" uses the business
            // date, "auditdate" uses the audit date, and anything else, including a missing value,
            // uses the current time.
            String recdateStr =value == null ? "sysdate" : value.toString();
            Date recDate;
            switch (recdateStr) {
                case "bizdate":
                    recDate = info.getDate("bizdate");
                    break;
                case "auditdate":
                    recDate = info.getDate("auditdate");
                    break;
                default:
                    recDate = new Date();
            }
            info.set("payeedate", recDate);
            /*代理收款单下推生成收款单*/
            if (isAgent) {
                //下推生成 收款单
                DynamicObject[] targetRecBills = CasBotpHelper.push(info, "cas_recbill");
                //直接保存
                SaveServiceHelper.save(targetRecBills);
                //保存关联关系
                TXHandle tx = TX.requiresNew();
                try {
                    CasBotpHelper.saveRelation(targetRecBills);
                } catch (Exception exception) {
                    tx.markRollback();
                    logger.error("RecBillRecImpl 代理收款单生成收款单 error ", exception);
                } finally {
                    tx.close();
                }
            }
            try {
                // Errors from the divide step are logged and not rethrown, so they never stop the
                // confirmation.
                RecBillSupDivideHelper.recBillRecOpDoDivideOp(info);
            } catch (Exception error) {
                logger.error("ReceivRecOp OrgsDivideOp error : ", error);
            }
            // Only bills with a source bill type get a write-back task. The task records the bill
            // id, this entity name and the source entity for the RECEIVE write-back queued at the
            // end.
            if (!CasHelper.isEmpty(info.getString("sourcebilltype"))) {
                WriteBackTaskInfo taskInfo = new WriteBackTaskInfo();
                taskInfo.setBillId((Long) info.getPkValue());
                taskInfo.setDataEntity(info.getDataEntityType().getName());
                taskInfo.setSourceEntity(info.getString("sourcebilltype"));
                taskInfos.add(taskInfo);
            }
            //如果手工输入了实际交易日期，以其作为收款日期
            Date actDate = info.getDate("acttradedate");
            // This runs after the parameter-chosen date and before payBookDate, so a manually
            // entered trade date also drives the book date.
            if(actDate != null){
                info.set("payeedate", actDate);
            }
            // The book date is derived from the final payeedate. Any later change to payeedate
            // would leave the two out of step.
            BookDateHelper.payBookDate(syncBookDate, initCashes, info, info.getDate("payeedate"),orgParamMap);
        }
        // Without the isHot option, only bills whose settle type requires booking and that have an
        // actual received amount are booked in one batch call. Their booking dates are then copied
        // back onto all entities by BillOperateHelper.
        if (!getOption().containsVariable("isHot")) {
            // 只对按结算方式需要记账且有实收金额的单据登记日记账
            Set<Long> id = Arrays.stream(infos).filter(s -> {
                boolean book = CasBankJournalHelper.bookByBizBillSettleType(s);
                return book && EmptyUtil.isNoEmpty(s.getBigDecimal("actrecamt"));
            }).map(d -> d.getLong("id")).collect(Collectors.toSet());
            if (EmptyUtil.isNoEmpty(id)) {
                journalServiceAdapter.bookBatch(id);
                BillOperateHelper.setBookDate(journalServiceAdapter.getJournalMapBatchBook(), infos);
            }
        } else {
            // With isHot, journals are booked only when blueBillId is given and a bank or cash
            // journal already exists whose source is that receipt bill. In that case every bill in
            // this operation is booked.
            String blueBillIdStr = getOption().getVariableValue("blueBillId", null);
            //蓝单已登记日记账时，本单也登记日记账
            if (EmptyUtil.isNoEmpty(blueBillIdStr)) {
                // Long.parseLong throws on a non-numeric blueBillId, which fails the transaction.
                long blueBillId = Long.parseLong(blueBillIdStr);
                QFilter filter = new QFilter("sourcebilltype", "=", "cas_recbill")
                        .and("sourcebillid", "=", blueBillId);
                boolean existBankJournal = QueryServiceHelper.exists("cas_bankjournal", new QFilter[]{filter});
                boolean existCashJournal = QueryServiceHelper.exists("cas_cashjournal", new QFilter[]{filter});
                if (existBankJournal || existCashJournal) {
                    journalServiceAdapter.bookBatch(Arrays.stream(infos).map(info -> info.getLong("id")).collect(Collectors.toSet()));
                }
            }
        }
        //生成付款单
        ReceServiceHelper.genPayBillBatch(infos);
        // The status is set only after the journal and pay-bill steps, and a single save below
        // persists the status together with cashier, dates and draft changes.
        for (DynamicObject info : infos) {
            //设置单据状态
            info.set("billstatus", BillStatusEnum.PAY.getValue());
        }
        //保存
        SaveServiceHelper.save(infos);
        // Write-back tasks are queued after the save, using the RECEIVE operate and
        // RecWriteBackConsumer.
        WriteBackTaskHelper.batchAddRealtimeTaskList(taskInfos,WriteBackOperateEnum.RECEIVE,RecWriteBackConsumer.class);
    }

    /**
     * 结算组织与收款组织不同且能按名称匹配到时，生成其他应付单
     *
     * @param info 收款单
     */
    private void genOhterApBills(DynamicObject info, Long currOrgId) {
        // Runs genapbill on this bill at most once, and only when its receiving type is
        // partial-receivable and some distinct entry settle org differs from the bill's org and is
        // matched by name in currOrgId. Any exception, including one from the type lookup, is only
        // logged.
        try {
            OperateOption option = OperateOption.create();
            option.setVariableValue("app", "cas");

            DynamicObjectCollection coll = info.getDynamicObjectCollection("entry");
            boolean isPush = false;
            // The org id is read by a dotted path and compared as a string against each settle org
            // id.
            String orgId = info.getString("org.id");
            boolean isPartReceivable = isSettleType(info);

            /*
             * 这里实际上不需要遍历分录，只需要遍历去重后的结算单位
             */
            Set<DynamicObject> settleOrgs = coll.stream()
                    .filter(s -> EmptyUtil.isNoEmpty(s.getDynamicObject("e_settleorg")))
                    .map(s-> s.getDynamicObject("e_settleorg")).collect(Collectors.toSet());

            // The loop stops at the first settle org whose name matches. One match is enough to
            // push, and the rest are not checked.
            for (DynamicObject settleOrg : settleOrgs) {
                String settleId = settleOrg.getString("id");
                if (isPartReceivable && StringUtils.isNotEmpty(orgId) && !orgId.equals(settleId)) {
                    String settleName = settleOrg.getString("name");
                    if (RecBillHepler.matchByName(currOrgId, settleName) != null) {
                        isPush = true;
                        break;
                    }
                }
            }

            if (isPush) {
                // The generated payable depends on the genapbill operation's own rules.
                // execOperateWithoutThrow is used so its failure does not surface here.
                OperateServiceHelper.execOperateWithoutThrow("genapbill", "cas_recbill", new Long[]{ (Long) info.getLong("id") }, option);
            }
        } catch (Exception exception) {
            logger.error("RecBillRecImpl genapbill error", exception);
        }
    }

    /**
     * Runs outside the transaction: expense write-back, per-bill follow-ups, batch voucher check,
     * op log, the synctrigger operation and finally auto refund. Errors in the expense write-back,
     * in the IFM receipt and in logging are only logged. Errors in synctrigger, the draft save and
     * the voucher check propagate.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Selects bills whose source type is er_dailyloanbill or er_repaymentbill, or that have an
        // entry whose core bill type is er_repaymentbill and that has a source entry id. Only
        // these are sent to the expense write-back service.
        DynamicObject[] reInfos = Arrays.stream(dataEntities)
                .filter(dy -> !CasHelper.isEmpty(dy) && ((!CasHelper.isEmpty(dy.getString("sourcebilltype")) && "er_dailyloanbill".equals(dy.getString("sourcebilltype"))) || "er_repaymentbill".equals(dy.getString("sourcebilltype"))
                            || dy.getDynamicObjectCollection("entry").stream().anyMatch(
                                    d -> "er_repaymentbill".equals(d.getString("e_corebilltype")) && !CasHelper.isEmpty(d.getString("e_sourcebillentryid")))))
                .toArray(DynamicObject[]::new);
        // Collects the bank account ids of the bills and maps them to the ids that
        // PayBillCrossHelper returns. Bills whose bank is in that set skip the IFM receipt
        // generation below.
        Set accBankIdSet = Arrays.stream(dataEntities).
                filter(o -> CasHelper.isNotEmpty(o.getDynamicObject("accountbank"))).
                map(o -> o.getDynamicObject("accountbank").getPkValue()).collect(Collectors.toSet());
        Set ifmAccIds = PayBillCrossHelper.getIfmAccIds(accBankIdSet);
        if (reInfos.length > 0) {
            Map<String, Object> param = new HashMap<>();
            param.put("dataEntities", reInfos);
            param.put("operate", operationKey);
            param.put("billType", "cas_recbill");
            try {
                // The write-back is invoked through the fi/er ICasBillWriteBackService with the
                // selected bills, the operation key and cas_recbill. A failure is logged and the
                // rest of the method continues.
                DispatchServiceHelper.invokeBizService("fi",
                        "er", "ICasBillWriteBackService",
                        "execute",
                        new Object[]{param});
            } catch (Exception ex) {
                logger.error(ex);
            }
        }
        List<DynamicObject> batchCheckBills = new ArrayList<>();
        //取系统参数
        List<Long> orgIds = Arrays.stream(e.getDataEntities()).map(d -> d.getDynamicObject("org").getLong("id")).distinct().collect(Collectors.toList());
        Map<String,Map<String,Object>> sysParamOrgIdMap = SystemParameterHelper.getSystemParamsByOrgIds(orgIds);
        for (DynamicObject info : e.getDataEntities()) {
            String orgId = info.getDynamicObject("org").getString("id");
            Map<String,Object> currOrgSysParamMap = sysParamOrgIdMap.get(String.valueOf(orgId));
            // The payable generation runs only when the org's cs089 parameter reads as true.
            if (SystemParameterHelper.getBoolean(currOrgSysParamMap, "cs089")) {
                genOhterApBills(info,Long.valueOf(orgId));
            }
            //收溢出回写上游单据
            RecBillOverAmountHelper.writeBackOp(info, WriteBackOperateEnum.RECEIVE, false, false);
            // Only bills still in PAY status are gathered, so the voucher check runs once for the
            // whole batch after the loop.
            if (BillStatusEnum.PAY.getValue().equals(info.getString("billstatus"))) {
                batchCheckBills.add(info);
            }

            DynamicObject accountBank = info.getDynamicObject("accountbank");
            // The IFM receipt is generated when the bill has no bank account or its bank is not in
            // the IFM set. Its errors are logged per bill so the others still run.
            if (accountBank == null || !ifmAccIds.contains(accountBank.getPkValue())) {
                try {
                    RecBillHepler.genIfmRecBill(info);
                } catch (Exception error) {
                    logger.error("ReceivRecOp Push2IfmRecOp error : ", error);
                }
            }
            //票据结算时更新应收票据的收款类型
            DynamicObject settleType = info.getDynamicObject("settletype");
            boolean typeDraft = BaseDataHelper.isSettleTypeDraft(settleType);
            // For draft settlement, the receivable drafts referenced by the draftbill field are
            // loaded. Any empty rectype becomes "1" while existing values are kept, and all are
            // saved together.
            if (typeDraft) {
                DynamicObjectCollection draftDataColl = info.getDynamicObjectCollection("draftbill");
                List<Long> draftNoList =(List) draftDataColl.stream().map(o -> o.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());

                DynamicObject[] recDraftBills = BusinessDataServiceHelper.load("cdm_receivablebill", "rectype,rulename", new QFilter[]{new QFilter("id", "in", draftNoList)});
                for (DynamicObject recDraftBill : recDraftBills) {
                    //收款类型为空时设为1
                    recDraftBill.set("rectype", StringUtils.isEmpty(recDraftBill.getString("rectype")) ? "1" : recDraftBill.getString("rectype"));
                }
                SaveServiceHelper.save(recDraftBills);
            }
        }
        //批量执行凭证检查
        VoucherCheckHepler.batchDoVoucherCheck(batchCheckBills);

        //记录日志
        try {
            // Operation logging uses the "recOp" implementation. Its failure is logged and does
            // not undo the receipt.
            IRecBillOpLog settleOpImp = new OpLogFactory().getRecBillOpLogImpl("recOp");
            settleOpImp.doRecOpLog(dataEntities);
        } catch (Exception error) {
            logger.error("ReceivRecOp IRecBillOpLog error : ", error);
        }

        // The synctrigger operation on all bills is not wrapped, so its exception propagates from
        // this hook before autoRenote runs.
        OperateServiceHelper.execOperate("synctrigger", "cas_recbill", e.getDataEntities(), OperateOption.create());

        //自动退票
        autoRenote(dataEntities);
    }

    /**
     * Steps at the end of the transaction: sales and contract conversion, registering an async
     * distributed write-back for all bill ids, optional draft amount locking, completing endorse
     * locks on drafts, and then recording the receipt on the receivable drafts' cas entries unless
     * the call came from a draft bill.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        //计算提成、合同
        RecSaleServiceHelper.convertSaleAndContract(e.getDataEntities(), true);
        //分布式事务
        List<Long> recIdList = Arrays.stream(e.getDataEntities()).map(o -> o.getLong("id")).collect(Collectors.toList());
        // selectdraft defaults to "false", and any value other than a case-insensitive "true"
        // parses as false.
        boolean selectDraft = Boolean.parseBoolean(operateOption.getVariables().getOrDefault("selectdraft", "false"));
        // 是否从草稿单直接生成收款单
        String isfromdraftbill =  operateOption.getVariables().get("isfromdraftbill");
        boolean isFromRecCall = false;
        // Only "y", in any case, counts. When set, the receivable-draft entry update at the end of
        // this method is skipped.
        if(EmptyUtil.isNoEmpty(isfromdraftbill) && "y".equalsIgnoreCase(isfromdraftbill)){
            isFromRecCall = true;
        }
        RecParam recParams = new RecParam();
        recParams.setIds(recIdList);
        recParams.setOperate("rec");
        // Opens an async distributed session on the cas route and registers the
        // BatchWriteRecTxService with the bill ids and the "rec" operate. The bill ids as strings
        // are the session's business info.
        ECGlobalSession.begin("cas_batchwriteback", DBRoute.of("cas"), true);
        ECGlobalSession.setBusinessType("batchwrite");
        ECGlobalSession.setAsync(true);
        List<String> recIdStrList = recIdList.stream().map(String::valueOf).collect(Collectors.toList());
        ECGlobalSession.setBusinessInfo(recIdStrList);
        ECGlobalSession.register("fi", "cas", "BatchWriteRecTxService", recParams, "ar_finarbill", "");
        //草稿单收款锁额处理
        if (selectDraft) {
            // Must run before the loop below. It can write new draftbilllogid values onto the
            // cas_draftinfo entries, which the loop then reads into draftIdLogIdMap.
            lockSelectDraftAmount(e.getDataEntities());
        }
        List<DraftLockInfo> draftLockInfoList = new ArrayList<>(10);
        Map<Long,Set<Long>> recIdAndDraftIdSet = new HashMap<>(8);
        for (DynamicObject recBillData : e.getDataEntities()) {
            DynamicObject settleType = recBillData.getDynamicObject("settletype");
            String sourcebilltype = recBillData.getString("sourcebilltype");
            boolean isFromcdm = "cdm_drafttradebill".equals(sourcebilltype);
            boolean isFromclaim = "cas_claimcenterbill".equals(sourcebilltype);
            boolean typeDraft = BaseDataHelper.isSettleTypeDraft(settleType);
            boolean checkDraft = BaseDataHelper.isSettleTypeCheck(settleType);
            String txt_description = recBillData.getString("txt_description");
            boolean isAlloc = ResManager.loadKDString("票据池内背书", "ReceivRecOp_1", "fi-cas-opplugin", new Object[0]).equals(txt_description);
            // Bills not settled by draft or check, bills sourced from cdm_drafttradebill, and
            // bills whose description equals the localized in-pool endorsement text are skipped.
            // The same rule is used in lockSelectDraftAmount.
            if (!(typeDraft || checkDraft) || isFromcdm || isAlloc) {
                continue;
            }
            DraftLockInfo draftLockInfo = new DraftLockInfo();
            DynamicObjectCollection draftDataColl = recBillData.getDynamicObjectCollection("draftbill");
            DynamicObjectCollection draftInfoEntrys = recBillData.getDynamicObjectCollection("cas_draftinfo");
            // Here the draft ids come from the draftbill multi-value field. lockSelectDraftAmount
            // takes them from the cas_draftinfo entries instead.
            List<Long> draftNoList =(List) draftDataColl.stream().map(o -> o.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
            // The bill-to-drafts map is filled for every bill that passes the filter, even if none
            // of its drafts produce a lock entry below. It drives the draft entry update at the
            // end.
            recIdAndDraftIdSet.put(recBillData.getLong("id"), new HashSet<>(draftNoList));
            DynamicObject[] draftBills = BusinessDataServiceHelper.load("cdm_draftbillf7", "amount,availableamount", new QFilter[]{new QFilter("id", "in", draftNoList)});
            // All three maps are keyed by draft id, and when a draft id repeats the first value is
            // kept.
            HashMap<Long, BigDecimal> draftIdAvailableAmountMap = Arrays.stream(draftBills).collect(Collectors.toMap(v -> v.getLong("id"), o -> o.getBigDecimal("availableamount"), (o1, o2) -> o1, HashMap::new));
            HashMap<Long, BigDecimal> draftIdTransAmountMap = draftInfoEntrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getBigDecimal("transamount"), (o1, o2) -> o1, HashMap::new));
            Map<Long,Long> draftIdLogIdMap = (Map<Long,Long>) draftInfoEntrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getLong("draftbilllogid"), (o1, o2) -> o1, HashMap::new));

            List<DraftAmountLockSubInfo> draftAmountLockInfos = new ArrayList<>(10);
            String datatypeStr = recBillData.getDataEntityType().getName();
            draftLockInfo.setSourceBillType(datatypeStr);
            draftLockInfo.setBizBillNo(recBillData.getString("billno"));
            draftLockInfo.setSourceBillId(recBillData.getLong("id"));
            draftLockInfo.setOperateType(LogOperateTypeEnum.COMPLETE.getValue());
            draftLockInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
            for (Long lockDraftId : draftNoList) {
                DraftAmountLockSubInfo draftAmountLockInfo = new DraftAmountLockSubInfo();
                draftAmountLockInfo.setBillId(lockDraftId);
                // The deal amount is the entry's transaction amount, otherwise the draft's
                // available amount, otherwise zero. For example, a draft with 800 available and an
                // entry amount of 300 locks 300, without an entry it locks 800, and if it was not
                // loaded it locks 0.
                BigDecimal availableAmount = draftIdAvailableAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO : draftIdAvailableAmountMap.get(lockDraftId);
                //获取票据取自分录金额
                BigDecimal tansAmount = draftIdTransAmountMap.get(lockDraftId) == null ? availableAmount : draftIdTransAmountMap.get(lockDraftId);
                draftAmountLockInfo.setDealAmount(tansAmount);
                // A missing log id becomes 0L. For bills sourced from the claim center, a draft
                // whose log id EmptyUtil treats as empty is left out of the lock request.
                Long draftLogId = draftIdLogIdMap.get(lockDraftId) == null ? 0L : draftIdLogIdMap.get(lockDraftId);
                if (EmptyUtil.isEmpty(draftLogId) && isFromclaim) { //来自认领中心且无票据日志的不处理
                    continue;
                }
                draftAmountLockInfo.setBillLogId(draftLogId);
                draftAmountLockInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
                draftAmountLockInfo.setOperateType(LogOperateTypeEnum.COMPLETE.getValue());
                draftAmountLockInfos.add(draftAmountLockInfo);
            }
            // Bill-level and draft-level entries both use ENDORSE with COMPLETE, whereas
            // lockSelectDraftAmount uses RECEIVEBILL with PROCESS.
            draftLockInfo.getLockSubInfoList().addAll(draftAmountLockInfos);
            // A bill is sent to the lock service only if at least one draft entry survived the
            // filters above.
            if (EmptyUtil.isNoEmpty(draftAmountLockInfos) && draftAmountLockInfos.size() > 0) {
                draftLockInfoList.add(draftLockInfo);
            }
        }
        if (!CollectionUtils.isEmpty(draftLockInfoList)) {
            // All bills' requests go in one call, and its result is not read here.
            draftLockServiceHelper.releaseOrLockDraft(draftLockInfoList);
        }
        // The draft entry update is skipped when the call comes from a draft bill or when no bill
        // had drafts.
        if(!isFromRecCall && EmptyUtil.isNoEmpty(recIdAndDraftIdSet) && recIdAndDraftIdSet.size() > 0){
            Set<DynamicObject> needUpdateDraftSetAll = new HashSet<>(8);
            // One batch string is generated per operation. Only bills listed in batchRecIdList
            // receive it, and the others pass "".
            String batchStr = DBServiceHelper.genStringId();
            for(DynamicObject recBill : e.getDataEntities()){
                long recBillId = recBill.getLong("id");
                Set<Long> draftBillSet = recIdAndDraftIdSet.get(recBillId);
                if(EmptyUtil.isNoEmpty(draftBillSet) && draftBillSet.size() > 0){
                    String billType = "cdm_receivablebill";
                    String draftBatchStr = "";
                    boolean isBatchSelect = batchRecIdList.contains(recBillId);
                    if(isBatchSelect){
                        draftBatchStr = batchStr;
                    }
                    // Each bill's drafts get an "add" cas entry on cdm_receivablebill. The changed
                    // drafts from all bills are collected into one set so they can be saved
                    // together.
                    Set<DynamicObject> needUpdateDySet = DraftHelper.updateDraftCasEntry(recBill, draftBillSet, billType,"add",draftBatchStr);
                    if(EmptyUtil.isNoEmpty(needUpdateDySet)){
                        needUpdateDraftSetAll.addAll(needUpdateDySet);
                    }
                }
            }
            if(EmptyUtil.isNoEmpty(needUpdateDraftSetAll)){
                // The draft updates are saved in their own new transaction. A failure is logged
                // and does not fail the receipt confirmation.
                try(TXHandle tx = TX.requiresNew()){
                    SaveServiceHelper.save(needUpdateDraftSetAll.toArray(new DynamicObject[0]));
                }catch (Exception error){
                    logger.error("update bill cas entry has error", error);
                }
            }
        }
    }

    /**
     * 草稿单收款锁额处理
     * @param recBills
     */
    private void lockSelectDraftAmount(DynamicObject[] recBills) {
        List<LockResult> resultList = new ArrayList<>(8);
        List<DraftLockInfo> draftLockInfoList = new ArrayList<>(10);
        for (DynamicObject recBillData : recBills) {
            DynamicObject settleType = recBillData.getDynamicObject("settletype");
            String sourcebilltype = recBillData.getString("sourcebilltype");
            boolean isFromcdm = "cdm_drafttradebill".equals(sourcebilltype);
            boolean typeDraft = BaseDataHelper.isSettleTypeDraft(settleType);
            boolean checkDraft = BaseDataHelper.isSettleTypeCheck(settleType);
            String txt_description = recBillData.getString("txt_description");
            boolean isAlloc = ResManager.loadKDString("票据池内背书", "ReceivRecOp_1", "fi-cas-opplugin", new Object[0]).equals(txt_description);
            if (!(typeDraft || checkDraft) || isFromcdm || isAlloc) {
                continue;
            }
            DraftLockInfo draftLockInfo = new DraftLockInfo();
            DynamicObjectCollection draftInfoEntrys = recBillData.getDynamicObjectCollection("cas_draftinfo");
            List<Long> draftNoList = draftInfoEntrys.stream().map(o -> o.getDynamicObject("draftbillinfo").getLong("id")).collect(Collectors.toList());
            DynamicObject[] draftBills = BusinessDataServiceHelper.load("cdm_draftbillf7", "amount,availableamount", new QFilter[]{new QFilter("id", "in", draftNoList)});
            HashMap<Long, BigDecimal> draftIdAvailableAmountMap = Arrays.stream(draftBills).collect(Collectors.toMap(v -> v.getLong("id"), o -> o.getBigDecimal("availableamount"), (o1, o2) -> o1, HashMap::new));
            HashMap<Long, BigDecimal> draftIdTranAmountAmountMap = draftInfoEntrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getBigDecimal("transamount"), (o1, o2) -> o1, HashMap::new));
            Map<Long,Long> draftIdLogIdMap = (Map<Long,Long>) draftInfoEntrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getLong("draftbilllogid"), (o1, o2) -> o1, HashMap::new));

            List<DraftAmountLockSubInfo> draftAmountLockInfos = new ArrayList<>(10);
            String datatypeStr = recBillData.getDataEntityType().getName();
            draftLockInfo.setSourceBillType(datatypeStr);
            draftLockInfo.setBizBillNo(recBillData.getString("billno"));
            draftLockInfo.setSourceBillId(recBillData.getLong("id"));
            draftLockInfo.setBillTrade(LogBizTypeEnum.RECEIVEBILL.getValue());
            draftLockInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
            long recBillId = recBillData.getLong("id");
            for (Long lockDraftId : draftNoList) {
                DraftAmountLockSubInfo draftAmountLockInfo = new DraftAmountLockSubInfo();
                draftAmountLockInfo.setBillId(lockDraftId);
                // For example, with 800 available and an entry amount of 300 the amount becomes
                // 300, but a bill in batchRecIdList with actrecamt 500 locks 500 for each of its
                // drafts.
                BigDecimal availableAmount = draftIdAvailableAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO : draftIdAvailableAmountMap.get(lockDraftId);
                //获取票据取自分录金额
                availableAmount = draftIdTranAmountAmountMap.get(lockDraftId) == null ? availableAmount : draftIdTranAmountAmountMap.get(lockDraftId);
                if(batchRecIdList.contains(recBillId)){
                    //批量选票收款时金额取收款单实收金额
                    availableAmount = recBillData.getBigDecimal("actrecamt");
                }
                draftAmountLockInfo.setDealAmount(availableAmount);
                // A missing log id is sent as 0L. Unlike the completing step, no draft is skipped
                // here.
                Long draftLogId = draftIdLogIdMap.get(lockDraftId) == null ? 0L : draftIdLogIdMap.get(lockDraftId);
                draftAmountLockInfo.setBillLogId(draftLogId);
                draftAmountLockInfo.setBillTrade(LogBizTypeEnum.RECEIVEBILL.getValue());
                draftAmountLockInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                draftAmountLockInfos.add(draftAmountLockInfo);
            }
            draftLockInfo.getLockSubInfoList().addAll(draftAmountLockInfos);
            if (EmptyUtil.isNoEmpty(draftAmountLockInfos) && draftAmountLockInfos.size() > 0) {
                draftLockInfoList.add(draftLockInfo);
            }
        }
        if (!CollectionUtils.isEmpty(draftLockInfoList)) {
            // Results are written back only when the service returns some. The log ids go onto
            // each bill's entries and one update call persists all bills.
            resultList = draftLockServiceHelper.releaseOrLockDraft(draftLockInfoList);
            if(EmptyUtil.isNoEmpty(resultList)){
                for (DynamicObject data : recBills) {
                    updateEntryLogIds(resultList, data);
                }
                SaveServiceHelper.update(recBills);
            }
        }
    }

    /**
     * 更新分录日志id
     *
     * @param lockResults
     * @param data
     */
    private void updateEntryLogIds(List<LockResult> lockResults, DynamicObject data) {
        if (!EmptyUtil.isEmpty(lockResults)) {
            Map<Long, LockResult> recIdAndDyMap = lockResults.stream().filter(o -> EmptyUtil.isNoEmpty(o.getSourceBillId())).collect(Collectors.toMap(LockResult::getSourceBillId, x -> x));
            if (EmptyUtil.isNoEmpty(recIdAndDyMap)) {
                long recBillId = data.getLong("id");
                DynamicObjectCollection entrys = data.getDynamicObjectCollection("cas_draftinfo");
                for (DynamicObject entry : entrys) {
                    Long draftBillId = entry.getDynamicObject("draftbillinfo").getLong("id");
                    // The result looked up for every entry is the same one, because it is keyed by
                    // this bill's id and not by the draft.
                    LockResult lockResult = recIdAndDyMap.get(recBillId);
                    if (EmptyUtil.isNoEmpty(lockResult)) {
                        Map<Long, Long> billIdLogIdMap = lockResult.getBillIdLogIdMap();
                        boolean success = lockResult.isSuccess();
                        Long billLogId = billIdLogIdMap.get(draftBillId);
                        if (EmptyUtil.isNoEmpty(billLogId) && success) {
                            entry.set("draftbilllogid", String.valueOf(billLogId));
                        }
                    }
                }
            }
        }
    }

    /**
     * Releases the bill mutex locks and then asks the draft lock helper to roll back. Since
     * releaseBizLock empties succLockSet, the later onReturnOperation call finds nothing to
     * release.
     */
    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        super.rollbackOperation(e);
        //解锁业务数据
        releaseBizLock();
        //解锁草稿单
        draftLockServiceHelper.rollback();
    }

    /**
     * With draftIdList, this loads those drafts into the draftbill field, joins their draft
     * numbers into settletnumber and adds a cas_draftinfo entry for each draft not yet present. A
     * batch-selected bill takes actrecamt as the entry's transaction amount, and any other bill
     * takes the draft amount. The relation update runs at the end, or alone when draftIdList is
     * null.
     */
    private void draftBillHandle(DynamicObject recBillData, List<Object> draftIdList) {
        if (draftIdList != null) {
            DynamicObject[] draftData = BusinessDataServiceHelper.load(draftIdList.toArray(), MetadataServiceHelper.getDataEntityType("cdm_payandrecdraft_f7"));
            DynamicObjectCollection draftDataColl = MultiBaseDataHelper.generateMultiPropValue(recBillData, "draftbill", draftData);
            recBillData.set("draftbill", draftDataColl);

            List<String> draftNoList = getDraftNoList(draftDataColl);
            // When no draft number is found, the method returns here, so the entries and the
            // relation update below are not reached.
            if (draftNoList == null || draftNoList.size() == 0) return;
            StringBuilder sb = new StringBuilder();
            draftNoList.forEach(o -> sb.append(o).append(";"));
            // The trailing ";" is cut off, so draft numbers D1 and D2 give "D1;D2".
            recBillData.set("settletnumber", sb.substring(0, sb.length() - 1));

            if (draftData.length == 0) return;
            DynamicObjectCollection draftInfoEntries = recBillData.getDynamicObjectCollection("cas_draftinfo");
            // Drafts already linked by an entry are collected by primary key, so a repeated call
            // adds no duplicate entries.
            Set<Object> draftIdSet = draftInfoEntries.stream().map(draft -> draft.getDynamicObject("draftbillinfo").getPkValue()).collect(Collectors.toSet());
            for (DynamicObject draftDatum : draftData) {
                if (!draftIdSet.contains(draftDatum.getPkValue())) {
                    DynamicObject cas_draftinfo = draftInfoEntries.addNew();
                    if(batchRecIdList.contains(recBillData.getLong("id"))){
                        //批量选票收款时金额取收款单实收金额
                        cas_draftinfo.set("transamount", recBillData.getBigDecimal("actrecamt"));
                    }else {
                        cas_draftinfo.set("transamount", draftDatum.getBigDecimal("amount"));
                    }
                    cas_draftinfo.set("recbillcurrency", draftDatum.getDynamicObject("currency"));
                    cas_draftinfo.set("draftbillinfo", draftDatum);
                }
            }
        }
        updateDraftBillNoRation(recBillData);
    }

    /**
     * 流程 收款单->票据回写收款单(R-C)关系
     */
    private void updateDraftBillNoRation(DynamicObject recBillData) {
        DynamicObjectCollection draftBillColl = recBillData.getDynamicObjectCollection("draftbill");
        // Entries without a base data value are ignored and repeated drafts are removed before the
        // relation is written.
        List<Long> draftBillNoIds = draftBillColl.stream().filter(coll -> coll.get("fbasedataid") != null).map(coll -> coll.getDynamicObject("fbasedataid").getLong("id")).distinct().collect(Collectors.toList());
        String sourcebilltype = recBillData.getString("sourcebilltype");
        try (TXHandle tx = TX.requiresNew()) {
            if (draftBillNoIds.size() > 0 && !("cdm_drafttradebill".equals(sourcebilltype) || "cdm_receivablebill".equals(sourcebilltype) || "cas_claimcenterbill".equals(sourcebilltype))) {
                CasBotpHelper.deleteRation(DBRouteConst.TMC, "cdm_receivablebill", new Long[0], Long.valueOf(recBillData.getLong("id")));
                CasBotpHelper.saveRelation(DBRouteConst.TMC, recBillData.getDataEntityType().getName(), Long.valueOf(recBillData.getLong("id")), "cdm_receivablebill", draftBillNoIds);
            }
        }
    }

    /**
     * Returns each draftbill entry's draft number, in entry order, and an empty list for an empty
     * collection.
     */
    private List<String> getDraftNoList(DynamicObjectCollection coll) {
        List<String> draftNoList = new ArrayList(coll.size());
        if (coll.size() == 0) return draftNoList;
        draftNoList = coll.stream().map(o -> o.getDynamicObject("fbasedataid").getString("draftbillno")).collect(Collectors.toList());
        return draftNoList;
    }

    /**
     * Reloads the bill's receiving type from cache with only ispartreceivable and returns that
     * flag.
     */
    private boolean isSettleType(DynamicObject info) {
        DynamicObject receivingtype = info.getDynamicObject("receivingtype");
        receivingtype = BusinessDataServiceHelper.loadSingleFromCache(receivingtype.getPkValue(), "cas_receivingbilltype", "ispartreceivable");
        return receivingtype.getBoolean("ispartreceivable");
    }

    /**
     * 退票经办人自动退票
     * @param recBills 收款单
     */
    private void autoRenote(DynamicObject[] recBills) {
        // 来自自动退票的收款单，不再处理
        OperateOption operateOption = getOption();
        // When the AUTO_RENOTE option is true the whole method returns, so no bill in that run is
        // checked.
        String fromAutoRenote = operateOption.getVariableValue("AUTO_RENOTE", "false");
        if (Boolean.parseBoolean(fromAutoRenote)) {
            return;
        }
        for (DynamicObject recBill : recBills) {
            long transDetailId = recBill.getLong("refunddetailid");
            // Bills without a refund detail id are skipped, and the org parameter is then read
            // once per remaining bill.
            if (EmptyUtil.isEmpty(transDetailId)) {
                continue;
            }
            // 收款组织开启了退票启动后台参数
            long orgId = recBill.getDynamicObject("org").getLong("id");
            boolean bankAutoRefund = SystemParameterHelper.getParameterBoolean(orgId, "detail_auto_refund");
            if (!bankAutoRefund) {
                continue;
            }
            // 交易明细无退款方标识时不处理
            QFilter filter = new QFilter("id", "=", transDetailId);
            DynamicObject transDetail = QueryServiceHelper.queryOne("bei_transdetail_cas", "id,refundsource", filter.toArray());
            if (transDetail == null || EmptyUtil.isBlank(transDetail.getString("refundsource"))) {
                continue;
            }
            DynamicObjectCollection entryList = recBill.getDynamicObjectCollection("entry");
            // 按核心单据类型分组：付款单、代理付款单
            Map<String, List<DynamicObject>> billTypeMap = entryList.stream().filter(recEntry -> {
                String coreBillType = recEntry.getString("e_corebilltype");
                String coreBillNo = recEntry.getString("e_corebillno");
                return StringUtils.isNotEmpty(coreBillNo) && ("cas_paybill".equals(coreBillType) || "cas_agentpaybill".equals(coreBillType));
            }).collect(Collectors.groupingBy(e -> e.getString("e_corebilltype")));
            List<DynamicObject> corePayBillEntryList = billTypeMap.get("cas_paybill");
            List<DynamicObject> coreAgentEntryList = billTypeMap.get("cas_agentpaybill");
            boolean corePayBillEmpty = CollectionUtils.isEmpty(corePayBillEntryList);
            boolean coreAgentEmpty = CollectionUtils.isEmpty(coreAgentEntryList);
            if (corePayBillEmpty && coreAgentEmpty) {
                continue;
            }
            // 关联单据满足生成推单条件
            if (!checkCoreBillRefund(corePayBillEntryList,coreAgentEntryList)) {
                continue;
            }
            // 生成退款
            // 付款单
            if (!corePayBillEmpty) {
                // Pay bill numbers are deduplicated and resolved to ids. Each matching pay bill
                // gets its own refund run with no entry ids.
                Set<String> payBillNos = corePayBillEntryList.stream().map(e -> e.getString("e_corebillno")).collect(Collectors.toSet());
                QFilter collBillFilter = new QFilter("billno", "in", payBillNos);
                DynamicObjectCollection payBillList = QueryServiceHelper.query("cas_paybill", "id", collBillFilter.toArray());
                for (DynamicObject payBill : payBillList) {
                    doRefundOp(recBill, "cas_paybill", payBill.getLong("id"), transDetailId, null);
                }
            }
            // 代理付款单
            if (!coreAgentEmpty) {
                // Agent entries are grouped by core bill number, so each agent pay bill gets one
                // refund run carrying the set of its entry ids that this receipt references.
                Map<String, List<DynamicObject>> revEntryCoreAgent = coreAgentEntryList.stream().collect(Collectors.groupingBy(e -> e.getString("e_corebillno")));
                QFilter collBillFilter = new QFilter("billno", "in", revEntryCoreAgent.keySet());
                DynamicObjectCollection agentBills = QueryServiceHelper.query("cas_agentpaybill", "id,billno", collBillFilter.toArray());
                Map<String, Long> billNo2Id = agentBills.stream().collect(Collectors.toMap(a -> a.getString("billno"), a -> a.getLong("id")));
                for (Map.Entry<String, List<DynamicObject>> revEntry : revEntryCoreAgent.entrySet()) {
                    Set<Long> agentEntryIds = revEntry.getValue().stream().map(re -> re.getLong("e_corebillentryid")).collect(Collectors.toSet());
                    doRefundOp(recBill, "cas_agentpaybill", billNo2Id.get(revEntry.getKey()), transDetailId, agentEntryIds);
                }
            }
        }
    }

    /**
     * Runs refund_backstage on the receipt bill with the renote key, the core bill type and id,
     * and the entry ids as JSON when there are any. The refund detail id is updated only after
     * that operation returns, and a failure in either step is logged so the other refunds still
     * run.
     */
    private void doRefundOp(DynamicObject recBill, String billType, long coreBillId, long transDetailId, Set<Long> agentEntryIds) {
        //执行推单操作，生成退款单
        OperateOption option = OperateOption.create();
        option.setVariableValue("operateKey", "renote");
        option.setVariableValue("billType", billType);
        option.setVariableValue("billId", String.valueOf(coreBillId));
        if (!CollectionUtils.isEmpty(agentEntryIds)) {
            option.setVariableValue("entryIds", JSONObject.toJSONString(agentEntryIds));
        }
        try {
            OperateServiceHelper.execOperate("refund_backstage", "cas_recbill", new DynamicObject[]{recBill}, option);
            //更新退款明细id
            RefundService.updateRefundDetailId(billType, coreBillId, transDetailId, agentEntryIds);
        } catch (Exception ex) {
            logger.error("recBill sure rec refund_backstage error", ex);
        }
    }

    // 只要有不满足推单条件的，返回假
    private boolean checkCoreBillRefund(List<DynamicObject> corePayBillEntryList, List<DynamicObject> coreAgentEntryList) {
        // 付款单
        if (!CollectionUtils.isEmpty(corePayBillEntryList)) {
            Map<String, List<DynamicObject>> entrysByCoreBillNo = corePayBillEntryList.stream().collect(Collectors.groupingBy(e -> e.getString("e_corebillno")));
            QFilter collBillFilter = new QFilter("billno", "in", entrysByCoreBillNo.keySet());
            DynamicObjectCollection payBills = QueryServiceHelper.query("cas_paybill", "id,billno,billstatus,isdiffcur,dpamt,totalremainrefundamt", collBillFilter.toArray());
            Map<String, DynamicObject> payBillMap = payBills.stream().collect(Collectors.toMap(p -> p.getString("billno"), p -> p));
            for (Map.Entry<String, List<DynamicObject>> coreBillEntry : entrysByCoreBillNo.entrySet()) {
                DynamicObject payBill = payBillMap.get(coreBillEntry.getKey());
                // 核心单据已付款
                if (! BillStatusEnum.PAY.getValue().equals(payBill.getString("billstatus"))) {
                    return false;
                }
                // 核心单据的累计可退款金额，大于零
                if (payBill.getBigDecimal("totalremainrefundamt").compareTo(BigDecimal.ZERO) == 0) {
                    return false;
                }
                // 核心单据是否开启差异化外汇支付
                boolean differCurrencyPay = payBill.getBoolean("isdiffcur");
                // 获取付款单关联的收款单的应收金额合计
                BigDecimal rceivableAmt = coreBillEntry.getValue().stream().map(c -> c.getBigDecimal("e_receivableamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
                // 核心单据开启了差异化支付，退款金额须等于差异化支付金额
                if (differCurrencyPay && rceivableAmt.compareTo(payBill.getBigDecimal("dpamt")) != 0) {
                    return false;
                }
                // 核心单据没开启差异化支付，退款金额须<=累计可退款金额
                if (!differCurrencyPay && rceivableAmt.compareTo(payBill.getBigDecimal("totalremainrefundamt")) > 0) {
                    return false;
                }
            }
        }

        // 代理付款单
        if (!CollectionUtils.isEmpty(coreAgentEntryList)) {
            // Agent entries are matched by core entry id. The query returns one row per agent
            // entry, with header fields repeated, so the map is keyed by entry.id.
            Set<Long> entryIds = coreAgentEntryList.stream().map(a -> a.getLong("e_corebillentryid")).collect(Collectors.toSet());
            QFilter collBillFilter = new QFilter("entry.id", "in", entryIds);
            DynamicObjectCollection agentEntryList = QueryServiceHelper.query("cas_agentpaybill", "id,isdiffcur,isencryption,entry.id,entry.e_issuccess,entry.e_refundamt,entry.e_amount,entry.e_encryptamount,entry.e_remainrefundamt", collBillFilter.toArray());
            Map<Long, DynamicObject> agentEntryMap = agentEntryList.stream().collect(Collectors.toMap(a -> a.getLong("entry.id"), a -> a));

            // Each referenced agent entry must exist, have a nonzero remaining refund amount,
            // belong to a bill without isdiffcur, be marked successful, have zero refunded and
            // have an amount equal to the receipt entry's receivable amount. The first failure
            // returns false.
            for (DynamicObject revEntry : coreAgentEntryList) {
                DynamicObject agentEntry = agentEntryMap.get(revEntry.getLong("e_corebillentryid"));
                if (agentEntry == null) {
                    return false;
                }
                // 核心单据分录剩余可退款额（元），大于零
                if (agentEntry.getBigDecimal("entry.e_remainrefundamt").compareTo(BigDecimal.ZERO) == 0) {
                    return false;
                }
                // 核心单据未开启差异化支付
                if (agentEntry.getBoolean("isdiffcur")) {
                    return false;
                }
                // 核心单据分录支付成功
                if (!agentEntry.getBoolean("entry.e_issuccess")) {
                    return false;
                }
                // 核心单据分录订单退款金额（元），等于零
                if (agentEntry.getBigDecimal("entry.e_refundamt").compareTo(BigDecimal.ZERO) != 0) {
                    return false;
                }
                // 代理付款单分录金额（元），等于关联的收款单单据体的应收金额
                BigDecimal agentEntryAmt = agentEntry.getBigDecimal("entry.e_amount");
                // For encrypted agent bills the entry amount comes from decoding the encrypted
                // field, because the plain amount field is not used in that case.
                if (agentEntry.getBoolean("isencryption")) {
                    agentEntryAmt = AgentPayBillHelper.decodeAmount(agentEntry.getString("entry.e_encryptamount"));
                }
                if (agentEntryAmt.compareTo(revEntry.getBigDecimal("e_receivableamt")) != 0) {
                    return false;
                }
            }
        }
        // Reached only when every pay bill and agent entry passed, or when both lists were empty.
        return true;
    }
}
