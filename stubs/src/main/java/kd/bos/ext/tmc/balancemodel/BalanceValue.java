// Stand-in for the host platform: BalanceValue (the balance of an org, account and currency in a period: opening, income, payments and yearly figures).
package kd.bos.ext.tmc.balancemodel;

public class BalanceValue {
    private Long orgId;
    private String type;
    private Long accountId;
    private Long currencyId;
    private java.util.Date startDate;
    private java.math.BigDecimal monthStart;
    private java.math.BigDecimal revenueAmount;
    private java.math.BigDecimal payAmount;
    private Long periodId;
    private String periodName;
    private java.math.BigDecimal yearStart;
    private java.math.BigDecimal yearRecAmount;
    private java.math.BigDecimal yearPayAmount;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    public java.util.Date getStartDate() {
        return startDate;
    }

    public void setStartDate(java.util.Date startDate) {
        this.startDate = startDate;
    }

    public java.math.BigDecimal getMonthStart() {
        return monthStart;
    }

    public void setMonthStart(java.math.BigDecimal monthStart) {
        this.monthStart = monthStart;
    }

    public java.math.BigDecimal getRevenueAmount() {
        return revenueAmount;
    }

    public void setRevenueAmount(java.math.BigDecimal revenueAmount) {
        this.revenueAmount = revenueAmount;
    }

    public java.math.BigDecimal getPayAmount() {
        return payAmount;
    }

    public void setPayAmount(java.math.BigDecimal payAmount) {
        this.payAmount = payAmount;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public String getPeriodName() {
        return periodName;
    }

    public void setPeriodName(String periodName) {
        this.periodName = periodName;
    }

    public java.math.BigDecimal getYearStart() {
        return yearStart;
    }

    public void setYearStart(java.math.BigDecimal yearStart) {
        this.yearStart = yearStart;
    }

    public java.math.BigDecimal getYearRecAmount() {
        return yearRecAmount;
    }

    public void setYearRecAmount(java.math.BigDecimal yearRecAmount) {
        this.yearRecAmount = yearRecAmount;
    }

    public java.math.BigDecimal getYearPayAmount() {
        return yearPayAmount;
    }

    public void setYearPayAmount(java.math.BigDecimal yearPayAmount) {
        this.yearPayAmount = yearPayAmount;
    }
}
