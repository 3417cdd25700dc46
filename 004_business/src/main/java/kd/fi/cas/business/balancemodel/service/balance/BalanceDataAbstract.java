/*
 * Builds per-period opening balances for a set of orgs, accounts and currencies, then, unless the
 * request is by period, merges occurrence (debit and credit) amounts for the requested dates into
 * them. getBalances first finds the overall period span from the orgs' periods and stores each
 * org's period ranges in periodDates. It then pulls raw balances from the subclass-supplied
 * getDataSource and fills missing periods by carrying the earlier closing balance forward.
 * getBalances_occur then keeps the period that holds the anchor date, builds occurrence query
 * parameters and merges the results from BalanceOccurDataService into the rows. periodDates must
 * be filled by getBalancesData before getDealBalances and doHasNoBalance read it.
 */
package kd.fi.cas.business.balancemodel.service.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.balancemodel.calculate.dto.Balance;
import kd.fi.cas.business.balancemodel.calculate.dto.BalanceData;
import kd.fi.cas.business.balancemodel.calculate.dto.DateRangeBalance;
import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;
import kd.fi.cas.business.balancemodel.calculate.dto.ResponseBalance;
import kd.fi.cas.business.balancemodel.calculate.dto.ResponseBalances;
import kd.fi.cas.business.balancemodel.check.BalanceModelCheckHelper;
import kd.fi.cas.business.balancemodel.log.bean.OccurDataInfo;
import kd.fi.cas.business.balancemodel.service.BalanceOccurDataService;
import kd.fi.cas.business.pojo.DateOrgPeriod;
import kd.fi.cas.business.pojo.OrgPeriod;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.util.DateUtils;

public abstract class BalanceDataAbstract {

	protected static Log log = LogFactory.getLog(BalanceDataAbstract.class); // 总日志对象
	/**
	 * Per-call state: set in getBalancesData from buildDateRangBalanceByOrgDate, then read by
	 * getDealBalances and doHasNoBalance during the same getBalances call. Orgs with the same
	 * period type share one list instance here.
	 */
	protected Map<Long, List<DateRangeBalance>> periodDates; // 组织对应的日期范围对应的期间

    /**
     * 查询期初或发生额数据的抽象方法，基于查询日期范围来做
     * @param balParam	请求参数
     * @param queryType	查询期初或查询发生或同时需要期初、发生额
     * @param orgPeriods 组织期间数据
     * @param dateOrgPeriods 组织日期范围期间数据
     * @return	返回值
     * @throws Exception	异常
     */
    public List<ResponseBalances> getBalances(RequestBalanceParameter balParam
    		, BalanceQueryType queryType
    		, List<OrgPeriod> orgPeriods
    		, List<DateOrgPeriod> dateOrgPeriods) throws Exception {
		List<ResponseBalances> returns = new ArrayList<ResponseBalances>(16);
		log.info("{}.getBalances.begin.", this.getClass().getName());

		// One row comes back per key and period. The list is empty when no org has periods
		// covering both request dates.
		List<ResponseBalances> balanceDatas = getBalancesData(balParam, orgPeriods, dateOrgPeriods); // 期初额数据
		returns.addAll(addBalance(balParam, queryType, balanceDatas));
		
		log.info("{}.getBalances.end.", this.getClass().getName());
		return returns;
	}

    /**
     * 处理期初或发生额数据
     * @param balParam	请求参数
     * @param queryType	查询类型
     * @param balanceDatas	余额数据（期初额或期末额数据）
     * @return	返回
     */
	private List<ResponseBalances> addBalance(RequestBalanceParameter balParam, BalanceQueryType queryType, List<ResponseBalances> balanceDatas) {
		// When querying by period, the opening rows are returned as they are, with no occurrence
		// merge.
		if (balParam.isQueryByPeriod()) { // 仅期初计算后返回
            return balanceDatas;
        }
		return getBalances_occur(balanceDatas, balParam, queryType);
	}

    /**
     * 发生额数据处理，如果有期初数据，需要按期间将期初额与发生额合到一起；如果没有期初数据，则按期间查询发生额
     * @param balanceDatas	余额数据（期初额或期末额数据）
     * @param balParam	请求参数
     * @return	合并到发生额后的数据
     */
	private List<ResponseBalances> getBalances_occur(List<ResponseBalances> balanceDatas
			, RequestBalanceParameter balParam
			, BalanceQueryType queryType) {
		List<ResponseBalances> returns = new ArrayList<ResponseBalances>(16);
		log.info("{}.getBalances_occur.begin.", this.getClass().getName());
		
        // The anchor date decides which period's rows are kept: the request start for BEGINDATE
        // and BEGINDATE_ENDOCCUR, the request end for ENDDATE.
        Date paramDate_begin = getQueryBeginDate(balParam, queryType);

		// Rows are grouped by getOccurKey of their dates, by default the start date alone. Every
		// row of a group therefore shares one period start, and any row gives that period's
		// bounds.
		Map<String, List<ResponseBalances>> balanceDataMap = balanceDatas.stream()
    			.collect(Collectors.groupingBy(e -> getOccurKey(e.getStartDate(), e.getEndDate()), Collectors.mapping(o -> o, Collectors.toList())));

		List<RequestBalanceParameter> occurParams = new ArrayList<RequestBalanceParameter>(16); // 所有请求日期内的组织（无论是否有期初都要）
		List<RequestBalanceParameter> occurParams_alone = new ArrayList<RequestBalanceParameter>(16); // 按期间查询的独立组织参数
		// Only a group whose period contains the anchor adds rows to returns. Groups for periods
		// before or after the anchor add nothing.
		for (Entry<String, List<ResponseBalances>> balanceData : balanceDataMap.entrySet()) {
			List<ResponseBalances> balances = balanceData.getValue();
			ResponseBalances anyBalance = balances.get(0);
			Date period_begin = DateUtils.truncateDate(anyBalance.getStartDate());
			Date period_end = DateUtils.truncateDate(anyBalance.getEndDate());
			addOccur(paramDate_begin, period_begin, period_end
						, occurParams, occurParams_alone
						, balances, queryType, returns, balParam);
		}
		// Acts only when there are no opening rows, so occurrence parameters are still built from
		// the period ranges.
		doHasNoBalance(paramDate_begin, balanceDatas, occurParams, occurParams_alone, queryType, returns, balParam);

        log.info("occurParams:{}", occurParams.size());
		// occurParams cover the stretch from the period start up to the anchor. With isBalance
		// true, their net amounts are folded into monthStart.
		List<OccurDataInfo> occurDatas = BalanceOccurDataService.getInstance().buildOccurDatas(paramSumOrg(occurParams, balParam, true)); // 收支
		mixBalanceAndOccur(returns, occurDatas, true, queryType);
		// The List overload of doLogBalance is chosen here. It writes only when the log switch is
		// on.
		doLogBalance(returns);

		// Detail occurrences after the anchor are fetched only for BEGINDATE_ENDOCCUR and ENDDATE,
		// which are also the only types that fill occurParams_alone.
		if (BalanceQueryType.BEGINDATE_ENDOCCUR == queryType || BalanceQueryType.ENDDATE == queryType) {
            log.info("occurParams_alone:{}", occurParams_alone.size());
			// With isBalance false the end dates stay unchanged. For BEGINDATE_ENDOCCUR the
			// amounts land in payAmount and revenueAmount instead of monthStart.
			List<OccurDataInfo> occurDatas_alone = BalanceOccurDataService.getInstance().buildOccurDatas(paramSumOrg(occurParams_alone, balParam, false)); // 收支
            log.info("occurDatas_alone:{}", occurDatas_alone.size());
			mixBalanceAndOccur(returns, occurDatas_alone, false, queryType);
		}
		return returns;
	}

    /**
     * 追加单期间或多期间的情况
     * @param paramDate_begin	参数日期起始日
     * @param period_begin		查询期初余额的期间起始日
     * @param period_end		查询期初余额的期间截止日
     * @param occurParams		收支查询参数
     * @param occurParams_alone	期末额查询参数
     * @param balances			期初余额数据
     * @param queryType			查询类型标志
     * @param returns			返回值
     */
    private void addOccur(Date paramDate_begin, Date period_begin, Date period_end
    		, List<RequestBalanceParameter> occurParams, List<RequestBalanceParameter> occurParams_alone
    		, List<ResponseBalances> balances, BalanceQueryType queryType, List<ResponseBalances> returns, RequestBalanceParameter balParam) {
        log.info("addOccur:{};{};{}.", paramDate_begin, period_begin, period_end);
    	// There are three cases against the period. An anchor on the first day keeps the opening
    	// rows. An anchor strictly after the start, up to and including the last day, also needs
    	// the occurrence from the period start to the anchor. An anchor outside the period drops
    	// that period. Example: for a period from the 1st to the 31st with the anchor on the 10th,
    	// a range from the 1st to the 10th is added.
    	if (DateUtils.isSameDay(paramDate_begin, period_begin)) {
    		occurParams_alone.addAll(doSameBeginDate(returns, balances, balParam, queryType, period_begin, period_end));
    	} else if (paramDate_begin.compareTo(period_begin) > 0
		    	&& paramDate_begin.compareTo(period_end) <= 0) {
    		occurParams_alone.addAll(doBetweenDate(returns, balances, balParam, queryType, period_begin, paramDate_begin));
    		// This range begins on the period start, so it shares its start date with the opening
    		// rows of this period.
    		occurParams.add(buildOccurParam(period_begin, paramDate_begin, balParam));
    	}
    }

    /**
     * 期间内无余额表数据的情况
     */
    private void doHasNoBalance(Date paramDate_begin, List<ResponseBalances> balanceDatas
    		, List<RequestBalanceParameter> occurParams
    		, List<RequestBalanceParameter> occurParams_alone
    		, BalanceQueryType queryType, List<ResponseBalances> returns, RequestBalanceParameter balParam) {
		if ((balanceDatas == null || balanceDatas.size() == 0)
				&& periodDates != null && periodDates.size() > 0) {
			// Only the first period of an arbitrary org with periods in periodDates is used, since HashMap
			// iteration order is not defined.
			List<DateRangeBalance> ranges = periodDates.values().stream()
					.filter(e -> e != null && e.size() > 0).findFirst().orElse(null);
			if (ranges == null) {
				return;
			}
			// The first range gives the period bounds. With an empty balance list, addOccur only
			// builds parameters and adds no rows.
			DateRangeBalance range = ranges.get(0);
			addOccur(paramDate_begin, range.getStartDate(), range.getEndDate()
				, occurParams, occurParams_alone
				, new ArrayList<ResponseBalances>(0), queryType, returns, balParam);
		}
    }

	/**
     * 处理日期不是同一天，请求日期大于期间起始日，且不大于期间截止日，刚好落在期间内的情况
     * @param returns	返回值
     * @param balances	期初额
     * @param balParam	请求参数
     * @param queryType	查询类型标志
     * @param period_begin	期间起始日
     * @param paramDate_begin	请求日期起始日
     * @return	收支参数
     */
    private List<RequestBalanceParameter> doBetweenDate(List<ResponseBalances> returns
    		, List<ResponseBalances> balances, RequestBalanceParameter balParam, BalanceQueryType queryType, Date period_begin, Date paramDate_begin) {
      	// Pay and revenue amounts are cleared before the rows are returned, since only the
      	// occurrence from the anchor onward is queried for them.
      	setOccurZero(balances);
      	returns.addAll(balances);

      	List<RequestBalanceParameter> occur_alone = new ArrayList<RequestBalanceParameter>(16);
		if (BalanceQueryType.BEGINDATE_ENDOCCUR == queryType || BalanceQueryType.ENDDATE == queryType) {
    		Date paramDate_end = balParam.getEndDate();
    		occur_alone.add(buildOccurParam(paramDate_begin, paramDate_end, balParam));
    	}
      	return occur_alone;
	}

    /**
     * 处理日期不是同一天，且查询的截止日期等于期间截止日的情况
     * @param returns	影响查询返回值
     * @param balances	期初余额
     * @param balParam	请求参数
     * @param queryType 查询类型标志
     * @param period_begin	期间起始日
     * @param period_end	期间截止日
     * @return	返回值
     */
    private List<RequestBalanceParameter> doSameEndDate(List<ResponseBalances> returns
    		, List<ResponseBalances> balances, RequestBalanceParameter balParam, BalanceQueryType queryType, Date period_begin, Date period_end) {
      	setOccurZero(balances);
      	balances.forEach(e -> e.getBalance().setMonthStart(e.getBalance().getMonthBalance()));
      	returns.addAll(balances);

      	List<RequestBalanceParameter> occur_alone = new ArrayList<RequestBalanceParameter>(16);
		if (BalanceQueryType.BEGINDATE_ENDOCCUR == queryType || BalanceQueryType.ENDDATE == queryType) {
	    	Date paramDate_end = balParam.getEndDate();
    		occur_alone.add(buildOccurParam(period_end, paramDate_end, balParam));
    	}
      	return occur_alone;
    }

    /**
     * 处理日期相同情况
     * @param returns	增加返回值
     * @param balances	期初余额
     * @param balParam	请求参数
     * @param queryType 查询返回值类型
     * @param period_begin	期间起始日
     * @param period_end	期间数据截止日
     * @return	返回值
     */
    private List<RequestBalanceParameter> doSameBeginDate(List<ResponseBalances> returns
    		, List<ResponseBalances> balances, RequestBalanceParameter balParam, BalanceQueryType queryType, Date period_begin, Date period_end) {
      	// Rows are returned as loaded. Their pay and revenue amounts are cleared only when a
      	// detail range is queried below.
      	returns.addAll(balances);

      	List<RequestBalanceParameter> occur_alone = new ArrayList<RequestBalanceParameter>(16);
		if (BalanceQueryType.BEGINDATE_ENDOCCUR == queryType || BalanceQueryType.ENDDATE == queryType) {
    		Date paramDate_end = balParam.getEndDate();
    		if (!DateUtils.isSameDay(paramDate_end, period_end)) { // 查询期初、查询多期间期初发生额同期间时不需要再计算收支
            	// Here the detail range from the period start to the request end will supply pay
            	// and revenue, so the loaded amounts are cleared first.
            	setOccurZero(balances);
    			occur_alone.add(buildOccurParam(period_begin, paramDate_end, balParam));
    		}
    	}
      	return occur_alone;
    }

    /**
     * 基于不同的查询类型，获取查询参数的起始日
     * @param balParam	查询参数请求参数
     * @param queryType	查询类型标志
     * @return	查询起始日
     */
	private Date getQueryBeginDate(RequestBalanceParameter balParam, BalanceQueryType queryType) {
		Date paramDate_begin;
		switch (queryType) {
		case BEGINDATE: // 查询期初
		case BEGINDATE_ENDOCCUR: {// 查询期初、发生额
			paramDate_begin = DateUtils.truncateDate(balParam.getStartDate());
		}
		break;
		case ENDDATE: {// 查询期末
			paramDate_begin = DateUtils.truncateDate(balParam.getEndDate());
		}
		break;
		// Any other query type anchors on the start date, as BEGINDATE does.
		default:
			paramDate_begin = DateUtils.truncateDate(balParam.getStartDate());
			break;
		}
		return paramDate_begin;
	}

	/**
     * 将余额数据的收支额重置为零
     * @param balanceDatas 余额数据
     */
	private void setOccurZero(List<ResponseBalances> balanceDatas) {
		// This changes the Balance objects in place, and they are the same objects already held
		// in, or about to be added to, returns.
		balanceDatas.forEach(e -> e.getBalance().setPayAmount(BigDecimal.ZERO));
		balanceDatas.forEach(e -> e.getBalance().setRevenueAmount(BigDecimal.ZERO));
	}

    /**
     * 合并期初额和发生额（如果存在的话），不存在对应项时仅取单项即可
     * @param balanceDatas	期初额
     * @param occurDatas	发生额
     * @param isBalance		发生额类型：是否为期初额
     * @param queryType		查询数据类型
     */
	private void mixBalanceAndOccur(List<ResponseBalances> balanceDatas, List<OccurDataInfo> occurDatas, boolean isBalance, BalanceQueryType queryType) {
		log.info("{}.mixBalanceAndOccur.begin.isBalance:{}.", this.getClass().getName(), isBalance ? "1" : "0");
		// No occurrence data leaves every row unchanged.
		if (occurDatas == null || occurDatas.size() == 0) { // 无发生额数据
			return;
		}
		
		// Occurrences are summed into one entry per key before matching. Matched entries are
		// removed so that only unmatched ones are left for the second loop.
		Map<String, OccurDataInfo> occurDatasMap = BalanceOccurDataService.getInstance().sumOccurDatas(occurDatas);

		for (ResponseBalances balanceData : balanceDatas) {
			String balanceKey = getKey(balanceData);
			OccurDataInfo occurData = occurDatasMap.get(balanceKey);
			if (occurData == null) {
				continue;
			}
          	BigDecimal balance = balanceData.getBalance().getMonthStart();
          	BigDecimal creditAmt = occurData.getCreditamount();
          	BigDecimal debitAmt = occurData.getDebitamount();
          	// Example: monthStart 1000 with debit 300 and credit 120 becomes 1180. For
          	// BEGINDATE_ENDOCCUR detail data, credit goes to payAmount and debit to revenueAmount
          	// instead.
          	if (isBalance || BalanceQueryType.ENDDATE == queryType) { // 是期初额或查询期末额的情况，直接处理
          		balanceData.getBalance().setMonthStart(balance.add(debitAmt).subtract(creditAmt));
          	} else {
          		balanceData.getBalance().setPayAmount(creditAmt);
          		balanceData.getBalance().setRevenueAmount(debitAmt);
          	}
          	occurDatasMap.remove(balanceKey);
		}
		// Each occurrence key with no opening row becomes a new row. It holds either only the net
		// debit minus credit, or only the pay and revenue amounts, following the same rule as
		// above.
		for (Entry<String, OccurDataInfo> occurData : occurDatasMap.entrySet()) {
			OccurDataInfo occur = occurData.getValue();
			ResponseBalances _occur = new ResponseBalances();
			_occur.setType(occur.getType().getValue());
			_occur.setOrgId(occur.getOrgid());
			_occur.setAccountId(occur.getAcctid());
			_occur.setCurrencyId(occur.getCurrencyid());
			_occur.setStartDate(occur.getStartDate());
			_occur.setEndDate(occur.getEndDate());
    		Balance bal = new Balance();
    		bal.setOrgId(occur.getOrgid());
			bal.setAccountId(occur.getAcctid());
			bal.setCurrencyId(occur.getCurrencyid());
    		
          	if (isBalance || BalanceQueryType.ENDDATE == queryType) { // 是期初额或查询期末额的情况，直接处理
          		bal.setMonthStart(occur.getDebitamount().subtract(occur.getCreditamount()));
          	} else {
              	bal.setPayAmount(occur.getCreditamount());
              	bal.setRevenueAmount(occur.getDebitamount());
          	}
			_occur.setBalance(bal);
			balanceDatas.add(_occur);
		}
	}

	private String getKey(ResponseBalances balanceData) {
		// The key is built from start date, org, account and currency by BalanceModelCheckHelper.
		// It has to line up with the keys from sumOccurDatas for any match to happen.
		return BalanceModelCheckHelper.getKey(balanceData.getStartDate(), balanceData.getOrgId(), balanceData.getAccountId(), balanceData.getCurrencyId());
	}

	/**
     * 合并相同组织的参数值
     * @param occurParams 参数数据
     * @param isBalance 是否为期初
     * @return 返回参数数据
     */
	protected List<RequestBalanceParameter> paramSumOrg(List<RequestBalanceParameter> occurParams, RequestBalanceParameter balParam, boolean isBalance) {
		// Parameters are grouped by getOccurKey, and each group collapses into one query. That
		// query uses the org set from getOccurQueryOrgIds and the request's accounts and
		// currencies, and takes its dates and type from the group's first member. Example: three
		// parameters with the same period start give one request.
		List<RequestBalanceParameter> returns = new ArrayList<RequestBalanceParameter>(occurParams.size());
		Map<String, List<RequestBalanceParameter>> occurParamsMap = occurParams.stream()
    			.collect(Collectors.groupingBy(e -> getOccurKey(e.getStartDate(), e.getEndDate()), Collectors.mapping(o -> o, Collectors.toList())));
		for (Entry<String, List<RequestBalanceParameter>> balanceData : occurParamsMap.entrySet()) {
			List<RequestBalanceParameter> params = balanceData.getValue();
			RequestBalanceParameter anyParam = params.get(0);
			RequestBalanceParameter orgSum = new RequestBalanceParameter();
			orgSum.setOrgIds(getOccurQueryOrgIds(params, balParam, isBalance));
			orgSum.setAccountIds(balParam.getAccountIds());
			orgSum.setCurrencyIds(balParam.getCurrencyIds());
			orgSum.setStartDate(anyParam.getStartDate());
			// For opening-roll ranges the end is passed through DateUtils.getLastDay(end, 1).
			// Detail ranges keep their end.
			orgSum.setEndDate(isBalance ? DateUtils.getLastDay(anyParam.getEndDate(), 1) : anyParam.getEndDate());
			orgSum.setType(anyParam.getType());
			returns.add(orgSum);
		}
		doLogParams(isBalance, returns);
		return returns;
	}

	/**
	 * 获取发生额查询的组织，直接采用参数组织
	 */
	protected Set<Long> getOccurQueryOrgIds(List<RequestBalanceParameter> params, RequestBalanceParameter balParam, boolean isBalance) {
		// The default uses every request org, whatever the grouped parameters hold. Subclasses can
		// override it to return another set.
		return balParam.getOrgIds();
	}

    /**
     * 获取期间内的key
     */
    protected String getOccurKey(Date begin, Date end) {
        // Only the begin date feeds the key and end is ignored, so ranges with the same start
        // merge both here and in paramSumOrg.
        return DateUtils.getMonthDay(begin);
    }

    /**
     * 构造收支数据的查询参数
     * @param balParam	请求参数
     * @return	返回值
     */
    private RequestBalanceParameter buildOccurParam(Date begin, Date end, RequestBalanceParameter balParam) {
    	// Accounts and currencies are left unset here. paramSumOrg adds them when it merges the
    	// parameters.
    	RequestBalanceParameter param = new RequestBalanceParameter();
    	param.setStartDate(begin);
    	param.setEndDate(end);
    	param.setType(balParam.getType());
    	param.setOrgIds(balParam.getOrgIds());
    	return param;
    }

	/**
     * 获取期初数据（日期范围内每期数据）
     * @param balParam 参数
     * @return 返回数据
     */
    private List<ResponseBalances> getBalancesData(RequestBalanceParameter balParam
    		, List<OrgPeriod> orgPeriods
    		, List<DateOrgPeriod> dateOrgPeriods) throws Exception {
    	try {
    		Set<Long> orgIds = balParam.getOrgIds();
    		Set<Long> accountIds = balParam.getAccountIds();
    		Set<Long> currencyIds = balParam.getCurrencyIds();
    		Date paStartDate = balParam.getStartDate();
    		// The end date is normalised by DateUtils.getDataFormat(..., false) before it is
    		// matched against org periods.
    		Date paEndDate = DateUtils.getDataFormat(balParam.getEndDate(), false);
    		Date startDate = null;
    		Date endDate = null;
    		// Across all orgs, the earliest begin of the period holding the start date and the
    		// latest end of the period holding the end date form one span. Example: start periods
    		// beginning on the 1st and on the 5th give a span that starts on the 1st.
    		for (Long orgId : orgIds) {
                // The lookup relies on OrgPeriod equality for the org and date pair. An org with
                // no matching period does not affect the span.
                int indexStart = orgPeriods.indexOf(new OrgPeriod(orgId, paStartDate));
                if (indexStart > -1) {
                    OrgPeriod startDateOrgPeriod = orgPeriods.get(indexStart);
                    DynamicObject startPeriod = startDateOrgPeriod.getPeriod();
                    Date sDate = startPeriod.getDate("begindate");
                    if (startDate == null || startDate.getTime() > sDate.getTime()) {
                        startDate = sDate;
                    }
                }

                int indexEnd = orgPeriods.indexOf(new OrgPeriod(orgId, paEndDate));
                if (indexEnd > -1) {
                    OrgPeriod endDateOrgPeriod = orgPeriods.get(indexEnd);
                    DynamicObject endPeriod = endDateOrgPeriod.getPeriod();
                    Date eDate = endPeriod.getDate("enddate");
                    if (endDate == null || endDate.getTime() < eDate.getTime()) {
                        endDate = eDate;
                    }
                }
    		}
    		// If no org has a period for one of the request dates, there is nothing to load and an
    		// empty list is returned before periodDates is rebuilt.
    		if (startDate == null || endDate == null) {
    			return new ArrayList<ResponseBalances>();
    		}
    		// This must run before getDealBalances, which reads periodDates to walk each org's
    		// periods.
    		periodDates = buildDateRangBalanceByOrgDate(orgIds, startDate, endDate, dateOrgPeriods);
    		String type = balParam.getType();
    		Map<String, BalanceData> dataSourceBalances = getDataSource(orgIds, accountIds, currencyIds, type, startDate, endDate, balParam);
    		return convertBalances(getDealBalances(dataSourceBalances, balParam), type);
    	} catch (Exception e) {
    		log.error(e);
			throw e;
		}
    }

	protected Map<Long, List<DateRangeBalance>> buildDateRangBalanceByOrgDate(Set<Long> orgIds, Date startDate, Date endDate) {
		// Passing null makes the four-argument version query bd_period instead of using preloaded
		// periods.
		return buildDateRangBalanceByOrgDate(orgIds, startDate, endDate, null);
	}

    /**
     * 获取多期时，多个期间对象的期初日期到最后一个期间的截止日范围数据
     * @param orgIds 组织Id
     * @param startDate 起始日期
     * @param endDate 截止日期，查询期末额时为要使用的真实期末日期
     * @return 组织对应的期间日期范围
     */
    protected Map<Long, List<DateRangeBalance>> buildDateRangBalanceByOrgDate(Set<Long> orgIds, Date startDate, Date endDate, List<DateOrgPeriod> dateOrgPeriods) {
		// 所有期间类型对应的所有开始和结束日期、周期数（汇总了组织后的的期间类型）
		List<Long> orgIdList = new ArrayList<Long>(orgIds.size());
		orgIdList.addAll(orgIds);

		List<DynamicObject> periodList = new ArrayList<DynamicObject>(10);
		// 所有组织对应的期间类型
	    Map<Long, Long> periodTypeMap = PeriodHelper.getBatchPeriodTypeId(orgIdList);
	    // Without any period type there is nothing to map, so an empty map is returned.
	    if (periodTypeMap == null || periodTypeMap.size() == 0) {
	    	return new HashMap<Long, List<DateRangeBalance>>();
	    }
        // With no preloaded periods, the non-adjustment periods lying fully inside the span are
        // queried, ordered by begin date. getDealBalances depends on that order to carry balances
        // forward period by period.
        if (dateOrgPeriods == null) {
		    QFilter filters = new QFilter("begindate", ">=", startDate);
		    filters.and(new QFilter("enddate", "<=", endDate));
		    filters.and(new QFilter("periodtype", "in", periodTypeMap.values().stream().distinct().collect(Collectors.toList())));
		    // 去除调整期
		    filters.and(new QFilter("isadjustperiod", "=", "0"));
		    log.info("buildDateRangBalanceByOrgDate_formId:{};filter:{}", "bd_period", filters.toString());
		    DynamicObjectCollection period = QueryServiceHelper.query("bd_period",
		    		"periodtype.id,id, periodyear,begindate, enddate,periodnumber",
		    		filters.toArray(), 
		    		"begindate"
		    );
		    periodList.addAll(period);
        } else {
            // Preloaded periods are found per org through DateOrgPeriod equality on the org and
            // the span. Orgs with no entry add nothing.
            for (Long orgId : orgIdList) {
                DateOrgPeriod dateOrgPeriod = new DateOrgPeriod(orgId, startDate, endDate);
                int index = dateOrgPeriods.indexOf(dateOrgPeriod);
                if (index > -1) {
                    periodList.addAll(dateOrgPeriods.get(index).getPeriods());
                }
            }
        }
	    
        Map<Long, List<DateRangeBalance>> periodTypeRanges = new HashMap<Long, List<DateRangeBalance>>(32);
        Set<String> alreadys = new HashSet<String>(12);
        
        for (DynamicObject dynamicValue : periodList) {
            Long periodTypeId = dynamicValue.getLong("periodtype.id");
            int year = dynamicValue.getInt("periodyear");
            int month = dynamicValue.getInt("periodnumber");
            Date sDate = dynamicValue.getDate("begindate");
            Date eDate = dynamicValue.getDate("enddate");
            // A period is added once per type, year and number, so orgs sharing a period type do
            // not duplicate ranges.
            if (!alreadys.add(periodTypeId + "" + year + month)) {
             	continue;
            }
            List<DateRangeBalance> dateRangeBalances = periodTypeRanges.get(periodTypeId);
            if (dateRangeBalances == null) {
            	dateRangeBalances = new ArrayList<DateRangeBalance>(16);
            	periodTypeRanges.put(periodTypeId, dateRangeBalances);
            }
            dateRangeBalances.add(new DateRangeBalance(sDate, eDate, year, periodTypeId));
        }
        // Each org gets its period type's list, or null when no period of that type fell in the
        // span. Orgs of one type share the same list object.
        Map<Long, List<DateRangeBalance>> periodDateRanges = new HashMap<Long, List<DateRangeBalance>>(32);
        for (Long orgId : orgIdList) {
        	Long periodTypeId = periodTypeMap.get(orgId);
            if (periodTypeMap != null) {
            	List<DateRangeBalance> dateRangeBalances = periodTypeRanges.get(periodTypeId);
            	periodDateRanges.put(orgId, dateRangeBalances);
            }
        }
        return periodDateRanges;
    }

    /**
     * 获取处理后的期初数据
     * 期间无余额时沿用上一期的期末额，无上一期时补零
     * @param dataSourceBalances 期初数据初始数据
     * @return 返回数据
     */
    protected Map<String, ResponseBalance> getDealBalances(Map<String, BalanceData> dataSourceBalances, RequestBalanceParameter balParam) throws Exception {
    	Map<String, ResponseBalance> responseBalances = new HashMap<String, ResponseBalance>(32);
    	try {
    		// An empty source gives an empty map.
    		if (dataSourceBalances.size() == 0) {
    			return new HashMap<String, ResponseBalance>(2);
    		}
    		for (Entry<String, BalanceData> dataSourceBalance : dataSourceBalances.entrySet()) {
    			String latKeys = dataSourceBalance.getKey();
            	BalanceData balanceData = dataSourceBalance.getValue();
            	Set<Date> startDates = balanceData.getStartDates();
            	List<Balance> balances = balanceData.getBalances();
            	// Keys with no raw balances are skipped, since the zero-fill below copies org,
            	// account and currency from the first loaded balance.
            	if (balances.size() == 0) {
                    continue;
                }
       			Long orgId =  balanceData.getOrgId();
           		// Orgs without ranges in periodDates produce no response entry.
           		List<DateRangeBalance> dateRangeBalances = periodDates.get(orgId);
           		if (dateRangeBalances == null || dateRangeBalances.size() == 0) {
           			continue;
           		}
           		ResponseBalance responseBalance = responseBalances.get(latKeys);
           		if (responseBalance == null) {
           			responseBalance = new ResponseBalance();
           			responseBalances.put(latKeys, responseBalance);
           		}
                // Ranges are handled in list order. Each filled-in balance is stored back into
                // balanceData, so a later missing period can carry it forward in turn.
                for (DateRangeBalance dateRangeBalance : dateRangeBalances) {
                	Date sDate = dateRangeBalance.getStartDate();
                	Date eDate = dateRangeBalance.getEndDate();
                	Balance balance = balanceData.getBalance(sDate);
                	int year = dateRangeBalance.getYear();
                	if (balance != null) {
                		responseBalance.setBalances(balance);
                    	responseBalance.setStartDates(sDate);
                    	responseBalance.setEndDates(eDate);
                		continue;
                	}
                	// sDate is added to the start dates before preDate is called. A result equal
                	// to sDate is treated as having no earlier period.
                	startDates.add(sDate);
                	Date preDate = DateUtils.preDate(startDates, sDate);
                	balance = balanceData.getBalance(preDate);
                	// Carry forward: the earlier closing balance becomes both the opening and the
                	// closing balance, with no movement in the period. Example: a prior
                	// monthBalance of 500 gives monthStart 500 and monthBalance 500, with zero pay
                	// and revenue.
                	if (preDate.getTime() != sDate.getTime() && balance != null) {
                		Balance nBalance = new Balance();
                		nBalance.setYear(year);
                		nBalance.setId(balance.getId());
                		nBalance.setOrgId(balance.getOrgId());
                		nBalance.setOrgName(balance.getOrgName());
                		nBalance.setAccountId(balance.getAccountId());
                		nBalance.setCurrencyId(balance.getCurrencyId());
                		nBalance.setCurrencyName(balance.getCurrencyName());
                		nBalance.setStartDate(sDate);
                		nBalance.setEndDate(eDate);
                		nBalance.setMonthStart(balance.getMonthBalance());
                		nBalance.setMonthBalance(balance.getMonthBalance());
                		nBalance.setPayAmount(BigDecimal.ZERO);
                		nBalance.setRevenueAmount(BigDecimal.ZERO);
                		nBalance.setStroke(0);
                		// Moving into a later year starts the year figures from the prior
                		// yearBalance, with zero year movements. Within the same year they are
                		// copied as they are.
                		if (year > balance.getYear()) {
                			nBalance.setYearStart(balance.getYearBalance());
                			nBalance.setYearCredit(BigDecimal.ZERO);
                			nBalance.setYearDebit(BigDecimal.ZERO);
                			nBalance.setYearPayAmount(BigDecimal.ZERO);
                			nBalance.setYearRecAmount(BigDecimal.ZERO);
                			nBalance.setYearBalance(balance.getYearBalance());
                		}  else {
                			nBalance.setYearStart(balance.getYearStart());
                			nBalance.setYearCredit(balance.getYearCredit());
                			nBalance.setYearDebit(balance.getYearDebit());
                			nBalance.setYearPayAmount(balance.getYearPayAmount());
                			nBalance.setYearRecAmount(balance.getYearRecAmount());
                			nBalance.setYearBalance(balance.getYearBalance());
                		}
                		balanceData.setBalance(nBalance);
                		responseBalance.setBalances(nBalance);
                    	responseBalance.setStartDates(sDate);
                    	responseBalance.setEndDates(eDate);
                		continue;
                	}
            		// With no earlier balance, the period is filled with zeros, keeping org,
            		// account and currency from the first loaded balance.
            		Balance bal = balanceData.getBalances().get(0);
        			balance = new Balance();
        			balance.setYear(year);
        			balance.setStartDate(sDate);
        			balance.setEndDate(eDate);
        			balance.setMonthStart(BigDecimal.ZERO);
        			balance.setMonthBalance(BigDecimal.ZERO);
        			balance.setPayAmount(BigDecimal.ZERO);
        			balance.setRevenueAmount(BigDecimal.ZERO);
        			balance.setStroke(0);
        			balance.setOrgId(bal.getOrgId());
        			balance.setAccountId(bal.getAccountId());
        			balance.setCurrencyId(bal.getCurrencyId());
        			balance.setYearBalance(BigDecimal.ZERO);
        			balance.setYearCredit(BigDecimal.ZERO);
        			balance.setYearDebit(BigDecimal.ZERO);
        			balance.setYearPayAmount(BigDecimal.ZERO);
        			balance.setYearRecAmount(BigDecimal.ZERO);
        			balance.setYearStart(BigDecimal.ZERO);
                	balanceData.setBalance(balance);
                	responseBalance.setBalances(balance);
                	responseBalance.setStartDates(sDate);
                	responseBalance.setEndDates(eDate);
                }
            }
            return responseBalances;
    	} catch (Exception e) {
    		log.error(e);
			throw e;
		}
    }

    /**
     * 转换为返回值
     * @param balanceMap 数据源
     * @param type 类型
     * @return 返回数据
     */
    private List<ResponseBalances> convertBalances(Map<String, ResponseBalance> balanceMap, String type) {
    	List<ResponseBalances> result = new ArrayList<ResponseBalances>(64);
    	log.info("BalanceDataService.convertBalances.begin.type:{}", type);
        // Every Balance under each key becomes its own row, with org, account, currency and dates
        // taken from the Balance and the type from the request. Null or empty entries are skipped.
        for (Entry<String, ResponseBalance> balanceEntry : balanceMap.entrySet()) {
    		ResponseBalance responseBalance = balanceEntry.getValue();
            if (responseBalance == null) {
                continue;
            }
            List<Balance> balances = responseBalance.getBalances();
            if (balances == null || balances.size() == 0) {
                continue;
            }
            for (Balance balance : balances) {
                ResponseBalances responseBalances = new ResponseBalances();
                responseBalances.setOrgId(balance.getOrgId());
                responseBalances.setAccountId(balance.getAccountId());
                responseBalances.setCurrencyId(balance.getCurrencyId());
                responseBalances.setStartDate(balance.getStartDate());
                responseBalances.setEndDate(balance.getEndDate());
                responseBalances.setType(type);
                responseBalances.setBalance(balance);
                result.add(responseBalances);
            }
        }
        return result;
    }

    /**
     * 获取不同实现的数据源
     * @param orgIds  组织Id
     * @param accountIds  科目ID
     * @param currencyIds 币别Id
     * @param type 类型（现金或银行存款）
     * @return 数据源
     */
    protected Map<String, BalanceData> getDataSource(Set<Long> orgIds
    		, Set<Long> accountIds
    		, Set<Long> currencyIds
    		, String type
    		, Date minStartDate
    		, Date maxEndDate
    		, RequestBalanceParameter balParams) {
        // Subclasses override this to return raw balances per key for the given orgs, accounts and
        // currencies within minStartDate to maxEndDate. getDealBalances reads the size and entries
        // of the returned map.
        return null;
    }

    /**
     * 日志
     * @param isBalance isBalance为true，表示当期发生额是期初额，为false，表示当期发生额是明细查询的发生额
     * @param params 查询参数
     */
    protected void doLogParams(boolean isBalance, List<RequestBalanceParameter> params) {
    	// Writes one line per parameter with its type and dates. Flag 1 marks opening-roll
    	// parameters and flag 0 marks detail ones.
    	if (params == null || params.size() == 0) {
    		log.info("doLogParams.doLog:{};params is null.", isBalance ? "1" : "0");
    		return;
    	}
    	log.info("doLogParams.doLog:{}.", isBalance ? "1" : "0");
    	StringBuilder sq = new StringBuilder();
    	for (RequestBalanceParameter param : params) {
    		sq.append("type:").append(param.getType())
    			.append(";startDate:").append(param.getStartDate()).append(";endtDate:").append(param.getEndDate()).append("\r\n");
    	}
    	log.info("doLogParams.doLog:{};{}", isBalance ? "1" : "0", sq.toString());
    }

    /**
     * 日志
     * @param balances 余额
     */
    protected void doLogBalance(Collection<ResponseBalance> balances) {
      // Skipped unless the log switch is on, and the switch is read from configuration on every
      // call.
      if (!isNeedLog()) { // 日志开关
          return;
      }
      if (balances == null || balances.size() == 0) {
      	log.info("BalanceOldData.doLog: balances is null.");
      	return;
      }
      StringBuilder sq = new StringBuilder();
      for (ResponseBalance balance : balances) {
     	 // One line per start date, with the Balance looked up by that date.
     	 Set<Date> startDates = balance.getStartDates();
     	 for (Date startDate : startDates) {
     		 Balance bal = balance.getBalance(startDate);
 			sq.append("sdate:").append(startDate)
 					.append(";orgid:").append(bal.getOrgId())
 					.append(";monthStart:").append(bal.getMonthStart())
 					.append(";monthBalance:").append(bal.getMonthBalance())
 					.append(";payAmount:").append(bal.getPayAmount())
 					.append(";revenueAmount:").append(bal.getRevenueAmount())
  					.append("\r\n");
     	 }
      }
      log.info("BalanceOldData.doLog:{}", sq.toString());
    }

    /**
     * 日志
     * @param balances 余额
     */
    protected void doLogBalance(List<ResponseBalances> balances) {
    	if (!isNeedLog()) { // 日志开关
            return;
        }
    	if (balances == null || balances.size() == 0) {
    		log.info("BalanceOldData.doLog: balances is null.");
    		return;
    	}
    	StringBuilder sq = new StringBuilder();
    	// One line per row, with start date, org, and the monthly and occurrence amounts.
    	for (ResponseBalances balance : balances) {
    		Balance bal = balance.getBalance();
    		sq.append("sdate:").append(balance.getStartDate())
  					.append(";orgid:").append(balance.getOrgId())
  					.append(";monthStart:").append(bal.getMonthStart())
  					.append(";monthBalance:").append(bal.getMonthBalance())
  					.append(";payAmount:").append(bal.getPayAmount())
  					.append(";revenueAmount:").append(bal.getRevenueAmount())
    					.append("\r\n");
    	}
    	log.info("doLogBalance_2.doLog:{}", sq.toString());
    }

    /**
     * 是否需要记录日志
     * @return 是否记录
     */
    private boolean isNeedLog() {
    	QFilter config = new QFilter("number", "=", "fi.cas.report.log");
    	QFilter enable = new QFilter("enable", "=", "1");
        // Loads the cas_extend_config entry whose number is fi.cas.report.log and whose enable is
        // 1, through the cache. Logging is on only when configvalue is exactly the text true.
        DynamicObject logConfig = BusinessDataServiceHelper.loadSingleFromCache("cas_extend_config", "configvalue", new QFilter[]{config, enable});
        return logConfig != null && "true".equals(logConfig.getString("configvalue"));
    }
}
