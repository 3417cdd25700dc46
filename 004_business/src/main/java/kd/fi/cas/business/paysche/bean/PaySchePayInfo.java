/*
 * Carries, as plain fields, what is needed to pay one schedule: its batch and source bill, the
 * payment bills and rows it draws on, the amounts, the draft bills used, and how funds and drafts
 * are paid. The five BigDecimal amounts start at zero, the booleans start false and every other
 * field starts null, so only the amounts can be read safely before being set. hasFundAmt and
 * hasBillAmt read scheAmt and draftBillAmt to tell whether the schedule pays in funds, in drafts
 * or both.
 */
package kd.fi.cas.business.paysche.bean;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * One schedule entry to pay: its batch, the source bill (and row), the waiting payment bills
 * and rows it comes from, the amounts in funds and in draft bills, and how to pay (accounts,
 * settlement, channel, currency and rate).
 */
public class PaySchePayInfo {
    /**
     * Id of the schedule; batchPayId and batchSeqNo are strings and are neither parsed nor
     * checked.
     */
    private Long scheId;
    private String batchPayId;
    private String batchSeqNo;
    private String sourceBillType;
    private Long sourceBillId;
    /**
     * The source row id is a String while the source bill id is a Long, so callers must convert
     * one to match it with the other.
     */
    private String sourceEntryId;
    /**
     * Payment bill ids and row ids are kept as two separate lists, as in ChargeBackInfo; nothing
     * ties their positions together.
     */
    private List<Long> payIdList;
    private List<Long> payEntryIdList;
    /**
     * applyAmt starts at zero; applyCurrencyId and currencyId are two separate ids, and no amount
     * is converted between currencies in this class.
     */
    private BigDecimal applyAmt = BigDecimal.ZERO;
    private Long applyCurrencyId;
    private Long currencyId;
    /**
     * scheAmt is the amount hasFundAmt tests; scheBalance also starts at zero, but nothing here
     * reads it.
     */
    private BigDecimal scheAmt = BigDecimal.ZERO;
    private BigDecimal scheBalance = BigDecimal.ZERO;
    /**
     * draftBillAmt is the amount hasBillAmt tests; it is stored apart from the draft amounts in
     * draftInfoMap and is not summed from them.
     */
    private BigDecimal draftBillAmt = BigDecimal.ZERO;
    /**
     * draftBillIds lists the drafts. draftInfoMap maps a draft id to an amount and draftIdLogIdMap
     * maps a draft id to a log id, the same shapes as LockResult's two maps.
     */
    private List<Long> draftBillIds;
    private Map<Long, BigDecimal> draftInfoMap;
    private Map<Long, Long> draftIdLogIdMap;
    /**
     * The draft side has its own paying account, settlement type (as text and as an id) and
     * channel, apart from the fund side's settleTypeId, accounts and payChannel below.
     */
    private Long draftPayAcctId;
    private String draftSettleType;
    private Long draftSettleTypeId;
    private String draftpaychannel;
    private Long settleTypeId;
    /**
     * The bank and cash account ids are separate fields and both may stay null; nothing here
     * requires exactly one of them.
     */
    private Long acctBankId;
    private Long cashAcctId;
    /**
     * payChannel and businessType are free strings, not checked against any list here.
     */
    private String payChannel;
    private String businessType;
    private String institutionCode;
    private String institutionName;
    /**
     * expectDate and expectPayDate are two separate dates; neither is compared with the other
     * here.
     */
    private Date expectDate;
    private Date expectPayDate;
    /**
     * transferpost, crossTranTypeId and the institution fields are stored as given.
     */
    private String transferpost;
    private Long crossTranTypeId;
    /**
     * The rate table id, the rate and the quotation are stored as given; no rate is applied to any
     * amount in this class.
     */
    private Long exratetableId;
    private BigDecimal exchangerate;
    private String quotation;
    /**
     * fundUsageId, like the other Long ids, is null until set, so unboxing it to long before it is
     * set throws a NullPointerException.
     */
    private Long fundUsageId;
    /**
     * paymentType is a Long id, not text as businessType is.
     */
    private Long paymentType;
    /**
     * Its getter is named getIsbilldibs rather than using the is prefix of the other flags.
     */
    private boolean isbilldibs;
    private String receiveId;
    private String lcarrivalNo;
    /**
     * secondaryFields holds further values keyed by String and starts null.
     */
    private Map<String, Object> secondaryFields;
    /**
     * These three flags start false until set.
     */
    private boolean mergeFlag;
    private boolean mixedPush;
    private boolean statusConvert;

    public Long getScheId() {
        return scheId;
    }

    public void setScheId(Long scheId) {
        this.scheId = scheId;
    }

    public String getBatchPayId() {
        return batchPayId;
    }

    public void setBatchPayId(String batchPayId) {
        this.batchPayId = batchPayId;
    }

    public String getBatchSeqNo() {
        return batchSeqNo;
    }

    public void setBatchSeqNo(String batchSeqNo) {
        this.batchSeqNo = batchSeqNo;
    }

    public String getSourceBillType() {
        return sourceBillType;
    }

    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public String getSourceEntryId() {
        return sourceEntryId;
    }

    public void setSourceEntryId(String sourceEntryId) {
        this.sourceEntryId = sourceEntryId;
    }

    public List<Long> getPayIdList() {
        return payIdList;
    }

    public void setPayIdList(List<Long> payIdList) {
        this.payIdList = payIdList;
    }

    public List<Long> getPayEntryIdList() {
        return payEntryIdList;
    }

    public void setPayEntryIdList(List<Long> payEntryIdList) {
        this.payEntryIdList = payEntryIdList;
    }

    public BigDecimal getApplyAmt() {
        return applyAmt;
    }

    public void setApplyAmt(BigDecimal applyAmt) {
        this.applyAmt = applyAmt;
    }

    public Long getApplyCurrencyId() {
        return applyCurrencyId;
    }

    public void setApplyCurrencyId(Long applyCurrencyId) {
        this.applyCurrencyId = applyCurrencyId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public BigDecimal getScheAmt() {
        return scheAmt;
    }

    public void setScheAmt(BigDecimal scheAmt) {
        this.scheAmt = scheAmt;
    }

    public BigDecimal getScheBalance() {
        return scheBalance;
    }

    public void setScheBalance(BigDecimal scheBalance) {
        this.scheBalance = scheBalance;
    }

    public BigDecimal getDraftBillAmt() {
        return draftBillAmt;
    }

    public void setDraftBillAmt(BigDecimal draftBillAmt) {
        this.draftBillAmt = draftBillAmt;
    }

    public List<Long> getDraftBillIds() {
        return draftBillIds;
    }

    public void setDraftBillIds(List<Long> draftBillIds) {
        this.draftBillIds = draftBillIds;
    }

    public Map<Long, BigDecimal> getDraftInfoMap() {
        return draftInfoMap;
    }

    public void setDraftInfoMap(Map<Long, BigDecimal> draftInfoMap) {
        this.draftInfoMap = draftInfoMap;
    }

    public Map<Long, Long> getDraftIdLogIdMap() {
        return draftIdLogIdMap;
    }

    public void setDraftIdLogIdMap(Map<Long, Long> draftIdLogIdMap) {
        this.draftIdLogIdMap = draftIdLogIdMap;
    }

    public Long getDraftPayAcctId() {
        return draftPayAcctId;
    }

    public void setDraftPayAcctId(Long draftPayAcctId) {
        this.draftPayAcctId = draftPayAcctId;
    }

    public String getDraftSettleType() {
        return draftSettleType;
    }

    public void setDraftSettleType(String draftSettleType) {
        this.draftSettleType = draftSettleType;
    }

    public Long getDraftSettleTypeId() {
        return draftSettleTypeId;
    }

    public void setDraftSettleTypeId(Long draftSettleTypeId) {
        this.draftSettleTypeId = draftSettleTypeId;
    }

    public String getDraftpaychannel() {
        return draftpaychannel;
    }

    public void setDraftpaychannel(String draftpaychannel) {
        this.draftpaychannel = draftpaychannel;
    }

    public Long getSettleTypeId() {
        return settleTypeId;
    }

    public void setSettleTypeId(Long settleTypeId) {
        this.settleTypeId = settleTypeId;
    }

    public Long getAcctBankId() {
        return acctBankId;
    }

    public void setAcctBankId(Long acctBankId) {
        this.acctBankId = acctBankId;
    }

    public Long getCashAcctId() {
        return cashAcctId;
    }

    public void setCashAcctId(Long cashAcctId) {
        this.cashAcctId = cashAcctId;
    }

    public String getPayChannel() {
        return payChannel;
    }

    public void setPayChannel(String payChannel) {
        this.payChannel = payChannel;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public String getInstitutionCode() {
        return institutionCode;
    }

    public void setInstitutionCode(String institutionCode) {
        this.institutionCode = institutionCode;
    }

    public String getInstitutionName() {
        return institutionName;
    }

    public void setInstitutionName(String institutionName) {
        this.institutionName = institutionName;
    }

    public Date getExpectDate() {
        return expectDate;
    }

    public void setExpectDate(Date expectDate) {
        this.expectDate = expectDate;
    }

    public Date getExpectPayDate() {
        return expectPayDate;
    }

    public void setExpectPayDate(Date expectPayDate) {
        this.expectPayDate = expectPayDate;
    }

    public String getTransferpost() {
        return transferpost;
    }

    public void setTransferpost(String transferpost) {
        this.transferpost = transferpost;
    }

    public Long getCrossTranTypeId() {
        return crossTranTypeId;
    }

    public void setCrossTranTypeId(Long crossTranTypeId) {
        this.crossTranTypeId = crossTranTypeId;
    }

    public Long getExratetableId() {
        return exratetableId;
    }

    public void setExratetableId(Long exratetableId) {
        this.exratetableId = exratetableId;
    }

    public BigDecimal getExchangerate() {
        return exchangerate;
    }

    public void setExchangerate(BigDecimal exchangerate) {
        this.exchangerate = exchangerate;
    }

    public String getQuotation() {
        return quotation;
    }

    public void setQuotation(String quotation) {
        this.quotation = quotation;
    }

    public Long getFundUsageId() {
        return fundUsageId;
    }

    public void setFundUsageId(Long fundUsageId) {
        this.fundUsageId = fundUsageId;
    }

    public Long getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(Long paymentType) {
        this.paymentType = paymentType;
    }

    public boolean getIsbilldibs() {
        return isbilldibs;
    }

    public void setIsbilldibs(boolean isbilldibs) {
        this.isbilldibs = isbilldibs;
    }

    public String getReceiveId() {
        return receiveId;
    }

    public void setReceiveId(String receiveId) {
        this.receiveId = receiveId;
    }

    public String getLcarrivalNo() {
        return lcarrivalNo;
    }

    public void setLcarrivalNo(String lcarrivalNo) {
        this.lcarrivalNo = lcarrivalNo;
    }

    public Map<String, Object> getSecondaryFields() {
        return secondaryFields;
    }

    public void setSecondaryFields(Map<String, Object> secondaryFields) {
        this.secondaryFields = secondaryFields;
    }

    public boolean isMergeFlag() {
        return mergeFlag;
    }

    public void setMergeFlag(boolean mergeFlag) {
        this.mergeFlag = mergeFlag;
    }

    public boolean isMixedPush() {
        return mixedPush;
    }

    public void setMixedPush(boolean mixedPush) {
        this.mixedPush = mixedPush;
    }

    public boolean isStatusConvert() {
        return statusConvert;
    }

    public void setStatusConvert(boolean statusConvert) {
        this.statusConvert = statusConvert;
    }

    /**
     * Whether the schedule pays an amount in funds.
     */
    public boolean hasFundAmt() {
        // Null and zero of any scale count as no fund amount: 0.00 gives false, 5.00 gives true,
        // and a negative amount such as -5.00 also gives true.
        return scheAmt != null && scheAmt.signum() != 0;
    }

    /**
     * Whether the schedule pays an amount in draft bills.
     */
    public boolean hasBillAmt() {
        // The same test on draftBillAmt; a schedule with 300 in funds and 200 in drafts answers
        // true to both methods.
        return draftBillAmt != null && draftBillAmt.signum() != 0;
    }
}
