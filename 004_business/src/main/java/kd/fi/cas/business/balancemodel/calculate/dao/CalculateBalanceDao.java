/*
 * Loads cash and bank balance rows, journal and bank statement entries, pending occurrence logs
 * and pending opening-balance logs through BusinessDataServiceHelper, and turns them into Balance,
 * BalanceData and BalanceInitOrAnti objects for the balance calculation. Four readers return maps
 * keyed by org, account and currency ids, with the ids in the same order in each. Balance-table
 * rows go through dealDateSource. Journal, statement and log rows are converted inline, and each
 * row looks up its accounting period with PeriodHelper to get start and end dates, year and month.
 * The class keeps no mutable state, and one shared instance is reached through getInstance.
 */
package kd.fi.cas.business.balancemodel.calculate.dao;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.balancemodel.calculate.dto.Balance;
import kd.fi.cas.business.balancemodel.calculate.dto.BalanceData;
import kd.fi.cas.business.balancemodel.calculate.dto.BalanceInitOrAnti;
import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;
import kd.fi.cas.business.balancemodel.calculate.util.BalanceUtil;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

/**
 * Every method here only reads data. None of them changes the isdo flag that the pending-log
 * readers filter on.
 */
public class CalculateBalanceDao implements ICalculateBalanceDao {

    /**
     * Reports rows that are skipped because they have no account id or no currency id.
     */
    private static final Log logger = LogFactory.getLog(CalculateBalanceDao.class);

    /**
     * Fields loaded for balance-table rows. load fetches only the listed properties, so any field
     * that dealDateSource reads must stay in this list.
     */
    private static final String balanceProperties = "id, org, account, currency, monthstart, monthbalance, startdate," +
            " year, month, enddate, payamount, revenueamount, stroke, isreset, isupgrade, yearstart, yearbalance, yearpayamount, yearrecamount";

    /**
     * Fields loaded for occurrence-log rows in balanceData4Log. Both cashacct and bankacct are
     * listed because the reader picks one of them by balance type.
     */
    private static final String balanceLogProperties = "id, org, bankacct, cashacct, currency, bizdate, amount," +
            " isdebit, sourcebillid, sourcebillno, count, isdo, operatetype, balancetype";

    /**
     * Holder class. INSTANCE is created when the JVM first initializes Singleton, which happens on
     * the first getInstance call and not when CalculateBalanceDao itself is loaded.
     */
    static class Singleton{
        private static final CalculateBalanceDao INSTANCE = new CalculateBalanceDao();
    }

    public static CalculateBalanceDao getInstance() {
        return Singleton.INSTANCE;
    }

    /**
     * 按组织查询余额表数据
     */
    @Override
    public Map<String, BalanceData> getDataSource(Set<Long> orgIds, String tableName, String entityName) {
        // Only the org filter applies, with no date, account or currency limit, so every stored
        // period row of the given orgs is loaded.
        QFilter qFilter = new QFilter("org", "in", orgIds);
        QFilter[] qFilters = {qFilter};
        DynamicObject[] dataSet = BusinessDataServiceHelper.load(entityName, balanceProperties, qFilters);
        // tableName plays no part in the query. dealDateSource copies it into each Balance and
        // derives the state flag from it.
        return dealDateSource(dataSet, tableName);
    }

    /**
     * 查询结束日期不晚于最大结束日期的余额表数据，可按组织、账户、币种过滤
     */
    @Override
    public Map<String, BalanceData> getDataSource(Set<Long> orgIds, Set<Long> accountIds, Set<Long> currencyIds,
                                                  String tableName, String entityName, Date minStartDate, Date maxEndDate) {
        // The end-date bound always applies. The org, account and currency filters are added only
        // when their set is non-null and non-empty, so an empty set means no limit on that
        // dimension rather than no rows.
        QFilter qFilter = new QFilter("enddate", "<=", maxEndDate);
        if(orgIds != null && orgIds.size() > 0){
            qFilter.and(new QFilter("org", "in", orgIds));
        }
        if(accountIds != null && accountIds.size() > 0){
            qFilter.and("account", "in", accountIds);
        }
        if(currencyIds!= null && currencyIds.size() > 0){
            qFilter.and("currency", "in", currencyIds);
        }
        QFilter[] qFilters = {qFilter};
        DynamicObject[] dataSet = BusinessDataServiceHelper.load(entityName, balanceProperties, qFilters);
        return dealDateSource(dataSet, tableName);
    }

    /**
     * 获取所有未处理的余额表日志id
     */
    @Override
    public Set<Long> getUndoBalanceLogIds() throws Exception {
        // Pending means isdo equals the string "0", the same condition balanceData4Log uses. Only
        // the id column is loaded.
        DynamicObject[] undoBalanceLog = BusinessDataServiceHelper.load("cas_balancelog_occur", "id",
                new QFilter[]{new QFilter("isdo", "=", "0")});
        return Arrays.stream(undoBalanceLog).map(o -> o.getLong("id")).collect(Collectors.toSet());
    }


    /**
     * Groups balance-table rows by org, account and currency. Each reference is taken from its
     * loaded object when present, and otherwise from the raw _id column. Rows with the same key
     * share one BalanceData, and each row hands it its own Balance, start date, end date and org,
     * so what one entry keeps across several periods depends on the BalanceData setters.
     */
    private Map<String, BalanceData> dealDateSource(DynamicObject[] dataSet, String tableName) {
        Map<String, BalanceData> dataSourceBalances = new HashMap<>(16);
        for(DynamicObject data : dataSet){
            Long orgId = null;
            DynamicObject org = data.getDynamicObject("org");
            // orgName stays empty when only the raw org id is present. Unlike the currency name,
            // it is not looked up separately.
            String orgName = "";
            if(org != null && EmptyUtil.isNoEmpty(org)){
                orgId = org.getLong("id");
                orgName = org.getString("name");
            }else{
                orgId = data.getLong("org_id");
            }
            DynamicObject account = data.getDynamicObject("account");
            Long accountId = null;
            if(account != null && EmptyUtil.isNoEmpty(account)){
                accountId = account.getLong("id");
            }else{
                accountId = data.getLong("account_id");
            }
            // A missing account id skips only this row, and the loop goes on with the next one.
            if(accountId == null){
                logger.error("do dealDateSource method , the org:{}, table name:{}, accountId is null .....",
                        orgId, tableName);
                continue;
            }
            Long currencyId = null;
            String currencyName = null;
            DynamicObject currency = data.getDynamicObject("currency");
            if(currency != null && EmptyUtil.isNoEmpty(currency)){
                currencyId = currency.getLong("id");
                currencyName = currency.getString("name");
            }else{
                // When no currency object is loaded, the name is fetched from the bd_currency
                // cache by id, once for each such row. Only the first returned name is used, and
                // currencyName stays null if nothing comes back.
                currencyId = data.getLong("currency_id");
                List<String> curNameList = new ArrayList<>(10);
                Map<Object, DynamicObject> currencyMap = BusinessDataServiceHelper.loadFromCache("bd_currency", "name",
                        new QFilter[]{new QFilter("id", "=", currencyId)});
                if(currencyMap != null && currencyMap.size() > 0){
                    for(DynamicObject cur : currencyMap.values()){
                        curNameList.add(cur.getString("name"));
                    }
                }
                if(curNameList.size() > 0){
                    currencyName = curNameList.get(0);
                }
            }
            if(currencyId == null){
                logger.error("do dealDateSource method , the org:{}, table name:{}, currencyId is null .....", orgId, tableName);
                continue;
            }
            // Built from the same three ids, in the same order, as the keys in balanceData4Daily
            // and balanceData4Log.
            String latKey = getFindKey(orgId, accountId, currencyId);
            BalanceData balanceData = dataSourceBalances.get(latKey);
            if(balanceData == null){
                balanceData = new BalanceData();
                dataSourceBalances.put(latKey, balanceData);
            }
            // The start date is written both to the shared BalanceData and to this row's Balance.
            Date startDate = data.getDate("startdate");
            balanceData.setStartDate(startDate);
            Balance balance = new Balance();
            balance.setBalanceTableName(tableName);
            balance.setBalanceKey(latKey);
            balance.setId(data.getLong("id"));
            balance.setOrgId(orgId);
            balance.setOrgName(orgName);
            balance.setAccountId(accountId);
            balance.setCurrencyId(currencyId);
            balance.setCurrencyName(currencyName);
            balance.setMonthStart(data.getBigDecimal("monthstart"));
            balance.setMonthBalance(data.getBigDecimal("monthbalance"));
            balance.setStartDate(startDate);
            balance.setEndDate(data.getDate("enddate"));
            balance.setYear(data.getInt("year"));
            balance.setMonth(data.getInt("month"));
            balance.setPayAmount(data.getBigDecimal("payamount"));
            balance.setRevenueAmount(data.getBigDecimal("revenueamount"));
            balance.setStroke(data.getInt("stroke"));
            balance.setReset(data.getBoolean("isreset"));
            balance.setYearPayAmount(data.getBigDecimal("yearpayamount"));
            balance.setYearRecAmount(data.getBigDecimal("yearrecamount"));
            // Only yearstart and yearbalance go through BalanceUtil.dealBigDecimal. The other
            // amounts are copied as loaded.
            balance.setYearStart(BalanceUtil.dealBigDecimal(data.getBigDecimal("yearstart")));
            balance.setYearBalance(BalanceUtil.dealBigDecimal(data.getBigDecimal("yearbalance")));
            // The state flag comes from the balance table name, not from any column of the row.
            balance.setState(BalanceUtil.isState(tableName));
            balanceData.setBalance(balance);
            balanceData.setEndDate(data.getDate("enddate"));
            balanceData.setOrgId(orgId);
        }
        return dataSourceBalances;
    }

    /**
     * 获取查找key值
     */
    private String getFindKey(Long orgId, Long acctId, Long currencyId){
        // The argument order fixes the key layout. Swapping acctId and currencyId would make these
        // keys differ from the ones built in the other readers.
        return StringUtils.joinKeyString("_", orgId, acctId, currencyId);
    }

    /**
     * 查询现金日记账，银行日记账，银行对账单，按组织、账户、币种拼装发生额
     * 重算当前期间时，根据传入的开始结束日期进行查询
     * 否则根据传入的开始日期进行查询
     * @param type 查询类型
     * @param balanceTableName 余额表
     * @return 日记账
     */
    @Override
    public Map<String, BalanceData> balanceData4Daily(RequestBalanceParameter requestBalanceParameter,
                                                      String type, String balanceTableName){
        Set<Long> orgIds = requestBalanceParameter.getOrgIds();
        // orgIds must hold at least one id, because next() on an empty iterator throws
        // NoSuchElementException. This first id appears only in the log messages, while the query
        // uses the whole set.
        Long orgId = orgIds.iterator().next();
        Set<Long> accountIds = requestBalanceParameter.getAccountIds();
        Set<Long> currencyIds = requestBalanceParameter.getCurrencyIds();
        Date queryStartDate = requestBalanceParameter.getStartDate();
        Date queryEndDate = requestBalanceParameter.getEndDate();
        boolean computeCurrent = requestBalanceParameter.getRecomputeCurrent();
        Map<Long, DynamicObject> startInitState = null;
        Map<String, Boolean> resetJournals = null;
        // startInitState is read only for bank statements, and resetJournals only for the other
        // types. The map that is not read stays null, and its reset check below is skipped.
        if(BalanceType.STATE.getValue().equals(type)){
            startInitState = requestBalanceParameter.getStartInitState();
        }else{
            resetJournals = requestBalanceParameter.getResetJournals();
        }
        QFilter qFilter = new QFilter("org", "in", orgIds);
        if(currencyIds != null && currencyIds.size() > 0){
            qFilter.and(new QFilter("currency", "in", currencyIds));
        }
        // Statements are dated by bizdate and journals by bookdate. When recomputing the current
        // period both bounds apply. Otherwise only the lower bound applies, so every entry from
        // the start date onward is loaded.
        if(computeCurrent){
            if(BalanceType.STATE.getValue().equals(type)){
                qFilter.and(new QFilter("bizdate", ">=", queryStartDate))
                        .and(new QFilter("bizdate", "<=", queryEndDate));
            }else{
                qFilter.and(new QFilter("bookdate", ">=", queryStartDate))
                        .and(new QFilter("bookdate", "<=", queryEndDate));
            }
        }else{
            if(BalanceType.STATE.getValue().equals(type)){
                qFilter.and(new QFilter("bizdate", ">=", queryStartDate));
            }else{
                qFilter.and(new QFilter("bookdate", ">=", queryStartDate));
            }
        }
        // Cash journals keep their account in accountcash, while bank journals and statements use
        // accountbank. The set is copied into a list for the in filter.
        if(accountIds != null && accountIds.size() > 0){
            List<Long> accountListIds = new ArrayList<>(accountIds.size());
            accountListIds.addAll(accountIds);
            if(BalanceType.CASH.getValue().equals(type)){
                qFilter.and(new QFilter("accountcash", "in", accountListIds));
            }else{
                qFilter.and(new QFilter("accountbank", "in", accountListIds));
            }
        }
        // Each type loads its own account and date fields. These names must match the fields the
        // loop below reads for the same type.
        String properties = "";
        if(BalanceType.CASH.getValue().equals(type)){
            properties = "id, org, accountcash, currency, bookdate, debitamount, creditamount";
        }else if(BalanceType.JOURNAL.getValue().equals(type)){
            properties = "id, org, accountbank, currency, bookdate, debitamount, creditamount";
        }else{
            properties = "id, org, accountbank, currency, bizdate, debitamount, creditamount";
        }
        // Only the three known types map to a source entity. This is separate from
        // balanceTableName, which is the value placed into each Balance.
        String tableName = "";
        if(BalanceType.CASH.getValue().equals(type)){
            tableName = "cas_cashjournal";
        }else if(BalanceType.JOURNAL.getValue().equals(type)){
            tableName = "cas_bankjournal";
        }else if(BalanceType.STATE.getValue().equals(type)){
            tableName = "cas_bankstatement";
        }
        DynamicObject[] dataSet = BusinessDataServiceHelper.load(tableName, properties, new QFilter[]{qFilter});
        Map<String, BalanceData> dailyBalances = new HashMap<>(32);
        for(DynamicObject data : dataSet){
            // orgID is this row's own org and is used for the key and the period lookup. It
            // differs from orgId above, which is only the first requested org.
            Long orgID = null;
            DynamicObject org = data.getDynamicObject("org");
            if(org != null && EmptyUtil.isNoEmpty(org)){
                orgID = org.getLong("id");
            }else{
                orgID = data.getLong("org_id");
            }
            Long acctId = null;
            DynamicObject account = null;
            if(BalanceType.CASH.getValue().equals(type)){
                account = data.getDynamicObject("accountcash");
                if(account != null && EmptyUtil.isNoEmpty(account)){
                    acctId = account.getLong("id");
                }else{
                    acctId = data.getLong("accountcash_id");
                }
            }else{
                account = data.getDynamicObject("accountbank");
                if(account != null && EmptyUtil.isNoEmpty(account)){
                    acctId = account.getLong("id");
                }else{
                    acctId = data.getLong("accountbank_id");
                }
            }
            // Rows without an account id or currency id are logged and skipped. The account case
            // logs at error level and the currency case at warn level.
            if(acctId == null){
                logger.error("do method of balanceData4Daily ,the acctId is null, org:{}, type:{}", orgId, type);
                continue;
            }
            DynamicObject currencyObject = data.getDynamicObject("currency");
            Long currencyId = null;
            if(currencyObject != null && EmptyUtil.isNoEmpty(currencyObject)){
                currencyId = currencyObject.getLong("id");
            }else{
                currencyId = data.getLong("currency_id");
            }
            if(currencyId == null){
                logger.warn("do method of balanceData4Daily ,the currencyId is null, org:{}, type:{}", orgId, type);
                continue;
            }
            Date date = null;
            if(BalanceType.STATE.getValue().equals(type)){
                date = data.getDate("bizdate");
            }else{
                date = data.getDate("bookdate");
            }
            // The period is looked up per row from its org and entry date. Start date, end date,
            // year and month therefore follow the entry's own period, not the requested date
            // range.
            DynamicObject period = PeriodHelper.getPeriodByDate(orgID, date);
            Date startDate = period.getDate("begindate");
            String latKey = StringUtils.joinKeyString("_", orgID, acctId, currencyId);
            // Entries with the same org, account and currency share one BalanceData, and each
            // entry passes it a new Balance. Any summing across entries depends on
            // BalanceData.setBalance.
            BalanceData balanceData = dailyBalances.get(latKey);
            if(balanceData == null){
                balanceData = new BalanceData();
                dailyBalances.put(latKey, balanceData);
            }
            BigDecimal debitAmount = data.getBigDecimal("debitamount");
            BigDecimal creditAmount = data.getBigDecimal("creditamount");
            // 发生额净额
            BigDecimal amount = BigDecimal.ZERO;
            // Journals count debit as an increase and credit as a decrease, and statements do the
            // reverse. For example, debit 100 and credit 30 give 70 for a journal row and -70 for
            // a statement row.
            if(BalanceType.STATE.getValue().equals(type)){
                if(BigDecimal.ZERO.compareTo(debitAmount) != 0){
                    amount = amount.subtract(debitAmount);
                }
                if(BigDecimal.ZERO.compareTo(creditAmount) != 0){
                    amount = amount.add(creditAmount);
                }
            }else{
                if(BigDecimal.ZERO.compareTo(debitAmount) != 0){
                    amount = amount.add(debitAmount);
                }
                if(BigDecimal.ZERO.compareTo(creditAmount) != 0){
                    amount = amount.subtract(creditAmount);
                }
            }
            // 当月支出
            BigDecimal payAmount = BigDecimal.ZERO;
            // 当月收入
            BigDecimal receiveAmount = BigDecimal.ZERO;
            // 银行对账单的借方是支出
            if(BigDecimal.ZERO.compareTo(debitAmount) != 0){
                // With debit 100 and credit 30, a journal row yields receive 100 and pay 30, while
                // a statement row yields pay 100 and receive 30. Both stay positive, unlike the
                // signed net amount.
                if(BalanceType.STATE.getValue().equals(type)){
                    payAmount = debitAmount;
                }else{
                    receiveAmount = debitAmount;
                }
            }
            if(BigDecimal.ZERO.compareTo(creditAmount) != 0){
                if(BalanceType.STATE.getValue().equals(type)){
                    receiveAmount = creditAmount;
                }else{
                    payAmount = creditAmount;
                }
            }
            // Each entry becomes a one-stroke Balance. The year pay and income figures below
            // repeat the month figures, so they cover only this single entry.
            Balance balance = new Balance();
            balance.setBalanceTableName(balanceTableName);
            balance.setOrgId(orgID);
            balance.setAccountId(acctId);
            balance.setCurrencyId(currencyId);
            // monthBalance holds the signed net movement of this entry, not a closing balance.
            balance.setMonthBalance(amount);
            // 月付出
            balance.setPayAmount(payAmount);
            // 月收入
            balance.setRevenueAmount(receiveAmount);
            balance.setStartDate(startDate);
            balance.setEndDate(period.getDate("enddate"));
            balance.setYear(period.getInt("periodyear"));
            balance.setMonth(period.getInt("periodnumber"));
            balance.setStroke(1);
            balance.setReset(false);
            // 年付出
            balance.setYearPayAmount(payAmount);
            // 年收入
            balance.setYearRecAmount(receiveAmount);
            // 所在期间与启用期间相同时标记重置
            if(startInitState != null && startInitState.size() > 0){
                // The lookup uses the row's org, and orgs missing from the map leave reset false.
                // The ids are compared with compareTo, so equal values match even when they are
                // distinct Long objects.
                DynamicObject initStartPeriod = startInitState.get(orgID);
                if(initStartPeriod != null && EmptyUtil.isNoEmpty(initStartPeriod)){
                    Long initStartPeriodId = initStartPeriod.getLong("id");
                    Long periodId = period.getLong("id");
                    if(initStartPeriodId.compareTo(periodId) == 0){
                        balance.setReset(true);
                    }
                }
            }
            // 日记账所在期间需要重置时标记重置
            if(resetJournals != null && resetJournals.size() > 0){
                Long periodId = period.getLong("id");
                // The key adds the type before the three ids and the period id after them, so a
                // flag set for one type or period does not reset entries of another. A missing key
                // or a false value leaves reset false.
                String strKey = StringUtils.joinKeyString("_", type, orgID, acctId, currencyId, periodId);
                if(resetJournals.get(strKey) != null && resetJournals.get(strKey)){
                    balance.setReset(true);
                }
            }
            balanceData.setBalance(balance);
            balanceData.setStartDate(startDate);
        }
        return dailyBalances;
    }


    /**
     * Converts pending occurrence logs of one balance type into BalanceData, keyed like the other
     * readers. The query does not filter by org. orgIds is also an output: each row's org id is
     * added to it, even for rows later skipped for a missing account or currency, so the caller
     * must pass a modifiable set.
     */
    @Override
    public Map<String, BalanceData> balanceData4Log(String type, String tableName, Set<Long> orgIds){
        QFilter qFilter = new QFilter("balancetype", "=", type).and(new QFilter("isdo", "=", "0"));
        DynamicObject[] dataSet = BusinessDataServiceHelper.load("cas_balancelog_occur", balanceLogProperties, new QFilter[]{qFilter});
        Map<String, BalanceData> logModelBalances = new HashMap<>(32);
        for(DynamicObject data : dataSet){
            Long orgId = null;
            DynamicObject org = data.getDynamicObject("org");
            if(org != null && EmptyUtil.isNoEmpty(org)){
                orgId = org.getLong("id");
            }else{
                orgId = data.getLong("org_id");
            }
            orgIds.add(orgId);
            Long accountId = null;
            // Cash logs carry their account in cashacct. Every other type, statements included,
            // uses bankacct.
            if(BalanceType.CASH.getValue().equals(type)){
                DynamicObject cash = data.getDynamicObject("cashacct");
                if(cash != null && EmptyUtil.isNoEmpty(cash)){
                    accountId = cash.getLong("id");
                }else{
                    accountId = data.getLong("cashacct_id");
                }
            }else{
                DynamicObject bank = data.getDynamicObject("bankacct");
                if(bank != null && EmptyUtil.isNoEmpty(bank)){
                    accountId = bank.getLong("id");
                }else{
                    accountId = data.getLong("bankacct_id");
                }
            }
            if(accountId == null){
                logger.error("do balanceData4Log accountId is null, org:{}, type:{}", orgId, type);
                continue;
            }
            Long currencyId = null;
            DynamicObject currency = data.getDynamicObject("currency");
            if(currency != null && EmptyUtil.isNoEmpty(currency)){
                currencyId = currency.getLong("id");
            }else{
                currencyId = data.getLong("currency_id");
            }
            if(currencyId == null){
                logger.error("do balanceData4Log currencyId is null, org:{}, type:{}", orgId, type);
                continue;
            }
            String latKey = StringUtils.joinKeyString("_", orgId, accountId, currencyId);
            BalanceData balanceData = logModelBalances.get(latKey);
            if(balanceData == null){
                balanceData = new BalanceData();
                logModelBalances.put(latKey, balanceData);
            }
            Date date = data.getDate("bizdate");
            // The period lookup uses bizdate for every log type, whereas in balanceData4Daily
            // journals use bookdate.
            DynamicObject period = PeriodHelper.getPeriodByDate(orgId, date);
            Date startDate = period.getDate("begindate");
            BigDecimal payAmount = BigDecimal.ZERO;
            BigDecimal revenueAmount = BigDecimal.ZERO;
            // isDebit == true 借方
            // isDebit == false 贷方
            boolean isDebit = data.getBoolean("isdebit");
            BigDecimal fAmount = data.getBigDecimal("amount");
            // Each log holds one amount and a debit flag, and expense is stored negated. An amount
            // of 50 with isDebit true gives pay -50 for a statement and revenue 50 for a journal.
            // With isDebit false it gives revenue 50 for a statement and pay -50 for a journal.
            if(BalanceType.STATE.getValue().equals(type)){
                // 支出
                if(isDebit){
                    payAmount = fAmount.negate();
                }else{
                    revenueAmount = fAmount;
                }
            }else{
                if(isDebit){
                    revenueAmount = fAmount;
                }else{
                    payAmount = fAmount.negate();
                }
            }
            // A fresh one-element set per row ties each Balance to the id of the log it came from.
            Set<Long> balanceLogIds = new HashSet<>(16);
            // 存放余额表日志id
            balanceLogIds.add(data.getLong("id"));
            // Unlike pay and revenue, monthBalance below gets the stored amount without the
            // debit-flag sign rule, and the year pay and income repeat the month figures.
            Balance balance = new Balance();
            balance.setBalanceTableName(tableName);
            balance.setAccountId(accountId);
            balance.setOrgId(orgId);
            balance.setCurrencyId(currencyId);
            balance.setStartDate(startDate);
            balance.setEndDate(period.getDate("enddate"));
            // 发生额
            balance.setMonthBalance(fAmount);
            // 月付出
            balance.setPayAmount(payAmount);
            // 月收入
            balance.setRevenueAmount(revenueAmount);
            balance.setYear(period.getInt("periodyear"));
            balance.setMonth(period.getInt("periodnumber"));
            balance.setReset(false);
            // The stroke count comes from the log's count field, whereas journal and statement
            // entries are fixed at 1.
            balance.setStroke(data.getInt("count"));
            balance.setBalanceLogIds(balanceLogIds);
            // 年付出
            balance.setYearPayAmount(payAmount);
            // 年收入
            balance.setYearRecAmount(revenueAmount);
            balanceData.setBalance(balance);
            balanceData.setStartDate(startDate);
        }
        return logModelBalances;
    }


    /**
     * 转型
     * 获取还未做的期初余额记录
     * @return 转型期初余额
     */
    @Override
    public BalanceInitOrAnti balance4InitORAnti() {
        // Pending opening-balance logs are sorted by id ascending, and they are added to the
        // result in that order.
        DynamicObject[] initOrAntiInits = BusinessDataServiceHelper.load("cas_balancelog_init",
                "id, org, bankacct, cashacct, currency, amount, isdo, balancetype, period, formtype, creatdate, yeardebit, yearcredit",
                new QFilter[]{new QFilter("isdo", "=", "0")}, "id ASC");
        BalanceInitOrAnti balanceInitOrAnti = new BalanceInitOrAnti();
        for(DynamicObject initOrAntiInit : initOrAntiInits){
            // Org, accounts, currency and period are passed on as loaded objects, without the _id
            // fallback the other readers use. Both account fields are copied, whichever one the
            // type uses.
            BalanceInitOrAnti.BalanceInitOrAntiInit bai = new BalanceInitOrAnti.BalanceInitOrAntiInit();
            bai.setId(initOrAntiInit.getLong("id"));
            bai.setOrg(initOrAntiInit.getDynamicObject("org"));
            bai.setBankAcct(initOrAntiInit.getDynamicObject("bankacct"));
            bai.setCashAcct(initOrAntiInit.getDynamicObject("cashacct"));
            bai.setCurrency(initOrAntiInit.getDynamicObject("currency"));
            bai.setAmount(initOrAntiInit.getBigDecimal("amount"));
            bai.setBalanceType(initOrAntiInit.getString("balancetype"));
            bai.setPeriod(initOrAntiInit.getDynamicObject("period"));
            bai.setFormType(initOrAntiInit.getString("formtype"));
            bai.setCreateDate(initOrAntiInit.getDate("creatdate"));
            BigDecimal yearCredit = initOrAntiInit.getBigDecimal("yearcredit");
            BigDecimal yearDebit = initOrAntiInit.getBigDecimal("yeardebit");
            // A null year debit or year credit is replaced by zero. The amount is copied as
            // loaded.
            bai.setYearCredit(yearCredit == null ? BigDecimal.ZERO:yearCredit);
            bai.setYearDebit(yearDebit == null ? BigDecimal.ZERO:yearDebit);
            balanceInitOrAnti.addBalanceInitOrAnti(bai);
        }
        return balanceInitOrAnti;
    }
}
