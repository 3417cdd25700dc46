/*
 * Serializable bean for one payee line of a bank-enterprise payment: whom and where to pay, how
 * much, and the routing, fee, cheque, proxy-account and cross-border details. PayInfo holds a list
 * of these in payDetails. Every field is an object or string reference with a plain accessor pair,
 * so any field may be null and nothing is validated.
 */
package kd.fi.cas.business.ebservice.bean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * 银企支付信息：一笔收款明细(收款人、收款账户、金额及跨境支付信息)
 */
public class PayDetail implements Serializable {

    /**
     * Set explicitly, so adding a field does not by itself change the class's serialized identity;
     * a field missing from older serialized data reads back as null.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Held as text here, whereas SyncStatusDetail carries a Long payBillEntryId, so a caller that
     * pairs the two has to convert.
     */
    private String entryId;
    private String recName;
    private String recBankAcct;
    private String recBankName;
    private String recBankNum;
    /**
     * The amount of this line only; PayInfo keeps its own totals, and nothing in either class sums
     * these amounts into them.
     */
    private BigDecimal recAmount;
    /**
     * Separate from PayInfo's own recEmail, and nothing copies one into the other.
     */
    private String recEmail;
    private String remark;
    /**
     * Province and city are free text, while country below is held as a Long.
     */
    private String province;
    private String city;
    private Long country;
    /**
     * The setter stores the caller's Date reference and the getter returns that same mutable
     * object.
     */
    private Date expectDate;
    private String useCN;
    private String feePayer;
    /**
     * A Long, unlike the text feePayer beside it.
     */
    private Long feeCurrency;
    private String payMethod;
    private String recSwiftCode;
    private String serviceLevel;
    /**
     * A BigDecimal, so its scale is kept exactly as set.
     */
    private BigDecimal agreeRate;
    private String contractNo;
    private String sendWay;
    private String checkType;
    private String checkUsage;
    private String settlementMethod;
    private String mobile;
    /**
     * Seven proxy-prefixed fields follow; all of them are plain strings and none are checked
     * against the rec-prefixed fields.
     */
    private String proxyAcctNo;
    private String proxyAcctName;
    private String proxyBankCountry;
    private String proxyBankArea;
    private String proxySwiftCode;
    private String proxyBankName;
    private String proxyBankAddress;
    private String recBankAddress;
    private String recRoutingNum;
    private String payerFeeAcctNo;
    private String transRemarks;

    /**
     * Every accessor from here on reads or writes its field directly, with no copying, defaulting
     * or validation.
     */
    public String getEntryId() {
        return entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    public String getRecName() {
        return recName;
    }

    public void setRecName(String recName) {
        this.recName = recName;
    }

    public String getRecBankAcct() {
        return recBankAcct;
    }

    public void setRecBankAcct(String recBankAcct) {
        this.recBankAcct = recBankAcct;
    }

    public String getRecBankName() {
        return recBankName;
    }

    public void setRecBankName(String recBankName) {
        this.recBankName = recBankName;
    }

    public String getRecBankNum() {
        return recBankNum;
    }

    public void setRecBankNum(String recBankNum) {
        this.recBankNum = recBankNum;
    }

    public BigDecimal getRecAmount() {
        return recAmount;
    }

    public void setRecAmount(BigDecimal recAmount) {
        this.recAmount = recAmount;
    }

    public String getRecEmail() {
        return recEmail;
    }

    public void setRecEmail(String recEmail) {
        this.recEmail = recEmail;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public Long getCountry() {
        return country;
    }

    public void setCountry(Long country) {
        this.country = country;
    }

    public Date getExpectDate() {
        return expectDate;
    }

    public void setExpectDate(Date expectDate) {
        this.expectDate = expectDate;
    }

    public String getUseCN() {
        return useCN;
    }

    public void setUseCN(String useCN) {
        this.useCN = useCN;
    }

    public String getFeePayer() {
        return feePayer;
    }

    public void setFeePayer(String feePayer) {
        this.feePayer = feePayer;
    }

    public Long getFeeCurrency() {
        return feeCurrency;
    }

    public void setFeeCurrency(Long feeCurrency) {
        this.feeCurrency = feeCurrency;
    }

    public String getPayMethod() {
        return payMethod;
    }

    public void setPayMethod(String payMethod) {
        this.payMethod = payMethod;
    }

    public String getRecSwiftCode() {
        return recSwiftCode;
    }

    public void setRecSwiftCode(String recSwiftCode) {
        this.recSwiftCode = recSwiftCode;
    }

    public String getServiceLevel() {
        return serviceLevel;
    }

    public void setServiceLevel(String serviceLevel) {
        this.serviceLevel = serviceLevel;
    }

    public BigDecimal getAgreeRate() {
        return agreeRate;
    }

    public void setAgreeRate(BigDecimal agreeRate) {
        this.agreeRate = agreeRate;
    }

    public String getContractNo() {
        return contractNo;
    }

    public void setContractNo(String contractNo) {
        this.contractNo = contractNo;
    }

    public String getSendWay() {
        return sendWay;
    }

    public void setSendWay(String sendWay) {
        this.sendWay = sendWay;
    }

    public String getCheckType() {
        return checkType;
    }

    public void setCheckType(String checkType) {
        this.checkType = checkType;
    }

    public String getCheckUsage() {
        return checkUsage;
    }

    public void setCheckUsage(String checkUsage) {
        this.checkUsage = checkUsage;
    }

    public String getSettlementMethod() {
        return settlementMethod;
    }

    public void setSettlementMethod(String settlementMethod) {
        this.settlementMethod = settlementMethod;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getProxyAcctNo() {
        return proxyAcctNo;
    }

    public void setProxyAcctNo(String proxyAcctNo) {
        this.proxyAcctNo = proxyAcctNo;
    }

    public String getProxyAcctName() {
        return proxyAcctName;
    }

    public void setProxyAcctName(String proxyAcctName) {
        this.proxyAcctName = proxyAcctName;
    }

    public String getProxyBankCountry() {
        return proxyBankCountry;
    }

    public void setProxyBankCountry(String proxyBankCountry) {
        this.proxyBankCountry = proxyBankCountry;
    }

    public String getProxyBankArea() {
        return proxyBankArea;
    }

    public void setProxyBankArea(String proxyBankArea) {
        this.proxyBankArea = proxyBankArea;
    }

    public String getProxySwiftCode() {
        return proxySwiftCode;
    }

    public void setProxySwiftCode(String proxySwiftCode) {
        this.proxySwiftCode = proxySwiftCode;
    }

    public String getProxyBankName() {
        return proxyBankName;
    }

    public void setProxyBankName(String proxyBankName) {
        this.proxyBankName = proxyBankName;
    }

    public String getProxyBankAddress() {
        return proxyBankAddress;
    }

    public void setProxyBankAddress(String proxyBankAddress) {
        this.proxyBankAddress = proxyBankAddress;
    }

    public String getRecBankAddress() {
        return recBankAddress;
    }

    public void setRecBankAddress(String recBankAddress) {
        this.recBankAddress = recBankAddress;
    }

    public String getRecRoutingNum() {
        return recRoutingNum;
    }

    public void setRecRoutingNum(String recRoutingNum) {
        this.recRoutingNum = recRoutingNum;
    }

    public String getPayerFeeAcctNo() {
        return payerFeeAcctNo;
    }

    public void setPayerFeeAcctNo(String payerFeeAcctNo) {
        this.payerFeeAcctNo = payerFeeAcctNo;
    }

    public String getTransRemarks() {
        return transRemarks;
    }

    public void setTransRemarks(String transRemarks) {
        this.transRemarks = transRemarks;
    }
}
