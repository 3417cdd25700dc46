/*
 * A plain data holder with one getter and one setter per field and no logic; nothing is checked or
 * defaulted, so every field is null until set.
 */
package kd.fi.cas.business.balancemodel.calculate.dto;

import java.util.Date;

/**
 * One row of a balance answer: the org, account, currency and period dates with the period's
 * balance.
 */
public class ResponseBalances {
    private Long orgId;
    private Long accountId;
    private Long currencyId;
    /**
     * The setters store the Date objects as passed, so a caller that changes a Date afterwards
     * changes this row too.
     */
    private Date startDate;
    private Date endDate;
    private String type;
    /**
     * The full period balance this row reports, kept as one Balance object rather than spread over
     * fields.
     */
    private Balance balance;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Balance getBalance() {
        return balance;
    }

    public void setBalance(Balance balance) {
        this.balance = balance;
    }
}
