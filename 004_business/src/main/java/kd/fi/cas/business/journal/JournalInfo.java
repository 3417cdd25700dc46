/*
 * Holds the fields one journal line is built from and does no work of its own; builders such as
 * the receipt journal builder create one, fill it through the setters and hand it on in a list.
 * Most fields stay null until set, but debitAmount and creditAmount start at zero, entry starts as
 * an empty list, direction and source start at 0 and isencryption at false. Setters store what
 * they are given, so a list passed to setEntry is kept by reference and a null passed to any
 * setter is stored as null.
 */
package kd.fi.cas.business.journal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * What one journal line is booked from: the org, the account (bank or cash), the amounts, the dates,
 * the counterparty and the source bill. Referenced data comes either as objects or, when the info
 * was passed as JSON, as ids that the booking service loads.
 */
public class JournalInfo {
    private DynamicObject org;
    /**
     * Each referenced record has an object field and an id field (org, bank and cash account,
     * currency, cashier, settlement type, receipt or payment type); the receipt builder fills only
     * the object sides, leaving every id null, and this class never derives one from the other.
     */
    private Long orgId;
    /**
     * Both account fields may be set at once: the receipt builder copies the bill's bank and cash
     * account alike, and either may be null.
     */
    private DynamicObject accountBank;
    private Long accountBankId;
    private DynamicObject accountCash;
    private Long accountCashId;
    private DynamicObject currency;
    private Long currencyId;
    private DynamicObject cashier;
    private Long cashierId;
    private DynamicObject settlementType;
    private Long settlementTypeId;
    /**
     * A plain string set next to rpType; the receipt builder gives it "cas_receivingbilltype"
     * while rpType holds the bill's receiving type record.
     */
    private String rpBaseType;
    private DynamicObject rpType;
    private Long rpTypeId;
    private Date bizDate;
    /**
     * Left null by the receipt builder when its bill has no bookdate property, so readers must
     * allow for a missing book date even when bizDate is set.
     */
    private Date bookDate;
    private Date payDate;
    /**
     * The receipt builder fills this from the bill's acttradedate, and preparationdate from the
     * bill's createtime.
     */
    private Date traceDate;
    private Date relatedBizDate;
    private Date preparationdate;
    private Date avd;
    private Date pd;
    private String billno;
    private String description;
    private String sourceBillType;
    /**
     * The receipt builder sets this and billno to the same bill number, so the two are equal for
     * receipt journals.
     */
    private String sourceBillNumber;
    private Long sourceBillId;
    /**
     * The receipt builder leaves this null, since one journal covers the whole bill with its rows
     * in entry; only sourceBillId is set, from the bill's id.
     */
    private Long sourceBillEntryId;
    private String sourceBillTypeOfSourceBill;
    private String settlementNumber;
    private String ticketNumber;
    private String lineno;
    private String batchNo;
    /**
     * The receipt builder copies the bill's bankcheckflag_tag into both bankCheckFlag and batchNo,
     * so for receipt journals the two hold the same text.
     */
    private String bankCheckFlag;
    /**
     * Typed as Object, so its content is not checked here; the receipt builder leaves it null.
     */
    private Object bankCheckEntity;
    private String synccheck;
    private String paychannel;
    /**
     * For a receipt the counterparty is the payer: its name, its bank account number, and the
     * bank's name taken from the payer bank record or, when that is null, from the payerbankname
     * text.
     */
    private String oppUnit;
    private String oppAcctNumber;
    private String oppBank;
    private String feepayer;
    /**
     * These start at zero rather than null, so a builder that sets only one side leaves the other
     * at zero; the receipt builder sets debit to the actual received amount and credit to zero
     * again.
     */
    private BigDecimal debitAmount = BigDecimal.ZERO;
    private BigDecimal creditAmount = BigDecimal.ZERO;
    /**
     * Unlike the debit and credit amounts, localAmount, exchangeRate and fee start null and stay
     * so unless set; the receipt builder copies them from the bill, replacing a zero exchange rate
     * by 1.
     */
    private BigDecimal localAmount;
    private BigDecimal exchangeRate;
    private BigDecimal fee;
    /**
     * 0 until set; the receipt builder sets 1 for its income journals.
     */
    private int direction;
    /**
     * 0 until set; the receipt builder sets 2.
     */
    private int source;
    private boolean isencryption;
    /**
     * Starts as an empty list, so getEntry is not null unless setEntry(null) was called; the
     * receipt builder replaces it with one JournalEntryInfo per bill entry row.
     */
    private List<JournalEntryInfo> entry = new ArrayList<>();

    public DynamicObject getOrg() {
        return org;
    }

    public void setOrg(DynamicObject org) {
        this.org = org;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public DynamicObject getAccountBank() {
        return accountBank;
    }

    public void setAccountBank(DynamicObject accountBank) {
        this.accountBank = accountBank;
    }

    public Long getAccountBankId() {
        return accountBankId;
    }

    public void setAccountBankId(Long accountBankId) {
        this.accountBankId = accountBankId;
    }

    public DynamicObject getAccountCash() {
        return accountCash;
    }

    public void setAccountCash(DynamicObject accountCash) {
        this.accountCash = accountCash;
    }

    public Long getAccountCashId() {
        return accountCashId;
    }

    public void setAccountCashId(Long accountCashId) {
        this.accountCashId = accountCashId;
    }

    public DynamicObject getCurrency() {
        return currency;
    }

    public void setCurrency(DynamicObject currency) {
        this.currency = currency;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public DynamicObject getCashier() {
        return cashier;
    }

    public void setCashier(DynamicObject cashier) {
        this.cashier = cashier;
    }

    public Long getCashierId() {
        return cashierId;
    }

    public void setCashierId(Long cashierId) {
        this.cashierId = cashierId;
    }

    public DynamicObject getSettlementType() {
        return settlementType;
    }

    public void setSettlementType(DynamicObject settlementType) {
        this.settlementType = settlementType;
    }

    public Long getSettlementTypeId() {
        return settlementTypeId;
    }

    public void setSettlementTypeId(Long settlementTypeId) {
        this.settlementTypeId = settlementTypeId;
    }

    public String getRpBaseType() {
        return rpBaseType;
    }

    public void setRpBaseType(String rpBaseType) {
        this.rpBaseType = rpBaseType;
    }

    public DynamicObject getRpType() {
        return rpType;
    }

    public void setRpType(DynamicObject rpType) {
        this.rpType = rpType;
    }

    public Long getRpTypeId() {
        return rpTypeId;
    }

    public void setRpTypeId(Long rpTypeId) {
        this.rpTypeId = rpTypeId;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public Date getBookDate() {
        return bookDate;
    }

    public void setBookDate(Date bookDate) {
        this.bookDate = bookDate;
    }

    public Date getPayDate() {
        return payDate;
    }

    public void setPayDate(Date payDate) {
        this.payDate = payDate;
    }

    public Date getTraceDate() {
        return traceDate;
    }

    public void setTraceDate(Date traceDate) {
        this.traceDate = traceDate;
    }

    public Date getRelatedBizDate() {
        return relatedBizDate;
    }

    public void setRelatedBizDate(Date relatedBizDate) {
        this.relatedBizDate = relatedBizDate;
    }

    public Date getPreparationdate() {
        return preparationdate;
    }

    public void setPreparationdate(Date preparationdate) {
        this.preparationdate = preparationdate;
    }

    public Date getAvd() {
        return avd;
    }

    public void setAvd(Date avd) {
        this.avd = avd;
    }

    public Date getPd() {
        return pd;
    }

    public void setPd(Date pd) {
        this.pd = pd;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSourceBillType() {
        return sourceBillType;
    }

    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public String getSourceBillNumber() {
        return sourceBillNumber;
    }

    public void setSourceBillNumber(String sourceBillNumber) {
        this.sourceBillNumber = sourceBillNumber;
    }

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public Long getSourceBillEntryId() {
        return sourceBillEntryId;
    }

    public void setSourceBillEntryId(Long sourceBillEntryId) {
        this.sourceBillEntryId = sourceBillEntryId;
    }

    public String getSourceBillTypeOfSourceBill() {
        return sourceBillTypeOfSourceBill;
    }

    public void setSourceBillTypeOfSourceBill(String sourceBillTypeOfSourceBill) {
        this.sourceBillTypeOfSourceBill = sourceBillTypeOfSourceBill;
    }

    public String getSettlementNumber() {
        return settlementNumber;
    }

    public void setSettlementNumber(String settlementNumber) {
        this.settlementNumber = settlementNumber;
    }

    public String getTicketNumber() {
        return ticketNumber;
    }

    public void setTicketNumber(String ticketNumber) {
        this.ticketNumber = ticketNumber;
    }

    public String getLineno() {
        return lineno;
    }

    public void setLineno(String lineno) {
        this.lineno = lineno;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public String getBankCheckFlag() {
        return bankCheckFlag;
    }

    public void setBankCheckFlag(String bankCheckFlag) {
        this.bankCheckFlag = bankCheckFlag;
    }

    public Object getBankCheckEntity() {
        return bankCheckEntity;
    }

    public void setBankCheckEntity(Object bankCheckEntity) {
        this.bankCheckEntity = bankCheckEntity;
    }

    public String getSynccheck() {
        return synccheck;
    }

    public void setSynccheck(String synccheck) {
        this.synccheck = synccheck;
    }

    public String getPaychannel() {
        return paychannel;
    }

    public void setPaychannel(String paychannel) {
        this.paychannel = paychannel;
    }

    public String getOppUnit() {
        return oppUnit;
    }

    public void setOppUnit(String oppUnit) {
        this.oppUnit = oppUnit;
    }

    public String getOppAcctNumber() {
        return oppAcctNumber;
    }

    public void setOppAcctNumber(String oppAcctNumber) {
        this.oppAcctNumber = oppAcctNumber;
    }

    public String getOppBank() {
        return oppBank;
    }

    public void setOppBank(String oppBank) {
        this.oppBank = oppBank;
    }

    public String getFeepayer() {
        return feepayer;
    }

    public void setFeepayer(String feepayer) {
        this.feepayer = feepayer;
    }

    public BigDecimal getDebitAmount() {
        return debitAmount;
    }

    public void setDebitAmount(BigDecimal debitAmount) {
        this.debitAmount = debitAmount;
    }

    public BigDecimal getCreditAmount() {
        return creditAmount;
    }

    public void setCreditAmount(BigDecimal creditAmount) {
        this.creditAmount = creditAmount;
    }

    public BigDecimal getLocalAmount() {
        return localAmount;
    }

    public void setLocalAmount(BigDecimal localAmount) {
        this.localAmount = localAmount;
    }

    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(BigDecimal exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public BigDecimal getFee() {
        return fee;
    }

    public void setFee(BigDecimal fee) {
        this.fee = fee;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public boolean getIsencryption() {
        return isencryption;
    }

    public void setIsencryption(boolean isencryption) {
        this.isencryption = isencryption;
    }

    public List<JournalEntryInfo> getEntry() {
        return entry;
    }

    /**
     * Replaces the list rather than copying it, so the caller's list becomes this info's entry
     * list and later changes through either reference show in both.
     */
    public void setEntry(List<JournalEntryInfo> entry) {
        this.entry = entry;
    }
}
