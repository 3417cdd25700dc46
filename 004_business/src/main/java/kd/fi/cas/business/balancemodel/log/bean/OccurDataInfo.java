/*
 * A mutable record with one getter and one setter per field and no logic;
 * BalanceModelLogUtil.buildDataInfo fills every field except type in one call. The two amounts
 * start at zero so sums can begin without null checks, yet the setters store whatever they get,
 * null included.
 */
package kd.fi.cas.business.balancemodel.log.bean;

import java.math.BigDecimal;
import java.util.Date;

import kd.fi.cas.business.balancemodel.log.enums.BalanceType;

/**
 * The debit and credit of one bill (or their sum over several) for one org, account and currency
 * in a date range, with the number of bills counted.
 */
public class OccurDataInfo {
    /**
     * Boxed ids: null until set, while records from buildDataInfo always carry an id because it
     * takes primitive longs.
     */
    private Long billid;
    private String billno;
    private Long orgid;
    private Long acctid;
    private Long currencyid;
    private BigDecimal debitamount = BigDecimal.ZERO;
    private BigDecimal creditamount = BigDecimal.ZERO;
    private Date bookdate;
    /**
     * False unless set; buildDataInfo copies its isAdd flag here.
     */
    private boolean add;
    /**
     * The range the record covers, kept apart from bookdate, the single date of one bill.
     */
    private Date startDate;
    private Date endDate;
    /**
     * Number of bills behind the amounts; 0 until set.
     */
    private int count;
    /**
     * Not a parameter of buildDataInfo, so null unless set separately.
     */
    private BalanceType type;

    public Long getBillid() {
        return billid;
    }

    public void setBillid(Long billid) {
        this.billid = billid;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public Long getOrgid() {
        return orgid;
    }

    public void setOrgid(Long orgid) {
        this.orgid = orgid;
    }

    public Long getAcctid() {
        return acctid;
    }

    public void setAcctid(Long acctid) {
        this.acctid = acctid;
    }

    public Long getCurrencyid() {
        return currencyid;
    }

    public void setCurrencyid(Long currencyid) {
        this.currencyid = currencyid;
    }

    public BigDecimal getDebitamount() {
        return debitamount;
    }

    public void setDebitamount(BigDecimal debitamount) {
        this.debitamount = debitamount;
    }

    public BigDecimal getCreditamount() {
        return creditamount;
    }

    public void setCreditamount(BigDecimal creditamount) {
        this.creditamount = creditamount;
    }

    public Date getBookdate() {
        return bookdate;
    }

    public void setBookdate(Date bookdate) {
        this.bookdate = bookdate;
    }

    public boolean isAdd() {
        return add;
    }

    public void setAdd(boolean add) {
        this.add = add;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public BalanceType getType() {
        return type;
    }

    public void setType(BalanceType type) {
        this.type = type;
    }
}
