/*
 * Checks, before a payment bill writes amounts back to its payment apply bills, that each apply
 * bill and its payment-detail entries are in a state and amount shape that allows it, throwing
 * KDBizException at the first breach. execute takes the payment bills, their apply bills and a
 * per-entry PayBillAmount map from handleBillInfo, then validate walks every apply bill of every
 * payment bill. For a payment bill found in payBills, relatePayApplyPayInfo first collects the
 * apply entries it already links, so validateStatus can treat those entries differently from new
 * ones. validateAndCount runs the per-entry checks and sums the received amounts, which validate
 * then compares with the header amount and the apply-entry total. Payment details with no key in
 * the amount map skip every per-entry check but still count toward the sums.
 */
package kd.fi.cas.business.writeback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.cas.enums.PayStatusEnum;
import kd.fi.cas.util.EmptyUtil;

/**
 * @Description 付款单反写付款申请单前的校验
 */
public class PayBillWriteBackPayApplyValidate extends AbstractWriteBackValidate {


    /**
     * Private so that only the holder class below can create the shared instance.
     */
    private PayBillWriteBackPayApplyValidate() {
    }

    /**
     * Holder class: the JVM initialises it on the first getInstance call, so the single instance
     * is created lazily and only once.
     */
    static class Singleton {
        private static PayBillWriteBackPayApplyValidate INSTANCE = new PayBillWriteBackPayApplyValidate();
    }

    public static PayBillWriteBackPayApplyValidate getInstance() {
        return Singleton.INSTANCE;
    }


    /**
     * Runs all checks on the shared maps from handleBillInfo and returns null when nothing fails;
     * any failed rule ends the call with a KDBizException.
     */
    public String execute(List<Map<String, Object>> params) {
        long beginTime = System.currentTimeMillis();
        logger.info("begin validating bill time：{}", beginTime);
        Map<String, Object> results = handleBillInfo(params);
        Map<Long, DynamicObject> payBills = (Map<Long, DynamicObject>) results.get("payBills");
        Map<Long, List<DynamicObject>> payApplyBills = (Map<Long, List<DynamicObject>>) results.get("payApplyBills");
        Map<Long, PayBillAmount> payBillAmountMap = (Map<Long, PayBillAmount>) results.get("payBillAmount");
        // Throws on the first invalid apply bill, so later bills in the same batch are not
        // checked.
        validate(payBills, payApplyBills, payBillAmountMap);
        long endTime = System.currentTimeMillis();
        logger.info("end validating bill time：{}, lag time:{}", endTime, (endTime - beginTime));
        return null;
    }


    /**
     * Keys of payApplyBills are payment bill ids; a null payment bill for a key means that bill is
     * not saved yet, so every linked entry is treated as new.
     */
    private void validate(Map<Long, DynamicObject> payBills, Map<Long, List<DynamicObject>> payApplyBills,
                          Map<Long, PayBillAmount> payBillAmountMap) {
        for (Map.Entry<Long, List<DynamicObject>> payApplyBillMap : payApplyBills.entrySet()) {
            Long payBillId = payApplyBillMap.getKey();
            DynamicObject payBillObject = payBills.get(payBillId);

            // 已保存的付款单，先取出其关联的付款申请单明细，用于区分哪些是新增的
            Map<Long, Set<Long>> payApplyInfo = new HashMap<>(COLLECTION_CAPACITY_SIXTEEN);
            boolean isSavedPayBill = false;
            if (payBillObject != null) {
                isSavedPayBill = true;
                payApplyInfo = relatePayApplyPayInfo(payBillObject);
            }

            List<DynamicObject> payApplyBillList = payApplyBillMap.getValue();
            for (DynamicObject payApplyBill : payApplyBillList) {
                Long payApplyId = payApplyBill.getLong("id");
                String billStatus = payApplyBill.getString("billstatus");

                // Only status "C" bills pass; any other status, including null, stops the whole
                // validation.
                if (!"C".equals(billStatus)) {
                    String error = ResManager.loadKDString("单据状态为已审核才能下推。",
                            "PayBillWriteBackPayApplyValidate_0", "fi-cas-business");
                    throw new KDBizException(error);
                }

                BigDecimal amount = payApplyBill.getBigDecimal("payeeamount");
                BigDecimal amountApplyReceive = BigDecimal.ZERO;

                // Runs the per-entry checks and returns the payment-detail total, net of refunds
                // when refund-and-repay is on.
                BigDecimal amountReceive = validateAndCount(
                        payApplyBill, isSavedPayBill, payBillAmountMap, payBillId, payApplyInfo);

                DynamicObjectCollection payApplyInfos = payApplyBill.getDynamicObjectCollection("cas_payapplyentry");
                for (DynamicObject payApply : payApplyInfos) {
                    BigDecimal payeeAmount = payApply.getBigDecimal("e_payeeamount");
                    amountApplyReceive = amountApplyReceive.add(payeeAmount);
                }
                // All three totals must match exactly by compareTo, so scale is ignored: for
                // example a header of 100, details of 60 and 40 and apply entries of 70 and 30
                // pass. With refund-and-repay and a refund of 10 on a non-cancelled detail, the
                // detail total is 90 and the bill fails.
                if (amount.compareTo(amountReceive) == 0 && amount.compareTo(amountApplyReceive) == 0) {
                    continue;
                }
                String error = ResManager.loadKDString("付款明细.收款金额合计不等于申请明细.收款金额合计不等于单头收款金额。",
                        "PayBillWriteBackPayApplyValidate_1", "fi-cas-business");
                // Only this amount mismatch is recorded through addLogInfo before throwing; the
                // status and entry checks throw without a log.
                addLogInfo(payApplyId, payBillId, error);
                throw new KDBizException(error);
            }
        }

    }


    /**
     * 按来源申请单id汇总付款单分录关联的来源分录id
     */
    private Map<Long, Set<Long>> relatePayApplyPayInfo(DynamicObject payBillObject) {
        // Result maps each source apply bill id to the set of its entry ids already used by this
        // payment bill; an entry linked twice is stored once.
        DynamicObjectCollection entries = payBillObject.getDynamicObjectCollection("entry");
        Map<Long, Set<Long>> payApplyInfo = new HashMap<>(COLLECTION_CAPACITY_SIXTEEN);
        logger.info("====PayBillWriteBackPayApplyValidate==relatePayApplyPayInfo==entries size:{}", entries.size());
        // A saved bill with no entries yields an empty map, so every detail of its apply bills
        // counts as not yet linked.
        if (entries.isEmpty()) {
            return payApplyInfo;
        }
        for (DynamicObject entry : entries) {
            Long payApplyId = entry.getLong("e_sourcebillid");
            Long payApplyEntryId = entry.getLong("e_sourcebillentryid");
            Set<Long> payApplyInfos = payApplyInfo.get(payApplyId);
            if (payApplyInfos == null) {
                payApplyInfos = new HashSet<>(COLLECTION_CAPACITY_SIXTEEN);
                payApplyInfo.put(payApplyId, payApplyInfos);
            }
            logger.info("====PayBillWriteBackPayApplyValidate==relatePayApplyPayInfo==payApplyId:{}, payApplyEntryId:{}",
                    payApplyId, payApplyEntryId);
            payApplyInfos.add(payApplyEntryId);
        }
        return payApplyInfo;
    }


    /***
     *
     * @param payApplyBill  付款申请单
     * @param isSavedPayBill  付款单 是否 保存
     * @param payBillAmountMap 付款明细金额 ,  <key 付款明细id  value:PayBillAmount>
     * @param payBillId 付款单id
     * @param payApplyInfo   付款 关联申请单申请明细
     * @return 付款明细收款金额合计
     */
    private BigDecimal validateAndCount(DynamicObject payApplyBill, boolean isSavedPayBill,
                                        Map<Long, PayBillAmount> payBillAmountMap, Long payBillId, Map<Long, Set<Long>> payApplyInfo) {
        Boolean isPartPayment = payApplyBill.getBoolean("ispartpayment");
        Long payApplyId = payApplyBill.getLong("id");
        DynamicObjectCollection payInfos = payApplyBill.getDynamicObjectCollection("cas_payinfo");
        // 先看之前是否已经生成过
        Set<Long> payInfoIds = payApplyInfo.get(payApplyId);
        BigDecimal amountReceive = BigDecimal.ZERO;
        for (DynamicObject payInfo : payInfos) {
            Long payInfoId = payInfo.getLong("id");
            String payStatus = payInfo.getString("entry_paystatus");

            boolean existPayInfo = false;
            // 是否是关联现金管理里面维护的申请明细
            if (isSavedPayBill && payInfoIds != null && payInfoIds.contains(payInfoId)) {
                existPayInfo = true;
            }
            // Order matters: the status, refusal, amount-direction and pre/post difference checks
            // each throw on their own message, so the first rule broken decides the error shown.
            validateStatus(payInfo, isPartPayment, isSavedPayBill, payBillAmountMap, existPayInfo);
            validateEntryStatus(payInfo, payBillAmountMap, payApplyId, payBillId);
            validatePayAmount(payInfo, payBillAmountMap, payApplyId, payBillId);
            validatePrePostAmount(payInfo, payBillAmountMap, payApplyId, payBillId);

            // 非部分付款时，状态为E的付款明细不计入收款金额
            if (isPartPayment || !"E".equals(payStatus)) {
                BigDecimal payeeAmount = payInfo.getBigDecimal("entry_payeeamount");
                amountReceive = amountReceive.add(payeeAmount);
            }
        }
        // 是否同时退款，在使SUM的时候不需要考虑 已取消的
        if (payApplyBill.getBoolean("refundandrepay")) {
            BigDecimal refundAmount = payInfos.stream()
                    .filter(e -> !PayStatusEnum.CLANCEL.getValue().equals(e.getString("entry_paystatus")))
                    .filter(e -> EmptyUtil.isNoEmpty(e.getBigDecimal("entry_refundamount")))
                    .map(e -> e.getBigDecimal("entry_refundamount"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            amountReceive = amountReceive.subtract(refundAmount);
        }
        return amountReceive;
    }

    private void validateEntryStatus(DynamicObject payInfo, Map<Long, PayBillAmount> payBillAmountMap,
                                     Long payApplyId, Long payBillId) {
        // Only details taking part in this write-back are checked for the refusal flag.
        if (!needValidateEntry(payInfo, payBillAmountMap)) {
            return;
        }
        boolean invalid = payInfo.getBoolean("entry_invalid");
        if (invalid) {
            String error = ResManager.loadKDString("付款明细.拒付需要为否。",
                    "PayBillWriteBackPayApplyValidate_2", "fi-cas-business");
            throw new KDBizException(error);
        }
    }


    /**
     * Details already linked by a saved payment bill must be in status "B"; any other detail must
     * be in the allowed set for part or non-part payment.
     */
    private void validateStatus(DynamicObject payInfo, boolean isPartPayment, boolean isSavedPayBill,
                                Map<Long, PayBillAmount> payBillAmountMap, boolean existPayInfo) {
        String payStatus = payInfo.getString("entry_paystatus");

        if (!needValidateEntry(payInfo, payBillAmountMap)) {
            return;
        }

        logger.info("====PayBillWriteBackPayApplyValidate==validateStatus==isSavedPayBill:{}, existPayInfo:{}," +
                " isPartPayment:{}, payStatus:{}", isSavedPayBill, existPayInfo, isPartPayment, payStatus);
        // An already linked detail skips the part-payment checks below, since only the "B" test
        // applies to it.
        if (isSavedPayBill && existPayInfo) {
            if (!"B".contains(payStatus)) {
                throw new KDBizException(ResManager.loadKDString("付款明细.付款状态不为付款中。",
                        "PayBillWriteBackPayApplyValidate_3", "fi-cas-business"));
            }
            return;
        }

        // 另外还要判断状态，须为未付款、已排款、(部分付款)
        if (!isPartPayment && !NON_PART_PAYMENT_STATUS.contains(payStatus)) {
            String error = ResManager.loadKDString("存在付款明细.付款状态不在（未付款/已排款）中。",
                    "PayBillWriteBackPayApplyValidate_4", "fi-cas-business");
            throw new KDBizException(error);
        }
        if (isPartPayment && !PART_PAYMENT_STATUS.contains(payStatus)) {
            String error = ResManager.loadKDString("存在付款明细.付款状态不在“未付款/已排款/付款中”中。",
                    "PayBillWriteBackPayApplyValidate_5", "fi-cas-business");
            throw new KDBizException(error);
        }
    }

    /**
     * Compares absolute values so that negative bills follow the same rule: payee 100, locked 60,
     * paid 40 passes, while payee 100 with locked 120 fails.
     */
    private void validatePayAmount(DynamicObject payInfo, Map<Long, PayBillAmount> payBillAmountMap,
                                   Long payApplyId, Long payBillId) {
        if (!needValidateEntry(payInfo, payBillAmountMap)) {
            return;
        }
        BigDecimal payeeAmount = payInfo.getBigDecimal("entry_payeeamount").abs();
        BigDecimal lockedAmount = payInfo.getBigDecimal("entry_lockedamount").abs();
        BigDecimal paidAmount = payInfo.getBigDecimal("entry_paidamount").abs();
        // 判断原始金额方向是否相同
        BigDecimal originPayeeAmount = payInfo.getBigDecimal("entry_payeeamount");
        BigDecimal originLockedAmount = payInfo.getBigDecimal("entry_lockedamount");
        BigDecimal originPaidAmount = payInfo.getBigDecimal("entry_paidamount");
        // Signs are checked on the raw values first, so a positive payee amount with a negative
        // locked amount is rejected before the size comparison.
        boolean isSameOrientation = isSameOrientation(originPayeeAmount, originLockedAmount, originPaidAmount);
        if (!isSameOrientation) {
            String error = ResManager.loadKDString("需要满足：付款明细.收款金额、付款明细.已锁定金额、付款明细.已付款金额"
                            + "绝对值都为正数或负数。",
                    "PayBillWriteBackPayApplyValidate_6", "fi-cas-business");
            throw new KDBizException(error);
        }
        if (payeeAmount.compareTo(lockedAmount) >= 0 && lockedAmount.compareTo(paidAmount) >= 0) {
            // 收款金额不小于已锁定金额，已锁定金额不小于已付款金额
            return;
        }
        String error = ResManager.loadKDString("需要满足：付款明细.收款金额的绝对值大于等于付款明细."
                        + "已锁定金额绝对值，且已锁定金额绝对值大于等于已付款金额绝对值。",
                "PayBillWriteBackPayApplyValidate_7", "fi-cas-business");
        throw new KDBizException(error);
    }

    /**
     * Checks that the amount still payable on the detail covers the change in actual amount that
     * this write-back brings.
     */
    private void validatePrePostAmount(DynamicObject payInfo, Map<Long, PayBillAmount> payBillAmountMap,
                                       Long payApplyId, Long payBillId) {
        Long entryId = payInfo.getLong("id");
        // Looked up before the needValidateEntry guard; it is only dereferenced once the guard has
        // confirmed that the key exists.
        PayBillAmount payBillAmount = payBillAmountMap.get(entryId);


        if (!needValidateEntry(payInfo, payBillAmountMap)) {
            return;
        }

        BigDecimal payAmount = payInfo.getBigDecimal("entry_payeeamount");
        BigDecimal lockAmount = payInfo.getBigDecimal("entry_lockedamount");

        BigDecimal postPayAmount = payBillAmount.getPostPayAmount();
        BigDecimal postActAmount = payBillAmount.getPostActAmount();


        // 计算是收款金额方向。
        if (!isSameOrientation(payAmount, postPayAmount)) {
            String error = ResManager.loadKDString("收款金额为正数，只能下推正数；负数只能下推负数。",
                    "PayBillWriteBackPayApplyValidate_8", "fi-cas-business");
            throw new KDBizException(error);
        }

        // 计算差额
        BigDecimal prePayAmount = payBillAmount.getPrePayAmount();
        BigDecimal preActAmount = payBillAmount.getPreActAmount();
        // 差额
        BigDecimal balance = postActAmount.subtract(preActAmount);
        // 可付金额
        BigDecimal ableBalance = payAmount.subtract(lockAmount);

        logger.error("====PayBillWriteBackPayApplyValidate==validatePrePostAmount:prePayAmount:{}, postPayAmount:{}",
                prePayAmount, postPayAmount);
        logger.error("====PayBillWriteBackPayApplyValidate==validatePrePostAmount:balance:{}, ableBalance:{}",
                balance, ableBalance);
        // When negativeDirection holds for the payee amount, both values are negated so that the
        // same "payable >= balance" test works for negative bills.
        if (negativeDirection(payAmount)) {
            ableBalance = ableBalance.negate();
            balance = balance.negate();
        }
        logger.error("====PayBillWriteBackPayApplyValidate==validatePrePostAmount:ableBalance less than balance :{}",
                (ableBalance.compareTo(balance) < 0));
        if (ableBalance.compareTo(balance) < 0) {
            String error = ResManager.loadKDString("可付金额需要大于差额。",
                    "PayBillWriteBackPayApplyValidate_10", "fi-cas-business");
            throw new KDBizException(error);
        }
    }

    /**
     * The amount map is the set of details in this write-back; containsKey decides membership, so
     * a key mapped to null still counts as present.
     */
    private boolean needValidateEntry(DynamicObject payInfo, Map<Long, PayBillAmount> payBillAmountMap) {
        Long payInfoId = payInfo.getLong("id");
        if (!payBillAmountMap.containsKey(payInfoId)) {
            // 不在本次反写金额中的付款明细不做校验
            return false;
        }
        return true;
    }

    /**
     * Builds one record linking the apply bill (source) to the payment bill (destination) with the
     * request trace id and current time, and sends it to the repeatLogService of the tmc/fbp app.
     */
    private void addLogInfo(Long sourceBillId, Long destBillId, String exception) {
        List<Map<String, Object>> logs = new ArrayList<>(10);
        Map<String, Object> log = new HashMap<>(COLLECTION_CAPACITY_SIXTEEN);
        log.put("sourcebilltype", "cas_payapplybill");
        log.put("sourcebillid", sourceBillId);
        log.put("destbilltype", "cas_paybill");
        log.put("destbillid", destBillId);
        log.put("traceid", RequestContext.get().getTraceId());
        log.put("createtime", new Date().getTime());
        log.put("exception", exception);
        logs.add(log);
        DispatchServiceHelper.invokeBizService("tmc", "fbp",
                "repeatLogService", "creatAndSaveRepeatLogs", new Object[]{logs});

    }
}
