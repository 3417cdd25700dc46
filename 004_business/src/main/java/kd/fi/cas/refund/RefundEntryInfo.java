/*
 * Carries, for one entry of a payment bill, what a refund or renote write-back needs: the entry
 * key and bill number, organisations, dates, currencies and rates, fee and loss, the refund amount
 * with the entry's refunded and remaining totals, a linked core bill, and its source bills.
 * Instances sit in the entry list of a RefundPayBillInfo, which in turn sits in a
 * RefundRenoteOrCancelParam. Every field is an object wrapper, so any value never set is null, not
 * zero or false, and readers must allow for that.
 */
package kd.fi.cas.refund;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * 退款/退票回写：付款单分录的退款信息
 */
public class RefundEntryInfo implements Serializable {

    /**
     * Fixed at 1, so serialized forms of an older field set still load while the changes stay
     * compatible; an incompatible change needs a new value or old streams fail or load wrongly.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Key of the payment-bill entry this record describes; the bill itself is named here by
     * targetBillNo and by the enclosing RefundPayBillInfo's targetPk.
     */
    private Long targetEntryPk;
    private String targetBillNo;
    private Long org;
    private Long openOrg;
    private Long entrustOrg;
    /**
     * Date is mutable and the getters hand back the stored object, so changing a returned date
     * changes this record too.
     */
    private Date bizdate;
    private Date paydate;
    private Long currencyPk;
    /**
     * A Boolean, not a boolean: an if on getDiffCur() unboxes the value and throws
     * NullPointerException when it was never set.
     */
    private Boolean diffCur;
    /**
     * The dp amount keeps its own local amount, currency id and rate, separate from amount,
     * localAmt and currencyPk below, so the two currencies can differ.
     */
    private BigDecimal dpAmt;
    private BigDecimal dpLocalAmt;
    private Long dpCurrency;
    private BigDecimal dpExchangeRate;
    private BigDecimal agreedRate;
    private BigDecimal exchangeRate;
    /**
     * The fee has its own currency id in feeCurrency, so it need not be in currencyPk's currency.
     */
    private BigDecimal fee;
    private Long feeCurrency;
    private BigDecimal lossAmt;
    private Long settleType;
    private Long payerBank;
    private Long payerAcctBank;
    private String payerAcctBankNo;
    private String reason;
    private BigDecimal amount;
    private BigDecimal localAmt;
    /**
     * refundAmt is stored beside the entry's refunded and remaining totals; nothing in this class
     * derives one from the others, so whoever fills them keeps them consistent.
     */
    private BigDecimal refundAmt;
    private BigDecimal entryRemainRefundAmt;
    private BigDecimal entryRefundedAmt;
    private BigDecimal entryPayableLocAmt;
    /**
     * The core bill is named by id, entry id and a type string; the two ids alone do not say which
     * entity they belong to.
     */
    private Long coreBillId;
    private Long coreBillEntryId;
    private String coreBillType;
    private String paymentBizType;
    /**
     * An Integer, so an unset sequence reads as null rather than 0.
     */
    private Integer entrySeq;
    private Boolean isFromWriteOff;
    private String matchFlag;
    /**
     * Outcome flags for this entry; like diffCur they are Boolean and null until set.
     */
    private Boolean success;
    private Boolean refund;
    /**
     * Source bills of this entry; null until setSourceInfos is called.
     */
    private List<SourceBillInfo> sourceInfos;

    public Long getTargetEntryPk() {
        return targetEntryPk;
    }

    public void setTargetEntryPk(Long targetEntryPk) {
        this.targetEntryPk = targetEntryPk;
    }

    public String getTargetBillNo() {
        return targetBillNo;
    }

    public void setTargetBillNo(String targetBillNo) {
        this.targetBillNo = targetBillNo;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public void setOpenOrg(Long openOrg) {
        this.openOrg = openOrg;
    }

    public void setEntrustOrg(Long entrustOrg) {
        this.entrustOrg = entrustOrg;
    }

    public Date getBizdate() {
        return bizdate;
    }

    public void setBizdate(Date bizdate) {
        this.bizdate = bizdate;
    }

    public Date getPaydate() {
        return paydate;
    }

    public void setPaydate(Date paydate) {
        this.paydate = paydate;
    }

    public Long getCurrencyPk() {
        return currencyPk;
    }

    public void setCurrencyPk(Long currencyPk) {
        this.currencyPk = currencyPk;
    }

    public Boolean getDiffCur() {
        return diffCur;
    }

    public void setDiffCur(Boolean diffCur) {
        this.diffCur = diffCur;
    }

    public BigDecimal getDpAmt() {
        return dpAmt;
    }

    public void setDpAmt(BigDecimal dpAmt) {
        this.dpAmt = dpAmt;
    }

    public void setDpLocalAmt(BigDecimal dpLocalAmt) {
        this.dpLocalAmt = dpLocalAmt;
    }

    public Long getDpCurrency() {
        return dpCurrency;
    }

    public void setDpCurrency(Long dpCurrency) {
        this.dpCurrency = dpCurrency;
    }

    public void setDpExchangeRate(BigDecimal dpExchangeRate) {
        this.dpExchangeRate = dpExchangeRate;
    }

    public void setAgreedRate(BigDecimal agreedRate) {
        this.agreedRate = agreedRate;
    }

    public void setExchangeRate(BigDecimal exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public void setFee(BigDecimal fee) {
        this.fee = fee;
    }

    public void setFeeCurrency(Long feeCurrency) {
        this.feeCurrency = feeCurrency;
    }

    public void setLossAmt(BigDecimal lossAmt) {
        this.lossAmt = lossAmt;
    }

    public void setSettleType(Long settleType) {
        this.settleType = settleType;
    }

    public void setPayerBank(Long payerBank) {
        this.payerBank = payerBank;
    }

    public void setPayerAcctBank(Long payerAcctBank) {
        this.payerAcctBank = payerAcctBank;
    }

    public void setPayerAcctBankNo(String payerAcctBankNo) {
        this.payerAcctBankNo = payerAcctBankNo;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public void setLocalAmt(BigDecimal localAmt) {
        this.localAmt = localAmt;
    }

    public BigDecimal getRefundAmt() {
        return refundAmt;
    }

    public void setRefundAmt(BigDecimal refundAmt) {
        this.refundAmt = refundAmt;
    }

    public BigDecimal getEntryRemainRefundAmt() {
        return entryRemainRefundAmt;
    }

    public void setEntryRemainRefundAmt(BigDecimal entryRemainRefundAmt) {
        this.entryRemainRefundAmt = entryRemainRefundAmt;
    }

    public BigDecimal getEntryRefundedAmt() {
        return entryRefundedAmt;
    }

    public void setEntryRefundedAmt(BigDecimal entryRefundedAmt) {
        this.entryRefundedAmt = entryRefundedAmt;
    }

    public void setEntryPayableLocAmt(BigDecimal entryPayableLocAmt) {
        this.entryPayableLocAmt = entryPayableLocAmt;
    }

    public void setCoreBillId(Long coreBillId) {
        this.coreBillId = coreBillId;
    }

    public void setCoreBillEntryId(Long coreBillEntryId) {
        this.coreBillEntryId = coreBillEntryId;
    }

    public void setCoreBillType(String coreBillType) {
        this.coreBillType = coreBillType;
    }

    public void setPaymentBizType(String paymentBizType) {
        this.paymentBizType = paymentBizType;
    }

    public void setEntrySeq(Integer entrySeq) {
        this.entrySeq = entrySeq;
    }

    public void setIsFromWriteOff(Boolean isFromWriteOff) {
        this.isFromWriteOff = isFromWriteOff;
    }

    public void setMatchFlag(String matchFlag) {
        this.matchFlag = matchFlag;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public void setRefund(Boolean refund) {
        this.refund = refund;
    }

    /**
     * Returns the stored list itself, so adding to or removing from it changes this record.
     */
    public List<SourceBillInfo> getSourceInfos() {
        return sourceInfos;
    }

    /**
     * Stores the reference as given; for this object to serialize, the list must be a serializable
     * implementation such as ArrayList.
     */
    public void setSourceInfos(List<SourceBillInfo> sourceInfos) {
        this.sourceInfos = sourceInfos;
    }
}
