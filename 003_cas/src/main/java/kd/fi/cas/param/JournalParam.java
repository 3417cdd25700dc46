/*
 * Gathers the settings and intermediate results of a cash journal query in one mutable object.
 * These cover the organization, account and currency ids, the date or period range, amount and
 * direction filters, display switches, opening balances, and the DataSet and QFilter built for the
 * query. Callers fill it through setters and read it back through getters, and nothing here
 * computes, checks or links one field to another. The four display switches start true and every
 * opening balance starts at BigDecimal.ZERO. Ids of primitive type start at 0, so an unset id
 * cannot be told apart from a literal 0.
 */
package kd.fi.cas.param;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class JournalParam {
    private String journalEntity;
    //查询方式
    private String type;
    // 账户名称
    private String acctname;
    // 设置是否显示期初信息
    private boolean isShowBeginBalance = true;
    // 设置是否按日期显示小计
    private boolean isShowDayTotal = true;
    // 设置是否按期显示合计
    private boolean isShowPeriodTotal = true;
    // 设置是否按年显示合计
    private boolean isShowYearTotal = true;
    //过滤流水金额类型
    private String filterAmtType;
    //过滤流水方向
    private String filterType;
    //过滤流水金额
    private BigDecimal amt;
    //设置是否合并显示
    private boolean isCombine;
    // 查询日期类型
    private int dateType;
    // 组织ID
    private long orgid;
    // 银行账户ID
    private long acctid;
    // 账户属性名称
    private String acctPropertyName;
    // 币别
    private long currencyid;
    // 本位币Id
    private long baseCurrencyId;
    // 是否已完成初始化
    private boolean isFinishInit;
    // 起始会计期间
    private DynamicObject startPeriod;
    // 当前会计期间
    private DynamicObject currentPeriod;
    // 期初余额 默认为0
    private BigDecimal beginBalance = BigDecimal.ZERO;
    // 查询起始会计期间
    private DynamicObject beginPeriod;
    // 查询结束会计期间
    private DynamicObject endPeriod;
    // 查询起始日期
    private Date beginDate;
    // 查询结束日期
    private Date endDate;
    /**
     * The year and period opening amounts, like beginBalance, start at zero instead of null, so
     * callers can add to them before any setter runs. Passing null to a setter replaces that zero
     * with null.
     */
    private BigDecimal yearBeginBalance = BigDecimal.ZERO;
    private BigDecimal yearBeginDebitAmt = BigDecimal.ZERO;
    private BigDecimal yearBeginCreditAmt = BigDecimal.ZERO;
    private BigDecimal periodBeginDebitAmt = BigDecimal.ZERO;
    private BigDecimal periodBeginCreditAmt = BigDecimal.ZERO;
    /**
     * Holds the DataSet reference only, and this class never creates, iterates or closes it.
     */
    private DataSet journalSet;
    /**
     * Null until setPeriodIdList is called. The list is stored as given, so later changes by the
     * caller show through the getter.
     */
    private List<Long> periodIdList;
    private QFilter journalFilter;
    private String queryOrgType;
    /**
     * Created once per instance with initial capacity 16 and never replaced. There is no setter,
     * so callers add or read entries through the live map that getBeginBalanceMap returns.
     */
    private Map<String, BigDecimal> beginBalanceMap = new HashMap<>(16);

    /**
     * Leaves every field at its declared default.
     */
    public JournalParam(){

    }

    public String getJournalEntity() {
        return journalEntity;
    }

    public void setJournalEntity(String journalEntity) {
        this.journalEntity = journalEntity;
    }

    public List<Long> getPeriodIdList() {
        return periodIdList;
    }

    public void setPeriodIdList(List<Long> periodIdList) {
        this.periodIdList = periodIdList;
    }

    public boolean isShowBeginBalance() {
        return isShowBeginBalance;
    }

    /**
     * Returns null until setJournalSet is called.
     */
    public DataSet getJournalSet() {
        return journalSet;
    }

    public void setJournalSet(DataSet journalSet) {
        this.journalSet = journalSet;
    }

    public void setShowBeginBalance(boolean showBeginBalance) {
        isShowBeginBalance = showBeginBalance;
    }

    public boolean isShowDayTotal() {
        return isShowDayTotal;
    }

    public void setShowDayTotal(boolean showDayTotal) {
        isShowDayTotal = showDayTotal;
    }

    public boolean isShowPeriodTotal() {
        return isShowPeriodTotal;
    }

    public void setShowPeriodTotal(boolean showPeriodTotal) {
        isShowPeriodTotal = showPeriodTotal;
    }

    public boolean isShowYearTotal() {
        return isShowYearTotal;
    }

    public void setShowYearTotal(boolean showYearTotal) {
        isShowYearTotal = showYearTotal;
    }

    /**
     * Returns BigDecimal.ZERO if never set, or null if setBeginBalance(null) was called.
     */
    public BigDecimal getBeginBalance() {
        return beginBalance;
    }

    public void setBeginBalance(BigDecimal beginBalance) {
        this.beginBalance = beginBalance;
    }

    public int getDateType() {
        return dateType;
    }

    /**
     * The int overload, which a call with an int argument resolves to.
     */
    public void setDateType(int dateType) {
        this.dateType = dateType;
    }

    /**
     * False unless setFinishInit(true) was called, since a boolean field starts false.
     */
    public boolean isFinishInit() {
        return isFinishInit;
    }

    public void setFinishInit(boolean finishInit) {
        isFinishInit = finishInit;
    }

    public DynamicObject getStartPeriod() {
        return startPeriod;
    }

    public void setStartPeriod(DynamicObject startPeriod) {
        this.startPeriod = startPeriod;
    }

    public DynamicObject getCurrentPeriod() {
        return currentPeriod;
    }

    public void setCurrentPeriod(DynamicObject currentPeriod) {
        this.currentPeriod = currentPeriod;
    }

    public DynamicObject getBeginPeriod() {
        return beginPeriod;
    }

    public void setBeginPeriod(DynamicObject beginPeriod) {
        this.beginPeriod = beginPeriod;
    }

    public DynamicObject getEndPeriod() {
        return endPeriod;
    }

    public void setEndPeriod(DynamicObject endPeriod) {
        this.endPeriod = endPeriod;
    }

    /**
     * Returns 0 when no organization was set.
     */
    public long getOrgid() {
        return orgid;
    }

    public void setOrgid(long orgid) {
        this.orgid = orgid;
    }

    public long getAcctid() {
        return acctid;
    }

    public void setAcctid(long acctid) {
        this.acctid = acctid;
    }

    public String getAcctPropertyName() {
        return acctPropertyName;
    }

    public void setAcctPropertyName(String acctPropertyName) {
        this.acctPropertyName = acctPropertyName;
    }

    public long getCurrencyid() {
        return currencyid;
    }

    public void setCurrencyid(long currencyid) {
        this.currencyid = currencyid;
    }

    public long getBaseCurrencyId() {
        return baseCurrencyId;
    }

    public void setBaseCurrencyId(long baseCurrencyId) {
        this.baseCurrencyId = baseCurrencyId;
    }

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

    /**
     * Integer overload that unboxes into the int field. setDateType(null) resolves here, since
     * null cannot be an int, and throws NullPointerException. setDateType(Integer.valueOf(2))
     * stores 2.
     */
    public void setDateType(Integer dateType) {
        this.dateType = dateType;
    }

    public BigDecimal getYearBeginBalance() {
        return yearBeginBalance;
    }

    public void setYearBeginBalance(BigDecimal yearBeginBalance) {
        this.yearBeginBalance = yearBeginBalance;
    }

    public BigDecimal getYearBeginDebitAmt() {
        return yearBeginDebitAmt;
    }

    public void setYearBeginDebitAmt(BigDecimal yearBeginDebitAmt) {
        this.yearBeginDebitAmt = yearBeginDebitAmt;
    }

    public BigDecimal getYearBeginCreditAmt() {
        return yearBeginCreditAmt;
    }

    public void setYearBeginCreditAmt(BigDecimal yearBeginCreditAmt) {
        this.yearBeginCreditAmt = yearBeginCreditAmt;
    }

    public BigDecimal getPeriodBeginDebitAmt() {
        return periodBeginDebitAmt;
    }

    public void setPeriodBeginDebitAmt(BigDecimal periodBeginDebitAmt) {
        this.periodBeginDebitAmt = periodBeginDebitAmt;
    }

    public BigDecimal getPeriodBeginCreditAmt() {
        return periodBeginCreditAmt;
    }

    public void setPeriodBeginCreditAmt(BigDecimal periodBeginCreditAmt) {
        this.periodBeginCreditAmt = periodBeginCreditAmt;
    }

    /**
     * False until setCombine(true) is called, unlike the four display switches, which start true.
     */
    public boolean isCombine() {
        return isCombine;
    }

    public void setCombine(boolean combine) {
        isCombine = combine;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAcctname() {
        return acctname;
    }

    public void setAcctname(String acctname) {
        this.acctname = acctname;
    }

    public String getFilterAmtType() {
        return filterAmtType;
    }

    public void setFilterAmtType(String filterAmtType) {
        this.filterAmtType = filterAmtType;
    }

    public String getFilterType() {
        return filterType;
    }

    public void setFilterType(String filterType) {
        this.filterType = filterType;
    }

    public BigDecimal getAmt() {
        return amt;
    }

    public void setAmt(BigDecimal amt) {
        this.amt = amt;
    }

    /**
     * Returns null until setJournalFilter is called, and otherwise the same QFilter object the
     * caller passed in.
     */
    public QFilter getJournalFilter() {
        return journalFilter;
    }

    public void setJournalFilter(QFilter journalFilter) {
        this.journalFilter = journalFilter;
    }

    public String getQueryOrgType() {
        return queryOrgType;
    }

    public void setQueryOrgType(String queryOrgType) {
        this.queryOrgType = queryOrgType;
    }

    /**
     * Returns the map itself rather than a copy, so entries put by one caller are seen by every
     * later reader of this instance.
     */
    public Map<String, BigDecimal> getBeginBalanceMap() {
        return beginBalanceMap;
    }
}
