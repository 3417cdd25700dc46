/*
 * Gathers the data that the checks for payment bills writing back to payment application bills
 * need, and offers a sign test for amounts. handleBillInfo runs three private steps in a fixed
 * order. handleCacheData reads the task bills and fills the id sets, the source-to-payment link
 * map and one PayBillAmount per source entry holding the task's amounts. linkPayApplyPay then
 * loads the referenced application bills, and dealPayBillInfo loads the stored payment bills and
 * copies their amounts into the same PayBillAmount objects as the earlier values. All three steps
 * write into one shared result map under the MAP_ keys.
 */
package kd.fi.cas.business.writeback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 付款单回写付款申请单校验的公共基类
 */
public class AbstractWriteBackValidate  {

    protected static final Log logger = LogFactory.getLog(AbstractWriteBackValidate.class);

    /* 非部分付款状态 */
    protected static final Set<String> NON_PART_PAYMENT_STATUS = new HashSet<>(2);
    /* 部分付款状态 */
    protected static final Set<String> PART_PAYMENT_STATUS = new HashSet<>(4);

    protected static final String PAYMENT_STATUS_C = "C";
    protected static final String PAYMENT_STATUS_D = "D";
    protected static final String PAYMENT_STATUS_B = "B";
    protected static final String PAYMENT_STATUS_E = "E";

    /**
     * Keys of the map built by handleBillInfo: payBills maps payment bill id to its stored bill,
     * payApplyBills maps the id found through the link map to the loaded application bills, and
     * payBillAmount maps source entry id to PayBillAmount.
     */
    protected static final String MAP_PAY_BILLS = "payBills";
    protected static final String MAP_PAY_APPLY_BILLS = "payApplyBills";
    protected static final String MAP_PAY_BILL_AMOUNT = "payBillAmount";

    protected static final Integer COLLECTION_CAPACITY_SIXTEEN = 16;
    protected static final Integer COLLECTION_CAPACITY_TWO = 2;

    static {
        // The partial set holds the whole non-partial set: C and D are in both, B only in the
        // partial one, and E, though declared, is added to neither.
        NON_PART_PAYMENT_STATUS.add(PAYMENT_STATUS_C);
        NON_PART_PAYMENT_STATUS.add(PAYMENT_STATUS_D);

        PART_PAYMENT_STATUS.add(PAYMENT_STATUS_C);
        PART_PAYMENT_STATUS.add(PAYMENT_STATUS_D);
        PART_PAYMENT_STATUS.add(PAYMENT_STATUS_B);
    }

    /**
     * 缓存任务中的付款单数据（付款单id、源单id、实付金额、已付金额）
     * @param params 任务集合
     * @return {@link Map<String, Object>}
     **/
    protected Map<String, Object> handleBillInfo(List<Map<String, Object>> params) {
        Map<String, Object> result = new HashMap<>(COLLECTION_CAPACITY_TWO);

        Set<Long> sourceBillIds = new HashSet<>(params.size());
        Set<Long> payBillIds = new HashSet<>(params.size());
        // When one source id occurs in entries of several task bills, the later bill overwrites
        // the earlier one, so each source id keeps a single payment bill id.
        Map<Long, Long> linkBillIds = new HashMap<>(COLLECTION_CAPACITY_SIXTEEN); // 源单id -> 付款单id
        Map<Long, PayBillAmount> payBillAmountMap = new HashMap<>(COLLECTION_CAPACITY_SIXTEEN); //付款单的实付金额和已付金额

        // The order matters: the later two steps read the sets and maps this first step fills, and
        // dealPayBillInfo updates the PayBillAmount objects created here rather than adding new
        // ones.
        handleCacheData(params, payBillIds, sourceBillIds, linkBillIds, payBillAmountMap, result);
        linkPayApplyPay(sourceBillIds, linkBillIds, result);
        dealPayBillInfo(payBillIds, payBillAmountMap, result);

        return result;
    }

    /**
     * 缓存任务中的数据
     * @param params 任务集合
     * @param payBillIds 付款单id集合
     * @param sourceBillIds 源单id集合
     * @param linkBillIds 源单id、付款单id
     * @param payBillAmountMap 付款单的实付金额和已付金额
     * @param result {@link Map<String, Object>}
     **/
    private void handleCacheData(
            List<Map<String, Object>> params,
            Set<Long> payBillIds,
            Set<Long> sourceBillIds,
            Map<Long, Long> linkBillIds,
            Map<Long, PayBillAmount> payBillAmountMap,
            Map<String, Object> result){

        for (Map<String, Object> paramMap : params) {
            DynamicObject payBill = (DynamicObject)paramMap.get("info");
            // A task without an info bill is skipped entirely; one with a bill but no entries
            // still adds its id, so its stored copy is loaded later.
            if(payBill == null) {
                continue;
            }

            Long payBillId = payBill.getLong("id");
            payBillIds.add(payBillId);
            DynamicObjectCollection entries = payBill.getDynamicObjectCollection("entry");
            if(entries == null || entries.size() == 0) {
                continue;
            }

            for(DynamicObject entry : entries) {
                Long sourceId = entry.getLong("e_sourcebillid"); //源单id
                Long sourceEntryId = entry.getLong("e_sourcebillentryid"); //源单分录id
                BigDecimal payableAmount = entry.getBigDecimal("e_payableamt"); //实付金额
                BigDecimal actAmount = entry.getBigDecimal("e_actamt"); //已付金额
                sourceBillIds.add(sourceId);
                linkBillIds.put(sourceId, payBillId);

                // 前值先置零，后值取任务中的金额
                PayBillAmount payBillAmount = new PayBillAmount(BigDecimal.ZERO, payableAmount, BigDecimal.ZERO, actAmount);
                // Keyed by source entry id, so two entries with the same source entry leave only
                // the last one's amounts. Example: an entry with payable 100 and paid 40 gives pre
                // 0/0 and post 100/40 until dealPayBillInfo fills the pre side.
                payBillAmountMap.put(sourceEntryId, payBillAmount);

                logger.info("====PayBillWriteBackPayApplyValidate==handleCacheData==sourceEntryId:{}", sourceEntryId);
            }
        }
        result.put(MAP_PAY_BILL_AMOUNT, payBillAmountMap);
    }

    /**
     * 关联付款申请单、付款单
     * @param sourceBillIds 源单id集合
     * @param linkBillIds 源单id、付款单id
     * @param result {@link Map<String, Object>}
     **/
    private void linkPayApplyPay(Set<Long> sourceBillIds, Map<Long, Long> linkBillIds, Map<String, Object> result) {

        Map<Long, List<DynamicObject>> payApplyBills = new HashMap<>(COLLECTION_CAPACITY_SIXTEEN);
        // Only application bills whose id is among the collected source ids are loaded, with the
        // fields listed below.
        QFilter filter = new QFilter("id", "in", sourceBillIds);
        DynamicObject[] payApplyBillObjects =
                BusinessDataServiceHelper.load("cas_payapplybill",
                        "id, billstatus, ispartpayment, payeeamount, refundandrepay, "
                                + "cas_payinfo.entry_paystatus,cas_payinfo.entry_invalid,cas_payinfo.entry_payeeamount,"
                                + "cas_payinfo.entry_lockedamount,cas_payinfo.entry_paidamount, cas_payapplyentry.e_payeeamount, cas_payinfo.entry_refundamount",
                        new QFilter[]{filter});

        for(DynamicObject payApplyBillObject : payApplyBillObjects) {
            Long payApplyId = payApplyBillObject.getLong("id");
            // The application bill's id is a source id, so this lookup yields the payment bill id
            // recorded for it; bills are grouped in lists under that id, so a payment bill that
            // draws on several application bills gets all of them.
            Long sourceId = linkBillIds.get(payApplyId);
            List<DynamicObject> payApplyList = payApplyBills.get(sourceId);
            if(payApplyList == null) {
                payApplyList = new ArrayList<>(COLLECTION_CAPACITY_SIXTEEN);
                payApplyBills.put(sourceId, payApplyList);
            }
            logger.info("====PayBillWriteBackPayApplyValidate==linkPayApplyPay==sourceId:{}", sourceId);
            payApplyList.add(payApplyBillObject);
        }
        result.put(MAP_PAY_APPLY_BILLS, payApplyBills);
    }

    /**
     * 构造付款单、实付金额和已付金额
     * @param payBillIds 付款单id集合
     * @param payBillAmountMap 实付金额和已付金额
     * @param result {@link Map<String, Object>}
     **/
    private void dealPayBillInfo(Set<Long> payBillIds, Map<Long, PayBillAmount> payBillAmountMap, Map<String, Object> result) {
        Map<Long, DynamicObject> payBills = new HashMap<>(COLLECTION_CAPACITY_SIXTEEN);
        // A task bill with no stored match returns nothing here, so its entries keep the zero
        // earlier amounts set in handleCacheData.
        DynamicObject[] payBillObjects =
                BusinessDataServiceHelper.load("cas_paybill",
                        "id, entry, entry.e_sourcebillentryid, entry.e_payableamt, entry.e_actamt, entry.e_sourcebillid",
                        new QFilter[]{new QFilter("id", "in", payBillIds)});

        for(DynamicObject payBillObject : payBillObjects) {

            Long payBillId = payBillObject.getLong("id");
            payBills.put(payBillId, payBillObject);
            logger.info("====PayBillWriteBackPayApplyValidate==dealPayBillInfo==payBillId:{}", payBillId);

            DynamicObjectCollection entries = payBillObject.getDynamicObjectCollection("entry");
            for(DynamicObject entry : entries) {
                Long sourceEntryId = entry.getLong("e_sourcebillentryid");
                BigDecimal payableAmount = entry.getBigDecimal("e_payableamt"); //实付金额
                BigDecimal actAmount = entry.getBigDecimal("e_actamt"); //已付金额
                PayBillAmount payBillAmount = payBillAmountMap.get(sourceEntryId);
                // Stored entries whose source entry was not among the task's entries have no
                // PayBillAmount and are skipped; matches get the stored payable and paid amounts
                // as the earlier values.
                if(payBillAmount == null) {
                    continue;
                }
                payBillAmount.setPrePayAmount(payableAmount);
                payBillAmount.setPreActAmount(actAmount);
            }
        }
        result.put(MAP_PAY_BILLS, payBills);
    }

    /**
     * 判断数字数组是否同向
     * @param digital 数字数组
     **/
    protected boolean isSameOrientation(BigDecimal ... digital) {
        boolean result;
        // The first value picks the direction: zero or above requires every value to be zero or
        // above, and below zero requires every value to be zero or below. For example, (5, 0, 3)
        // and (-2, 0, -1) are true, but (0, -1) is false because the leading 0 picks the forward
        // check. At least one value is required.
        BigDecimal firstData = digital[0];
        if(BigDecimal.ZERO.compareTo(firstData) <= 0) {
            result = forwardDirection(digital);
        } else {
            result = negativeDirection(digital);
        }
        return result;
    }

    private boolean forwardDirection(BigDecimal ... digital) {
        boolean result = true;
        for(BigDecimal data : digital) {
            // Stops with false at the first value below zero; an empty array yields true.
            if(BigDecimal.ZERO.compareTo(data) > 0) {
                result = false;
                break;
            }
        }
        return result;
    }

    protected boolean negativeDirection(BigDecimal ... digital) {
        boolean result = true;
        for(BigDecimal data : digital) {
            // Stops with false at the first value above zero; an empty array yields true.
            if(BigDecimal.ZERO.compareTo(data) < 0) {
                result = false;
                break;
            }
        }
        return result;
    }


    /**
     * 实付金额实体
    **/
    static class PayBillAmount {
        // 前实付金额
        BigDecimal prePayAmount;
        // 后实付金额
        BigDecimal postPayAmount;
        // 前已付金额
        BigDecimal preActAmount;
        // 后已付金额
        BigDecimal postActAmount;

        /**
         * Pre fields hold the stored bill's payable and paid amounts, and post fields hold the
         * task's amounts. The object is shared through the result map, so the setters change what
         * every reader of that map sees.
         */
        public PayBillAmount(BigDecimal prePayAmount, BigDecimal postPayAmount, BigDecimal preActAmount, BigDecimal postActAmount) {
            this.prePayAmount = prePayAmount;
            this.postPayAmount = postPayAmount;
            this.preActAmount = preActAmount;
            this.postActAmount = postActAmount;
        }

        public void setPrePayAmount(BigDecimal prePayAmount) {
            this.prePayAmount = prePayAmount;
        }

        public void setPostPayAmount(BigDecimal postPayAmount) {
            this.postPayAmount = postPayAmount;
        }

        public BigDecimal getPrePayAmount() {
            return prePayAmount;
        }

        public BigDecimal getPostPayAmount() {
            return postPayAmount;
        }

        public BigDecimal getPreActAmount() {
            return preActAmount;
        }

        public void setPreActAmount(BigDecimal preActAmount) {
            this.preActAmount = preActAmount;
        }

        public BigDecimal getPostActAmount() {
            return postActAmount;
        }

        public void setPostActAmount(BigDecimal postActAmount) {
            this.postActAmount = postActAmount;
        }
    }

}
