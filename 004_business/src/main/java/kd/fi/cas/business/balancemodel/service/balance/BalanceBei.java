/*
 * Loads bank balance rows from bei_bankbalance as opening balances for the balance calculation,
 * and adds occurrence amounts to them. getDataSource queries rows that match the org, account and
 * currency sets and are dated before the query end. convertBalDate then drops every row that is
 * not the opening balance chosen for the request start date, and widens each remaining row's
 * single business date to the bounds of the org period that contains it. The rows then go to
 * dealDateSource. addDatas adds each occurrence into a Balance, and occurrence queries by period
 * start at the year's first period.
 */
package kd.fi.cas.business.balancemodel.service.balance;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.balancemodel.calculate.dto.Balance;
import kd.fi.cas.business.balancemodel.calculate.dto.BalanceData;
import kd.fi.cas.business.balancemodel.calculate.dto.DateRangeBalance;
import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;
import kd.fi.cas.business.balancemodel.log.bean.OccurDataInfo;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.util.DateUtils;

public class BalanceBei extends BalanceOldData {
	/**
	 * Maps bizdate to both startdate and enddate, and amount to both monthstart and monthbalance,
	 * so each row starts as a one-day range whose opening and closing balance equal the stored
	 * amount. Year, month and running totals start at zero for later accumulation.
	 */
	private static final String balanceProperties = "id,company.id as org,currency.id as currency,accountbank.id as account,amount as monthstart, amount as monthbalance, bizdate as startdate, 0 as year, 0 as month, bizdate as enddate,0 as payamount, 0 as revenueamount, 0 as stroke, 0 as isreset, 0 as isupgrade, 0 as yearstart, 0 as yearbalance, 0 as yearpayamount, 0 as yearrecamount";

    @Override
    protected Map<String , BalanceData> getDataSource(Set<Long> orgIds,
                                                      Set<Long> accountIds,
                                                      Set<Long> currencyIds,
                                                      String type,
                                                      Date minStartDate,
                                                      Date maxEndDate,
                                                      RequestBalanceParameter balParams){
        QFilter qFilters = getFilter(orgIds, accountIds, currencyIds);
        // The comparison is strict, so a row dated exactly on maxEndDate is excluded.
        qFilters.and(new QFilter("bizdate" , "<" , maxEndDate));
        String entityName = "bei_bankbalance";
        log.info("BalanceBei.getDataSource_filter_formId:{};filter:{}" ,entityName ,qFilters.toString());
        DynamicObjectCollection dataSet = QueryServiceHelper.query(this.getClass().getName() ,entityName ,balanceProperties ,qFilters.toArray() ,"");
        // Must run before dealDateSource so that rows are already filtered and their dates already
        // widened to period bounds.
        convertBalDate(dataSet ,balParams);
        return dealDateSource(dataSet ,"t_bei_bankbalance");
    }

    //获取余额表，按照【组织-账户-币种】为维度，整理三者存在的所有期初日期
    private Map<String,Set<Date>> getBalDates(DynamicObjectCollection bals){
        Map<String,Set<Date>> returns = new HashMap<>(bals.size());
        for(DynamicObject bal : bals){
            Long orgId = bal.getLong("org");
            Long accountId = bal.getLong("account");
            Long currencyId = bal.getLong("currency");
            String latKey = getFindKey(orgId ,accountId ,currencyId);
            // Duplicate dates for one key collapse in the set, so each key holds its distinct
            // opening dates.
            Set<Date> dates = returns.computeIfAbsent(latKey ,k -> new HashSet<>(16));
            dates.add(bal.getDate("startdate"));
        }
        return returns;
    }

    private Date getMinDate(DynamicObjectCollection bals){
        // Returns null for an empty collection; convertBalDate calls this only after checking that
        // the collection is non-empty.
        Date min = null;
        for(DynamicObject bal : bals){
            Date sdate_bal = bal.getDate("startdate");
            if(min == null || min.compareTo(sdate_bal) > 0){
                min = sdate_bal;
            }
        }
        return min;
    }

    //查询日期的期初是否存在
    //如果不存在，排除这条期初
    private void removeNoNeedBal(DynamicObjectCollection bals ,RequestBalanceParameter balParam){
        if(bals == null || bals.size() == 0){
            return ;
        }
        // The per-key date sets are built once from all rows before any removal, so each row is
        // compared against the full set of dates for its key.
        Map<String,Set<Date>> dateMaps = getBalDates(bals);
        Iterator<DynamicObject> iterator = bals.iterator();
        while(iterator.hasNext()){
            DynamicObject next = iterator.next();
            Long orgId = next.getLong("org");
            Long accountId = next.getLong("account");
            Long currencyId = next.getLong("currency");
            String latKey = getFindKey(orgId ,accountId ,currencyId);
            Set<Date> dates = dateMaps.get(latKey);
            if(dates == null || dates.size() == 0){
                continue;
            }
            // Reads the inherited periodDates field, not the local map built in convertBalDate; a
            // row whose org has no entry there is kept untouched.
            List<DateRangeBalance> periodRanges = periodDates.get(orgId);
            if(periodRanges == null || periodRanges.size() == 0){
                continue;
            }
            Date date_bal = next.getDate("startdate");
            for(DateRangeBalance periodRange : periodRanges){
                // The request start date is added to the set shared by this key, and repeated adds
                // change nothing. A row survives only when DateUtils.preDate returns the row's own
                // startdate. Because preDate returns a single date, two rows of one key with
                // different dates can never both survive.
                dates.add(balParam.getStartDate());
                Date preDate = DateUtils.preDate(dates ,balParam.getStartDate());
                if(preDate.compareTo(date_bal) != 0){
                    iterator.remove();
                    break;
                }
            }
        }
    }


    /**
     * 根据当前期初日期时间,获取当前日期间最新的期初时间
     * 转换期初日期为：期间的开始时间，结束时间
     *
     * @param bals 需要转换期初时间的期初记录
     * */
    private void convertBalDate(DynamicObjectCollection bals ,RequestBalanceParameter balParam){
        removeNoNeedBal(bals ,balParam);
        if(bals == null || bals.size() == 0){
            return;
        }
        // Moves back one month from the earliest remaining startdate so the range built below
        // covers the period containing that date. getMinDate cannot return null here because the
        // collection was checked non-empty.
        Date sDate = DateUtils.getPreMonth(getMinDate(bals) ,1);//起始时间期初可能是任意日期。
        // 偏移日期，自然月的开始时间，能够确保在起始时间期间内，期初起始时间加入其中进行期间计算。
        Date eDate = DateUtils.getPreMonth(balParam.getEndDate() ,-1);//结束时间向后偏移一个月
        // This local map shadows the inherited periodDates field and covers every org in the
        // request, not only the orgs found in the rows.
        Map<Long ,List<DateRangeBalance>> periodDates = buildDateRangBalanceByOrgDate(
                balParam.getOrgIds() ,sDate ,eDate);
        for(DynamicObject bal : bals){
            Long orgId = bal.getLong("org");
            List<DateRangeBalance> periods = periodDates.get(orgId);
            if(periods == null){
                continue;
            }
            for(DateRangeBalance period : periods){
                // Both dates still hold bizdate here, so this test finds the period containing it.
                // For example, bizdate 15 March inside a 1–31 March period becomes startdate 1
                // March and enddate 31 March. The first matching period wins, and a row with no
                // matching period keeps its bizdate.
                if(bal.getDate("startdate").compareTo(period.getStartDate()) >= 0 &&
                        bal.getDate("enddate").compareTo(period.getEndDate()) <= 0){
                    bal.set("startdate" ,period.getStartDate());
                    bal.set("enddate" ,period.getEndDate());
                    break;
                }
            }
        }
    }

    @Override
    protected void addDatas(Balance balance, OccurDataInfo occurData) {
        // The month and year balance steps have empty bodies, so only the two occurrence steps
        // change the balance.
        addMonthBalance(balance ,occurData);
        addMonthOccur(balance ,occurData);
        addYearBalance(balance ,occurData);
        addYearOccur(balance ,occurData);
    }
    //月度余额
    private void addMonthBalance(Balance balance ,OccurDataInfo occurData){
    }
    //月度余额流水
    private void addMonthOccur(Balance balance ,OccurDataInfo occurData){
        Date queryPeriod_sDate = balance.getStartDate();
        Date occur_sDate = occurData.getStartDate();
        // Only an occurrence whose start date equals the balance's start date counts toward the
        // month. Credit counts as paid and debit as received, so a month balance of 100 with debit
        // 30 and credit 10 becomes 120.
        boolean isOccurBigQuery = occur_sDate.compareTo(queryPeriod_sDate) == 0;
        if(isOccurBigQuery){
            balance.setPayAmount(balance.getPayAmount().add(occurData.getCreditamount()));
            balance.setRevenueAmount(balance.getRevenueAmount().add(occurData.getDebitamount()));
            balance.setMonthBalance(balance.getMonthBalance().add(occurData.getDebitamount()).subtract(occurData.getCreditamount()));
        }
    }
    //年度期初
    private void addYearBalance(Balance balance ,OccurDataInfo occurData){
    }
    //年度余额流水
    private void addYearOccur(Balance balance ,OccurDataInfo occurData){
        Date queryPeriod_sDate = balance.getStartDate();
        Date occur_sDate = occurData.getStartDate();
        // Counts occurrences dated on or before the balance start. Combined with that, isCrossYear
        // being false means both dates fall in the same year, so occurrences from earlier years
        // are skipped. Only the yearly pay and receipt totals change; yearbalance stays as it is.
        boolean isQueryBigOccur = queryPeriod_sDate.compareTo(occur_sDate) >= 0;
        if(isQueryBigOccur){
            boolean isCrossYear = DateUtils.getYear(queryPeriod_sDate) > DateUtils.getYear(occur_sDate);
            if(!isCrossYear){
                balance.setYearPayAmount(balance.getYearPayAmount().add(occurData.getCreditamount()));
                balance.setYearRecAmount(balance.getYearRecAmount().add(occurData.getDebitamount()));
            }
        }
    }

    @Override
    protected List<RequestBalanceParameter> getOccur2BalanceParams(RequestBalanceParameter balParam) {
        // Returns a single parameter that runs from the computed occurrence start up to the
        // request end date.
        return Collections.singletonList(buildOccurParam(getOccurStartDate(balParam) ,balParam.getEndDate() ,balParam));
    }

    private RequestBalanceParameter buildOccurParam(Date begin ,Date end ,RequestBalanceParameter balParam){
        // Only the dates, the type and the org ids are set; other fields of the request are not
        // carried over.
        RequestBalanceParameter param = new RequestBalanceParameter();
        param.setStartDate(begin);
        param.setEndDate(end);
        param.setType(balParam.getType());
        param.setOrgIds(balParam.getOrgIds());
        return param;
    }

    private Date getOccurStartDate(RequestBalanceParameter balParam){
        // Period queries move the start back to the first period of the year, so addYearOccur can
        // add in earlier occurrences from that year.
        if(balParam.isQueryByPeriod()){
            return getMinYearStartDate(balParam);
        }
        return balParam.getStartDate();
    }

    private Date getMinYearStartDate(RequestBalanceParameter balParam){
        // The period range ends one day after the request end date.
        Map<Long,List<DateRangeBalance>> periodDates = buildDateRangBalanceByOrgDate(balParam.getOrgIds() , balParam.getStartDate() , DateUtils.getNextDay(balParam.getEndDate() ,1));
        // Only the first period of the first org with periods in the map is used; with none, the
        // check below throws.
        DateRangeBalance periodDate = periodDates.values().stream().filter(e -> e != null && e.size() > 0)
                .map(e -> e.get(0)).findFirst().orElse(null);
        if(periodDate != null){
            // Looks up period number 1 of the same period type and year as the chosen period, and
            // returns its begindate truncated through DateUtils.truncateDate.
            DynamicObject yearFirstPeriod = PeriodHelper.getPeriodByYearAndNumber(periodDate.getPeriodTypeId(), periodDate.getYear(), 1);
            if(yearFirstPeriod == null){
                log.info("BalanceBei.getPeriodParam_type:{}_year:{}." ,periodDate.getPeriodTypeId() ,periodDate.getYear());
                throw new KDBizException("The first period is not exist.");
            }
            return DateUtils.truncateDate(yearFirstPeriod.getDate("begindate"));
        }
        log.info("BalanceBei.getMinYearStartDate:sDate:{},eDate:{},orgs:{}." ,balParam.getStartDate() ,balParam.getEndDate() ,balParam.getOrgIds().toString());
        throw new KDBizException("The query Date has not peirod.");
    }

    private QFilter getFilter(Set<Long>orgIds ,Set<Long> acctIds ,Set<Long> currencyIds){
        // Org ids are always filtered. A null or empty account or currency set adds no condition,
        // so every account or currency of those orgs matches.
        QFilter filters = new QFilter("company.id" ,"in" ,orgIds);
        if(acctIds != null && acctIds.size() > 0){
            filters.and(new QFilter("accountbank.id" ,"in" ,acctIds));
        }
        if(currencyIds != null && currencyIds.size() > 0){
            filters.and(new QFilter("currency.id" ,"in" ,currencyIds));
        }
        return filters;
    }
}
