/*
 * Helper routines for payment bills (the cas_paybill entity): turning a bill into a negated
 * reversal copy, checking whether a bill settles by letter of credit and queuing write-back tasks
 * to lc_arrival, finding linked settlement records, cancelling draft trade bills, deciding per
 * bill whether a bank journal is booked, writing letter-of-credit numbers back, and filling payee
 * bank fields. Every method is static and works on DynamicObject rows supplied by callers. Shared
 * state is limited to one JournalServiceAdapter, a logger and two constants. The credit checks are
 * layered: isCreditSettlement underlies isLCSettlement and both isArrivalSettlement variants, and
 * these together decide whether a write-back task is added.
 */
package kd.fi.cas.business.helper;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.arap.ArApSettleRecordCheck;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.business.journal.PaymentBillBookJournalBuilder;
import kd.fi.cas.business.service.LetterCreditService;
import kd.fi.cas.business.writeback.PaymentDisposeConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.HotAccountEnum;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasBankJournalHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CodeRuleHelper;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.info.WriteBackTaskInfo;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;

public class PayBillHepler {

    /**
     * One adapter instance is reused by every dealReverse call to validate and book the reversal's
     * bank journal.
     */
    private static JournalServiceAdapter journalServiceAdapter = new JournalServiceAdapter();

    private static final Log logger = LogFactory.getLog(PayBillHepler.class);

    public static final String KEY_CALLBACK_SELECTCREDIT = "CALLBACK_SELECTCREDIT";

    /**
     * Write-back operations whose lc_arrival task carries no extra parameter. Any other operation
     * gets a one-entry param map holding the bill under the key info.
     */
    private static final Set<WriteBackOperateEnum> LC_ARRIVAL_WB_OPS = Sets.newHashSet(WriteBackOperateEnum.DELETE, WriteBackOperateEnum.PAY, WriteBackOperateEnum.CANCELPAY, WriteBackOperateEnum.CHARGEBACK);

    /**
     * 处理反结算数据
     */
    public static DynamicObject dealReverse(DynamicObject payBill) {
        // The original is marked HOTEDBILL and saved before it is cloned. The clone therefore
        // inherits HOTEDBILL, which is overwritten with HOTBILL further down.
        payBill.set("hotaccount", HotAccountEnum.HOTEDBILL.getValue());
        SaveServiceHelper.save(new DynamicObject[]{payBill});
        // The clone becomes the reversal. Each amount below is negated so the pair nets to zero;
        // for example, an actpayamt of 1000 on the original becomes -1000 here.
        DynamicObject newPayBill = (DynamicObject) OrmUtils.clone(payBill, payBill.getDataEntityType(), true, true);
        newPayBill.set("actpayamt", newPayBill.getBigDecimal("actpayamt").negate());
        newPayBill.set("fee", newPayBill.getBigDecimal("fee").negate());
        newPayBill.set("localamt", newPayBill.getBigDecimal("localamt").negate());
        newPayBill.set("dpamt", newPayBill.getBigDecimal("dpamt").negate());
        newPayBill.set("dplocalamt", newPayBill.getBigDecimal("dplocalamt").negate());
        // The reversal is created directly in the paid status.
        newPayBill.set("billstatus", BillStatusEnum.PAY.getValue());
        // The number comes from the cas_paybill coding rule. If the rule yields nothing, the
        // current time formatted as a 14-digit yyyyMMddHHmmss string is used instead.
        String generateNumber = CodeRuleHelper.generateNumber("cas_paybill", newPayBill, null, null);
        if (StringUtils.isEmpty(generateNumber)) {
            generateNumber = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        }
        newPayBill.set("billno", generateNumber);
        newPayBill.set("hotaccount", HotAccountEnum.HOTBILL.getValue());
        // The voucher flag is cleared on the copy; otherwise it would carry over the original's
        // value.
        newPayBill.set("isvoucher", null);
        DynamicObjectCollection entrys = newPayBill.getDynamicObjectCollection("entry");
        entrys.forEach(entry -> {
            entry.set("e_payableamt", entry.getBigDecimal("e_payableamt").negate());
            entry.set("e_payablelocamt", entry.getBigDecimal("e_payablelocamt").negate());
            entry.set("e_discountamt", entry.getBigDecimal("e_discountamt").negate());
            entry.set("e_discountlocamt", entry.getBigDecimal("e_discountlocamt").negate());
            entry.set("e_actamt", entry.getBigDecimal("e_actamt").negate());
            entry.set("e_localamt", entry.getBigDecimal("e_localamt").negate());
            entry.set("e_lockamt", entry.getBigDecimal("e_lockamt").negate());
            entry.set("e_unlockamt", entry.getBigDecimal("e_unlockamt").negate());
            entry.set("e_settledamt", BigDecimal.ZERO);
            // This reads e_payableamt after it was negated at the top of this lambda, so unsettled
            // equals the negative payable. For example, a payable of 500 becomes -500, with
            // settled 0 and unsettled -500.
            entry.set("e_unsettledamt", entry.getBigDecimal("e_payableamt"));
        });
        // The reversal points back at the original through sourcebillid. The source type is set to
        // cas_paybill, the entity of the original.
        newPayBill.set("sourcebilltype", "cas_paybill");
        // The original's primary key is stored as a string.
        newPayBill.set("sourcebillid", String.valueOf(payBill.getPkValue()));
        SaveServiceHelper.save(new DynamicObject[]{newPayBill});

        // Booking defaults to on when the copy has no org. Otherwise the org's bill-book-journal
        // parameter decides, and when it is off the reversal is returned without any journal.
        boolean isBillBook = true;
        DynamicObject org = newPayBill.getDynamicObject("org");
        if (org != null) {
            isBillBook = SystemParameterHelper.isBillBookJournal(org.getLong("id"));
        }
        if (!isBillBook) {
            return newPayBill;
        }

        // 原单已生成银行流水时，冲销单同样记账
        QFilter filter = new QFilter("sourcebilltype", "=", "cas_paybill").and("sourcebillid", "=", Long.parseLong(payBill.getString("id")));
        // This looks for a bank journal whose source is the original bill; the original's id
        // string is parsed to a long for the filter.
        boolean exists = QueryServiceHelper.exists("cas_bankjournal", new QFilter[]{filter});
        if (exists) {
            // validateBook runs with a PaymentBillBookJournalBuilder before book. Both the
            // original and the reversal have already been saved at this point.
            journalServiceAdapter.validateBook(new PaymentBillBookJournalBuilder(), newPayBill);
            journalServiceAdapter.book(newPayBill);
        }
        return newPayBill;
    }

    /**
     * 结算方式是否为信用证
     *
     * @param settleType 结算方式
     * @return true是，false否
     */
    public static boolean isCreditSettlement(DynamicObject settleType) {
        return isLCSettlement(settleType, SettleMentTypeEnum.CREDIT);
    }

    /**
     * Returns true only when the settlement type row is non-empty and its settlementtype equals
     * the enum's value. Any exception while reading it is logged and treated as false.
     */
    public static boolean isLCSettlement(DynamicObject settleType, SettleMentTypeEnum typeEnum) {
        try {
            return EmptyUtil.isNoEmpty(settleType) && typeEnum.getValue().equals(settleType.getString("settlementtype"));
        } catch (Exception e) {
            logger.error(e);
            return false;
        }
    }

    public static boolean isLCSettlement(DynamicObject payBill) {

        // Returns false when the bill's entity has no settletype property, so bill types without
        // that field never count as credit-settled.
        if (!payBill.containsProperty("settletype")) {
            return false;
        }

        DynamicObject settleType = payBill.getDynamicObject("settletype");
        String settleNumber = payBill.getString("settletnumber");
        String sourceBillType = payBill.getString("sourcebilltype");

        // Bills sourced from lc_arrival are excluded here. The write-back methods test that source
        // on their own before calling this.
        if ("lc_arrival".equals(sourceBillType)) {
            return false;
        }

        // A bill needs both the CREDIT settlement type and a non-empty settletnumber.
        return isCreditSettlement(settleType) && StringUtils.isNotEmpty(settleNumber);
    }

    /**
     * 结算方式为信用证，并且能查到对应的到单号
     *
     * @param settleType    结算方式
     * @param settletnumber 结算号
     * @return true是，false否
     */
    private static boolean isArrivalSettlement(DynamicObject settleType, String settletnumber) {
        // Uses the same credit check, but additionally requires an lc_arrival row whose arrivalno
        // equals the settlement number, at the cost of one database query per call. Any failure is
        // rethrown as a KDBizException carrying only the message.
        try {
            if (isCreditSettlement(settleType) && StringUtils.isNotEmpty(settletnumber)
                    && QueryServiceHelper.exists("lc_arrival", new QFilter[]{new QFilter("arrivalno", "=", settletnumber)})) {
                return true;
            }

            return false;
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Batch variant: arrival numbers are loaded beforehand into existArrivalNos, so a set lookup
     * replaces the per-bill query. No emptiness check is made on the settlement number, so only
     * set membership decides.
     */
    private static boolean isArrivalSettlement(DynamicObject settleType, String settletnumber, Set<String> existArrivalNos) {
        try {
            if (isCreditSettlement(settleType) && existArrivalNos.contains(settletnumber)) {
                return true;
            }

            return false;
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 结算方式为信用证且填写了到单号的付款单，回写到单
     */
    public static <T extends WriteBackTaskConsumer> void payApplyBillWriteBackArrival(DynamicObject paymentBill,
                                                                                      WriteBackOperateEnum writebackoperate, Class<T> writebackconsumer) {
        // A bill qualifies when its source is a payment apply bill or lc_arrival, or it is
        // LC-settled, and in every case an arrival document matches its settlement number.
        // Otherwise nothing is queued.
        String sourcebilltype = paymentBill.getString("sourcebilltype");
        // 付款申请单 || 手工新增的来源是信用证 || 付款结算
        if (("cas_payapplybill".equals(sourcebilltype) || "lc_arrival".equals(sourcebilltype) || isLCSettlement(paymentBill)) && isArrivalSettlement(paymentBill.getDynamicObject("settletype"),
                paymentBill.getString("settletnumber"))) {
            try {
                // Operations in LC_ARRIVAL_WB_OPS queue a task without parameters. All other
                // operations pass the bill itself in a one-entry map under info.
                if (LC_ARRIVAL_WB_OPS.contains(writebackoperate)) {
                    WriteBackTaskHelper.addRealtimeTask(paymentBill, "lc_arrival", writebackoperate, writebackconsumer);
                } else {
                    Map<String, Object> param = new HashMap<>(1);
                    param.put("info", paymentBill);
                    WriteBackTaskHelper.addRealtimeTask(paymentBill, "lc_arrival", writebackoperate, writebackconsumer, param);
                }
            } catch (Exception e) {
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * List variant: it builds one WriteBackTaskInfo per qualifying bill and submits them all in
     * one batch call at the end. The eligibility test still queries lc_arrival once per bill, and
     * the batch call is made even when the task list is empty.
     */
    public static <T extends WriteBackTaskConsumer> void payApplyBillWriteBackArrival(List<DynamicObject> paymentBills,
                                                                                      WriteBackOperateEnum writebackoperate, Class<T> writebackconsumer) {
        List<WriteBackTaskInfo> taskInfos = new ArrayList<>(paymentBills.size());
        for (DynamicObject paymentBill : paymentBills) {
            String sourcebilltype = paymentBill.getString("sourcebilltype");
            // 付款申请单 || 手工新增的来源是信用证 || 付款结算
            if (("cas_payapplybill".equals(sourcebilltype) || "lc_arrival".equals(sourcebilltype) || isLCSettlement(paymentBill)) && isArrivalSettlement(paymentBill.getDynamicObject("settletype"),
                    paymentBill.getString("settletnumber"))) {
                try {
                    if (LC_ARRIVAL_WB_OPS.contains(writebackoperate)) {
                        WriteBackTaskInfo taskInfo = new WriteBackTaskInfo();
                        // The primary key is cast to Long. The data entity is the bill's own
                        // entity name, and the source entity is lc_arrival.
                        taskInfo.setBillId((Long) paymentBill.getPkValue());
                        taskInfo.setDataEntity(paymentBill.getDataEntityType().getName());
                        taskInfo.setSourceEntity("lc_arrival");
                        taskInfos.add(taskInfo);
                    } else {
                        WriteBackTaskInfo taskInfo = new WriteBackTaskInfo();
                        taskInfo.setBillId((Long) paymentBill.getPkValue());
                        taskInfo.setDataEntity(paymentBill.getDataEntityType().getName());
                        taskInfo.setSourceEntity("lc_arrival");
                        Map<String, Object> param = new HashMap<>(1);
                        param.put("info", paymentBill);
                        taskInfo.setParam(param);
                        taskInfos.add(taskInfo);
                    }
                } catch (Exception e) {
                    throw new KDBizException(e.getMessage());
                }

            }
        }
        WriteBackTaskHelper.batchAddRealtimeTaskList(taskInfos, writebackoperate, writebackconsumer);
    }

    /**
     * 结算方式为信用证且填写了到单号的付款单，批量回写到单
     */
    public static <T extends WriteBackTaskConsumer> void batchPayApplyBillWriteBackArrival(DynamicObject[] payBills,
                                                                                           WriteBackOperateEnum writebackoperate, Class<T> writebackconsumer) {
        // Collects the settlement number of every bill, so a single in-query below can load all
        // matching arrival documents at once.
        Set<String> settleNumbers = new HashSet(payBills.length);
        for (DynamicObject payBill : payBills) {
            String settleNumber = payBill.getString("settletnumber");
            settleNumbers.add(settleNumber);
        }

        Set<String> existArrivalNos = new HashSet<>(16);
        if (settleNumbers.size() > 0) {
            // One load for all bills replaces the per-bill exists query of the single-bill
            // variant. Only arrivalno is taken from the result.
            DynamicObject[] arrBills = BusinessDataServiceHelper.load("lc_arrival", "id, arrivalno", new QFilter[]{new QFilter("arrivalno", "in", settleNumbers)});
            for (DynamicObject arrBill : arrBills) {
                String billNo = arrBill.getString("arrivalno");
                existArrivalNos.add(billNo);
            }
        }

        // Filtering runs on a parallel stream. The predicate only reads the bills and the
        // prefetched set, so no query is made per bill here.
        DynamicObject[] list = Arrays.stream(payBills).parallel().filter(
                // 付款申请单 || 手工新增的来源是信用证 || 付款结算
                d -> ("cas_payapplybill".equals(d.getString("sourcebilltype")) ||
                        "lc_arrival".equals(d.getString("sourcebilltype")) ||
                        isLCSettlement(d)) &&
                        isArrivalSettlement(d.getDynamicObject("settletype"), d.getString("settletnumber"), existArrivalNos))
                .toArray(DynamicObject[]::new);

        // Nothing is queued when no bill qualifies.
        if (EmptyUtil.isEmpty(list)) {
            return;
        }
        try {
            if (LC_ARRIVAL_WB_OPS.contains(writebackoperate)) {
                // Parameter-free operations go through one batch call with an empty map. The rest
                // get one task per bill carrying the bill under info.
                WriteBackTaskHelper.batchAddRealtimeTask(list, "lc_arrival", writebackoperate, writebackconsumer, new HashMap<>());
            } else {
                List<WriteBackTaskInfo> taskInfos = new ArrayList<>(list.length);
                for (DynamicObject info : list) {
                    WriteBackTaskInfo taskInfo = new WriteBackTaskInfo();
                    taskInfo.setBillId((Long) info.getPkValue());
                    taskInfo.setDataEntity(info.getDataEntityType().getName());
                    taskInfo.setSourceEntity("lc_arrival");
                    Map<String, Object> param = new HashMap<>(1);
                    param.put("info", info);
                    taskInfo.setParam(param);
                    taskInfos.add(taskInfo);
                }
                WriteBackTaskHelper.batchAddRealtimeTaskList(taskInfos, writebackoperate, writebackconsumer);
            }
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 获取单据关联的结算记录，支持单个单据
     */
    @Deprecated
    public static Set<Long> getViewSettle(Object billId, String billType) {
        // Returns an empty set unless billId is a non-zero Long; an id of any other type, such as
        // a String, also yields an empty set.
        Set<Long> settleRecordIds = new HashSet(0);
        if (billId == null) {
            return settleRecordIds;
        }

        if (billId instanceof Long) {
            if ((Long) billId != 0) {
                settleRecordIds = getViewSettle(Collections.singletonList((Long) billId), billType);
            }
        }

        return settleRecordIds;
    }


    @SdkDeprecated
    @Deprecated
    public static Set<Long> getViewSettle(DynamicObject bill) {
        Set<Long> settleRecordIds = new HashSet(0);
        // Casts the primary key to Long and delegates, using the entity name as the bill type. A
        // null bill or a zero id yields an empty set.
        if (bill != null && (Long) bill.getPkValue() != 0) {
            return getViewSettle((Long) bill.getPkValue(), bill.getDataEntityType().getName());
        }
        return settleRecordIds;
    }

    /**
     * 获取单据关联的结算记录，支持List集合
     */
    @Deprecated
    public static Set<Long> getViewSettle(List<Long> billIds, String billType) {
        // Both sides of the lookup are matched on the id field.
        return getViewSettle(billIds, billType, "id", "id");
    }

    /**
     * 获取单据关联的结算记录，支持List集合
     */
    @Deprecated
    public static Set<Long> getViewSettle(List<Long> billIds, String billType, String appointField, String asstAppointField) {
        // All the work is done by ArApSettleRecordCheck with the given fields.
        return ArApSettleRecordCheck.getViewSettle(billIds, billType, appointField, asstAppointField);
    }

    /**
     * 查看锁定的票据是否全部在来源付款申请单中
     * false 不全部在
     */
    public static boolean checkDraftAllInPayApplyBill(DynamicObject payBill, List<Long> draftLockBillIdList) {
        // A null bill or an empty lock list gives false, so an empty list never counts as fully
        // contained.
        if (payBill == null || draftLockBillIdList == null || draftLockBillIdList.size() < 1) {
            return false;
        }

        // Candidate apply-bill ids are each entry's e_sourcebillid plus the header sourcebillid,
        // with duplicates merged by the set.
        Set<Long> payBillIds = payBill.getDynamicObjectCollection("entry").stream()
                .map(entry -> entry.getLong("e_sourcebillid")).collect(Collectors.toSet());
        payBillIds.add(payBill.getLong("sourcebillid"));

        DynamicObject[] payApplyBills = BusinessDataServiceHelper.load(payBillIds.toArray(), EntityMetadataCache.getDataEntityType("cas_payapplybill"));

        if (payApplyBills == null || payApplyBills.length < 1) {
            return false;
        }

        List<Long> tDraftBillList = new ArrayList<>(0);
        for (DynamicObject payApplyBill : payApplyBills) {
            // Pools the draft bill ids from every loaded apply bill's cas_payinfo rows into one
            // list.
            tDraftBillList.addAll(PayApplyBillHelper.getDraftBillList(payApplyBill.getDynamicObjectCollection("cas_payinfo"), false));
        }

        // True when every locked id is in the pool. For example, locks [1,2] against a pool of
        // [1,2,3] give true, but against [1,3] give false.
        return tDraftBillList.containsAll(draftLockBillIdList);
    }

    /**
     * 远程调用 回写承兑汇票 作废
     */
    public static void callCancleDraw(Set<Long> draftTradeBillIdSet, boolean isDeleteByPsd) {
        // Null or empty input returns without any query.
        if (null == draftTradeBillIdSet || draftTradeBillIdSet.size() == 0) {
            return;
        }
        logger.info("callCancleDraw is start:{}", SerializationUtils.toJsonString(draftTradeBillIdSet));

        QFilter id_qFilter = new QFilter("id", "in", draftTradeBillIdSet);
        QFilter billStatuas_qFilter = new QFilter("billstatus", "=", "C");
        QFilter draftStatus_qFilter = new QFilter("draftbilltranstatus", "=", "success");

        // Only draft trade bills with billstatus C and draftbilltranstatus success are loaded.
        // Other ids in the input are skipped without notice.
        DynamicObject[] draftTradeBills = BusinessDataServiceHelper.load("cdm_drafttradebill", "id", new QFilter[]{id_qFilter, billStatuas_qFilter, draftStatus_qFilter});
        if (null == draftTradeBills || draftTradeBills.length <= 0) {
            return;
        }

        List<Long> idList = Arrays.stream(draftTradeBills).map(e -> e.getLong("id")).collect(Collectors.toList());

        OperateOption create = OperateOption.create();
        //设置作废标记
        create.setVariableValue("cancelbycas", "y");
        if (isDeleteByPsd) {
            //设置由于其他单据作废而扭转的作废操作
            create.setVariableValue("dealbypsd", "y");
        }

        logger.info("will canceldrawbill is start:{}", SerializationUtils.toJsonString(idList));
        // Runs canceldrawbill only on the ids that passed the three filters, using the option
        // variables set above.
        OperateServiceHelper.execOperate("canceldrawbill", "cdm_drafttradebill", idList.toArray(), create, true);

    }

    /**
     * 判断是否需要记账
     */
    public static boolean isNeedBookJournal(DynamicObject paymentBill) {
        // Wraps the bill in a one-element list. An empty result gives false; otherwise the single
        // map value is returned.
        Map<Long, Boolean> results = isNeedBookJournal(Collections.singletonList(paymentBill));
        return results.size() != 0 && results.values().iterator().next();
    }


    /**
     * Decides per bill id whether to book a bank journal, applying the first rule below that fits
     * each bill. A later bill with the same id overwrites the earlier result.
     */
    public static Map<Long, Boolean> isNeedBookJournal(List<DynamicObject> paymentBills) {
        if (paymentBills == null || paymentBills.size() == 0) {
            return new HashMap<Long, Boolean>();
        }
        Map<Long, Boolean> returns = new HashMap<>(paymentBills.size());
        for (DynamicObject paymentBill : paymentBills) {
            Long payBillId = paymentBill.getLong("id");
            long orgId = DynamicObjectHelper.getPk(paymentBill, "org");
            // When the org considers bill-book journals and a settlement type is set, the
            // extension config for that settlementtype alone decides, and the other checks are
            // skipped.
            if (CasBankJournalHelper.considerBillBookJournal(orgId)) {
                DynamicObject settle = (DynamicObject) paymentBill.get("settletype");
                if (settle != null) {
                    String settleType = settle.getString("settlementtype");
                    boolean book = ExtendConfigHelper.bookBySettleType(settleType);
                    returns.put(payBillId, book);
                    continue;
                }
            }
            // The payer account is read as an object, while the payee account is read as an id and
            // loaded only when that id is non-empty.
            DynamicObject bankAcct = paymentBill.getDynamicObject("payeracctbank");
            long payeeAcctBankId = paymentBill.getLong("payeeacctbank");
            if (CasHelper.isNotEmpty(bankAcct)) {
                DynamicObject payeeAcctBank = null;
                if (CasHelper.isNotEmpty(payeeAcctBankId)) {
                    payeeAcctBank = AccountBankHelper.getAccountBankById(payeeAcctBankId);
                }
                // 收款银行账号和付款银行账号同时为虚拟户，不记账
                boolean isVirtual = bankAcct.getBoolean("isvirtual");
                if (isVirtual && payeeAcctBank != null && payeeAcctBank.getBoolean("isvirtual")) {
                    returns.put(payBillId, false);
                    continue;
                }
                // 如果收款银行账号和付款银行账号都没有银行信息，不记账
                DynamicObject bank = bankAcct.getDynamicObject("bank");
                // Both of these checks need a loaded payee account. Without one, the bill falls
                // through to the default rule below.
                if (CasHelper.isEmpty(bank) && payeeAcctBank != null && CasHelper.isEmpty(payeeAcctBank.getDynamicObject("bank"))) {
                    returns.put(payBillId, false);
                    continue;
                }
            }

            // Default rule: book when the bill has a payer bank account, a payer cash account or a
            // payee bank account, and DraftHelper does not treat its settlement type as a promise
            // settlement. For example, a cash-only bill with an ordinary settlement type is
            // booked.
            returns.put(payBillId, (!CasHelper.isEmpty(paymentBill.getDynamicObject("payeracctbank")) || !CasHelper.isEmpty(paymentBill.getDynamicObject("payeracctcash"))
                    || !CasHelper.isEmpty(paymentBill.getLong("payeeacctbank"))) && !DraftHelper.isSettlePromise(paymentBill.get("settletype")));
        }

        return returns;
    }

    /**
     * 回写信用证
     *
     * @param lcOperate  操作
     * @param bizCondition 业务条件
     * @param dataEntities 操作数据
     */
    public static void writeBackLetterCredit(String lcOperate, boolean bizCondition, OperateOption option, DynamicObject[] dataEntities) {
        // Null or empty input does nothing, and when bizCondition is false nothing is written back
        // at all.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        if (bizCondition) {
            // Only bills settled by CREDITOPEN with a non-blank settlement number are written back
            // to the letter of credit.
            List<DynamicObject> lcOpenPayBillList = Arrays.stream(dataEntities).filter(data -> {
                DynamicObject settleType = data.getDynamicObject("settletype");
                String settletNumber = data.getString("settletnumber");
                return StringUtils.isNotBlank(settletNumber) && settleType != null && SettleMentTypeEnum.CREDITOPEN.getValue().equals(settleType.getString("settlementtype"));
            }).collect(Collectors.toList());

            if (!EmptyUtil.isEmpty(lcOpenPayBillList)) {
                LetterCreditService.writeBackLetterCredit(lcOperate, lcOpenPayBillList);

                // On delete with clearSettletNumber set to true, the filtered bills get an empty
                // settletnumber and are updated in the database after the write-back.
                String clearSettletNumber = option.getVariableValue("clearSettletNumber","");
                if ("delete".equals(lcOperate) && "true".equals(clearSettletNumber)) {
                    lcOpenPayBillList.forEach(d -> d.set("settletnumber", ""));
                    SaveServiceHelper.update(lcOpenPayBillList.toArray(new DynamicObject[0]));
                }
            }
            // On save or submit with an old number in srcLcNoHaveValueClear, every bill, not only
            // the CREDITOPEN ones, temporarily takes the old number and is written back as delete.
            // Each bill's own number is then restored from the map keyed by id; for example, a
            // bill holding LC2 with old value LC1 is released under LC1 and then set back to LC2.
            String oldSettletNumber = option.getVariableValue("srcLcNoHaveValueClear","");
            if (Sets.newHashSet("save","submit").contains(lcOperate) && EmptyUtil.isNotBlank(oldSettletNumber)) {
                List<DynamicObject> payBillList = Arrays.stream(dataEntities).collect(Collectors.toList());
                Map<Long, List<String>> idToSettletNumberMap = payBillList.stream().collect(Collectors.groupingBy(e -> e.getLong("id"),Collectors.mapping(o -> o.getString("settletnumber"), Collectors.toList())));
                payBillList.forEach(d -> d.set("settletnumber", oldSettletNumber));
                LetterCreditService.writeBackLetterCredit("delete", payBillList);
                // The restore takes the first number grouped under each id.
                Arrays.stream(dataEntities).forEach(d -> d.set("settletnumber", idToSettletNumberMap.get(d.getLong("id")).get(0)));
            }
        }
    }

    /**
     * 删除付款回写到单
     *
     * @param dataEntities 操作数据
     */
    public static void writeBackArrival(OperateOption option, DynamicObject[] dataEntities) {
        // Acts only when there is exactly one bill and it was loaded from the database; batches
        // and unsaved bills are skipped.
        if (dataEntities == null || dataEntities.length != 1) {
            return;
        }

        DynamicObject info = dataEntities[0];

        if (!info.getDataEntityState().getFromDatabase()) {
            return;
        }
        // When isClearCreditSettletNumber is true, the bill is reloaded by id and entity name, and
        // a DELETE task for lc_arrival is queued with an empty parameter map.
        String isClearCreditSettletNumber = option.getVariableValue("isClearCreditSettletNumber","");
        if ("true".equals(isClearCreditSettletNumber)) {
            Map<String, Object> paramMap = new HashMap<>(4);
            DynamicObject backInfo = BusinessDataServiceHelper.loadSingle(info.get("id"), info.getDynamicObjectType().getName());
            WriteBackTaskHelper.addRealtimeTask(backInfo, "lc_arrival", WriteBackOperateEnum.DELETE, PaymentDisposeConsumer.class, paramMap);
        }
    }

    /**
     * 删除付款单后续处理
     *
     * @param dataEntities 操作数据
     */
    public static void payBillOpDelRela(OperateOption option, DynamicObject[] dataEntities) {
        // This sets clearSettletNumber on the caller's own option, so the delete write-back below
        // also blanks and updates the settlement numbers of CREDITOPEN bills. The caller sees this
        // variable afterwards.
        option.setVariableValue("clearSettletNumber", "true");
        // 只处理开信用证结算方式的
        writeBackLetterCredit("delete",true,option, dataEntities);
    }

    /**
     * 选信用证回调，将信用证号记录到付款单
     *
     */
    public static void closedCallBack(String actionId, IFormView view, Object returnData) {
        // Acts only for the select-credit callback with non-null data. returnData is cast to a map
        // expected to hold paybillid and lcBillNo.
        if (StringUtils.equals(actionId, KEY_CALLBACK_SELECTCREDIT) && returnData != null) {
            Map<String, Object> data = (Map<String, Object>) returnData;
            Object payBillId = data.get("paybillid");
            String lcBillNo = (String) data.get("lcBillNo");
            // Loads a partial bill with only the listed fields. The update and both write-backs
            // below work on this partial object.
            DynamicObject dbData = BusinessDataServiceHelper.loadSingle(payBillId, "cas_paybill", "id,billno,bizdate,settletype,settletnumber,org,payerbank," +
                    "dpcurrency,actpayamt,payeetype,payeename,currency");
            if (dbData != null) {
                // The number update and the two write-backs, saveValidate first and then save,
                // share a new transaction. Any failure marks the transaction for rollback, is
                // logged and is rethrown as a KDBizException.
                try (TXHandle tx = TX.requiresNew()) {
                    try {
                        dbData.set("settletnumber", lcBillNo);
                        SaveServiceHelper.update(dbData);
                        writeBackLetterCredit("saveValidate",true,OperateOption.create(),new DynamicObject[]{dbData});
                        writeBackLetterCredit("save",true,OperateOption.create(),new DynamicObject[]{dbData});
                    } catch (Exception e) {
                        tx.markRollback();
                        logger.error("pay select lettercredit error:", e);
                        throw new KDBizException(e.getMessage());
                    }
                }
            }

            // The pay operation is invoked on the view with lcBillNo in its options, even when the
            // bill was not found.
            if (view != null) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("lcBillNo", lcBillNo);
                view.invokeOperation("pay", option);
            }

        }
    }

    /**
     * @param billIds  付款单
     * @param formView 付款单所在界面
     * @return true-否，false-是
     */
    public static boolean isNonBeiChannel(Object[] billIds, IFormView formView) {
        // Reads only paymentchannel for the given ids and hands the rows to the array overload.
        DynamicObjectCollection bills = QueryServiceHelper.query("cas_paybill", "paymentchannel", new QFilter("id", "in", billIds).toArray());
        return isNonBeiChannel(bills.toArray(new DynamicObject[0]), formView);
    }

    /**
     * Returns false as soon as any bill uses the BEI channel, compared case-insensitively.
     * Otherwise it shows a tip on the view and returns true, which includes the case of an empty
     * array.
     */
    public static boolean isNonBeiChannel(DynamicObject[] bills, IFormView formView) {
        for (DynamicObject bill : bills) {
            boolean isBeiChannel = PaymentChannelEnum.BEI.getValue().equalsIgnoreCase(bill.getString("paymentchannel"));
            if (isBeiChannel) {
                return false;
            }
        }
        formView.showTipNotification(ResManager.loadKDString("本单选择的支付渠道不支持提交银企付款。", "PayBillHepler_0", "fi-cas-business", new Object[0]));
        return true;
    }

    /**
     * 补全收款银行与收款银行名称
     */
    public static void fillPayeeBankData(DynamicObject[] payBills) {

		// payeeBankName补充payeeBank
		Set<String> payeeBankNameSet = Arrays.stream(payBills).filter(d -> EmptyUtil.isEmpty(d.getDynamicObject("payeebank")))
				.filter(d -> EmptyUtil.isNoEmpty(d.getString("payeebankname"))).map(d -> d.getString("payeebankname")).collect(Collectors.toSet());
		// Bills without a payee bank but with a bank name are matched by exact name against
		// enabled, audited bd_bebank rows.
		if (EmptyUtil.isNoEmpty(payeeBankNameSet)) {
			QFilter qFilter = new QFilter("name", "in", payeeBankNameSet);
			qFilter = qFilter.and(new QFilter("enable", "=", "1"));
			qFilter = qFilter.and(new QFilter("status", "=", BillStatusEnum.AUDIT.getValue()));
			QFilter[] qFilters = {qFilter};
			DynamicObject[] bankList = BusinessDataServiceHelper.load("bd_bebank", "id,name,number,union_number,country,provincetxt,citytxt", qFilters);
			Map<String, List<DynamicObject>> bankNameGroupMap = Arrays.stream(bankList).collect(Collectors.groupingBy(bank -> bank.getString("name")));
			Arrays.stream(payBills).filter(d -> EmptyUtil.isEmpty(d.getDynamicObject("payeebank"))).filter(d -> EmptyUtil.isNoEmpty(d.getString("payeebankname"))).forEach(d -> {
				List<DynamicObject> bankDyList = bankNameGroupMap != null ? bankNameGroupMap.get(d.getString("payeebankname")) : null;
				// A name is used only when it matches exactly one bank. Zero or several matches
				// leave payeebank empty; for example, two banks with the same name leave the bill
				// unchanged.
				if (bankDyList != null && bankDyList.size() == 1) {
					d.set("payeebank", bankDyList.get(0));
				}
			});
		}

		// payeeBank补充payeeBankName
		Set<Object> payeeBankIdSet = Arrays.stream(payBills).filter(d -> EmptyUtil.isNoEmpty(d.getDynamicObject("payeebank")))
				.filter(d -> EmptyUtil.isEmpty(d.getString("payeebankname"))).map(d -> d.getDynamicObject("payeebank").getPkValue()).collect(Collectors.toSet());
		// For bills that have a bank but no name, the name is copied from that bank, provided it
		// passes the same enabled and audited filters. Otherwise the name stays empty.
		if (EmptyUtil.isNoEmpty(payeeBankIdSet)) {
			QFilter qFilter = new QFilter("id", "in", payeeBankIdSet);
			qFilter = qFilter.and(new QFilter("enable", "=", "1"));
			qFilter = qFilter.and(new QFilter("status", "=", BillStatusEnum.AUDIT.getValue()));
			QFilter[] qFilters = {qFilter};
			DynamicObjectCollection bankList = QueryServiceHelper.query("bd_bebank", "id,name", qFilters);
			Map<Long, DynamicObject> idAndBankMap = bankList.stream().collect(Collectors.toMap(b -> b.getLong("id"), Function.identity()));
			Arrays.stream(payBills).filter(d -> EmptyUtil.isNoEmpty(d.getDynamicObject("payeebank")))
					.filter(d -> EmptyUtil.isEmpty(d.getString("payeebankname"))).forEach(d -> {
						// Bills that got their bank from a name in the first pass already have a
						// name, so they are not touched here.
						DynamicObject bank = idAndBankMap.get(d.getDynamicObject("payeebank").getLong("id"));
						if (EmptyUtil.isNoEmpty(bank)) {
							d.set("payeebankname", bank.getString("name"));
						}
					});
		}
    }

}
