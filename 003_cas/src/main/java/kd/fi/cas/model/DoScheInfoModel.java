/*
 * Carries the payment scheduling details for one payment. These are the settlement type, payer
 * bank account and bank, the pay channel, the expected pay date and the postscript. It also holds
 * the payer account balance with its update time, the pay currency, and the exchange-rate table,
 * date and rate used for payment in a different currency. It only stores values and does no
 * calculation, and every field except diffPay is null until set.
 */
package kd.fi.cas.model;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 排款信息
 */
public class DoScheInfoModel {
    /** 结算方式 */
    private Long settlementTypeId;
    /** 付款账户 */
    private Long payerAcctBankId;
    /** 付款银行 */
    private Long bankId;
    /** 支付渠道 */
    private String payChannel;
    /** 期望付款日 */
    private Date avd;
    /** 附言 */
    private String transferPost;
    /** 余额更新时间 */
    private Date lastUpdateDate;
    /** 付款币别 */
    private Long payCurrecnyId;
    /** 账户余额 */
    private BigDecimal balance;
    /** 是否异币别付款 */
    private boolean diffPay;
    /** 汇率表 */
    private Long exchangeRateTableId;
    /** 汇率日期 */
    private Date exchangeRateDate;
    /** 汇率 */
    private BigDecimal exchangeRate;

    /**
     * The ids are Long objects, so an unset id is null and unboxing it to long throws
     * NullPointerException.
     */
    public Long getSettlementTypeId() {
        return settlementTypeId;
    }

    public void setSettlementTypeId(Long settlementTypeId) {
        this.settlementTypeId = settlementTypeId;
    }

    public Long getPayerAcctBankId() {
        return payerAcctBankId;
    }

    public void setPayerAcctBankId(Long payerAcctBankId) {
        this.payerAcctBankId = payerAcctBankId;
    }

    public Long getBankId() {
        return bankId;
    }

    public void setBankId(Long bankId) {
        this.bankId = bankId;
    }

    public String getPayChannel() {
        return payChannel;
    }

    public void setPayChannel(String payChannel) {
        this.payChannel = payChannel;
    }

    /**
     * avd holds the expected pay date.
     */
    public Date getAvd() {
        return avd;
    }

    public void setAvd(Date avd) {
        this.avd = avd;
    }

    public String getTransferPost() {
        return transferPost;
    }

    public void setTransferPost(String transferPost) {
        this.transferPost = transferPost;
    }

    /**
     * This is the time the balance was last refreshed; keep it with getBalance when judging how
     * current the balance is.
     */
    public Date getLastUpdateDate() {
        return lastUpdateDate;
    }

    public void setLastUpdateDate(Date lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }

    public Long getPayCurrecnyId() {
        return payCurrecnyId;
    }

    public void setPayCurrecnyId(Long payCurrecnyId) {
        this.payCurrecnyId = payCurrecnyId;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    /**
     * diffPay is a primitive and defaults to false, which means a same-currency payment until it
     * is set.
     */
    public boolean isDiffPay() {
        return diffPay;
    }

    public void setDiffPay(boolean diffPay) {
        this.diffPay = diffPay;
    }

    /**
     * The exchange-rate table id, date and rate together describe the conversion for a payment in
     * a different currency; all three stay null unless set.
     */
    public Long getExchangeRateTableId() {
        return exchangeRateTableId;
    }

    public void setExchangeRateTableId(Long exchangeRateTableId) {
        this.exchangeRateTableId = exchangeRateTableId;
    }

    public Date getExchangeRateDate() {
        return exchangeRateDate;
    }

    public void setExchangeRateDate(Date exchangeRateDate) {
        this.exchangeRateDate = exchangeRateDate;
    }

    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(BigDecimal exchangeRate) {
        this.exchangeRate = exchangeRate;
    }
}
