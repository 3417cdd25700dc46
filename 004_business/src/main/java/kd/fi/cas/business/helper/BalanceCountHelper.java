/*
 * Computes cash-management balances by adding opening amounts stored in cas_journalbalance to
 * grouped sums of debit and credit movements from bank journals, cash journals or bank statements
 * within a date window. Some methods return a running total by adding to a BigDecimal the caller
 * passes in. Others fill caller-supplied maps keyed by dash-joined id strings such as
 * "org-account-currency" or "account-currency". searchOriginBalance handles accounts that came
 * from another organization through a transfer bill: it looks up the origin org's reconciliation
 * periods and statement opening balances, and packs the results into ReturnData. Each method runs
 * its own queries, and the logger is the only shared state.
 */
package kd.fi.cas.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * 日记账、对账单余额统计
 */
public class BalanceCountHelper {
    private final static Log logger = LogFactory.getLog(BalanceCountHelper.class);
    /**
     * Returns journalbalamt plus two parts: the opening amounts of rows with type "2" for this
     * org, period, bank account and currency, and the net debit minus credit of bank journal
     * entries from the period begin date up to the day after the formatted endDate. journalbalamt
     * and period must be non-null. Example: 0 passed in, an opening of 1000, and entries of debit
     * 300 and credit 100 give 1000 + 200 = 1200.
     */
    public static BigDecimal getJournalBalamt(BigDecimal journalbalamt, DynamicObject period, Long orgId, Object accountId, Object currencyId, Date endDate){
//        取当期期初金额
        QFilter[] journalBalFilters = new QFilter[]{
                new QFilter("org", "=", orgId),
                new QFilter("period", "=", period.getPkValue()),
                new QFilter("accountbank", "=", accountId),
                new QFilter("currency", "=", currencyId),
                new QFilter("type", "=", "2")
        };
        logger.info("----->>> BalanceCountHelper.getJournalBalamt(),journalBalFilters={}", ToStringBuilder.reflectionToString(journalBalFilters, ToStringStyle.SHORT_PREFIX_STYLE));

        // If several rows match, every monthstart is added, so duplicate opening rows raise the
        // total.
        DynamicObject[] journalBal = BusinessDataServiceHelper.load("cas_journalbalance", "id, monthstart",
            journalBalFilters);
        if (journalBal.length > 0){
            for (DynamicObject dynamicObject : journalBal) {
                journalbalamt = journalbalamt.add(dynamicObject.getBigDecimal("monthstart"));
            }
        }
        // The upper bound below is a strict less-than against the day after this formatted date,
        // which keeps entries booked on the endDate day itself.
        Date date = DateUtils.getDataFormat(endDate, true);
        QFilter journalFilter = new QFilter("org", "=", orgId)
            .and(new QFilter("accountbank", "=", accountId))
            .and(new QFilter("currency", "=", currencyId))
            .and(new QFilter("bookdate", ">=", period.getDate("begindate")))
            .and(new QFilter("bookdate", "<", DateUtils.getNextDay(date, 1)));
        // Entries whose period is 0 are left out of the movement sum.
        journalFilter.and(new QFilter("period", "!=", 0L));
        QFilter[] journalFilters = new QFilter[]{
            journalFilter};
        logger.info("----->>> BalanceCountHelper.getJournalBalamt(),journalFilters={}", ToStringBuilder.reflectionToString(journalFilters, ToStringStyle.SHORT_PREFIX_STYLE));

        // The constant "1 as group" puts every row in one group, so the grouped result has at most
        // one row, holding the total. With no entries the loop does not run and the amount is
        // returned unchanged.
        try (DataSet balanceRawDataSet = QueryServiceHelper.queryDataSet(AcctBalanceHelper.class.getName() + ".bankjournal",
            "cas_bankjournal",
            "1 as group,debitamount-creditamount as factamt",
            journalFilters, null)) {
            // Both DataSets are closed by the nested try-with-resources, inner first.
            try (final DataSet finalJournalDataSet = balanceRawDataSet.groupBy(new String[]{"group"}).sum("factamt")
                .finish()) {
                final Iterator<Row> iterator = finalJournalDataSet.iterator();
                while (iterator.hasNext()) {
                    final Row next = iterator.next();
                    BigDecimal journalSum = next.getBigDecimal("factamt");
                    journalbalamt = journalbalamt.add(journalSum);
                }
            }
        }
        return journalbalamt;
    }

    /**
     * Cash-account counterpart of getJournalBalamt. It uses opening rows with type "1" keyed on
     * accountcash and has no org filter and no period-not-zero filter. Its end bound is an
     * inclusive "<=" on endDate as given, so if endDate carries a time of day, later entries that
     * day are not counted. Example: 500 passed in, an opening of 0, and entries of debit 80 and
     * credit 30 give 550.
     */
    public static BigDecimal getCashBalamt(BigDecimal journalbalamt, DynamicObject period, Object accountId, Object currencyId, Date endDate){
//        取当期期初金额
        QFilter[] journalBalFilters = new QFilter[]{
                new QFilter("period", "=", period.getPkValue()),
                new QFilter("accountcash", "=", accountId),
                new QFilter("currency", "=", currencyId),
                new QFilter("type", "=", "1")
        };

        DynamicObject[] journalCashBal = BusinessDataServiceHelper.load("cas_journalbalance", "id, monthstart",
            journalBalFilters);
        if (journalCashBal.length > 0){
            for (DynamicObject dynamicObject : journalCashBal) {
                journalbalamt = journalbalamt.add(dynamicObject.getBigDecimal("monthstart"));
            }
        }

        QFilter[] journalFilters = new QFilter[]{
            new QFilter("accountcash", "=", accountId),
            new QFilter("currency", "=", currencyId),
            new QFilter("bookdate", ">=", period.getDate("begindate")),
            new QFilter("bookdate", "<=", endDate)
        };

        // As in the bank version, the single constant group collapses all matching cash journal
        // rows into one summed row.
        try (
            DataSet balanceRawDataSet = QueryServiceHelper.queryDataSet(AcctBalanceHelper.class.getName() + ".cashjournal",
                "cas_cashjournal",
                "1 as group,debitamount-creditamount as factamt",
                journalFilters, null)) {
            try (final DataSet finalJournalDataSet = balanceRawDataSet.groupBy(new String[]{"group"}).sum("factamt")
                .finish()) {
                final Iterator<Row> iterator = finalJournalDataSet.iterator();
                while (iterator.hasNext()) {
                    final Row next = iterator.next();
                    BigDecimal journalSum = next.getBigDecimal("factamt");
                    journalbalamt = journalbalamt.add(journalSum);
                }
            }
        }
        return journalbalamt;
    }

    /**
     * Sums bank statement movements as credit minus debit, the reverse sign of the journal sums.
     * It starts from zero and adds no opening amount. Only isbank "1" rows with a non-zero period
     * between startDate and the end of the endDate day are counted. Example: credits of 500 and
     * debits of 200 give 300.
     */
    public static BigDecimal getStateBalance(Long accountId,Long currencyId,Date startDate,Date endDate){
        BigDecimal statmntbalamt = BigDecimal.ZERO;
        Date date = DateUtils.getDataFormat(endDate, true);
        QFilter[] statmntFilters = new QFilter[]{
            new QFilter("accountbank", "=", accountId),
            new QFilter("currency", "=", currencyId),
            new QFilter("bizdate", ">=", startDate),
            new QFilter("bizdate", "<", DateUtils.getNextDay(date, 1)),
            new QFilter("isbank", "=", "1"),
            new QFilter("period", "!=", 0L)
        };

        try (
            DataSet balanceRawDataSet = QueryServiceHelper.queryDataSet(AcctBalanceHelper.class.getName() + ".bankstatement",
                "cas_bankstatement",
                "1 as group,creditamount-debitamount as factamt",
                statmntFilters, null)) {
            try (final DataSet finalJournalDataSet = balanceRawDataSet.groupBy(new String[]{"group"}).sum("factamt").finish()) {
                final Iterator<Row> iterator = finalJournalDataSet.iterator();
                while (iterator.hasNext()) {
                    statmntbalamt = statmntbalamt.add(iterator.next().getBigDecimal("factamt"));
                }
            }
        }
        return statmntbalamt;
    }

    /**
     * Passes a null startDate, so the window starts at the period's begin date.
     */
    public static BigDecimal getStatmntBalamt(BigDecimal statmntbalamt, DynamicObject period, Object accountId, Object currencyId, Date endDate) {
        return getStatmntBalamt(statmntbalamt, period, accountId, currencyId, endDate, null);
    }


    /**
     * Same statement sum as getStateBalance, but added to the passed-in amount. period is read
     * only when startDate is null, so it may be null when a startDate is given.
     */
    public static BigDecimal getStatmntBalamt(BigDecimal statmntbalamt, DynamicObject period, Object accountId, Object currencyId, Date endDate, Date startDate) {
        if (startDate == null) {
            startDate = period.getDate("begindate");
        }
        Date date = DateUtils.getDataFormat(endDate, true);
        QFilter[] statmntFilters = new QFilter[]{
            new QFilter("accountbank", "=", accountId),
            new QFilter("currency", "=", currencyId),
            new QFilter("bizdate", ">=", startDate),
            new QFilter("bizdate", "<", DateUtils.getNextDay(date, 1)),
            new QFilter("isbank", "=", "1"),
            new QFilter("period", "!=", 0L)
        };
        try (DataSet balanceRawDataSet = QueryServiceHelper.queryDataSet(AcctBalanceHelper.class.getName() + ".bankstatement",
            "cas_bankstatement",
            "1 as group,creditamount-debitamount as factamt",
            statmntFilters, null)) {
            try (final DataSet finalJournalDataSet = balanceRawDataSet.groupBy(new String[]{"group"}).sum("factamt").finish()) {
                final Iterator<Row> iterator = finalJournalDataSet.iterator();
                while (iterator.hasNext()) {
                    statmntbalamt = statmntbalamt.add(iterator.next().getBigDecimal("factamt"));
                }
            }
        }
        return statmntbalamt;
    }

    /**
     * Puts into statmMap, for each account-currency pair found, the net credit minus debit of
     * valid bank statement rows dated before the day after endDate. An existing key in the map is
     * overwritten, and pairs with no rows are not added. When acountCurrByOrgs is empty, no
     * account condition is added and every account's statements are included.
     */
    public static void getStatemMapByOrg(Map<String, BigDecimal> statmMap,DynamicObject period, Date endDate,Set<Long> acountCurrByOrgs,Map<Long,Set<Long>> acctToCnyMap){
        QFilter journalFilters = new QFilter("bizdate", "<", DateUtils.getNextDay(endDate, 1))
                .and(new QFilter("isvalid", "=", "1"))
                .and(new QFilter("isbank", "=", "1"));
        // Builds one condition per account. When acctToCnyMap gives a non-empty currency set for
        // that account, the condition is limited to those currencies; otherwise any currency
        // matches.
        List<QFilter> acctCnyFilterList = new ArrayList<>(acountCurrByOrgs.size());
        for (Long acountCurrByOrg : acountCurrByOrgs) {
            QFilter acctCnyFilter = new QFilter("accountbank", "=", acountCurrByOrg);
            if (acctToCnyMap != null) {
                Set<Long> cnyIdSet = acctToCnyMap.get(acountCurrByOrg);
                if (!EmptyUtil.isEmpty(cnyIdSet)) {
                    acctCnyFilter.and("currency", "in", cnyIdSet);
                }
            }
            acctCnyFilterList.add(acctCnyFilter);
        }
        if (!EmptyUtil.isEmpty(acctCnyFilterList)) {
            // ORs the per-account conditions together so that a row matches if it fits any one
            // account.
            QFilter allAcctFilter = null;
            for (QFilter filter : acctCnyFilterList) {
                allAcctFilter = allAcctFilter != null ? allAcctFilter.or(filter) : filter;
            }
            journalFilters.and(allAcctFilter);
        }
        // With a null period there is no lower date bound, so the sum covers all statement history
        // up to endDate.
        if (period != null) {
            //按期间开始日期过滤
            journalFilters.and(new QFilter("bizdate", ">=", period.getDate("begindate")));
        }
        try (
            DataSet balanceRawDataSet = QueryServiceHelper.queryDataSet(AcctBalanceHelper.class.getName() + ".statm",
                "cas_bankstatement",
                "org as orgid,accountbank as accoutid,currency as cuid,creditamount-debitamount as factamt",
                new QFilter[]{journalFilters}, null)) {

            // Grouping on account and currency yields one row per pair, which matches the key
            // built below.
            try (DataSet finalStatmDataSet = balanceRawDataSet.groupBy(new String[]{"accoutid", "cuid"}).sum("factamt")
                .finish()) {

                String key = null;
                final Iterator<Row> iterator = finalStatmDataSet.iterator();
                while (iterator.hasNext()) {
                    final Row next = iterator.next();
                    BigDecimal statemSum = next.getBigDecimal("factamt");
                    // Keys here are "accountId-currencyId" with no org part, and rows are grouped
                    // the same way, so amounts recorded under several orgs are summed together.
                    key = next.getString("accoutid") + '-' + next.getString("cuid");
                    statmMap.put(key, statemSum);
                }
            }
        }
    }

    /**
     * 获取出纳初始化余额信息
     */
    public static void getJournalInit(Map<String, BigDecimal> journalMap, Set<Long> accounts, boolean isJournal ) {
        // Fills journalMap from cas_cashmgtinit entry rows for the given accounts. It sums the
        // journal column when isJournal is true and the statement column otherwise. An empty
        // account set returns at once and leaves the map untouched. Existing keys are overwritten.
        if (accounts.size() == 0){
            return;
        }
        //统计银行日记账余额或对账单余额
        String sumAmount = isJournal ? "journal" : "statm";
        //日记账余额按组织分组
        String[] groupFields = isJournal ? new String[]{"org", "accoutid", "cuid"} : new String[]{"accoutid", "cuid"};
        QFilter initFilters = new  QFilter("entrybank.bank_accountbank","in",accounts);
        // Both balance columns are selected, but only the one named by sumAmount is summed by the
        // groupBy below.
        try (
                DataSet balanceRawDataSet = QueryServiceHelper.queryDataSet(AcctBalanceHelper.class.getName() + ".bankjournal",
                        "cas_cashmgtinit",
                        "org,entrybank.bank_accountbank as accoutid,entrybank.bank_currency as cuid, entrybank.bank_journalbalance as journal,entrybank.bank_statementbalance as statm",
                        new QFilter[]{initFilters}, null)) {
            // Without org in the grouping fields, statement initial balances for the same account
            // and currency are summed across orgs into one row.
            try (final DataSet finalJournalDataSet = balanceRawDataSet.groupBy(groupFields).sum(sumAmount)
                    .finish()) {
                final Iterator<Row> iterator = finalJournalDataSet.iterator();
                while (iterator.hasNext()) {
                    final Row next = iterator.next();
                    BigDecimal journalSum = next.getBigDecimal(sumAmount);
                    //日记账的key包含orgid
                    String key =  next.getString("accoutid") + '-' + next.getString("cuid");
                    // Example: org 100, account 200, currency 300 give "100-200-300" for the
                    // journal and "200-300" for the statement.
                    if (isJournal) key = next.getString("org") + '-' + key;
                    journalMap.put(key, journalSum);
                }
            }
        }
    }

    /**
     * 获取银行日记账的期初
     */
    public static Map<String, BigDecimal> getJournalBalance(Long orgId, DynamicObject period){
        // Maps "org-account-currency" to the monthstart of each type "2" row for the org and
        // period. A null period is logged, and an empty map is returned.
        Map<String, BigDecimal> journalBalanceMap = new HashMap<>();
        if (period == null) {
            logger.error("BalanceCountHelper#getJournalBalance period is null. orgId:{}", orgId);
            return journalBalanceMap;
        }
//        取当期期初金额
        QFilter filter = new QFilter("org", "=", orgId)
            .and(new QFilter("period", "=", period.getPkValue()))
            .and(new QFilter("type", "=", "2"));
        DynamicObject[] journalBals = BusinessDataServiceHelper.load("cas_journalbalance", "id, org,accountbank,currency,monthstart",
            new QFilter[]{filter});
        // Rows missing org, account or currency get an empty key from getMapKey and are skipped.
        // If two rows share a key, the later one replaces the earlier, unlike getJournalBalamt,
        // which adds them.
        if (journalBals != null && journalBals.length > 0){
            for (DynamicObject journalBal : journalBals) {
                String key = getMapKey(journalBal.getDynamicObject("org"), journalBal.getDynamicObject("accountbank"),
                    journalBal.getDynamicObject("currency"));
                if (!CasHelper.isEmpty(key)) {
                    journalBalanceMap.put(key, journalBal.getBigDecimal("monthstart"));
                }
            }
        }
        return journalBalanceMap;
    }

    /**
     * 获取现金账的期初
     */
    public static Map<String, BigDecimal> getCashBalance(Long orgId, DynamicObject period){
        // Same as getJournalBalance but for type "1" rows, with the cash account id in the middle
        // of the key.
        Map<String, BigDecimal> journalBalanceMap = new HashMap<>();
        if (period == null) {
            logger.error("BalanceCountHelper#getCashBalance period is null. orgId:{}", orgId);
            return journalBalanceMap;
        }
//        取当期期初金额
        QFilter filter = new QFilter("org", "=", orgId)
            .and(new QFilter("period", "=", period.getPkValue()))
            .and(new QFilter("type", "=", "1"));
        DynamicObject[] journalBals = BusinessDataServiceHelper.load("cas_journalbalance", "id, org,accountcash,currency,monthstart",
            new QFilter[]{filter});
        if (journalBals != null && journalBals.length > 0){
            for (DynamicObject journalBal : journalBals) {
                String key = getMapKey(journalBal.getDynamicObject("org"), journalBal.getDynamicObject("accountcash"),
                    journalBal.getDynamicObject("currency"));
                if (!CasHelper.isEmpty(key)) {
                    journalBalanceMap.put(key, journalBal.getBigDecimal("monthstart"));
                }
            }
        }
        return journalBalanceMap;
    }

    /**
     * 获取银行对账余额的期初
     */
    public static BigDecimal getStatemMonthStart(Long orgId, Long accountId, Long currencyId, DynamicObject period) {
//        取当期期初金额
        QFilter filter = new QFilter("org", "=", orgId)
            .and(new QFilter("accountbank", "=", accountId))
            .and(new QFilter("currency", "=", currencyId))
            .and(new QFilter("period", "=", period.getPkValue()))
            .and(new QFilter("type", "=", "3"));
        // At most one row is fetched, ordered by period. Its monthstart is returned, or zero when
        // no row matches. period must be non-null.
        DynamicObjectCollection journalBals = QueryServiceHelper.query("cas_journalbalance", "id, org,accountbank,currency,monthstart",
            new QFilter[]{filter},"period",1);
        if (journalBals != null && journalBals.size() > 0) {
            return journalBals.get(0).getBigDecimal("monthstart");
        }
        return BigDecimal.ZERO;
    }

    /**
     * 查询是否存在期初
     */
    public static Boolean isExistBalnce(Long orgId, Long accountId, Long currencyId, DynamicObject period) {
        // Uses the same type "3" filter as getStatemMonthStart and returns true when at least one
        // row matches. period must be non-null.
        QFilter filter = new QFilter("org", "=", orgId)
                .and(new QFilter("accountbank", "=", accountId))
                .and(new QFilter("currency", "=", currencyId))
                .and(new QFilter("period", "=", period.getPkValue()))
                .and(new QFilter("type", "=", "3"));
        DynamicObjectCollection journalBals = QueryServiceHelper.query("cas_journalbalance", "id, org,accountbank,currency,monthstart",
                new QFilter[]{filter},"period",1);
        if (EmptyUtil.isEmpty(journalBals)) {
            return false;
        }
        return true;
    }

    /**
     * Builds the "org-account-currency" key from each object's id field. Example: ids 1, 2 and 3
     * give "1-2-3". It returns "" when any of the three is empty, and callers treat that as no
     * key.
     */
    public static String getMapKey(DynamicObject org, DynamicObject accountBank, DynamicObject currency) {
        if (CasHelper.isNotEmpty(org) && CasHelper.isNotEmpty(accountBank)
                && CasHelper.isNotEmpty(currency)) {
            return org.getString("id") + '-' + accountBank.getString("id")
                    + '-' + currency.getString("id");
        }
        return "";
    }

    /**
     * Copies this period's opening balances into journalMap. Then, for each org-account-currency
     * with bank journal movements from the period begin date up to but excluding endDate, it
     * stores opening plus net debit minus credit. Keys that are not in acountCurrByOrgs are
     * skipped, so such pairs keep only their opening value. period and acountCurrByOrgs must be
     * non-null; getAcountCurrByOrgs returns null for empty input.
     */
    public static void getJournalMapByOrg(Map<String, BigDecimal> journalMap,Long orgId,DynamicObject period,Date endDate, Set<String> acountCurrByOrgs) {
//        统计当前期初余额,取明确的银行账户的币别来获取期初
        Map<String, BigDecimal> journalBalance = getJournalBalance(orgId, period);
        journalMap.putAll(journalBalance);
        QFilter journalFilters = new QFilter("org", "=", orgId)
                .and(new QFilter("bookdate", ">=", period.getDate("begindate")))
                .and(new QFilter("bookdate", "<", endDate));
        try (
                DataSet balanceRawDataSet = QueryServiceHelper.queryDataSet(AcctBalanceHelper.class.getName() + ".bankjournal",
                        "cas_bankjournal",
                        "org as orgid,accountbank as accoutid,currency as cuid,debitamount-creditamount as factamt",
                        new QFilter[]{journalFilters}, null)) {



            // Grouping here includes org, so the result key matches the keys from
            // getJournalBalance and getAcountCurrByOrgs.
            try (final DataSet finalJournalDataSet = balanceRawDataSet.groupBy(new String[]{"orgid", "accoutid", "cuid"}).sum("factamt")
                    .finish()) {
                final Iterator<Row> iterator = finalJournalDataSet.iterator();
                while (iterator.hasNext()) {
                    final Row next = iterator.next();
                    BigDecimal journalSum = next.getBigDecimal("factamt");
                    String key = next.getString("orgid") + '-' + next.getString("accoutid") + '-' + next.getString("cuid");
                    if (!acountCurrByOrgs.contains(key)) {
                        continue;
                    }
                    // Example: an opening of 1000 and a movement of +250 store 1250. Without an
                    // opening, 250 is stored as is.
                    BigDecimal bigDecimal = journalBalance.get(key);
                    if (bigDecimal != null) {
                        journalSum = bigDecimal.add(journalSum);
                    }
                    journalMap.put(key, journalSum);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty org set. Otherwise it returns one
     * "company-account-currency" key per row from bd_accountbanks for those orgs, in the same
     * format that getJournalMapByOrg checks.
     */
    public static Set<String> getAcountCurrByOrgs(Set<Long> orgIds) {
        if (orgIds == null || orgIds.size() == 0) {
            return null;
        }
        Set<String> set = new HashSet<>();
        QFilter filter = new QFilter("org","in",orgIds);
        DynamicObjectCollection colls = QueryServiceHelper.query("bd_accountbanks", "id,company as orgid,currency.fbasedataid.id as currencyid", new QFilter[]{filter});
        if (colls != null && colls.size() > 0) {
            colls.forEach(coll -> set.add(coll.getString("orgid") + '-' + coll.getString("id") + '-' + coll.getString("currencyid")));
        }
        return set;
    }

    /**
     * Prefixes every row with the given orgId, so the key follows the "org-account-currency"
     * format. colls must be non-null and carry accountbankid and currencyid columns, as
     * getAcctColl provides.
     */
    public static Set<String> getAccountKey(String orgId,DynamicObjectCollection colls){
        Set<String> set = new HashSet<>();
        colls.forEach(coll -> set.add(orgId + '-' + coll.getString("accountbankid") + '-' + coll.getString("currencyid")));
        return set;
    }

    /**
     * Starts from AccountBankHelper's org filter and narrows it by account ids and currency ids
     * only when those lists are non-empty. The column aliases accountbankid and currencyid are
     * what getAccountKey reads.
     */
    @SdkDeprecated
    public static DynamicObjectCollection getAcctColl(Long orgId,List<Long> acctIds,List<Long> currenyIds) {
        QFilter filter = AccountBankHelper.getAccountBankFilterByOrg(orgId);
        if(acctIds != null && !acctIds.isEmpty()) {
            filter.and(new QFilter("id", "in", acctIds));
        }

        if(currenyIds != null && !currenyIds.isEmpty()) {
            filter.and(new QFilter("currency.fbasedataid.id", "in", currenyIds));
        }
        return QueryServiceHelper.query("bd_accountbanks",
                "id as accountbankid,company as orgid,currency.fbasedataid.id as currencyid,bank.bank_cate.id as bankcgsetting",
                new QFilter[]{filter});
    }

    /**
     * 查询银行调账前余额
     */
    public static ReturnData searchOriginBalance(Set<Long> accounts, Map<Long, Set<Long>> currencyIdMap, Date endDate) {
        // For accounts with a completed transfer, finds the statement opening balance (type "3")
        // in the origin org's period for each account and currency. It returns it as an in-memory
        // cas_journalbalance object, together with origin-to-current key links and the earliest
        // period begin date. With no matching transfer, ReturnData comes back with empty maps and
        // a null start date.
        Map<String, DynamicObject> returnMonthStart = new HashMap<>(16);
        Map<String, String> relations = new HashMap<>(16);
        ReturnData returnData = new ReturnData(returnMonthStart, relations);
        // 查询原银行
        QFilter[] qFilters = new QFilter[]{
                new QFilter("accountbank", "in", accounts),
                new QFilter("billstatus", "=", "C")
        };
        // Only bills with status "C" are read, newest modification first. When an account has
        // several transfers, the first one processed claims each account-currency key and later
        // ones are skipped.
        DynamicObjectCollection accountTransfer = QueryServiceHelper.query("am_management_transfer",
                "id, accountbank, originorg", qFilters, "modifytime desc");
        if (accountTransfer.isEmpty()) {
            return returnData;
        }

        Map<Long, Set<Long>> accountCurrencyIds = new HashMap<>(16);
        Map<Long, Long> accCreateOrgIds = new HashMap<>(16);
        // Fills accountCurrencyIds, used as the default currencies below, and accCreateOrgIds,
        // used for the relations map.
        coaxAccount(accounts, accountCurrencyIds, accCreateOrgIds);

        // 如果外层未传异币种账号的币种，使用默认币种
        if (currencyIdMap == null || currencyIdMap.isEmpty()) {
            currencyIdMap = new HashMap<>(16);
            currencyIdMap.putAll(accountCurrencyIds);
        }

        // 查询原组织初始化时间区间
        DynamicObjectCollection initBalances = getInitStatement(accountTransfer);
        // Indexes reconciliation rows by org. If an org has several rows, the first is kept.
        Map<Long, DynamicObject> orgInitBalances = initBalances.stream().collect(
                Collectors.toMap(row -> row.getLong("org"), row -> row, (o1, o2) -> o1));

        // 查询原组织原账户初始化确认金额
        Date[] dates = getDates(initBalances);

        // A single query covers all accounts across the span from the earliest begin date to the
        // latest end date of the origin orgs' reconciliation periods.
        Map<String, BigDecimal> statementBalances = getStatementStartBalance(accounts, dates);

        // 根据账户与初始化金额计算结果
        for (DynamicObject accTransfer : accountTransfer) {
            Long originOrgId = accTransfer.getLong("originorg");
            Long accountId = accTransfer.getLong("accountbank");
            // When the caller passes a non-empty currencyIdMap, it must hold an entry for every
            // transferred account, because a null set here cannot be iterated.
            Set<Long> currencyIds = currencyIdMap.get(accountId);
            Long createOrgId = accCreateOrgIds.get(accountId);
            for (Long currencyId : currencyIds) {
                DynamicObject initBalance = orgInitBalances.get(originOrgId);
                Date periodEndDate = null;
                if (initBalance != null) {
                    periodEndDate = initBalance.getDate("enddate");
                }

                // periodEndDate stays null when the origin org has no cas_rec_edc row. The
                // returned period supplies both the lookup id and the begin date used for
                // miniStartDate.
                DynamicObject periodBalance = PeriodHelper.getBeginPeriodByDate(originOrgId, periodEndDate, endDate);
                Long periodId = periodBalance.getLong("id");
                String returnKey = StringUtils.joinKeyString("-", accountId, currencyId);
                if (returnMonthStart.containsKey(returnKey)) {
                    continue;
                }

                // 查询调账期间对账单期初余额
                String strKey = StringUtils.joinKeyString("-", originOrgId, accountId, currencyId, periodId);
                BigDecimal startMonth = statementBalances.get(strKey);
                // Missing or zero opening balances add no entry and do not move miniStartDate.
                if (startMonth == null || BigDecimal.ZERO.compareTo(startMonth) == 0) {
                    continue;
                }

                // 设置账户期初金额
                MainEntityType journalType = MetadataServiceHelper.getDataEntityType("cas_journalbalance");
                // The object is built only in memory, and its id holds the transfer bill's id
                // rather than a balance row id.
                DynamicObject journal = new DynamicObject(journalType);
                journal.set("id", accTransfer.getLong("id"));
                journal.set("monthstart", startMonth);

                // 设置账户币种
                MainEntityType currencyType = MetadataServiceHelper.getDataEntityType("bd_currency");
                DynamicObject currencyObject = new DynamicObject(currencyType);
                currencyObject.set("id", currencyId);
                journal.set("currency", currencyObject);

                // 设置返回结果
                returnMonthStart.put(returnKey, journal);

                // 根据调账区间提供查询账户流水最小时间
                Date date = returnData.getMiniStartDate();
                // Keeps the earliest begin date over all included entries. If one period begins
                // earlier than another, that earlier date wins.
                if (date == null || date.getTime() > periodBalance.getDate("begindate").getTime()) {
                    returnData.setMiniStartDate(periodBalance.getDate("begindate"));
                }

                // 设置原始组织与转入组织的联系
                if(createOrgId != null) {
                    String currentKey = StringUtils.joinKeyString("-", createOrgId, accountId, currencyId);
                    String originKey = StringUtils.joinKeyString("-", originOrgId, accountId, currencyId);
                    relations.put(originKey, currentKey);
                }
            }
        }

        return returnData;
    }

    /**
     * 查询原组织初始化区间
     */
    private static DynamicObjectCollection getInitStatement(DynamicObjectCollection accountTransfer) {
        // Collects the distinct origin org ids so that one cas_rec_edc query returns each org's
        // reconciliation period dates.
        Set<Long> originOrgIds = accountTransfer.stream().map(o -> o.getLong("originorg")).collect(Collectors.toSet());
        return QueryServiceHelper.query("cas_rec_edc",
                "org, recperiod.enddate as enddate, recperiod.begindate as begindate",
                new QFilter[] {
                    new QFilter("org", "in", originOrgIds)
                });
    }

    /**
     * 处理账户
     */
    private static void coaxAccount(Set<Long> accounts, Map<Long, Set<Long>> accountCurrencyIds,
                                    Map<Long, Long> accCreateOrgIds) {
        // 账户币种信息
        QFilter[] qAccount = new QFilter[]{
                new QFilter("id", "in", accounts)
        };
        // A row's currency is added to the account's set, so an account can end up with several
        // currencies. The creating org is taken from the first row seen for the account.
        DynamicObjectCollection accountInfos = QueryServiceHelper.query("am_accountbank",
                "id, createorg, currency.fbasedataid.id as currencyid", qAccount);

        // 分别整合 - 账户与币种的关系表 ，账户与创建组织的关系表
        for (DynamicObject accountInfo : accountInfos) {
            Long accountId = accountInfo.getLong("id");
            Long currencyId = accountInfo.getLong("currencyid");
            Set<Long> currencyIdSet = accountCurrencyIds.get(accountId);
            if (currencyIdSet == null) {
                currencyIdSet = new HashSet<>(16);
                accountCurrencyIds.put(accountId, currencyIdSet);
            }
            currencyIdSet.add(currencyId);
            if (! accCreateOrgIds.containsKey(accountId)) {
                accCreateOrgIds.put(accountId, accountInfo.getLong("createorg"));
            }
        }
    }

    /**
     * 获取银行账户调账时间区间
     */
    private static Date[] getDates(DynamicObjectCollection initBalances) {
        // dates[0] becomes the earliest begindate and dates[1] the latest enddate. Both stay null
        // for an empty collection. Each row must have both dates set, because getTime is called on
        // them.
        Date[] dates = new Date[]{null, null};
        for (DynamicObject initBalance : initBalances) {
            Date initBeginDate = initBalance.getDate("begindate");
            Date initEndDate = initBalance.getDate("enddate");
            Date bDate = dates[0];
            Date eDate = dates[1];
            if (bDate == null || bDate.getTime() > initBeginDate.getTime()) {
                dates[0] = initBeginDate;
            }
            if (eDate == null || eDate.getTime() < initEndDate.getTime()) {
                dates[1] = initEndDate;
            }
        }
        return dates;
    }

    /**
     * 获取银行对账单期初
     */
    private static Map<String, BigDecimal> getStatementStartBalance(Set<Long> accounts, Date[] dates) {
        // Only periods lying wholly inside the span from getDates are read.
        QFilter[] filterStm = new QFilter[]{
                new QFilter("accountbank", "in", accounts),
                new QFilter("type", "=", "3"),
                new QFilter("period.begindate", ">=", dates[0]),
                new QFilter("period.enddate", "<=", dates[1])
        };

        Map<String, BigDecimal> statementBalances = new HashMap<>(16);
        try (
                DataSet bankAcctSet = QueryServiceHelper.queryDataSet("entity_journalbalance",
                        "cas_journalbalance",
                        "org,accountbank,period,currency,monthstart", filterStm, null)) {

            // Sums monthstart per org, account, period and currency. The map key below uses the
            // same order of org, account, currency and period as the lookup key built in
            // searchOriginBalance.
            try(DataSet groupByDataSet = bankAcctSet.groupBy(new String[]{"org", "accountbank", "period", "currency"}).sum("monthstart").finish()) {
                // 合并指定账户的，指定币种
                groupByDataSet.forEach(row -> {
                    // Null ids become 0 and a null amount becomes zero, so such rows still get a
                    // key.
                    Long orgId = row.get("org") == null ? Long.valueOf("0") : (Long) row.get("org");
                    Long acctBankId = row.get("accountbank") == null ? Long.valueOf("0") : (Long) row.get("accountbank");
                    Long currencyId = row.get("currency") == null ? Long.valueOf("0") : (Long) row.get("currency");
                    BigDecimal monthStart = row.get("monthstart") == null ? BigDecimal.ZERO : (BigDecimal) row.get("monthstart");
                    Long periodId = row.get("period") == null ? Long.valueOf("0") : (Long) row.get("period");

                    statementBalances.put(StringUtils.joinKeyString("-", orgId, acctBankId, currencyId, periodId), monthStart);
                });
            }
        }

        return statementBalances;
    }

    /**
     * ReturnData 返回数据
     */
    public static class ReturnData {
        // 返回的数据
        private Map<String, DynamicObject> returnData;
        // 初始化组织 与 创建组织的调账数据对应关系
        private Map<String, String> relations;
        // 查询日记账的最小时间
        private Date miniStartDate;

        // 账户余额
        private BigDecimal balance;

        /**
         * Leaves both maps null. getReturnData and getRelations return null until the fields are
         * set some other way.
         */
        public ReturnData() {}

        /**
         * Keeps the given map references. Entries that searchOriginBalance puts into its local
         * maps after construction are therefore visible through the getters.
         */
        public ReturnData(Map<String, DynamicObject> returnData, Map<String, String> relations) {
            this.returnData = returnData;
            this.relations = relations;
        }

        public Map<String, DynamicObject> getReturnData() {return returnData;}

        public Map<String, String> getRelations() {return relations;}

        /**
         * Null until setMiniStartDate is called, for example when searchOriginBalance records no
         * entry.
         */
        public Date getMiniStartDate() {return miniStartDate;}

        public void setMiniStartDate(Date miniStartDate) {this.miniStartDate = miniStartDate;}

        /**
         * Not set by searchOriginBalance, so it stays null unless a caller calls setBalance.
         */
        public BigDecimal getBalance() {
            return balance;
        }

        public void setBalance(BigDecimal balance) {
            this.balance = balance;
        }
    }
}
