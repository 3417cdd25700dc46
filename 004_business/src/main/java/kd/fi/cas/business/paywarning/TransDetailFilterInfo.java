/*
 * Mutable, serializable holder of query conditions: a date range, a payee and two bank numbers, a
 * settle type, an amount and a usage text. Nothing is checked or defaulted, so any unset condition
 * reads as null.
 */
package kd.fi.cas.business.paywarning;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * 付款预警：查询银行交易明细的条件
 */
public class TransDetailFilterInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The bean does not check that beginDate is before endDate; a reversed range passes through as
     * given.
     */
    private Date beginDate;
    private Date endDate;
    private String payee;
    private String payeeBankNum;
    private String payerBankNum;
    private String settletype;
    /**
     * payAmt keeps the caller's BigDecimal with its scale.
     */
    private BigDecimal payAmt;
    private String usage;

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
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

    public String getPayerBankNum() {
        return payerBankNum;
    }

    public void setPayerBankNum(String payerBankNum) {
        this.payerBankNum = payerBankNum;
    }

    /**
     * settletype can be set but this class gives no getter for it.
     */
    public void setSettletype(String settletype) {
        this.settletype = settletype;
    }

    public BigDecimal getPayAmt() {
        return payAmt;
    }

    public void setPayAmt(BigDecimal payAmt) {
        this.payAmt = payAmt;
    }

    public String getUsage() {
        return usage;
    }

    public void setUsage(String usage) {
        this.usage = usage;
    }
}
