/*
 * Serializable bean for one bank-enterprise payment bill: the bill's ids, the paying company,
 * account, bank and currency, the totals, four flags and the list of PayDetail lines. The
 * accessors only read and write fields, so the totals are whatever a caller sets. They are never
 * computed from the lines.
 */
package kd.fi.cas.business.ebservice.bean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

/**
 * 银企支付信息：一张付款单(或代发单)的付款方与各收款明细
 */
public class PayInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The numeric bill id; billNo below is its text number and is kept as a separate value.
     */
    private Long billId;
    private String billNo;
    private String billType;
    private Long companyId;
    private Long payAcctId;
    private Long payBankId;
    private Long payCurrencyId;
    /**
     * Both totals are set independently of payDetails, and no code here checks them against the
     * sum of the lines.
     */
    private BigDecimal totalPayAmt;
    private BigDecimal totalLocalAmt;
    /**
     * The four flags are primitive booleans, so they start as false, and their getters are named
     * getX rather than isX.
     */
    private boolean personalPay;
    private boolean encryption;
    private boolean overseaPay;
    private boolean agencyPersonPay;
    private String recEmail;
    /**
     * Stored and returned by reference, so a change made through the getter's list shows up in
     * this object; it is null until it is set.
     */
    private List<PayDetail> payDetails;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public Long getPayAcctId() {
        return payAcctId;
    }

    public void setPayAcctId(Long payAcctId) {
        this.payAcctId = payAcctId;
    }

    public Long getPayBankId() {
        return payBankId;
    }

    public void setPayBankId(Long payBankId) {
        this.payBankId = payBankId;
    }

    public Long getPayCurrencyId() {
        return payCurrencyId;
    }

    public void setPayCurrencyId(Long payCurrencyId) {
        this.payCurrencyId = payCurrencyId;
    }

    public BigDecimal getTotalPayAmt() {
        return totalPayAmt;
    }

    public void setTotalPayAmt(BigDecimal totalPayAmt) {
        this.totalPayAmt = totalPayAmt;
    }

    public BigDecimal getTotalLocalAmt() {
        return totalLocalAmt;
    }

    public void setTotalLocalAmt(BigDecimal totalLocalAmt) {
        this.totalLocalAmt = totalLocalAmt;
    }

    public boolean getPersonalPay() {
        return personalPay;
    }

    public void setPersonalPay(boolean personalPay) {
        this.personalPay = personalPay;
    }

    public boolean getEncryption() {
        return encryption;
    }

    public void setEncryption(boolean encryption) {
        this.encryption = encryption;
    }

    public boolean getOverseaPay() {
        return overseaPay;
    }

    public void setOverseaPay(boolean overseaPay) {
        this.overseaPay = overseaPay;
    }

    public boolean getAgencyPersonPay() {
        return agencyPersonPay;
    }

    public void setAgencyPersonPay(boolean agencyPersonPay) {
        this.agencyPersonPay = agencyPersonPay;
    }

    public String getRecEmail() {
        return recEmail;
    }

    public void setRecEmail(String recEmail) {
        this.recEmail = recEmail;
    }

    public List<PayDetail> getPayDetails() {
        return payDetails;
    }

    public void setPayDetails(List<PayDetail> payDetails) {
        this.payDetails = payDetails;
    }
}
