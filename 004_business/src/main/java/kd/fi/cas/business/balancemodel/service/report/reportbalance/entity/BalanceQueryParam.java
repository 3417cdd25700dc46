/*
 * Carries one report query from ReportBalanceService to the report back ends; the constructor
 * stores its eleven values as given, with no checks, defaults or copies, so the id sets stay
 * shared with the caller. Only the two dates have setters, letting a reader move the date range
 * while everything else stays fixed.
 */
package kd.fi.cas.business.balancemodel.service.report.reportbalance.entity;

import java.util.Date;
import java.util.Set;

import kd.fi.cas.business.balancemodel.service.balance.BalanceQueryType;
import kd.fi.cas.enums.CategoryEnum;
import kd.fi.cas.enums.TimeTypeEnum;

/**
 * A balance report query: cash, bank or both, by date or by period, with the accounts,
 * currencies and orgs it covers.
 */
public class BalanceQueryParam {
    private CategoryEnum balanceType;
    private TimeTypeEnum timeType;
    /**
     * Null when the report's code matched no BalanceQueryType.
     */
    private BalanceQueryType balanceQueryType;
    private Date startDate;
    private Date endDate;
    /**
     * Boxed, so null when the query gives no period.
     */
    private Long periodFrom;
    private Long periodTo;
    /**
     * Cash and bank accounts are kept apart, matching the two account sources the report joins.
     */
    private Set<Long> cashAcctIds;
    private Set<Long> bankAcctIds;
    private Set<Long> currencyIds;
    /**
     * Like the other sets, stored by reference and possibly null.
     */
    private Set<Long> orgIds;

    public BalanceQueryParam(CategoryEnum balanceType, TimeTypeEnum timeType, BalanceQueryType balanceQueryType,
            Date startDate, Date endDate, Long periodFrom, Long periodTo, Set<Long> cashAcctIds,
            Set<Long> bankAcctIds, Set<Long> currencyIds, Set<Long> orgIds) {
        this.balanceType = balanceType;
        this.timeType = timeType;
        this.balanceQueryType = balanceQueryType;
        this.startDate = startDate;
        this.endDate = endDate;
        this.periodFrom = periodFrom;
        this.periodTo = periodTo;
        this.cashAcctIds = cashAcctIds;
        this.bankAcctIds = bankAcctIds;
        this.currencyIds = currencyIds;
        this.orgIds = orgIds;
    }

    public CategoryEnum getBalanceType() {
        return balanceType;
    }

    public TimeTypeEnum getTimeType() {
        return timeType;
    }

    public BalanceQueryType getBalanceQueryType() {
        return balanceQueryType;
    }

    public Date getStartDate() {
        return startDate;
    }

    /**
     * Replaces the start of the range in place; anyone holding this param sees the change.
     */
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Long getPeriodFrom() {
        return periodFrom;
    }

    public Long getPeriodTo() {
        return periodTo;
    }

    public Set<Long> getCashAcctIds() {
        return cashAcctIds;
    }

    public Set<Long> getBankAcctIds() {
        return bankAcctIds;
    }

    public Set<Long> getCurrencyIds() {
        return currencyIds;
    }

    public Set<Long> getOrgIds() {
        return orgIds;
    }
}
