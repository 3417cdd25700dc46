/*
 * Holds the conditions of a capital report query in fields, each read back through a getter
 * exactly as set, with no checks or logic between them. Collections and DynamicObjects are kept as
 * the references passed in, so a later change to a caller's collection shows through the getter.
 * Fields never set stay at Java defaults: null for objects, 0 for the int codes and false for the
 * flags.
 */
package kd.fi.cas.report;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * The conditions of a capital report query, read from the report's filter: orgs, accounts, banks,
 * currencies, the date or period range, the statistics currency and unit.
 */
public class CapitalSumParam {
    /**
     * The org type the accounts are selected by, stored as the string passed in.
     */
    private String queryOrgType;
    /**
     * Null until setOrgs is called; the same holds for every collection below.
     */
    private DynamicObjectCollection orgs;
    private DynamicObjectCollection accountcashs;
    private DynamicObjectCollection bankaccounts;
    private DynamicObjectCollection banks;
    private DynamicObjectCollection banktypes;
    private DynamicObjectCollection accountPropertys;
    private DynamicObjectCollection currencys;
    /**
     * Four int codes kept exactly as set, 0 when never set; this class gives their values no
     * meaning.
     */
    private int category;
    private int timeType;
    private int datasource;
    private int selDimension;
    /**
     * The class holds both a date range and a period range. It does not check which one is filled,
     * or that a start comes before its end.
     */
    private Date dateFrom;
    private Date dateTo;
    private Date exchangedate;
    private DynamicObject periodType;
    private DynamicObject periodFrom;
    private DynamicObject periodTo;
    /**
     * The exchange-rate table and the currency to count in are kept as whole DynamicObjects, not
     * ids.
     */
    private DynamicObject exrateTable;
    private DynamicObject calcCurrency;
    /**
     * The statistic unit, stored as the string passed in.
     */
    private String statisticUnit;
    /**
     * The flags default to false when their setter is never called.
     */
    private boolean showsubtotal;
    private boolean defaulttime;
    private boolean notShowZero;
    private boolean showCloseAcct;

    public String getQueryOrgType() {
        return queryOrgType;
    }

    public void setQueryOrgType(String queryOrgType) {
        this.queryOrgType = queryOrgType;
    }

    public DynamicObjectCollection getOrgs() {
        return orgs;
    }

    /**
     * Stores the caller's collection itself, not a copy.
     */
    public void setOrgs(DynamicObjectCollection orgs) {
        this.orgs = orgs;
    }

    public DynamicObjectCollection getAccountcashs() {
        return accountcashs;
    }

    public void setAccountcashs(DynamicObjectCollection accountcashs) {
        this.accountcashs = accountcashs;
    }

    public DynamicObjectCollection getBankaccounts() {
        return bankaccounts;
    }

    public void setBankaccounts(DynamicObjectCollection bankaccounts) {
        this.bankaccounts = bankaccounts;
    }

    /**
     * getBank returns the collection stored by setBanks.
     */
    public DynamicObjectCollection getBank() {
        return banks;
    }

    public void setBanks(DynamicObjectCollection banks) {
        this.banks = banks;
    }

    public DynamicObjectCollection getBanktypes() {
        return banktypes;
    }

    public void setBanktypes(DynamicObjectCollection banktypes) {
        this.banktypes = banktypes;
    }

    /**
     * getAccountProperty returns the collection stored by setAccountPropertys.
     */
    public DynamicObjectCollection getAccountProperty() {
        return accountPropertys;
    }

    public void setAccountPropertys(DynamicObjectCollection accountPropertys) {
        this.accountPropertys = accountPropertys;
    }

    public DynamicObjectCollection getCurrencys() {
        return currencys;
    }

    public void setCurrencys(DynamicObjectCollection currencys) {
        this.currencys = currencys;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public int getTimeType() {
        return timeType;
    }

    public void setTimeType(int timeType) {
        this.timeType = timeType;
    }

    public int getDatasource() {
        return datasource;
    }

    public void setDatasource(int datasource) {
        this.datasource = datasource;
    }

    public int getSelDimension() {
        return selDimension;
    }

    public void setSelDimension(int selDimension) {
        this.selDimension = selDimension;
    }

    public Date getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(Date dateFrom) {
        this.dateFrom = dateFrom;
    }

    public Date getDateTo() {
        return dateTo;
    }

    public void setDateTo(Date dateTo) {
        this.dateTo = dateTo;
    }

    public Date getExchangedate() {
        return exchangedate;
    }

    public void setExchangedate(Date exchangedate) {
        this.exchangedate = exchangedate;
    }

    public DynamicObject getPeriodType() {
        return periodType;
    }

    public void setPeriodType(DynamicObject periodType) {
        this.periodType = periodType;
    }

    public DynamicObject getPeriodFrom() {
        return periodFrom;
    }

    public void setPeriodFrom(DynamicObject periodFrom) {
        this.periodFrom = periodFrom;
    }

    public DynamicObject getPeriodTo() {
        return periodTo;
    }

    public void setPeriodTo(DynamicObject periodTo) {
        this.periodTo = periodTo;
    }

    public DynamicObject getExrateTable() {
        return exrateTable;
    }

    public void setExrateTable(DynamicObject exrateTable) {
        this.exrateTable = exrateTable;
    }

    public DynamicObject getCalcCurrency() {
        return calcCurrency;
    }

    public void setCalcCurrency(DynamicObject calcCurrency) {
        this.calcCurrency = calcCurrency;
    }

    public String getStatisticUnit() {
        return statisticUnit;
    }

    public void setStatisticUnit(String statisticUnit) {
        this.statisticUnit = statisticUnit;
    }

    /**
     * The boolean getters here are named get..., not is....
     */
    public boolean getShowsubtotal() {
        return showsubtotal;
    }

    public void setShowsubtotal(boolean showsubtotal) {
        this.showsubtotal = showsubtotal;
    }

    public void setDefaulttime(boolean defaulttime) {
        this.defaulttime = defaulttime;
    }

    public void setNotShowZero(boolean notShowZero) {
        this.notShowZero = notShowZero;
    }

    public boolean getShowCloseAcct() {
        return showCloseAcct;
    }

    public void setShowCloseAcct(boolean showCloseAcct) {
        this.showCloseAcct = showCloseAcct;
    }
}
