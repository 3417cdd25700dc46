/*
 * Holds one period's balance for an org, account and currency as plain mutable fields, with
 * equality based on the start date alone. PersistBalanceData keys and saves balances by these
 * fields and gathers their log ids. CalculateBalance merges an incoming balance into the stored
 * one of the same period, so the meaning of some fields, such as monthBalance, depends on which
 * side a balance is on.
 */
package kd.fi.cas.business.balancemodel.calculate.dto;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;
import java.util.Set;

/**
 * One period's balance of one org, account and currency: opening and closing amounts, the
 * period's pay and revenue, and the yearly figures. Two balances are the same period when their
 * start dates are equal, which is how BalanceData finds a period by its date.
 */
public class Balance {
    /**
     * Stored row id; null or 0 means the balance has no row yet, and PersistBalanceData.flush sets
     * it after saving.
     */
    private Long id;
    /**
     * Name of the balance entity the row is saved to; BalanceUtil.isCash on this name picks cash
     * or bank accounts.
     */
    private String balanceTableName;
    private String balanceKey;
    private Long orgId;
    /**
     * Display name, copied from the stored balance when CalculateBalance updates a period.
     */
    private String orgName;
    private Long accountId;
    private Long currencyId;
    private String currencyName;
    /**
     * Opening amount of the period.
     */
    private BigDecimal monthStart;
    /**
     * Closing amount of a stored balance. On an incoming non-reset balance, CalculateBalance reads
     * it as the movement to add: a stored closing of 500 plus 120 gives 620.
     */
    private BigDecimal monthBalance;
    /**
     * Start of the period, and the only field that equals and hashCode use.
     */
    private Date startDate;
    private Date endDate;
    private int year;
    private int month;
    private BigDecimal payAmount;
    private BigDecimal revenueAmount;
    /**
     * Number of movements; null counts as 0 when it is summed or saved.
     */
    private Integer stroke;
    /**
     * True when the balance is an opening set for its period; CalculateBalance then keeps the
     * stored period movements on top of the new opening instead of adding a movement.
     */
    private boolean reset;
    /**
     * Copied from the stored balance on a non-reset update; PersistBalanceData does not write it.
     */
    private boolean state;
    private BigDecimal yearStart;
    private BigDecimal yearBalance;
    private BigDecimal yearPayAmount;
    private BigDecimal yearRecAmount;
    /**
     * Yearly debit, which together with yearCredit the CalculateBalance class comment names as the
     * source of a reset balance's yearly figures.
     */
    private BigDecimal yearDebit;
    private BigDecimal yearCredit;
    /**
     * Log rows the balance came from; may be null, and PersistBalanceData marks them done when it
     * flushes.
     */
    private Set<Long> balanceLogIds;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBalanceTableName() {
        return balanceTableName;
    }

    public void setBalanceTableName(String balanceTableName) {
        this.balanceTableName = balanceTableName;
    }

    public String getBalanceKey() {
        return balanceKey;
    }

    public void setBalanceKey(String balanceKey) {
        this.balanceKey = balanceKey;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }

    public BigDecimal getMonthStart() {
        return monthStart;
    }

    public void setMonthStart(BigDecimal monthStart) {
        this.monthStart = monthStart;
    }

    public BigDecimal getMonthBalance() {
        return monthBalance;
    }

    public void setMonthBalance(BigDecimal monthBalance) {
        this.monthBalance = monthBalance;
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

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public BigDecimal getPayAmount() {
        return payAmount;
    }

    public void setPayAmount(BigDecimal payAmount) {
        this.payAmount = payAmount;
    }

    public BigDecimal getRevenueAmount() {
        return revenueAmount;
    }

    public void setRevenueAmount(BigDecimal revenueAmount) {
        this.revenueAmount = revenueAmount;
    }

    public Integer getStroke() {
        return stroke;
    }

    public void setStroke(Integer stroke) {
        this.stroke = stroke;
    }

    public boolean isReset() {
        return reset;
    }

    public void setReset(boolean reset) {
        this.reset = reset;
    }

    public boolean isState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
    }

    public BigDecimal getYearStart() {
        return yearStart;
    }

    public void setYearStart(BigDecimal yearStart) {
        this.yearStart = yearStart;
    }

    public BigDecimal getYearBalance() {
        return yearBalance;
    }

    public void setYearBalance(BigDecimal yearBalance) {
        this.yearBalance = yearBalance;
    }

    public BigDecimal getYearPayAmount() {
        return yearPayAmount;
    }

    public void setYearPayAmount(BigDecimal yearPayAmount) {
        this.yearPayAmount = yearPayAmount;
    }

    public BigDecimal getYearRecAmount() {
        return yearRecAmount;
    }

    public void setYearRecAmount(BigDecimal yearRecAmount) {
        this.yearRecAmount = yearRecAmount;
    }

    public BigDecimal getYearDebit() {
        return yearDebit;
    }

    public void setYearDebit(BigDecimal yearDebit) {
        this.yearDebit = yearDebit;
    }

    public BigDecimal getYearCredit() {
        return yearCredit;
    }

    public void setYearCredit(BigDecimal yearCredit) {
        this.yearCredit = yearCredit;
    }

    public Set<Long> getBalanceLogIds() {
        return balanceLogIds;
    }

    public void setBalanceLogIds(Set<Long> balanceLogIds) {
        this.balanceLogIds = balanceLogIds;
    }

    /**
     * Org, account and currency are ignored, so any two balances whose start dates carry the same
     * millisecond value are equal. In a list that mixes keys, the same period of different
     * accounts would be found as one; ResponseBalance holds a single org, account and currency.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Balance)) {
            return false;
        }
        Date other = ((Balance) o).startDate;
        // Two null start dates are equal; a null and a non-null start date are not.
        return startDate == null ? other == null : other != null && startDate.getTime() == other.getTime();
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(startDate == null ? null : startDate.getTime());
    }
}
