/*
 * Loads stored period balances from the cas_journalbalance entity and then corrects them with
 * journal occurrences booked from each organisation's current period onward. getDataSource queries
 * the balance rows and dealDateSource keys them by organisation, account and currency.
 * getDealBalances takes the base class result and loads each organisation's system status into
 * orgMgtInits. It then builds and merges occurrence queries, tags each occurrence with the period
 * it falls in, and adds the amounts into the matching period balances. orgMgtInits must be filled
 * before getClosePeriod runs, and the per-organisation period lists come from the inherited
 * periodDates map.
 */
package kd.fi.cas.business.balancemodel.service.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.balancemodel.calculate.dto.Balance;
import kd.fi.cas.business.balancemodel.calculate.dto.BalanceData;
import kd.fi.cas.business.balancemodel.calculate.dto.DateRangeBalance;
import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;
import kd.fi.cas.business.balancemodel.calculate.dto.ResponseBalance;
import kd.fi.cas.business.balancemodel.calculate.util.BalanceUtil;
import kd.fi.cas.business.balancemodel.log.bean.OccurDataInfo;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.business.balancemodel.service.BalanceOccurDataService;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.StringUtils;

/**
 * @Description: 旧余额
 */
public class BalanceOldData extends BalanceDataAbstract {

    /**
     * System status records keyed by organisation id as a string, filled in getDealBalances;
     * getClosePeriod reads each record's currentperiod from here, so it must not run before that
     * call.
     */
    private Map<String, DynamicObject> orgMgtInits;

    /**
     * Renames stored columns to the names dealDateSource reads: monthcredit becomes payamount,
     * monthdebit becomes revenueamount, yearcredit becomes yearpayamount and yeardebit becomes
     * yearrecamount. Period begin and end dates, year and number come from the linked period.
     * Stroke, isreset and isupgrade are fixed at 0.
     */
    private static final String balanceProperties = "id, org,currency, monthstart, monthbalance, period.begindate as startdate, period.periodyear as year, period.periodnumber as month, period.enddate as enddate," +
            "monthcredit as payamount, monthdebit as revenueamount, 0 as stroke, 0 as isreset, 0 as isupgrade, yearstart, yearbalance, yearcredit as yearpayamount, yeardebit as yearrecamount";

    /**
     * 获取余额数据源
     *
     * @param orgIds
     * @param accountIds
     * @param currencyIds
     * @param type
     * @param minStartDate
     * @param maxEndDate
     * @param balParams
     * @return key:组织Id + "_" + accountId + "_" + currencyId
     * value:BalanceData
     */
    @Override
    protected Map<String/* orgId + "_"+ accountId + "_" + currencyId*/, BalanceData/* BalanceData */>
    getDataSource(Set<Long> orgIds,
                  Set<Long> accountIds,
                  Set<Long> currencyIds,
                  String type,
                  Date minStartDate,
                  Date maxEndDate,
                  RequestBalanceParameter balParams) {

        // CASH selects accountcash, while JOURNAL and STATE both select accountbank; the chosen
        // column is also selected under the alias account.
        String accountField = getAccountField(type);
        String tableName = getBalTableName(type);
        String entityName = getEntityName(type);

        // Constant true condition, so each optional restriction below can be attached with and()
        // whether or not an earlier one was added.
        QFilter qFilter = new QFilter("1", "=", 1);
        // A null or empty id set adds no restriction, so every organisation (or account, or
        // currency) of the type is read.
        if (orgIds != null && orgIds.size() > 0) {
            qFilter.and(new QFilter("org", "in", orgIds));
        }

        if (accountIds != null && accountIds.size() > 0) {
            qFilter.and(accountField, "in", accountIds);
        }

        if (currencyIds != null && currencyIds.size() > 0) {
            qFilter.and("currency", "in", currencyIds);
        }
        // Only an upper bound is applied: every stored period ending on or before maxEndDate is
        // read, however early it starts.
        qFilter.and("period.enddate", "<=", maxEndDate);
        qFilter.and("type", "=", type);
        log.info("BalanceOldData.getDataSource_filter_formId:{};filter:{}", entityName, qFilter.toString());
        QFilter[] qFilters = {qFilter};
        // No ordering is requested, so rows for one key arrive in whatever order the query returns
        // them.
        DynamicObjectCollection dataSet =
                QueryServiceHelper.query(this.getClass().getName(), entityName,
                        String.format("%1$s,%2$s as account ", balanceProperties, accountField), qFilters, "");

        // The physical table name travels with each Balance so later steps know which table it
        // came from.
        return dealDateSource(dataSet, tableName);

    }

    /**
     * 获取处理后的余额
     *
     * @param dataSourceBalances key:组织Id + "_" + accountId + "_" + currencyId
     *                           value:BalanceData
     * @param balParam
     * @return
     * @throws Exception
     */
    @Override
    protected Map<String, ResponseBalance> getDealBalances(Map<String, BalanceData> dataSourceBalances, RequestBalanceParameter balParam) throws Exception {
        // 老数据与新数据计算差异，老数据是最近关账日期之前的累计发生额
        Map<String, ResponseBalance> balances = super.getDealBalances(dataSourceBalances, balParam);

        // 查询账户管理初始化信息表
        orgMgtInits = SystemStatusCtrolHelper.getSystemStatusCtrol(balParam.getOrgIds());

        // 查询对应组织最后关账日期到查询结束日期的发生额参数
        List<RequestBalanceParameter> balParams = getOccur2BalanceParams(balParam);

        // 按照日期组合，以组织和日期单位合并参数
        balParams = sumParamOrg(balParams, balParam);

        // 查询对应日期范围内的发生额
        List<OccurDataInfo> occurDatas = BalanceOccurDataService.getInstance().buildOccurDatas(balParams);

        // 转换发生额属于哪个时间段
        convertOccurDate(occurDatas, balParam);

        // 加上差异数据
        addOccurDatas(occurDatas, balParam, balances);

        // 记录返回数据结果
        doLogBalance(balances.values());

        // The map is the base class result, changed in place by addOccurDatas and extended with
        // keys that only had occurrences.
        return balances;
    }

    /**
     * 以组织和时间段合并参数
     *
     * @param occurParams
     * @param balParam    原始参数信息
     * @return
     */
    private List<RequestBalanceParameter> sumParamOrg(List<RequestBalanceParameter> occurParams, RequestBalanceParameter balParam) {
        // Groups the per-organisation ranges by start and end day, so organisations with the same
        // close period start and last period end share one occurrence query.
        List<RequestBalanceParameter> returns = new ArrayList<>(occurParams.size());
        Map<String, List<RequestBalanceParameter>> occurParamsMap = occurParams.stream()
                .collect(Collectors.groupingBy(e -> getOccurKey(e.getStartDate(), e.getEndDate())
                        , Collectors.mapping(o -> o, Collectors.toList())));

        /**
         * 合并同时间段组织信息，组成新的发生额查询参数
         */
        for (Map.Entry<String, List<RequestBalanceParameter>> balanceData : occurParamsMap.entrySet()) {
            List<RequestBalanceParameter> params = balanceData.getValue();

            // Every member of a group has the same dates by construction of the key, so the first
            // one supplies dates and type.
            RequestBalanceParameter anyParam = params.get(0);
            RequestBalanceParameter orgSum = new RequestBalanceParameter();
            // isBalance is true, so the merged org set is the union of the group's organisations
            // rather than the request's organisations. For example, orgs 1 and 2 with equal ranges
            // give one param for {1, 2}.
            orgSum.setOrgIds(getOccurQueryOrgIds(params, balParam, true));
            // Accounts and currencies come from the original request, because buildOccurParam sets
            // neither.
            orgSum.setAccountIds(balParam.getAccountIds());
            orgSum.setCurrencyIds(balParam.getCurrencyIds());
            orgSum.setStartDate(anyParam.getStartDate());
            orgSum.setEndDate(anyParam.getEndDate());
            orgSum.setType(anyParam.getType());

            returns.add(orgSum);
        }
        doLogParams(true, returns);

        return returns;
    }

    /**
     * 为发生额设置对应的时间段
     *
     * @param occurDatas
     * @param balParam   原始参数信息
     */
    private void convertOccurDate(List<OccurDataInfo> occurDatas, RequestBalanceParameter balParam) {
        // With nothing to tag, the period lookup below is skipped; it also keeps getMinPeriodSDate
        // from seeing an empty list.
        if (occurDatas == null || occurDatas.size() == 0) {
            return;
        }

        // The lookup window runs from the earliest book date shifted by getPreMonth(…, 1) to the
        // request end date shifted by getPreMonth(…, -1), and ranges are built per requested
        // organisation.
        Date sDate = DateUtils.getPreMonth(getMinPeriodSDate(occurDatas), 1);
        Date eDate = DateUtils.getPreMonth(balParam.getEndDate(), -1);
        Map<Long, List<DateRangeBalance>> periodDates = buildDateRangBalanceByOrgDate(balParam.getOrgIds(), sDate, eDate);

        for (OccurDataInfo occurData : occurDatas) {
            Long orgId = occurData.getOrgid();
            List<DateRangeBalance> periods = periodDates.get(orgId);
            // Occurrences of an organisation with no periods keep their existing start and end
            // dates, as do those whose book date fits no period below.
            if (periods == null) {
                continue;
            }
            for (DateRangeBalance period : periods) {
                // Both bounds are inclusive and the first matching period wins, so a book date
                // equal to a shared boundary goes to the earlier listed period.
                if (occurData.getBookdate().getTime() >= period.getStartDate().getTime()
                        && occurData.getBookdate().getTime() <= period.getEndDate().getTime()) {
                    occurData.setStartDate(period.getStartDate());
                    occurData.setEndDate(period.getEndDate());
                    break;
                }
            }

        }
    }

    /**
     * 获取发生额数据中的最小日期
     *
     * @param occurDatas
     * @return
     */
    private Date getMinPeriodSDate(List<OccurDataInfo> occurDatas) {
        // Returns the earliest book date by a linear scan; ties keep the first one found.
        Date minDate = null;
        for (OccurDataInfo occurData : occurDatas) {
            Date start = occurData.getBookdate();
            if (minDate != null && minDate.getTime() <= start.getTime()) {
                continue;
            }
            minDate = start;
        }
        return minDate;
    }

    /**
     * Takes the last entry of the list as the latest period; true returns its start date, false
     * its end date.
     */
    private Date getMaxPeriodDate(boolean issDate, List<DateRangeBalance> periodRanges) {
        if (issDate) {
            return periodRanges.get(periodRanges.size() - 1).getStartDate();
        } else {
            return periodRanges.get(periodRanges.size() - 1).getEndDate();
        }
    }

    private DynamicObject getClosePeriod(Long orgId) {
        // Organisation ids are turned into strings to match the keys of orgMgtInits; without a
        // status record there is no close period and the organisation gets no occurrence
        // correction.
        DynamicObject dy = orgMgtInits.get(orgId + "");
        if (dy != null) {
            return dy.getDynamicObject("currentperiod");
        }
        return null;
    }

    /**
     * 生成查询发生额的参数
     * @param balParam
     * @return
     */
    protected List<RequestBalanceParameter> getOccur2BalanceParams(RequestBalanceParameter balParam) {
        // Builds one occurrence range per organisation, from its current period's begin date to
        // the end of its last listed period.
        Set<Long> orgIds = balParam.getOrgIds();
        List<RequestBalanceParameter> returns = new ArrayList<>(orgIds.size());
        for (Long orgId : orgIds) {
            DynamicObject closePeriod = getClosePeriod(orgId);
            if (closePeriod == null) {
                continue;
            }
            // Organisations without loaded periods are skipped, as are those without a close
            // period.
            List<DateRangeBalance> periodRanges = periodDates.get(orgId);
            if (closePeriod == null || periodRanges == null || periodRanges.size() <= 0) {
                continue;
            }

            Date closePeriod_sDate = closePeriod.getDate("begindate");
            Date maxPeriod_sDate = getMaxPeriodDate(true, periodRanges);
            Date maxPeriod_eDate = getMaxPeriodDate(false, periodRanges);

            // A range is produced only when the last period starts on or after the close period
            // begin. For example, a current period in month 3 and a last period in month 5 give
            // month 3 start to month 5 end, while a last period in month 2 gives none.
            if (maxPeriod_sDate.compareTo(closePeriod_sDate) >= 0) {
                returns.add(buildOccurParam(closePeriod_sDate, maxPeriod_eDate, balParam, orgId));
            }

        }
        return returns;
    }

    /**
     * Creates a single-organisation occurrence query flagged as old balance; accounts and
     * currencies are filled later by sumParamOrg.
     */
    private RequestBalanceParameter buildOccurParam(Date begin, Date end, RequestBalanceParameter balParam, Long orgId) {
        RequestBalanceParameter param = new RequestBalanceParameter();
        param.setStartDate(begin);
        param.setEndDate(end);
        param.setType(balParam.getType());
        param.setOrgIds(Collections.singleton(orgId));
        param.setOldBalance(true);
        return param;
    }

    /**
     * The key is built from the whole dates (getMonthDay gives yyyy-MM-dd), so only ranges with the
     * same dates are merged, taking the dates of the first param in the group.
     */
    @Override
    protected String getOccurKey(Date begin, Date end) {
        return DateUtils.getMonthDay(begin) + "!" + DateUtils.getMonthDay(end);
    }

    @Override
    protected Set<Long> getOccurQueryOrgIds(List<RequestBalanceParameter> params, RequestBalanceParameter balParam, boolean isBalance) {
        // sumParamOrg passes true, so merged params carry the union of the group's organisations;
        // false would return the request's organisations unchanged.
        return isBalance ? getQueryOrgids(params) : balParam.getOrgIds();
    }

    private Set<Long> getQueryOrgids(List<RequestBalanceParameter> params) {
        Set<Long> returns = new HashSet<>(params.size());
        // A set is used so an organisation appearing in several params of a group is listed once.
        params.forEach(o -> returns.addAll(o.getOrgIds()));
        return returns;
    }

    /**
     * 将发生额差异加到对应期间的余额上
     * @param occurDatas
     * @param balParam
     * @param balances_out
     */
    private void addOccurDatas(List<OccurDataInfo> occurDatas
            , RequestBalanceParameter balParam
            , Map<String, ResponseBalance> balances_out) {

        // Each occurrence is applied to every period balance of its organisation; the add methods
        // below decide by date whether it counts toward opening, month or year amounts.
        for (OccurDataInfo occurData : occurDatas) {
            Long orgId = occurData.getOrgid();
            Long accountId = occurData.getAcctid();
            Long currencyId = occurData.getCurrencyid();

            // The occurrence table is chosen by request type, so new balances carry the journal or
            // statement table rather than the balance table.
            String tableName = getOccurTableName(balParam.getType());
            Long id = 0L;//新数据不补id
            // New balances take the month number of the request, not of the period they are
            // created for.
            int month = balParam.getMonth();
            int stroke = 0;
            boolean isreset = false;

            String latKey = getFindKey(orgId, accountId, currencyId);
            // The response entry is created before the period check, so an occurrence for an
            // organisation without periods still leaves an empty ResponseBalance under its key.
            ResponseBalance responseBalance = balances_out.get(latKey);
            if (responseBalance == null) {//余额
                responseBalance = new ResponseBalance();
                balances_out.put(latKey, responseBalance);
            }

            List<DateRangeBalance> dateRangeBalances = periodDates.get(orgId);
            if (dateRangeBalances == null || dateRangeBalances.size() == 0) {
                continue;
            }
            for (DateRangeBalance dateRangeBalance : dateRangeBalances) {
                Date sDate = dateRangeBalance.getStartDate();
                Date eDate = dateRangeBalance.getEndDate();
                int year = dateRangeBalance.getYear();
                // Period balances are looked up by start date, so a period with no stored row gets
                // a new balance below.
                Balance balance = responseBalance.getBalance(sDate);

                // 还没有该组织id对应的期初余额，则直接赋值，如果有则更新数值
                if (balance == null) {//余额0;
                    // Starts every amount at zero, so the balance holds only what the occurrences
                    // add.
                    balance = buildBalanceObj(
                            tableName,
                            latKey,
                            id,
                            orgId,
                            accountId,
                            currencyId,
                            BigDecimal.ZERO,
                            BigDecimal.ZERO,
                            sDate,
                            eDate,
                            year,
                            month,
                            BigDecimal.ZERO,
                            BigDecimal.ZERO,
                            stroke,
                            isreset,
                            BigDecimal.ZERO,
                            BigDecimal.ZERO,
                            BigDecimal.ZERO,
                            BigDecimal.ZERO,
                            BalanceUtil.isState(tableName));
                    // Registering the balance and its dates means later occurrences for the same
                    // key and period find and accumulate into it.
                    responseBalance.setBalances(balance);
                    responseBalance.setStartDates(sDate);
                    responseBalance.setEndDates(eDate);
                }

                // Called for every period, including those before the occurrence; each add method
                // filters by date itself.
                addDatas(balance, occurData);

            }

        }
    }

    /**
     * Applies one occurrence to one period balance through four independent date checks that each
     * add into different fields, except that both month methods add to the month balance.
     */
    protected void addDatas(Balance balance, OccurDataInfo occurData) {
        addMonthBalance(balance, occurData);
        addMonthOccur(balance, occurData);
        addYearBalance(balance, occurData);
        addYearOccur(balance, occurData);
    }

    /**
     * Adds debit minus credit to the year opening when the queried period is after both the close
     * period and the occurrence's period, and falls in a later year.
     */
    private void addYearBalance(Balance balance, OccurDataInfo occurData) {
        Long orgId = occurData.getOrgid();
        DynamicObject closePeriod = getClosePeriod(orgId);

        if (closePeriod != null) {
            Date closePeriod_sDate = closePeriod.getDate("begindate");
            Date queryPeriod_sDate = balance.getStartDate();
            Date occur_sDate = occurData.getStartDate();

            boolean isQueryBigClose = queryPeriod_sDate.compareTo(closePeriod_sDate) > 0;
            boolean isQueryBigOccur = queryPeriod_sDate.compareTo(occur_sDate) > 0;
            if (!(isQueryBigClose && isQueryBigOccur)) {
                return;
            }
            // Compares calendar years. For example, an occurrence in December of one year with
            // debit 100 and credit 40 raises the next January balance's year start by 60.
            boolean isCrossYear = DateUtils.getYear(queryPeriod_sDate) > DateUtils.getYear(occur_sDate);

            if (isCrossYear) {
                balance.setYearStart(balance
                        .getYearStart()
                        .add(occurData.getDebitamount())
                        .subtract(occurData.getCreditamount()));
            }
        }
    }

    /**
     * Adds credit to yearly pay and debit to yearly receipt when the occurrence's period is in the
     * same year and not after the queried period.
     */
    private void addYearOccur(Balance balance, OccurDataInfo occurData) {
        Long orgId = occurData.getOrgid();
        DynamicObject closePeriod = getClosePeriod(orgId);

        if (closePeriod != null) {
            Date closePeriod_sDate = closePeriod.getDate("begindate");
            Date queryPeriod_sDate = balance.getStartDate();
            Date occur_sDate = occurData.getStartDate();

            // Unlike addYearBalance, these checks are inclusive, so an occurrence in the queried
            // period itself also counts toward the yearly totals.
            boolean isQueryBigClose = queryPeriod_sDate.compareTo(closePeriod_sDate) >= 0;
            boolean isQueryBigOccur = queryPeriod_sDate.compareTo(occur_sDate) >= 0;
            if (!(isQueryBigClose && isQueryBigOccur)) {
                return;
            }

            boolean isCrossYear = DateUtils.getYear(queryPeriod_sDate) > DateUtils.getYear(occur_sDate);
            // Since the queried start is not before the occurrence start, a false cross-year flag
            // here means both fall in the same year.
            if (!isCrossYear) {
                balance.setYearPayAmount(balance
                        .getYearPayAmount()
                        .add(occurData.getCreditamount()));
                balance.setYearRecAmount(balance
                        .getYearRecAmount()
                        .add(occurData.getDebitamount()));

            }
        }
    }

    /**
     * An occurrence from an earlier period after closing belongs in the opening of the queried
     * period, so it shifts both the month start and the month end balance.
     */
    private void addMonthBalance(Balance balance, OccurDataInfo occurData) {
        Long orgId = occurData.getOrgid();
        DynamicObject closePeriod = getClosePeriod(orgId);
        if (closePeriod != null) {
            Date closePeriod_sDate = closePeriod.getDate("begindate");//最新关账日期
            Date queryPeriod_sDate = balance.getStartDate();//查询期间开始日期
            Date occur_sDate = occurData.getStartDate();//发生额开始日期

            boolean isQueryBigClose = queryPeriod_sDate.compareTo(closePeriod_sDate) > 0;//查询期间开始日期是否大于上一次结账最新期间开始日期
            boolean isQueryBigOccur = queryPeriod_sDate.compareTo(occur_sDate) > 0;//查询期间开始日期是否大于发生额开始日期
            if (!(isQueryBigClose && isQueryBigOccur)) {
                return;
            }

            // For example, debit 100 and credit 30 add 70 to both the month start and the month
            // balance.
            BigDecimal needAdd = occurData.getDebitamount().subtract(occurData.getCreditamount());
            balance.setMonthStart(balance.getMonthStart().add(needAdd));
            balance.setMonthBalance(balance.getMonthBalance().add(needAdd));

        }
    }

    /**
     * An occurrence whose tagged period starts exactly on the queried period's start counts as
     * that month's activity.
     */
    private void addMonthOccur(Balance balance, OccurDataInfo occurData) {
        Long orgId = occurData.getOrgid();
        DynamicObject closePeriod = getClosePeriod(orgId);

        if (closePeriod != null) {
            Date closePeriod_sDate = closePeriod.getDate("begindate");
            Date queryPeriod_sDate = balance.getStartDate();
            Date occur_sDate = occurData.getStartDate();

            boolean isQueryBigClose = queryPeriod_sDate.compareTo(closePeriod_sDate) >= 0;
            // Despite its name, this flag is an exact equality check, so occurrences from other
            // periods are ignored here.
            boolean isOccurBigQuery = occur_sDate.compareTo(queryPeriod_sDate) == 0;
            if (!(isQueryBigClose && isOccurBigQuery)) {
                return;
            }
            // Credit goes to pay and debit to revenue, matching the column renames in the query.
            // With debit 100 and credit 30, the month balance rises by 70.
            balance.setPayAmount(balance
                    .getPayAmount()
                    .add(occurData.getCreditamount()));
            balance.setRevenueAmount(balance
                    .getRevenueAmount()
                    .add(occurData.getDebitamount()));
            balance.setMonthBalance(balance
                    .getMonthBalance()
                    .add(occurData.getDebitamount())
                    .subtract(occurData.getCreditamount()));
        }
    }

    /**
     * Copies every argument onto a new Balance; both the query path and the zero-balance path use
     * it.
     */
    private Balance buildBalanceObj(String tableName,
                                    String latKey,
                                    Long id,
                                    Long orgId,
                                    Long accountId,
                                    Long currencyId,
                                    BigDecimal monthStart,
                                    BigDecimal monthBalance,
                                    Date startDate,
                                    Date endDate,
                                    int year,
                                    int month,
                                    BigDecimal payamount,
                                    BigDecimal revenueamount,
                                    int stroke,
                                    boolean isReset,
                                    BigDecimal yearpayamount,
                                    BigDecimal yearrecamount,
                                    BigDecimal yearstart,
                                    BigDecimal yearbalance,
                                    boolean isState) {
        Balance balance = new Balance();
        balance.setBalanceTableName(tableName);

        balance.setBalanceKey(latKey);
        balance.setId(id);
        balance.setOrgId(orgId);
        balance.setAccountId(accountId);
        balance.setCurrencyId(currencyId);
        balance.setMonthStart(monthStart);
        balance.setMonthBalance(monthBalance);
        balance.setStartDate(startDate);
        balance.setEndDate(endDate);
        balance.setYear(year);
        balance.setMonth(month);
        balance.setPayAmount(payamount);
        balance.setRevenueAmount(revenueamount);
        balance.setStroke(stroke);
        balance.setReset(isReset);
        balance.setYearPayAmount(yearpayamount);
        balance.setYearRecAmount(yearrecamount);
        balance.setYearStart(yearstart);
        balance.setYearBalance(yearbalance);
        balance.setState(isState);
        return balance;
    }

    /**
     * 处理数据源
     *
     * @param dataSet
     * @return
     */
    protected Map<String/* orgId + "_"+ accountId + "_" + currencyId*/, BalanceData/* BalanceData */>
    dealDateSource(DynamicObjectCollection dataSet, String tableName) {
        Map<String, BalanceData> dataSourceBalances = new HashMap<>(32);
        // Each later row for the same key replaces the Balance, start date and end date set by an
        // earlier row, so one Balance per key survives.
        for (DynamicObject data : dataSet) {
            Long orgId = data.getLong("org");
            Long accountId = data.getLong("account");
            // Rows without an account or currency are logged and dropped, because the key cannot
            // be built without them.
            if (accountId == null) {
                log.error("BalanceOldData.dealDateSource:org:{},table name:{},accountId is null.", orgId, tableName);
                continue;
            }
            Long currencyId = data.getLong("currency");
            if (currencyId == null) {
                log.error("BalanceOldData.dealDateSource:org:{},table name:{},currencyId is null.", orgId, tableName);
                continue;
            }

            String latKey = getFindKey(orgId, accountId, currencyId);
            BalanceData balanceData = dataSourceBalances.get(latKey);
            if (balanceData == null) {
                balanceData = new BalanceData();
                dataSourceBalances.put(latKey, balanceData);
            }

            Date startDate = data.getDate("startdate");
            balanceData.setStartDate(startDate);
            // Year start and year balance pass through BalanceUtil.dealBigDecimal, while the other
            // amounts are used as read.
            Balance balance = buildBalanceObj(
                    tableName,
                    latKey,
                    data.getLong("id"),
                    orgId,
                    accountId,
                    currencyId,
                    data.getBigDecimal("monthstart"),
                    data.getBigDecimal("monthbalance"),
                    startDate,
                    data.getDate("enddate"),
                    data.getInt("year"),
                    data.getInt("month"),
                    data.getBigDecimal("payamount"),
                    data.getBigDecimal("revenueamount"),
                    data.getInt("stroke"),
                    data.getBoolean("isreset"),
                    data.getBigDecimal("yearpayamount"),
                    data.getBigDecimal("yearrecamount"),
                    BalanceUtil.dealBigDecimal(data.getBigDecimal("yearstart")),
                    BalanceUtil.dealBigDecimal(data.getBigDecimal("yearbalance")),
                    BalanceUtil.isState(tableName));
            balanceData.setBalance(balance);
            balanceData.setEndDate(data.getDate("enddate"));

            balanceData.setOrgId(orgId);
        }
        return dataSourceBalances;
    }

    /**
     * Key shared by the data source map and the response map, as organisation, account and
     * currency ids joined with "_".
     */
    protected String getFindKey(Long orgId, Long acctId, Long currencyId) {
        return StringUtils.joinKeyString("_", new Object[]{orgId, acctId, currencyId});
    }

    /**
     * Any type other than cash, journal or state returns an empty name.
     */
    private String getAccountField(String type) {
        String accountField = "";
        if (BalanceType.CASH.getValue().equals(type)) {
            accountField = "accountcash";
        } else if (BalanceType.JOURNAL.getValue().equals(type)) {
            accountField = "accountbank";
        } else if (BalanceType.STATE.getValue().equals(type)) {
            accountField = "accountbank";
        }
        return accountField;
    }

    /**
     * Type "1" maps to the cash journal, "2" to the bank journal and "3" to the bank statement;
     * any other value falls back to the cash journal.
     */
    private String getOccurTableName(String type) {
        switch (type) {
            case "1":
                return "t_cas_cashjournal";
            case "2":
                return "t_cas_bankjournal";
            case "3":
                return "t_cas_bankstatement";
            default:
                return "t_cas_cashjournal";
        }
    }

    /**
     * Returns the same balance table for every type.
     */
    private String getBalTableName(String type) {
        return "t_cas_journalbalance";
    }

    /**
     * Returns the same entity for every type; the type filter in getDataSource keeps rows apart.
     */
    private String getEntityName(String type) {
        return "cas_journalbalance";
    }
}
