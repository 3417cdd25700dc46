/*
 * Confirms payment on payment bills: it takes a mutex lock per bill, marks the bills as paid,
 * books journals, writes results back to source bills and links any drafts used. Before the
 * transaction it locks each bill and refuses the whole batch if any lock is refused. Inside the
 * transaction it first processes the original bills of entrusted payments and then the bills being
 * paid, linking drafts from the operation variables along the way. It ends by adjusting draft
 * completion and links, and after the transaction it generates follow-up documents. State is kept
 * in fields across callbacks: pkIds and orgIds are filled in beginOperationTransaction and read by
 * later steps, so those steps rely on it having run first.
 */
package kd.fi.cas.opplugin;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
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
import kd.fi.cas.business.arap.ArApPaymentHelper;
import kd.fi.cas.business.helper.FilledRegisterHelper;
import kd.fi.cas.business.helper.PayBillHepler;
import kd.fi.cas.business.helper.PaymentFillPropHelper;
import kd.fi.cas.business.helper.VoucherCheckHepler;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.business.journal.PaymentBillBookJournalBuilder;
import kd.fi.cas.business.opservice.helper.PaymentSaleServiceHelper;
import kd.fi.cas.business.opservice.helper.PaymentServiceHelper;
import kd.fi.cas.business.paysche.bean.DraftAmountLockSubInfo;
import kd.fi.cas.business.paysche.bean.DraftLockInfo;
import kd.fi.cas.business.paysche.bean.DraftTradeInfo;
import kd.fi.cas.business.paysche.serive.DraftLockServiceHelper;
import kd.fi.cas.business.writeback.PaymentDisposeConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.LogBizTypeEnum;
import kd.fi.cas.enums.LogOperateTypeEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.enums.SysParamCs1046Enum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.BookDateHelper;
import kd.fi.cas.helper.CasBankJournalHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.InitCashHelper;
import kd.fi.cas.helper.MultiBaseDataHelper;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.PaymentBillPluginHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.helper.RefundHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.info.WriteBackTaskInfo;
import kd.fi.cas.opplugin.helper.BillOperateHelper;
import kd.fi.cas.opplugin.overdraft.PaymentPayJournalServiceValidator;
import kd.fi.cas.opplugin.overdraft.PaymentPayPreValidator;
import kd.fi.cas.opplugin.overdraft.PaymentPayValidator;
import kd.fi.cas.opplugin.overdraft.PaymentPrePayForDraftValidator;
import kd.fi.cas.payment.PaymentPayHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.DraftBillUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.PayBillWriteValidator;
import kd.fi.cas.validator.PaymentBillIsFreezeValidator;
import kd.fi.cas.validator.pay.PayBillScmcValidator;
import kd.fi.cas.validator.paymentbill.PaymentLCOpenValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * 付款单确认付款
 */
public class PaymentPayOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(PaymentPayOp.class);
    /**
     * Lock keys of the form "pay" plus bill id that the mutex service granted in
     * beforeExecuteOperationTransaction. releaseBizLock releases exactly this set and then empties
     * it, so a second release does nothing.
     */
    private Set<String> succLockSet = new HashSet<>();
    /**
     * Draft bill log ids collected by fillBillDraftInfoEntry from matched trade bills. Together
     * with updateEndorsedIdSet, this decides which branch endOperationTransaction takes.
     */
    private Set<Long> updateBillLogIdSet = new HashSet<>();
    /**
     * Passed to PaymentPayJournalServiceValidator. batchPayProcess books through a separate
     * adapter that it creates itself.
     */
    private JournalServiceAdapter journalServiceAdapter = new JournalServiceAdapter();
    /**
     * Created in the constructor. updateCompleteDraftBill releases draft amount locks through it,
     * and rollbackOperation calls rollback on the same instance.
     */
    private DraftLockServiceHelper draftLockServiceHelper;
    /**
     * Draft ids that were matched to an audited endorsement trade bill. It is replaced by the key
     * set of that map in beginOperationTransaction.
     */
    private Set<Long> updateEndorsedIdSet = new HashSet<>();
    //批量选票付款的付款单ID
    private List<Long> batchRecIdList = new ArrayList<>(16);

    /**
     * Ids of the bills in this operation, set in beginOperationTransaction. It is used to reload
     * those bills from the database after they have been saved.
     */
    private Long[] pkIds;

    /**
     * Org ids of the bills being paid, skipping bills with no org or an org id of zero. System
     * parameters and initial cash are looked up by these ids, even when the source bills of an
     * entrusted payment are processed.
     */
    private Set<Long> orgIds;

    public PaymentPayOp() {
        draftLockServiceHelper = new DraftLockServiceHelper();
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Appends the field keys supplied by FilledRegisterHelper, so the bills handed to the
        // later callbacks carry those properties.
        List<String> list = e.getFieldKeys();
        list.addAll(FilledRegisterHelper.paymentPayOnPreparePropertys());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // call super
        super.onAddValidators(e);

        // pre-fill to variables
        getOption().getVariables().put("operateKey", e.getValidators().get(0).getOperateKey());
        getOption().getVariables().put("operateCNName", e.getValidators().get(0).getOperationName());

        // add validator
        e.addValidator(new PaymentPrePayForDraftValidator());
        e.addValidator(new PaymentPayPreValidator());
        e.addValidator(new PaymentLCOpenValidator());
        e.addValidator(new PaymentBillIsFreezeValidator());
        e.addValidator(new PaymentPayJournalServiceValidator(journalServiceAdapter));
        //byfca为true时不做透支校验
        if (!"true".equals(getOption().getVariables().get("byfca"))) {
            e.addValidator(new PaymentPayValidator());
        }
        e.addValidator(new PayBillWriteValidator(WriteBackOperateEnum.PAYVALIDATE));
        e.addValidator(new PayBillScmcValidator());

    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Keys are "pay" plus the bill id, mapped to the bill number so that a failed lock can be
        // reported by number. Null entities are dropped first, and two entities with the same id
        // would make toMap throw.
        Map<String, String> mapOfIdAndbillno = Arrays.stream(e.getDataEntities()).parallel().filter(Objects::nonNull)
                .collect(Collectors.toMap(item -> "pay" + item.getString("id"),
                        item -> item.getString("billno")));
        Set<String> idSet = mapOfIdAndbillno.keySet();
        StringJoiner errorMsg = new StringJoiner(";");
        List<String> requestIds = new ArrayList<>();
        List<String> requestFailIds = new ArrayList<>();
        String billType = "paylockcas_paybill";
        try {
            List<String> billids = new ArrayList<>(idSet);
            // The mutex service answers with a granted or refused flag for each key.
            Map<String, Boolean> lockResultMap = MutexServiceHelper.batchRequest(billids, "cas_paybill", billType);
            Iterator<Map.Entry<String, Boolean>> iterator = lockResultMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Boolean> next = iterator.next();
                String key = next.getKey();
                // Boolean.TRUE.equals counts a null flag as a refused lock.
                if (Boolean.TRUE.equals(next.getValue())) {
                    requestIds.add(key);
                } else {
                    requestFailIds.add(key);
                }
            }
            // If any single lock fails, the whole operation is refused, and the locks that were
            // granted are released at once.
            if (!requestFailIds.isEmpty()) {
                // The granted keys are stored before releaseBizLock is called, because that method
                // releases only what succLockSet holds.
                succLockSet.addAll(requestIds);
                releaseBizLock();
                for (String requestFailId : requestFailIds) {
                    String billno = mapOfIdAndbillno.get(requestFailId);
                    // One message per refused bill, filled with that bill's number.
                    errorMsg.add(String.format(ResManager.loadKDString("单据“%s”已被锁定，请稍后再试。", "ReceivErrorCode_25", "fi-cas-business", new Object[0]), billno));
                }
            } else {
                // When every lock is granted, the locks stay held until onReturnOperation or
                // rollbackOperation releases them.
                succLockSet.addAll(requestIds);
            }
        } catch (Exception e1) {
            logger.error("to get lock Exception is:", e1);
            // Any exception from the lock service becomes a single generic message rather than one
            // message per bill.
            errorMsg.add(ResManager.loadKDString("单据加锁失败，请稍后再试。", "ReceivErrorCode_33", "fi-cas-business", new Object[0]));

        }
        // All collected messages are joined with ";" and thrown together. For example, two locked
        // bills give "message A;message B", and the operation stops before the transaction begins.
        if (errorMsg.length() > 0) {
            throw new KDBizException(errorMsg.toString());
        }

    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        super.onReturnOperation(e);

        // Releases the per-bill locks once the operation returns, whatever the result.
        releaseBizLock();
    }


    private void releaseBizLock() {
        // Nothing was locked, so no call is made to the mutex service.
        if (CollectionUtils.isEmpty(succLockSet)) {
            return;
        }
        try {
            String billType = "paylockcas_paybill";
            List<String> listRelease = new ArrayList<>(succLockSet);
            // Releases with the same keys, entity and lock type that batchRequest used.
            MutexServiceHelper.batchRelease(listRelease, "cas_paybill", billType);
        } catch (Exception e1) {
            logger.error("pay eror is:", e1);
            // A release failure is turned into a business exception. The finally block still
            // empties the set, so no later call tries the same keys again.
            throw new KDBizException(ResManager.loadKDString("确认付款失败。", "ReceivErrorCode_31", "fi-cas-business", new Object[0]));

        } finally {
            succLockSet.clear();
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        Map<String, String> opParams = getOption().getVariables();
        DynamicObject[] payBills = e.getDataEntities();
        // Bill ids are captured here and reused by the reload after the transaction and in
        // afterExecuteOperationTransaction.
        pkIds = Arrays.stream(payBills).map(d -> d.getLong("id")).toArray(Long[]::new);
        Object batchselect = opParams.get("batchselect");
        if (EmptyUtil.isNoEmpty(batchselect)) {
            // batchselect holds a JSON array of ids for bills whose drafts were picked by batch
            // selection.
            batchRecIdList = JSON.parseArray(batchselect.toString(), Long.class);
            if (EmptyUtil.isNoEmpty(batchRecIdList) && EmptyUtil.isNoEmpty(pkIds)) {
                Set<Long> willPayCasBillIdSet = Arrays.stream(pkIds).collect(Collectors.toSet());
                // Every batch-selected id must be among the bills being paid. For example,
                // batchselect [1,2] with only bill 1 in the operation throws, and the message is
                // merged with the validation results.
                if (!willPayCasBillIdSet.containsAll(batchRecIdList)) {
                    String batchStr = ResManager.loadKDString("付款单批量选票付款失败。", "ReceivErrorCode_36", "fi-cas-business", new Object[0]);
                    ValidateResultCollection validateResults = getOperationResult().getValidateResult();
                    String errorMsg = DraftHelper.getValidateMsg(batchStr, validateResults);
                    throw new KDBizException(errorMsg);
                }
            }
        }
        Object opDraftIds = opParams.get("draftids");
        List<Long> draftIds = new ArrayList<>(10);
        DynamicObject[] payDraftF7s = null;
        Map<Long, DynamicObject> draftBillIdAndTradeMap = new HashMap<>(16);
        if (opDraftIds != null) {
            // draftids holds a JSON array of draft ids chosen for payment.
            draftIds = JSON.parseArray(opDraftIds.toString(), Long.class);
            // Maps each draft id to its latest audited endorsement trade bill. For drafts with no
            // such trade bill, the trade bill is taken from the endorsed receivable bill.
            draftBillIdAndTradeMap = queryDraftTradeBills(draftIds);
            if (EmptyUtil.isNoEmpty(draftBillIdAndTradeMap) && draftBillIdAndTradeMap.size() > 0) {
                // The endorsed set is replaced only when at least one draft matched, so with no
                // matches it keeps its earlier value.
                updateEndorsedIdSet = draftBillIdAndTradeMap.keySet();
            }
            // Loads the draft records that batchLockDraftBill writes into each bill's draftbill
            // field.
            payDraftF7s = queryPayRecDraftF7(draftIds);
        }
        // Only the presence of these keys matters; their values are not checked.
        boolean isFromCdm = opParams.containsKey("draftbillno");
        boolean isEndorse = opParams.containsKey("endorse");
        Object draftBillId = opParams.get("draftbillno");
        DynamicObject draftBill = null;
        // The single draft is loaded only for a draft-sourced call that is not an endorsement.
        // batchUpdateValue reads it under the same condition, so it is never used while null.
        if (isFromCdm && !isEndorse) {
            draftBill = BusinessDataServiceHelper.loadSingle(draftBillId, "cdm_draftbillf7");
        }

        Set<Long> srcPkIds = new HashSet<>(payBills.length);

        //委托付款：原单ID与当前付款单ID的对应关系
        Map<Long, Long> sourcePayBillIds = new HashMap<>(16);
        for (DynamicObject dynamicObject : payBills) {
            DynamicObject applyOrg = dynamicObject.getDynamicObject("applyorg");
            // A bill counts as an entrusted payment when it has an apply org with a nonzero id, a
            // nonzero source id and a source type of cas_paybill.
            if (!EmptyUtil.isEmpty(applyOrg) && EmptyUtil.isNoEmpty(dynamicObject.getLong("sourcebillid"))
                    && "cas_paybill".equals(dynamicObject.getString("sourcebilltype"))
                    && EmptyUtil.isNoEmpty(applyOrg.getLong("id"))) {
                srcPkIds.add(dynamicObject.getLong("sourcebillid"));
                // Maps the original bill id to the current bill id. If two current bills share one
                // original, the later one wins.
                sourcePayBillIds.put(dynamicObject.getLong("sourcebillid"), dynamicObject.getLong("id"));
            }
        }
        // Returns an empty array when there are no originals, and batchPayProcess then returns at
        // once.
        DynamicObject[] sourceBills = querySourceBills(srcPkIds.toArray(new Long[0]));
        orgIds = Arrays.stream(payBills).filter(d -> CasHelper.isNotEmpty(d.getDynamicObject("org")) &&
                CasHelper.isNotEmpty(d.getDynamicObject("org").getLong("id"))).map(d -> d.getDynamicObject("org").getLong("id")).collect(Collectors.toSet());
        if (CasHelper.isNotEmpty(draftIds)) {
            // Links the drafts and fills the draft fields on every bill before any bill is
            // processed, so batchUpdateValue and the later draft steps can see those fields.
            batchLockDraftBill(payBills, draftIds, payDraftF7s, draftBillIdAndTradeMap);
        }
        try {
            // Pay dates of the current bills are worked out first, so that each original bill can
            // take the date of the bill that paid it. This call also writes paydate on any bill
            // that has an actual trade date.
            Map<Long, Date> payBillDates = getPayDates(payBills);
            // 处理原单
            batchPayProcess(sourceBills, draftBill, true, sourcePayBillIds, payBillDates);
            // 处理当前单据
            batchPayProcess(payBills, draftBill, false, sourcePayBillIds, payBillDates);
            // 下推应付
            ArApPaymentHelper.batchPushAp(payBills);
        } catch (Exception exception) {
            logger.error("确认付款处理失败", exception);
            // The trade-bill relations were saved in TX.requiresNew blocks and the drafts were
            // locked through a separate service, so both are undone explicitly here before the
            // exception is rethrown.
            if (CasHelper.isNotEmpty(draftIds)) {
                DynamicObject[] draftTradeBills = draftBillIdAndTradeMap.values().toArray(new DynamicObject[0]);
                batchDraftBillRollBack(payBills, draftIds, draftTradeBills);
            }
            throw exception;
        }

        // refresh, fit new value
        DynamicObject[] dbPaybills = BusinessDataServiceHelper.load(pkIds, MetadataServiceHelper.getDataEntityType("cas_paybill"));
        List<DynamicObject> list = new ArrayList<>(dbPaybills.length);
        for (DynamicObject paybill : dbPaybills) {
            // Keeps bills sourced from a payment application or settled by letter of credit, which
            // are the ones whose arrival date is written back.
            if ("cas_payapplybill".equals(paybill.getString("sourcebilltype")) || PayBillHepler.isLCSettlement(paybill)) {
                list.add(paybill);
            }
        }
        //终态处理到付申请单的已付款到达日期
        PayBillHepler.payApplyBillWriteBackArrival(list, WriteBackOperateEnum.PAY, PaymentDisposeConsumer.class);

        //回写信用证
        String creditNo = opParams.get("lcBillNo");
        String selectLcNo = opParams.get("paySelectLcNo");
        // Letter of credit write-back is flagged when either the credit number or the selected
        // letter of credit number was passed in.
        boolean bizCondition = EmptyUtil.isNotEmpty(creditNo) || EmptyUtil.isNotEmpty(selectLcNo);
        PayBillHepler.writeBackLetterCredit("pay", bizCondition, getOption(), dbPaybills);
    }

    private void batchPayProcess(DynamicObject[] paybills, DynamicObject draftBill, boolean isEntrust, Map<Long, Long> sourcePayBillIds, Map<Long, Date> payBillDates) {
        // Handles a null or empty array, such as when there are no original bills.
        if (CasHelper.isEmpty(paybills)) {
            return;
        }
        //汇兑损益、差额、付款手续费处理
        Map<String, String> params = getOption().getVariables();
        // A missing cs1046 becomes an empty string, so none of the contains checks below match.
        String cs1046 = params.get("cs1046") != null ? params.get("cs1046") : "";
        String agreeRateStr = params.get("agreedrate");
        String dpAmtStr = params.get("dpamt");
        String feeStr = params.get("fee");
        String singleStreamStr = params.get("singlestream");
        String feeactbankStr = params.get("feeactbank");
        String feecurrencyStr = params.get("feecurrency");
        String feepaydateStr = params.get("feepaydate");
        String dpchgrate = params.get("dpexchangerate");
        // Records whether any rate, difference or fee adjustment was applied. That choice decides
        // which journal-selection rules run further down.
        Boolean updateBool = false;
        // Original bills of an entrusted payment never take the rate, difference or fee
        // adjustments; only the bills being paid do.
        if (!isEntrust) {

            if (cs1046.contains(SysParamCs1046Enum.FOREIGN.getValue())) {
                exChgRatePay(paybills, dpchgrate);
                updateBool = true;
            }
            // Difference handling also needs an agreed rate, and diffCurPay then parses dpamt, so
            // dpamt must hold a number.
            if (cs1046.contains(SysParamCs1046Enum.DIFF.getValue()) && CasHelper.isNotEmpty(agreeRateStr)) {
                diffCurPay(paybills, agreeRateStr, dpAmtStr, feeStr);
                updateBool = true;
            }
            // Fee handling parses the fee variable with new BigDecimal, so fee must be present and
            // numeric or payFeePay throws.
            if (cs1046.contains(SysParamCs1046Enum.FEE.getValue())) {
                payFeePay(paybills, singleStreamStr, feeStr, feeactbankStr, feecurrencyStr, feepaydateStr);
                updateBool = true;
            }
        }


        // Sets status, pay date, cashier and book date, and saves the bills before the write-back
        // tasks are queued.
        batchUpdateValue(paybills, draftBill, isEntrust, sourcePayBillIds, payBillDates);

        // 分别写回源单，ap_settle
        List<WriteBackTaskInfo> taskInfos = new ArrayList<>(paybills.length);
        // Each bill adds an ap_settle task, plus a source-bill task when it has a source type. For
        // example, a bill from cas_payapplybill adds two tasks and a bill with no source adds one.
        for (DynamicObject paybill : paybills) {
            // 1.写回源单
            String sourcebilltype = paybill.getString("sourcebilltype");//来源类型
            if (CasHelper.isNotEmpty(sourcebilltype)) {
                WriteBackTaskInfo taskInfo = new WriteBackTaskInfo();
                taskInfo.setBillId((Long) paybill.getPkValue());
                taskInfo.setDataEntity(paybill.getDataEntityType().getName());
                taskInfo.setSourceEntity(sourcebilltype);
                taskInfos.add(taskInfo);
            }
            // 2.写回ap_settle
            WriteBackTaskInfo taskInfo2Ap = new WriteBackTaskInfo();
            taskInfo2Ap.setBillId((Long) paybill.getPkValue());
            taskInfo2Ap.setDataEntity(paybill.getDataEntityType().getName());
            taskInfo2Ap.setSourceEntity("ap_settle");
            taskInfos.add(taskInfo2Ap);

        }
        //写回任务批量实时回写
        WriteBackTaskHelper.batchAddRealtimeTaskList(taskInfos, WriteBackOperateEnum.PAY, PaymentDisposeConsumer.class);
        // Receiving bills are generated for this batch only after the write-back tasks have been
        // queued.
        PaymentServiceHelper.genReceivingBill(paybills);
        List<DynamicObject> bizBills = new ArrayList<>(10);
        Set<Long> ids = new HashSet<>(16);
        if (updateBool) {
            boolean isFromCdm = getOption().getVariables().containsKey("draftbillno");
            boolean cdmBook = getOption().getVariables().containsKey("cdmbook");
            for (DynamicObject paybill : paybills) {
                // Bills on the bei channel that are already identified are never booked on this
                // path.
                if ("bei".equals(paybill.getString("paymentchannel")) && PaymentBillPluginHelper.paymentIdentify(paybill)) {
                    continue;//bei渠道且已识别的单据不记账
                }
                DynamicObject settleType = paybill.getDynamicObject("settletype");
                // Promissory-note settlement is skipped unless the call came from a draft.
                boolean isPromissory = settleType != null && SettleMentTypeEnum.PROMISSORY.getValue().equals(settleType.getString("settlementtype"));
                if (!isFromCdm && isPromissory) {
                    continue;
                }
                // A bill needs booking only when it has an actual paid amount, has no entrusting
                // org, and either did not come from a draft or carries the cdmbook flag.
                boolean isNeedBook = CasHelper.isNotEmpty(paybill.getBigDecimal("actpayamt"))
                        && CasHelper.isEmpty(paybill.get("entrustorg")) && (!isFromCdm || cdmBook);
                if (isNeedBook && PayBillHepler.isNeedBookJournal(paybill)) {
                    bizBills.add(paybill);
                    ids.add(paybill.getLong("id"));
                }
            }
        } else {
            // Without any adjustment, booking depends on the settlement type. isSpot is true only
            // when bizFinishDate is today's date; an empty value or any other day leaves it false.
            String bizFinishDate = operateOption.getVariableValue("bizFinishDate", "");
            boolean isSpot = EmptyUtil.isNoEmpty(bizFinishDate) && DateUtils.isSameDay(DateUtils.stringToDate(bizFinishDate, "yyyy-MM-dd"), DateUtils.getCurrentDate());
            ids = Arrays.stream(paybills).filter(s -> {
                boolean book = CasBankJournalHelper.bookByBizBillSettleType(s, isSpot);
                // Bills without an actual paid amount are never booked, whatever their settlement
                // type allows.
                return book && EmptyUtil.isNoEmpty(s.getBigDecimal("actpayamt"));
            }).map(e -> e.getLong("id")).collect(Collectors.toSet());
            if (EmptyUtil.isNoEmpty(ids)) {
                // The set is copied into a local variable because a lambda needs an effectively
                // final reference.
                Set<Long> finalIds = ids;
                bizBills = Arrays.stream(paybills).filter(pay -> finalIds.contains(pay.getLong("id"))).collect(Collectors.toList());
            }
        }
        if (EmptyUtil.isNoEmpty(bizBills)) {
            JournalServiceAdapter journalAdapter = new JournalServiceAdapter();
            Map<Long, Exception> errorResult = new HashMap<>();
            PaymentBillBookJournalBuilder builder = new PaymentBillBookJournalBuilder();
            // The builder is switched to validation mode, and validateBooks runs before bookBatch
            // so problems are collected into errorResult first.
            builder.setIsValidata(Boolean.TRUE);
            journalAdapter.validateBooks(builder, bizBills, errorResult);
            // Booking is by id, and the journal map it yields is used to set the book date on the
            // bills.
            journalAdapter.bookBatch(ids);
            BillOperateHelper.setBookDate(journalAdapter.getJournalMapBatchBook(), paybills);
        }

        // Persists the book dates and the other fields changed after the earlier save in
        // batchUpdateValue.
        SaveServiceHelper.update(paybills);

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Reloads the bills so that only the persisted status decides what follows.
        DynamicObject[] dbPaybills = BusinessDataServiceHelper.load(pkIds, MetadataServiceHelper.getDataEntityType("cas_paybill"));
        // Collects the originals of entrusted payments, but only for bills that actually reached
        // the PAY status.
        Long[] sourceBillIds = Arrays.stream(dbPaybills).parallel().filter(paybill -> BillStatusEnum.PAY.getValue().equals(paybill.getString("billstatus"))
                        && !CasHelper.isEmpty(paybill.get("applyorg")) && "cas_paybill".equals(paybill.get("sourcebilltype"))
                        && !CasHelper.isEmpty(paybill.get("sourcebillid"))).map(paybill -> (Long) paybill.get("sourcebillid"))
                .toArray(Long[]::new);
        //委托付款生成对方的采购付款单
        DynamicObject[] dbSrcPayBills = null;
        if (CasHelper.isNotEmpty(sourceBillIds)) {
            dbSrcPayBills = BusinessDataServiceHelper.load(sourceBillIds, MetadataServiceHelper.getDataEntityType("cas_paybill"));
        }
        int arrayLength = 0;
        if (dbSrcPayBills == null || dbSrcPayBills.length == 0) {
            arrayLength = dbPaybills.length;
        } else {
            // Current and original bills are processed together. For example, 3 current bills and
            // 1 original give a 4-element array, with the originals placed after the current ones.
            arrayLength = dbPaybills.length + dbSrcPayBills.length;
        }
        DynamicObject[] handleBills = new DynamicObject[arrayLength];
        System.arraycopy(dbPaybills, 0, handleBills, 0, dbPaybills.length);
        if (dbSrcPayBills != null && dbSrcPayBills.length > 0) {
            System.arraycopy(dbSrcPayBills, 0, handleBills, dbPaybills.length, dbSrcPayBills.length);
        }
        try {
            if (EmptyUtil.isNoEmpty(handleBills)) {
                // The conversion rule lookup uses the entity name of the first bill, which is the
                // same for every element here.
                QFilter[] filter = {
                        new QFilter("sourceentitynumber", "=", handleBills[0].getDataEntityType().getName()),
                        new QFilter("targetentitynumber", "=", "pur_pay"),
                        new QFilter("enabled", "=", "1"),
                };
                // A purchase payment is pre-generated only when an enabled conversion rule from
                // this entity to pur_pay exists.
                boolean exists = QueryServiceHelper.exists("botp_crlist", filter);
                if (exists) {
                    OperateServiceHelper.execOperate("pregenpurpay", "cas_paybill", handleBills, OperateOption.create());

                }
            }
        } catch (Exception ex) {
            // A failure here is only logged, so the steps below still run.
            logger.error("paymentpayop pregenpurpay error:{}", ex.getMessage());
        }
        List<DynamicObject> batchCheckBills = new ArrayList<>();
        boolean singleStreamBool = false;
        for (DynamicObject paybill : dbPaybills) {
            if (paybill.getBoolean("singlestream")) {
                singleStreamBool = true;
            }
            // Only bills that are now in PAY status go through voucher checking.
            if (BillStatusEnum.PAY.getValue().equals(paybill.getString("billstatus"))) {
                batchCheckBills.add(paybill);
            }
        }
        //凭证关联
        VoucherCheckHepler.batchDoVoucherCheck(batchCheckBills);

        //生成付款手续费
        Map<String, String> params = getOption().getVariables();
        // A missing generatepay parses as false.
        boolean generatepay = Boolean.parseBoolean(params.get("generatepay"));
        if (generatepay || singleStreamBool) {
            // Even when generatepay is true, only single-stream bills with a nonzero fee that have
            // no fee payment yet are pushed, so the push may find nothing to do.
            DynamicObject[] feePayBills = Arrays.stream(dbPaybills.clone()).parallel().filter(paybill -> paybill.getBoolean("singlestream") && paybill.getBigDecimal("fee").compareTo(BigDecimal.ZERO) != 0 && !paybill.getBoolean("feepay")).toArray(DynamicObject[]::new);
            if (feePayBills.length > 0) {
                OperateOption create = OperateOption.create();
                // The feepaysave flag is passed to the fee push operation.
                create.setVariableValue("feepaysave", "1");
                OperateServiceHelper.execOperate("pushfeepay", "cas_paybill", feePayBills, create);
            }
        }
        // Triggers the sync operation with the entities held by the operation, not the reloaded
        // copies.
        OperateServiceHelper.execOperate("synctrigger", "cas_paybill", e.getDataEntities(), OperateOption.create());

    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        Map<String, String> opParams = getOption().getVariables();
        // Only the presence of the key is checked; when it is present, no draft links are written
        // in either branch.
        boolean isfrompaydraft = opParams.containsKey("isfrompaydraft");

        PaymentSaleServiceHelper.convertPur(e.getDataEntities(), true);

        // One generated id serves as the batch id for every batch-selected bill in this call, so
        // their draft links share it.
        String batchStr = DBServiceHelper.genStringId();
        //反向完结
        if (!EmptyUtil.isNoEmpty(updateBillLogIdSet) && !EmptyUtil.isNoEmpty(updateEndorsedIdSet)) {
            // This branch runs only when no draft log ids and no endorsed draft ids were
            // collected. It releases draft amount locks and returns the payable drafts whose links
            // need updating.
            Map<Long, Set<Long>> needUpdatePayDraftBillMap = updateCompleteDraftBill(e.getDataEntities());
            //更新应付票据关联信息
            if (EmptyUtil.isNoEmpty(needUpdatePayDraftBillMap) && needUpdatePayDraftBillMap.size() > 0) {
                if (!isfrompaydraft) {
                    Set<DynamicObject> needUpdateDraftSetAll = new HashSet<>(8);
                    for (DynamicObject payBill : e.getDataEntities()) {
                        long payBillId = payBill.getLong("id");
                        Set<Long> draftBillSet = needUpdatePayDraftBillMap.get(payBillId);
                        if (EmptyUtil.isNoEmpty(draftBillSet) && draftBillSet.size() > 0) {
                            String billType = "cdm_payablebill";
                            String draftBatchStr = "";
                            // Only batch-selected bills carry the shared batch id; the others pass
                            // an empty string.
                            boolean isBatchSelect = batchRecIdList.contains(payBillId);
                            if (isBatchSelect) {
                                draftBatchStr = batchStr;
                            }
                            // Adds this bill to the payment link entries of its payable drafts and
                            // returns the changed draft objects.
                            Set<DynamicObject> needUpdateDySet = DraftHelper.updateDraftCasEntry(payBill, draftBillSet, billType, "add", draftBatchStr);
                            if (EmptyUtil.isNoEmpty(needUpdateDySet)) {
                                needUpdateDraftSetAll.addAll(needUpdateDySet);
                            }
                        }
                    }
                    if (EmptyUtil.isNoEmpty(needUpdateDraftSetAll)) {
                        // Saved under TX.requiresNew. A save failure is logged and not rethrown,
                        // so the operation still completes.
                        try (TXHandle tx = TX.requiresNew()) {
                            SaveServiceHelper.save(needUpdateDraftSetAll.toArray(new DynamicObject[]{}));
                        } catch (Exception error) {
                            logger.error("update bill cas entry has error", error);
                        }
                    }
                }
            }
        } else {
            // This branch does run inside TX.requiresNew, but errors are logged and then rethrown,
            // so a failure here fails the operation.
            try (TXHandle tx = TX.requiresNew()) {
                Set<Long> draftIdSet = new HashSet<>(8);
                //根据票据日志获取汇票ID
                if (EmptyUtil.isNoEmpty(updateBillLogIdSet)) {
                    // Turns the collected draft log ids into draft ids through the draft log
                    // table.
                    DynamicObjectCollection draftBillLogs = QueryServiceHelper.query("cdm_draftbill_log",
                            "id,draftid",
                            new QFilter[]{new QFilter("id", "in", updateBillLogIdSet)});
                    if (!draftBillLogs.isEmpty()) {
                        draftIdSet = draftBillLogs.stream().map(x -> x.getLong("draftid")).collect(Collectors.toSet());
                    }
                }
                //更新应收票据、应付票据的付款单关联信息
                for (DynamicObject payBill : e.getDataEntities()) {
                    if (!isfrompaydraft) {
                        long payBillId = payBill.getLong("id");
                        // Every bill receives the same union of draft ids from the logs and the
                        // endorsed drafts, and they are linked as receivable drafts.
                        Set<Long> allrecIdSet = new HashSet<>(8);
                        if (EmptyUtil.isNoEmpty(draftIdSet) && draftIdSet.size() > 0) {
                            allrecIdSet.addAll(draftIdSet);
                        }
                        if (EmptyUtil.isNoEmpty(updateEndorsedIdSet) && updateEndorsedIdSet.size() > 0) {
                            allrecIdSet.addAll(updateEndorsedIdSet);
                        }
                        String draftBatchStr = "";
                        if (batchRecIdList.contains(payBillId)) {
                            draftBatchStr = batchStr;
                        }
                        String billType = "cdm_receivablebill";
                        Set<DynamicObject> needUpdateDySet = DraftHelper.updateDraftCasEntry(payBill, allrecIdSet, billType, "add", draftBatchStr);
                        if (EmptyUtil.isNoEmpty(needUpdateDySet) && needUpdateDySet.size() > 0) {
                            SaveServiceHelper.save(needUpdateDySet.toArray(new DynamicObject[]{}));
                        }
                        //单头汇票中的应付票据
                        Set<Long> paydraftBillSet = payBill.getDynamicObjectCollection("draftbill").stream()
                                .filter(o -> "paybill".equals(o.getDynamicObject("fbasedataid").getString("rptype")))
                                .map(x -> x.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
                        if (EmptyUtil.isNoEmpty(paydraftBillSet)) {
                            String billTypePay = "cdm_payablebill";
                            Set<DynamicObject> needUpdatePayBillDySet = DraftHelper.updateDraftCasEntry(payBill, paydraftBillSet, billTypePay, "add", draftBatchStr);
                            if (EmptyUtil.isNoEmpty(needUpdatePayBillDySet)) {
                                SaveServiceHelper.save(needUpdatePayBillDySet.toArray(new DynamicObject[]{}));
                            }
                        }
                    }
                }
            } catch (Exception error) {
                logger.error("update bill log has error", error);
                throw error;
            }

        }
    }


    /**
     * 反向完结
     */
    private Map<Long, Set<Long>> updateCompleteDraftBill(DynamicObject[] payBills) {
        //反向完结
        List<DraftLockInfo> releaseDraftAmountLockInfos = new ArrayList<>(10);
        // Builds a single draft release request per bill that is settled by draft, cheque or
        // promissory note and is not sourced from a draft trade bill. The requests are sent
        // together at the end, and the result maps bill ids to the payable drafts whose links need
        // updating.
        Map<String, String> params = getOption().getVariables();
        // fromdraw counts as set for any non-empty value.
        boolean isFromDraw = StringUtils.isNotEmpty(params.get("fromdraw"));
        Map<Long, Set<Long>> needUpdatePayDraftBillMap = new HashMap<>(16);
        for (DynamicObject payBill : payBills) {
            DynamicObject settleType = payBill.getDynamicObject("settletype");
            long payBillId = payBill.getLong("id");
            boolean isDraftSettleType = BaseDataHelper.isSettleTypeDraft(settleType);
            boolean checkDraft = BaseDataHelper.isSettleTypeCheck(settleType);
            boolean isProm = BaseDataHelper.isSettleTypeProm(settleType);//本票
            String sourcebilltype = payBill.getString("sourcebilltype");
            boolean isFromcdm = "cdm_drafttradebill".equals(sourcebilltype);
            if (isDraftSettleType || checkDraft || isProm) {
                if (!isFromcdm) {//票据交易单来源的单据不处理
                    //构造参数
                    DraftLockInfo draftLockInfo = new DraftLockInfo();
                    draftLockInfo.setSourceBillType(payBill.getDataEntityType().getName());
                    draftLockInfo.setBizBillNo(payBill.getString("billno"));
                    draftLockInfo.setSourceBillId(payBill.getLong("id"));
                    //需要释放汇票的ID
                    Set<Long> needReleaseDraftIds;
                    HashMap<Long, BigDecimal> draftIdDealAmountMap;
                    HashMap<Long, Long> draftIdLogIdMap = new HashMap<>(16);
                    //按照来源汇票分录处理

                    DynamicObjectCollection draftInfoEntrys = payBill.getDynamicObjectCollection("cas_draftinfo");
                    // When fromdraw is set, only bills whose drafts mix several receipt and
                    // payment types are handled, and only their payable drafts are released. A
                    // bill with one type is skipped.
                    if (isFromDraw) {
                        if (EmptyUtil.isEmpty(draftInfoEntrys)) {
                            //查询payBill单头是否有汇票
                            //单头汇票ID
                            Set<Long> needLockDraftIds = new HashSet<>();
                            DynamicObjectCollection newDrafts = payBill.getDynamicObjectCollection("draftbill");
                            // With no draft entries, the header drafts decide. For example,
                            // rptypes paybill and recbill give two distinct values, so the bill
                            // counts as a group payment.
                            boolean isGroupPay = newDrafts.stream().filter(o -> o.getDynamicObject("fbasedataid") != null).map(o -> o.getDynamicObject("fbasedataid").getString("rptype")).distinct().count() > 1;
                            if (!isGroupPay) {
                                continue;
                            }
                            newDrafts.stream().filter(o -> o.getDynamicObject("fbasedataid") != null)
                                    .filter(o -> DraftBillUtils.isPayBill(o.getDynamicObject("fbasedataid").getString("rptype")))
                                    .forEach(o -> needLockDraftIds.add(o.getDynamicObject("fbasedataid").getLong("id")));
                            // Header drafts have no transaction amount of their own, so each
                            // draft's full amount is used. The log id map stays empty, which gives
                            // a log id of 0.
                            DynamicObjectCollection drafts = QueryServiceHelper.query("cdm_draftbillf7", "id,amount",
                                    new QFilter[]{new QFilter("id", "in", needLockDraftIds)});

                            draftIdDealAmountMap = drafts.stream().collect(Collectors.toMap(v -> v.getLong("id"), v -> v.getBigDecimal("amount"),
                                    (o1, o2) -> o1, HashMap::new));
                            needReleaseDraftIds = needLockDraftIds;
                        } else {
                            //是否同时包含多种收付类型的汇票
                            boolean isGroupPay = draftInfoEntrys.stream().map(draft -> draft.getDynamicObject("draftbillinfo").getString("rptype")).distinct().count() > 1;
                            if (!isGroupPay) {
                                continue;
                            }
                            needReleaseDraftIds = draftInfoEntrys.stream()
                                    .filter(this::isPayBill)
                                    .map(v -> v.getDynamicObject("draftbillinfo").getLong("id")).collect(Collectors.toSet());
                            // If a draft appears twice, the first entry's amount and log id are
                            // kept.
                            draftIdDealAmountMap = draftInfoEntrys.stream()
                                    .filter(this::isPayBill).collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getBigDecimal("transamount"), (o1, o2) -> o1, HashMap::new));
                            draftIdLogIdMap = draftInfoEntrys.stream()
                                    .filter(this::isPayBill).collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getLong("draftbilllogid"), (o1, o2) -> o1, HashMap::new));
                        }
                    } else {
                        // Without fromdraw, every draft on the bill is released, whatever its
                        // type.
                        if (EmptyUtil.isEmpty(draftInfoEntrys)) {
                            //查询payBill单头是否有汇票
                            //单头汇票ID
                            Set<Long> needLockDraftIds = new HashSet<>();
                            DynamicObjectCollection newDrafts = payBill.getDynamicObjectCollection("draftbill");
                            newDrafts.stream().filter(o -> o.getDynamicObject("fbasedataid") != null)
                                    .forEach(o -> needLockDraftIds.add(o.getDynamicObject("fbasedataid").getLong("id")));
                            DynamicObjectCollection drafts = QueryServiceHelper.query("cdm_draftbillf7", "id,amount",
                                    new QFilter[]{new QFilter("id", "in", needLockDraftIds)});

                            draftIdDealAmountMap = drafts.stream().collect(Collectors.toMap(v -> v.getLong("id"), v -> v.getBigDecimal("amount"),
                                    (o1, o2) -> o1, HashMap::new));
                            needReleaseDraftIds = needLockDraftIds;
                        } else {
                            needReleaseDraftIds = draftInfoEntrys.stream()
                                    .map(v -> v.getDynamicObject("draftbillinfo").getLong("id")).collect(Collectors.toSet());
                            draftIdDealAmountMap = draftInfoEntrys.stream()
                                    .collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getBigDecimal("transamount"), (o1, o2) -> o1, HashMap::new));
                            draftIdLogIdMap = draftInfoEntrys.stream()
                                    .collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getLong("draftbilllogid"), (o1, o2) -> o1, HashMap::new));
                        }
                        //仅使用应付票据的付款单
                        Map<Long, Set<Long>> needUpdatePayDraftBillMapPay = DraftHelper.getOnlyUsePayDraftBillMap(payBill);
                        if (EmptyUtil.isNoEmpty(needUpdatePayDraftBillMapPay) && needUpdatePayDraftBillMapPay.size() > 0) {
                            needUpdatePayDraftBillMap.putAll(needUpdatePayDraftBillMapPay);
                        }
                    }

                    List<DraftAmountLockSubInfo> draftAmountLockSubInfoList = new ArrayList<>(10);
                    for (Long releaseDraftId : needReleaseDraftIds) {
                        DraftAmountLockSubInfo draftAmountLockInfo = new DraftAmountLockSubInfo();
                        draftAmountLockInfo.setBillId(releaseDraftId);
                        // A draft with no recorded amount is released with zero.
                        BigDecimal dealAmount = draftIdDealAmountMap.get(releaseDraftId) == null ? BigDecimal.ZERO : draftIdDealAmountMap.get(releaseDraftId);
                        // A batch-selected bill releases each draft with its own actual paid
                        // amount instead of the draft's amount.
                        if (batchRecIdList.contains(payBillId)) {
                            dealAmount = payBill.getBigDecimal("actpayamt");
                        }
                        draftAmountLockInfo.setDealAmount(dealAmount);
                        // Drafts without a recorded log id are sent with log id 0.
                        Long billLogId = draftIdLogIdMap.get(releaseDraftId) == null ? 0 : draftIdLogIdMap.get(releaseDraftId);
                        draftAmountLockInfo.setBillLogId(billLogId);
                        draftAmountLockInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
                        draftAmountLockInfo.setOperateType(LogOperateTypeEnum.COMPLETE.getValue());
                        draftAmountLockSubInfoList.add(draftAmountLockInfo);
                    }
                    // A bill is sent only when it has at least one draft to release.
                    if (EmptyUtil.isNoEmpty(draftAmountLockSubInfoList)) {
                        draftLockInfo.getLockSubInfoList().addAll(draftAmountLockSubInfoList);
                        releaseDraftAmountLockInfos.add(draftLockInfo);
                    }

                }
            }
        }
        if (!CollectionUtils.isEmpty(releaseDraftAmountLockInfos)) {
            // One call releases the drafts for all bills, and it is skipped when nothing was
            // collected.
            draftLockServiceHelper.releaseOrLockDraft(releaseDraftAmountLockInfos);
        }
        return needUpdatePayDraftBillMap;
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        // Releases the per-bill locks first and then rolls back the draft lock changes made
        // through the shared helper.
        releaseBizLock();
        draftLockServiceHelper.rollback();
    }

    private boolean isPayBill(DynamicObject draft) {
        // Decides by the rptype of the draft referenced from a draft info entry.
        return DraftBillUtils.isPayBill(draft.getDynamicObject("draftbillinfo").getString("rptype"));
    }

    private DynamicObject[] querySourceBills(Long[] sourceBillIds) {
        // Returns an empty array for null or empty input, and also when the load yields nothing.
        if (EmptyUtil.isEmpty(sourceBillIds)) {
            return new DynamicObject[0];
        }
        DynamicObject[] list = BusinessDataServiceHelper.load(sourceBillIds, MetadataServiceHelper.getDataEntityType("cas_paybill"));
        if (CasHelper.isNotEmpty(list)) {
            return list;
        }
        return new DynamicObject[0];
    }

    private Map<Long, DynamicObject> queryDraftTradeBills(List<Long> draftIds) {
        // Returns an empty map, so no draft gets a trade bill.
        if (EmptyUtil.isEmpty(draftIds)) {
            return new HashMap<>();
        }
        Map<Long, DynamicObject> draftBillIdAndTradeDyMap = new HashMap<>(16);
        // Only audited trade bills of the endorse type that contain one of the drafts are
        // considered.
        QFilter[] qFilters = new QFilter[]{new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()),
                new QFilter("tradetype", "=", "endorse"),
                new QFilter("entrys.draftbill.id", "in", draftIds)};
        DynamicObjectCollection drafttrans = QueryServiceHelper.query("cdm_drafttradebill",
                "id",
                qFilters);
        if (CasHelper.isNotEmpty(drafttrans)) {
            Set<Long> hasMatchIdSet = new HashSet<>();
            Long[] drafttranIds = drafttrans.parallelStream().map(d -> d.getLong("id")).toArray(Long[]::new);
            DynamicObject[] drafttradfebills = BusinessDataServiceHelper.load(drafttranIds,
                    MetadataServiceHelper.getDataEntityType("cdm_drafttradebill"));
            List<DraftTradeInfo> draftTradeInfos = new ArrayList<>(10);
            // Every entry of each loaded trade bill is recorded as a draft, trade bill and finish
            // date triple, and its draft is marked as matched.
            for (DynamicObject drafttradfebill : drafttradfebills) {
                long tradeBillId = drafttradfebill.getLong("id");
                Date bizfinishDate = drafttradfebill.getDate("bizfinishdate");
                DynamicObjectCollection entrys = drafttradfebill.getDynamicObjectCollection("entrys");
                for (DynamicObject entry : entrys) {
                    long draftBillId = entry.getDynamicObject("draftbill").getLong("id");
                    hasMatchIdSet.add(draftBillId);
                    DraftTradeInfo draftTradeInfo = new DraftTradeInfo();
                    draftTradeInfo.setTradeBillId(tradeBillId);
                    draftTradeInfo.setBillId(draftBillId);
                    draftTradeInfo.setFinishDate(bizfinishDate);
                    draftTradeInfos.add(draftTradeInfo);
                }
            }
            //获取同一张汇票按照业务完结时间最晚的
            if (EmptyUtil.isNoEmpty(draftTradeInfos) && draftTradeInfos.size() > 0) {
                // Keeps the trade bill with the latest business finish date for each draft. For
                // example, a draft on two trade bills keeps the one that finished later.
                Map<Long, Optional<DraftTradeInfo>> draftBillIdAndTradeMap = draftTradeInfos.stream()
                        .collect(Collectors.groupingBy(DraftTradeInfo::getBillId,
                                Collectors.maxBy(Comparator.comparing(DraftTradeInfo::getFinishDate))));
                Map<Long, DynamicObject> draftTradeBillIdAnDyMap = Arrays.stream(drafttradfebills).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
                for (Map.Entry<Long, Optional<DraftTradeInfo>> entry : draftBillIdAndTradeMap.entrySet()) {
                    Long draftBillId = entry.getKey();
                    Optional<DraftTradeInfo> draftTradeInfoOp = entry.getValue();
                    if (EmptyUtil.isNoEmpty(draftTradeInfoOp) && draftTradeInfoOp.isPresent()) {
                        DraftTradeInfo draftTradeInfo = draftTradeInfoOp.get();
                        Long tradeBillId = draftTradeInfo.getTradeBillId();
                        DynamicObject tradeBillDy = draftTradeBillIdAnDyMap.get(tradeBillId);
                        // The trade bill object comes from the loaded array by id, so each draft
                        // maps to a full trade bill.
                        if (EmptyUtil.isNoEmpty(tradeBillId)) {
                            draftBillIdAndTradeDyMap.put(draftBillId, tradeBillDy);
                        }
                    }
                }
            }
            //未匹配到交易单的汇票，再按已背书的应收票据查找
            Set<Long> allDraftIdSet = new HashSet<>(draftIds);
            // Only requested drafts that no trade bill entry covered go on to the receivable-bill
            // lookup.
            allDraftIdSet.removeAll(hasMatchIdSet);
            getSubBillTradeBill(draftBillIdAndTradeDyMap, allDraftIdSet);
            return draftBillIdAndTradeDyMap;
        } else {
            Set<Long> allDraftIdSet = new HashSet<>(draftIds);
            // No trade bill matched, so every requested draft is looked up through its receivable
            // bill.
            getSubBillTradeBill(draftBillIdAndTradeDyMap, allDraftIdSet);
            return draftBillIdAndTradeDyMap;
        }
    }

    /**
     * 查询已背书应收票据对应的交易单
     */
    private void getSubBillTradeBill(Map<Long, DynamicObject> draftBillIdAndTradeDyMap, Set<Long> allDraftIdSet) {
        // Looks up endorsed receivable bills by id and follows each one's equal trade bill id to
        // load the trade bill.
        if (EmptyUtil.isNoEmpty(allDraftIdSet) && allDraftIdSet.size() > 0) {
            DynamicObjectCollection splitBillIdColl = QueryServiceHelper.query("cdm_receivablebill", "id,equaltradebillid", new QFilter[]{
                    new QFilter("id", "in", allDraftIdSet), new QFilter("draftbillstatus", "=", "endorsed")
            });
            if (EmptyUtil.isNoEmpty(splitBillIdColl) && splitBillIdColl.size() > 0) {
                Set<Long> splitTradeBillIdSet = splitBillIdColl.stream().map(e -> e.getLong("equaltradebillid")).collect(Collectors.toSet());
                if (EmptyUtil.isNoEmpty(splitTradeBillIdSet)) {
                    //获取交易单数据
                    DynamicObject[] drafttradfebillsBySubBills = BusinessDataServiceHelper.load(splitTradeBillIdSet.toArray(),
                            MetadataServiceHelper.getDataEntityType("cdm_drafttradebill"));
                    Map<Long, DynamicObject> tradeIdAndDyMap = Arrays.stream(drafttradfebillsBySubBills).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
                    for (DynamicObject splitBill : splitBillIdColl) {
                        long draftId = splitBill.getLong("id");
                        long equaltradebillid = splitBill.getLong("equaltradebillid");
                        // A draft whose trade bill could not be loaded is left out of the map.
                        DynamicObject draftTradeDy = tradeIdAndDyMap.get(equaltradebillid);
                        if (EmptyUtil.isNoEmpty(draftTradeDy)) {
                            draftBillIdAndTradeDyMap.put(draftId, draftTradeDy);
                        }
                    }
                }
            }

        }
    }

    private DynamicObject[] queryPayRecDraftF7(List<Long> draftIds) {
        // Returns an empty array, so no draft records are written onto the bills.
        if (EmptyUtil.isEmpty(draftIds)) {
            return new DynamicObject[]{};
        }
        return BusinessDataServiceHelper.load(draftIds.toArray(), MetadataServiceHelper.getDataEntityType("cdm_payandrecdraft_f7"));
    }

    /**
     * 保存汇票交易单关联关系并填充付款单汇票信息
     */
    private void batchLockDraftBill(DynamicObject[] payBills, List<Long> draftIds,
                                    DynamicObject[] payDraftF7s,
                                    Map<Long, DynamicObject> draftBillIdAndTradeMap) {
        // Every bill gets every chosen draft. A relation is saved for each draft that has a trade
        // bill, each in its own TX.requiresNew block.
        for (DynamicObject payBill : payBills) {
            for (Long draftId : draftIds) {
                DynamicObject tradeBill = draftBillIdAndTradeMap.get(draftId);
                if (EmptyUtil.isNoEmpty(tradeBill)) {
                    try (TXHandle h = TX.requiresNew()) {
                        // 新事务中保存关联关系
                        CasBotpHelper.saveRelation(DBRouteConst.TMC, payBill, tradeBill);
                    }
                }
            }
            // Replaces the bill's draftbill field with all chosen drafts.
            DynamicObjectCollection draftDataColl = MultiBaseDataHelper.generateMultiPropValue(payBill, "draftbill", payDraftF7s);
            payBill.set("draftbill", draftDataColl);
            // The settlement number lists the draft numbers joined by commas and is cut to the
            // field's maximum length.
            String settleNumber = Arrays.stream(payDraftF7s).map(draft -> draft.getString("draftbillno")).collect(Collectors.joining(","));
            payBill.set("settletnumber", settleNumber);
            DynamicObjectHelper.subStringPropMaxLenth(payBill, "settletnumber");
            //汇票分录填充
            fillBillDraftInfoEntry(payBill, draftBillIdAndTradeMap);
        }
    }

    /**
     * 填充汇票分录
     */
    private void fillBillDraftInfoEntry(DynamicObject data, Map<Long, DynamicObject> draftBillIdAndTradeMap) {
        DynamicObjectCollection entrys = data.getDynamicObjectCollection("cas_draftinfo");
        DynamicObjectCollection newDrafts = data.getDynamicObjectCollection("draftbill");
        //判断 汇票 是不是从 批量付款选票过来的
        boolean isFromBatchSelect = false;
        // Marks a batch-selected bill, whose draft entries take the bill's actual paid amount.
        if (EmptyUtil.isNoEmpty(batchRecIdList) && batchRecIdList.size() > 0 && batchRecIdList.contains(data.getLong("id"))) {
            isFromBatchSelect = true;
        }
        // Entries are built only when the bill has header drafts and no draft info entries yet;
        // existing entries are never changed.
        if (EmptyUtil.isNoEmpty(newDrafts) && newDrafts.size() > 0 && (EmptyUtil.isEmpty(entrys) || entrys.size() == 0)) {
            BigDecimal actpayamt = data.getBigDecimal("actpayamt");
            // The loop index is stored as srcbillindex, recording each header draft's position.
            for (int i = 0; i < newDrafts.size(); i++) {
                DynamicObject newDraft = newDrafts.get(i);
                DynamicObject fbasedataid = newDraft.getDynamicObject("fbasedataid");
                if (EmptyUtil.isNoEmpty(fbasedataid)) {
                    DynamicObject cas_draftinfo = entrys.addNew();
                    if (isFromBatchSelect) {
                        // A batch-selected bill puts its actual paid amount on every entry;
                        // otherwise each entry takes its draft's own amount.
                        cas_draftinfo.set("transamount", actpayamt);
                    } else {
                        cas_draftinfo.set("transamount", fbasedataid.getBigDecimal("amount"));
                    }
                    cas_draftinfo.set("paybillcurrency", fbasedataid.getDynamicObject("currency").getLong("id"));
                    cas_draftinfo.set("draftbillinfo", fbasedataid);
                    cas_draftinfo.set("srcbillindex", i);
                    long draftbillId = fbasedataid.getLong("id");
                    DynamicObject tradeBill = draftBillIdAndTradeMap.get(draftbillId);
                    if (EmptyUtil.isNoEmpty(tradeBill)) {
                        DynamicObjectCollection draftTradeEntrys = tradeBill.getDynamicObjectCollection("entrys");
                        // Finds this draft's line in the trade bill and takes the log id from the
                        // first match.
                        List<Long> draftBillLogList = draftTradeEntrys.stream().filter(e -> draftbillId == e.getDynamicObject("draftbill").getLong("id"))
                                .map(entry -> entry.getLong("billlogid")).collect(Collectors.toList());
                        if (EmptyUtil.isNoEmpty(draftBillLogList)) {
                            Long draftBillLogId = draftBillLogList.get(0);
                            cas_draftinfo.set("draftbilllogid", draftBillLogId);
                            // Recording the log id here makes endOperationTransaction take the
                            // link-update branch instead of the completion branch.
                            updateBillLogIdSet.add(draftBillLogId);
                        }
                    }
                }
            }
        }
    }

    private void batchDraftBillRollBack(DynamicObject[] payBills, List<Long> draftIds, DynamicObject[] draftTradeBills) {
        // Each bill gets one release request that lists every chosen draft.
        List<DraftLockInfo> lockInfoList = new ArrayList<>(payBills.length);
        for (DynamicObject payBill : payBills) {
            DraftLockInfo draftLockInfo = new DraftLockInfo();
            draftLockInfo.setSourceBillId(payBill.getLong("id"));
            draftLockInfo.setSourceBillType(payBill.getDataEntityType().getName());
            draftLockInfo.getReleaseBillIdList().addAll(draftIds);
            lockInfoList.add(draftLockInfo);
        }
        // The requests are sent as JSON to the draft lock service.
        DispatchServiceHelper.invokeBizService("tmc", "cdm",
                "LockDraftService", "lockOrReleaseBill", new Object[]{JSON.toJSONString(lockInfoList)});
        for (DynamicObject tradeBill : draftTradeBills) {
            // Each trade bill's relation is removed in its own TX.requiresNew block, undoing what
            // batchLockDraftBill saved.
            try (TXHandle h = TX.requiresNew()) {
                //删除关联关系
                CasBotpHelper.deleteRation("cas_paybill", new Long[]{}, tradeBill.getLong("id"));
            }
        }
    }

    private void batchUpdateValue(DynamicObject[] paybills, DynamicObject draftBill, boolean isEntrust, Map<Long, Long> sourcePayBillIds, Map<Long, Date> payBillDates) {
        Map<String, String> params = getOption().getVariables();
        String cs1046 = params.get("cs1046") != null ? params.get("cs1046") : "";
        boolean isFromCdm = params.containsKey("draftbillno");
        boolean endorse = params.containsKey("endorse");
        // The current user is recorded as the cashier on every bill.
        long currUserId = RequestContext.get().getCurrUserId();

        Map<String, Object> paydateMap = null;
        // Original bills read their pay-date parameter by their own orgs, while the book-date
        // parameters and initial cash below still use the current bills' orgs.
        if (isEntrust) {
            //原单按其自身组织取付款日期参数
            Set<Long> sourceOrgIds = Arrays.stream(paybills).parallel()
                    .filter(d -> CasHelper.isNotEmpty(d.getDynamicObject("org")) &&
                            CasHelper.isNotEmpty(d.getDynamicObject("org").getLong("id")))
                    .map(d -> d.getDynamicObject("org").getLong("id")).collect(Collectors.toSet());
            paydateMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList(sourceOrgIds), "selectpaydate");
        } else {
            paydateMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList(orgIds), "selectpaydate");
        }

        //账簿日期相关
        Map<String, Object> syncBookDate = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList(orgIds), "cs1052");
        Map<Long, DynamicObject> initCashes = InitCashHelper.getCashInitByOrgs(orgIds);
        Map<String, Object> orgParamMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList(orgIds), "cs105");

        for (DynamicObject paybill : paybills) {
            String sourceBillType = paybill.getString("sourcebilltype");
            Date payDate;
            // Bills sourced from intelligent payment or the claim center use the pay-date variant
            // with the extra false argument.
            if ("bei_intelpay".equals(sourceBillType) || ("cas_claimcenterbill".equals(sourceBillType))) {
                payDate = PaymentPayHelper.confirmPayDate(paybill, cs1046, params, paydateMap, false);
            } else {
                payDate = PaymentPayHelper.confirmPayDate(paybill, cs1046, params, paydateMap);
            }
            paybill.set("paydate", payDate);
            paybill.set("billstatus", BillStatusEnum.PAY.getValue());
            paybill.set("cashier", currUserId);
            // For a draft-sourced call that is not an endorsement, the single draft is written
            // onto each bill.
            if (isFromCdm && !endorse) {
                //填充单头汇票关键字段或者汇票付款单
                DynamicObjectCollection draftColl = MultiBaseDataHelper.generateMultiPropValue(paybill, "draftbill", new DynamicObject[]{draftBill});
                paybill.set("draftbill", draftColl);
                paybill.set("settletnumber", draftBill.getString("draftbillno"));

                DynamicObjectCollection draftInfoEntries = paybill.getDynamicObjectCollection("cas_draftinfo");
                Set<Object> draftIdSet = draftInfoEntries.stream()
                        .map(draft -> draft.getDynamicObject("draftbillinfo").getPkValue()).collect(Collectors.toSet());
                // The draft info entry is added only when no entry already refers to this draft.
                if (!draftIdSet.contains(draftBill.getPkValue())) {
                    DraftHelper.addCasDraftInfoEntry(draftInfoEntries, draftBill);
                }
            }
            PaymentPayHelper.updateEntryDpAmt(paybill);

            //有实际交易日期时，付款日期取实际交易日期
            Date actDate = paybill.getDate("acttradedate");
            // An actual trade date overrides the computed pay date.
            if (actDate != null) {
                paybill.set("paydate", actDate);
            }
            //委托付款，原单取当前付款单的付款日期
            if (isEntrust) {
                Long sourceId = paybill.getLong("id");
                Long payBillId = sourcePayBillIds.get(sourceId);
                Date date = payBillDates.get(payBillId);
                if (date != null) {
                    paybill.set("paydate", date);
                }
            }

            DynamicObject org = paybill.getDynamicObject("org");
            long orgId = CasHelper.isEmpty(org) ? 0 : org.getLong("id");
            // The book date is worked out from the final pay date, so it has to come after every
            // pay date override above.
            BookDateHelper.payBookDate(syncBookDate, initCashes, paybill, paybill.getDate("paydate"), orgParamMap);
        }
        //退款金额字段赋值
        RefundHelper.setSomeRefundAmtFields(paybills, "cas_paybill");
        // persist changed-data.
        SaveServiceHelper.save(paybills);
    }

    /**
     * 差额处理
     */
    private void diffCurPay(DynamicObject[] paybills, String agreeRate, String dpAmtStr, String fee) {
        // dpamt is parsed once and shared by every bill; a null or non-numeric value throws.
        BigDecimal dpAmt = new BigDecimal(dpAmtStr);
        for (DynamicObject paybill : paybills) {
            // Only bills flagged isdiffcur take the difference handling.
            if (paybill.getBoolean("isdiffcur")) {
                //更新约定汇率、结算金额及手续费
                paybill.set("dpamt", dpAmt);
                paybill.set("agreedrate", agreeRate);
                paybill.set("fee", fee);

                // 重新计算本位币,本币差额
                BigDecimal dpEcr = paybill.getBigDecimal("dpexchangerate");
                DynamicObject baseCy = paybill.getDynamicObject("basecurrency");
                String dpQta = paybill.getString("dppayquotation");
                // The settlement local amount is converted with the bill's own rate, quotation and
                // base currency precision.
                BigDecimal dpLocalAmt = QuotationHelper.callToCurrency(dpAmt, dpEcr, dpQta, baseCy.getInt("amtprecision"));
                BigDecimal localAmt = paybill.getBigDecimal("localamt");
                paybill.set("dplocalamt", dpLocalAmt);
                // lossamt is the local amount minus the settlement local amount. For example, 700
                // minus 690 gives 10.
                paybill.set("lossamt", localAmt.subtract(dpLocalAmt));
                // The settlement amount changed, so the match balances are recomputed.
                updateMatchAmt(paybill);
            }
        }

    }

    /**
     * 付款手续费
     */
    private void payFeePay(DynamicObject[] paybills, String singleStreamStr, String feeStr, String feeactbankStr, String feecurrencyStr, String feepaydateStr) {
        BigDecimal fee = new BigDecimal(feeStr);
        boolean isSingle = Boolean.parseBoolean(singleStreamStr);
        // A blank fee pay date gives null; otherwise the text must match the date-time pattern.
        Date feePayDate = StringUtils.isNoneBlank(feepaydateStr) ? DateUtils.stringToDate(feepaydateStr, "yyyy-MM-dd HH:mm:ss") : null;
        // The bank and currency are loaded only for a non-empty id that is not zero, and they are
        // set to null otherwise. A non-numeric id makes parseLong throw.
        DynamicObject bank = CasHelper.isNotEmpty(feeactbankStr) && Long.parseLong(feeactbankStr) != 0 ? BusinessDataServiceHelper.loadSingle(feeactbankStr, "bd_accountbanks") : null;
        DynamicObject feeCurrency = CasHelper.isNotEmpty(feecurrencyStr) && Long.parseLong(feecurrencyStr) != 0 ? BusinessDataServiceHelper.loadSingle(feecurrencyStr, "bd_currency") : null;
        for (DynamicObject paybill : paybills) {
            paybill.set("feepaydate", feePayDate);
            paybill.set("singlestream", isSingle);
            paybill.set("fee", fee);
            paybill.set("feeactbank", bank);
            paybill.set("feecurrency", feeCurrency);
            // A single-stream bill pays the fee separately, so its total is just dpamt. Otherwise
            // the fee is added: dpamt 1000 with fee 5 gives 1005.
            if (isSingle) {
                paybill.set("totalpayamt", paybill.getBigDecimal("dpamt"));
            } else {
                paybill.set("totalpayamt", paybill.getBigDecimal("dpamt").add(fee));
            }
            updateMatchAmt(paybill);
        }
    }

    /**
     * 汇兑损益
     */
    private void exChgRatePay(DynamicObject[] paybills, String dpchr) {
        // A blank or zero rate leaves every bill unchanged.
        if (StringUtils.isNotBlank(dpchr) && BigDecimal.ZERO.compareTo(new BigDecimal(dpchr)) != 0) {
            for (DynamicObject paybill : paybills) {
                paybill.set("dpexchangerate", dpchr);
                // The settlement rate is always replaced, but the bill rate is replaced only on
                // bills that are not flagged isdiffcur.
                if (!paybill.getBoolean("isdiffcur")){
                    paybill.set("exchangerate",dpchr);
                }
                // Amounts are recalculated from the new rate before the match balances are
                // updated.
                PaymentFillPropHelper.calculateAmt(paybill, false);
                updateMatchAmt(paybill);
            }
        }
    }

    private void updateMatchAmt(DynamicObject payBill) {
        boolean isSingle = payBill.getBoolean("singlestream");
        BigDecimal fee = payBill.getBigDecimal("fee");
        BigDecimal matchAmountPay = payBill.getBigDecimal("matchamountpay");
        // The unmatched amount is dpamt minus the matched amount, plus the fee when the bill is
        // not single-stream.
        BigDecimal umMatchPay = payBill.getBigDecimal("dpamt").subtract(matchAmountPay);
        if (!isSingle) {
            umMatchPay = umMatchPay.add(fee);
        }
        // Partly matched is flag "2", set when both the matched and the unmatched amounts are
        // nonzero. For example, dpamt 1000, fee 5, matched 400 and not single-stream give 605
        // unmatched. Nothing here clears the flag.
        if (BigDecimal.ZERO.compareTo(umMatchPay) != 0 && BigDecimal.ZERO.compareTo(matchAmountPay) != 0) {
            payBill.set("matchflag", "2");
        }
        payBill.set("unmatchamountpay", umMatchPay);
        BigDecimal matchAmountRec = payBill.getBigDecimal("matchamountrec");
        // The receiving side uses the same rule with its own matched amount.
        BigDecimal umMatchRec = payBill.getBigDecimal("dpamt").subtract(matchAmountRec);
        if (!isSingle) {
            umMatchRec = umMatchRec.add(fee);
        }
        payBill.set("unmatchamountrec", umMatchRec);
        if (BigDecimal.ZERO.compareTo(umMatchRec) != 0 && BigDecimal.ZERO.compareTo(matchAmountRec) != 0) {
            payBill.set("matchflag", "2");
        }
    }

    private Map<Long, Date> getPayDates(DynamicObject[] paybills) {
        Map<Long, Date> result = new HashMap<>(16);
        if (CasHelper.isEmpty(paybills)) {
            return result;
        }
        // Reads the pay-date parameter by the current bills' orgs, so orgIds must already be set.
        Map<String, Object> paydateMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList(orgIds), "selectpaydate");
        Map<String, String> params = getOption().getVariables();
        String cs1046 = params.get("cs1046") != null ? params.get("cs1046") : "";
        for (DynamicObject paybill : paybills) {
            Date payDate;
            String sourceBillType = paybill.getString("sourcebilltype");
            if ("bei_intelpay".equals(sourceBillType) || ("cas_claimcenterbill".equals(sourceBillType))) {
                payDate = PaymentPayHelper.confirmPayDate(paybill, cs1046, params, paydateMap, false);
            } else {
                payDate = PaymentPayHelper.confirmPayDate(paybill, cs1046, params, paydateMap);
            }
            Date actDate = paybill.getDate("acttradedate");
            if (actDate != null) {
                // Writes the actual trade date onto the bill as well as into the result, so
                // paydate changes before batchUpdateValue runs.
                paybill.set("paydate", actDate);
                payDate = actDate;
            }
            // Keyed by bill id. batchUpdateValue looks up an original bill's date through the id
            // of the bill that paid it.
            result.put(paybill.getLong("id"), payDate);
        }
        return result;
    }
}
