/*
 * Flattens a payment-type bill into one serializable record of refund details: bill id and number,
 * payer account, currency id, amount, payee, payee account, description, usage and bill types.
 * Besides the plain field-by-field constructor, the constructors read these values from
 * DynamicObject property paths and pick the paths by bill kind. One constructor handles pay bills
 * and transfer handling bills, chosen by an entity-type string. Two handle agent-pay bills, either
 * from a bill plus one entry row or from a single object that carries the entry fields itself. In
 * the reading constructors, targetBillType and billType always get the same literal.
 */
package kd.fi.cas.pojo;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.helper.AgentPayBillHelper;

public class ReceiptRefund implements Serializable {
    private long id;
    private String targetBillType;
    private String billNo;
    private String payerAccountBank;
    private long currency;
    private BigDecimal paymentAmt;
    private String payee;
    private String payeeBankNum;
    private String description;
    private String usage;
    private String sourceBillType;
    private String billType;
    /**
     * Boxed so that records not tied to an entry row can hold null; among the constructors, only
     * the two agent-pay ones fill it.
     */
    private Long entryid;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTargetBillType() {
        return targetBillType;
    }

    public void setTargetBillType(String targetBillType) {
        this.targetBillType = targetBillType;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getPayerAccountBank() {
        return payerAccountBank;
    }

    public void setPayerAccountBank(String payerAccountBank) {
        this.payerAccountBank = payerAccountBank;
    }

    public long getCurrency() {
        return currency;
    }

    public void setCurrency(long currency) {
        this.currency = currency;
    }

    public BigDecimal getPaymentAmt() {
        return paymentAmt;
    }

    public void setPaymentAmt(BigDecimal paymentAmt) {
        this.paymentAmt = paymentAmt;
    }

    public String getPayee() {
        return payee;
    }

    public void setPayee(String payee) {
        this.payee = payee;
    }

    public String getPayeeBankNum() {
        return payeeBankNum;
    }

    public void setPayeeBankNum(String payeeBankNum) {
        this.payeeBankNum = payeeBankNum;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUsage() {
        return usage;
    }

    public void setUsage(String usage) {
        this.usage = usage;
    }

    public String getSourceBillType() {
        return sourceBillType;
    }

    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public Long getEntryid() {
        return entryid;
    }

    public void setEntryid(Long entryid) {
        this.entryid = entryid;
    }

    /**
     * Sets every field except entryid, which stays null; call setEntryid when the record refers to
     * one entry row.
     */
    public ReceiptRefund(long id, String targetBillType, String billNo, String payerAccountBank, long currency, BigDecimal paymentAmt, String payee, String payeeBankNum, String description, String usage, String sourceBillType, String billType) {
        this.id = id;
        this.targetBillType = targetBillType;
        this.billNo = billNo;
        this.payerAccountBank = payerAccountBank;
        this.currency = currency;
        this.paymentAmt = paymentAmt;
        this.payee = payee;
        this.payeeBankNum = payeeBankNum;
        this.description = description;
        this.usage = usage;
        this.sourceBillType = sourceBillType;
        this.billType = billType;
    }

    /**
     * Chooses property paths by entityType: for "cas_paybill" the payer account is
     * payeracctbank.bankaccountnumber and the amount is dpamt in dpcurrency, and for
     * "ifm_transhandlebill" the account is payeracctbank.number and the amount is actpayamt in
     * currency. Any other entityType, including null, matches neither branch and leaves every
     * field at its default: id and currency 0, and the rest null.
     */
    public ReceiptRefund(DynamicObject payBillOrIfmTransBill,String entityType) {
        if ("cas_paybill".equals(entityType) ) {
            this.id = payBillOrIfmTransBill.getLong("id");
            this.targetBillType = "cas_paybill";
            this.billNo = payBillOrIfmTransBill.getString("billno");
            this.payerAccountBank = payBillOrIfmTransBill.getString("payeracctbank.bankaccountnumber");
            this.currency = payBillOrIfmTransBill.getLong("dpcurrency.id");
            this.paymentAmt = payBillOrIfmTransBill.getBigDecimal("dpamt");
            this.payee = payBillOrIfmTransBill.getString("payeename");
            this.payeeBankNum = payBillOrIfmTransBill.getString("payeebanknum");
            this.description = payBillOrIfmTransBill.getString("description");
            this.usage = payBillOrIfmTransBill.getString("usage");
            this.sourceBillType = payBillOrIfmTransBill.getString("sourcebilltype");
            this.billType = "cas_paybill";
        }else  if ("ifm_transhandlebill".equals(entityType) ) {
            this.id = payBillOrIfmTransBill.getLong("id");
            this.targetBillType = "ifm_transhandlebill";
            this.billNo = payBillOrIfmTransBill.getString("billno");
            this.payerAccountBank = payBillOrIfmTransBill.getString("payeracctbank.number");
            this.currency = payBillOrIfmTransBill.getLong("currency.id");
            this.paymentAmt = payBillOrIfmTransBill.getBigDecimal("actpayamt");
            this.payee = payBillOrIfmTransBill.getString("payeename");
            this.payeeBankNum = payBillOrIfmTransBill.getString("payeebanknum");
            this.description = payBillOrIfmTransBill.getString("description");
            this.usage = payBillOrIfmTransBill.getString("usage");
            this.sourceBillType = payBillOrIfmTransBill.getString("sourcebilltype");
            this.billType = "ifm_transhandlebill";
        }
    }

    /**
     * Builds one record per agent-pay entry row: header values come from agentBill, while payee,
     * payee account, usage and entryid come from agentEntry. Two entry rows of one bill thus give
     * two records with the same id but different entryid.
     */
    public ReceiptRefund(DynamicObject agentBill,DynamicObject agentEntry) {
        this.id = agentBill.getLong("id");
        this.targetBillType = "cas_agentpaybill";
        this.billNo = agentBill.getString("billno");
        this.payerAccountBank = agentBill.getString("payeracctbank.bankaccountnumber");
        this.currency = agentBill.getLong("currency.id");
        // The stored amount is an encoded string that AgentPayBillHelper.decodeAmount turns into a
        // BigDecimal; decoding happens before the encryption flag is checked, so the call runs
        // even when its result is then dropped.
        BigDecimal payAmt = AgentPayBillHelper.decodeAmount(agentEntry.getString("entry.e_encryptamount"));
        // When isencryption is true, paymentAmt ends up null, so readers of getPaymentAmt must
        // allow null for agent-pay records.
        if (agentBill.getBoolean("isencryption")) {
            // 加密单据不返回金额
            payAmt = null;
        }
        this.paymentAmt = payAmt;
        this.payee = agentEntry.getString("entry.payeename");
        this.payeeBankNum = agentEntry.getString("entry.payeeacctbank");
        this.description = agentBill.getString("description");
        this.usage = agentEntry.getString("entry.e_remark");
        this.sourceBillType = agentBill.getString("sourcebilltype");
        this.billType = "cas_agentpaybill";

        this.entryid = agentEntry.getLong("entry.id");

    }
    /**
     * Same mapping as the two-object form, but every entry.* path, including entry.id for entryid,
     * is read from agentBill itself, so the object passed in must already carry one entry row's
     * fields alongside the header.
     */
    public ReceiptRefund(DynamicObject agentBill) {
        this.id = agentBill.getLong("id");
        this.targetBillType = "cas_agentpaybill";
        this.billNo = agentBill.getString("billno");
        this.payerAccountBank = agentBill.getString("payeracctbank.bankaccountnumber");
        this.currency = agentBill.getLong("currency.id");
        BigDecimal payAmt = AgentPayBillHelper.decodeAmount(agentBill.getString("entry.e_encryptamount"));
        if (agentBill.getBoolean("isencryption")) {
            // 加密单据不返回金额
            payAmt = null;
        }
        this.paymentAmt = payAmt;
        this.payee = agentBill.getString("entry.payeename");
        this.payeeBankNum = agentBill.getString("entry.payeeacctbank");
        this.description = agentBill.getString("description");
        this.usage = agentBill.getString("entry.e_remark");
        this.sourceBillType = agentBill.getString("sourcebilltype");
        this.billType = "cas_agentpaybill";

        this.entryid = agentBill.getLong("entry.id");

    }

    /**
     * Leaves id and currency at 0 and every other field null; the fields are then filled through
     * the setters.
     */
    public ReceiptRefund() {
    }

}
