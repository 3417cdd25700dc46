/*
 * Mutable carrier of one balance request, filled through setters and read through getters. Nothing
 * is checked, and nothing is defaulted beyond Java's own defaults: unset sets, dates and maps are
 * null, flags are false and month is 0. The collection setters keep the caller's own instances, so
 * later changes by the caller show through the request.
 */
package kd.fi.cas.business.balancemodel.calculate.dto;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A balance request: the orgs, accounts and currencies, the date range and the balance type
 * (a BalanceType value), and how to compute it.
 */
public class RequestBalanceParameter {
    /**
     * Ids of the orgs requested; accountIds and currencyIds below hold the accounts and currencies
     * the same way.
     */
    private Set<Long> orgIds;
    private Set<Long> accountIds;
    private Set<Long> currencyIds;
    /**
     * Start of the request's date range, stored as given; nothing here checks that startDate is
     * not after endDate.
     */
    private Date startDate;
    private Date endDate;
    /**
     * Balance type as a string, a BalanceType value according to the class comment;
     * ICalculateBalanceDao.balanceData4Daily takes this request together with a separate type
     * argument.
     */
    private String type;
    private int month;
    /**
     * Flag that, with the three below it, chooses how the balance is computed; each stays false
     * until set.
     */
    private boolean oldBalance;
    private boolean queryByPeriod;
    private boolean reset;
    private boolean recomputeCurrent;
    /**
     * A flag for each string key; null until set.
     */
    private Map<String, Boolean> resetJournals;
    /**
     * DynamicObjects keyed by id; null until set.
     */
    private Map<Long, DynamicObject> startInitState;

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public Set<Long> getAccountIds() {
        return accountIds;
    }

    public void setAccountIds(Set<Long> accountIds) {
        this.accountIds = accountIds;
    }

    public Set<Long> getCurrencyIds() {
        return currencyIds;
    }

    public void setCurrencyIds(Set<Long> currencyIds) {
        this.currencyIds = currencyIds;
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

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public boolean isOldBalance() {
        return oldBalance;
    }

    public void setOldBalance(boolean oldBalance) {
        this.oldBalance = oldBalance;
    }

    public boolean isQueryByPeriod() {
        return queryByPeriod;
    }

    public void setQueryByPeriod(boolean queryByPeriod) {
        this.queryByPeriod = queryByPeriod;
    }

    public boolean isReset() {
        return reset;
    }

    public void setReset(boolean reset) {
        this.reset = reset;
    }

    /**
     * Named with get rather than is, unlike the other flag getters, so callers must use
     * getRecomputeCurrent.
     */
    public boolean getRecomputeCurrent() {
        return recomputeCurrent;
    }

    public void setRecomputeCurrent(boolean recomputeCurrent) {
        this.recomputeCurrent = recomputeCurrent;
    }

    public Map<String, Boolean> getResetJournals() {
        return resetJournals;
    }

    public void setResetJournals(Map<String, Boolean> resetJournals) {
        this.resetJournals = resetJournals;
    }

    public Map<Long, DynamicObject> getStartInitState() {
        return startInitState;
    }

    public void setStartInitState(Map<Long, DynamicObject> startInitState) {
        this.startInitState = startInitState;
    }
}
