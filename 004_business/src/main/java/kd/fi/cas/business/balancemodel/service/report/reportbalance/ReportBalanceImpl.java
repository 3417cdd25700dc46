/*
 * Fetches cash, bank-journal or BEI balances from BalanceDataService and turns each response into
 * a report row or a BalanceValue. getBalParams builds one request per balance kind. In period mode
 * it flags each request and replaces its dates with the begin date of the first period and the end
 * date of the last. getPeriodMap walks periods from periodFrom through periodTo with keys of
 * year*100+period number, and it also overwrites the start and end dates in queryParam. Rows are
 * labelled from that map, and the dataset path then groups rows and sums their amounts.
 */
package kd.fi.cas.business.balancemodel.service.report.reportbalance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.ext.tmc.balancemodel.BalanceValue;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.balancemodel.calculate.dto.Balance;
import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;
import kd.fi.cas.business.balancemodel.calculate.dto.ResponseBalances;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.business.balancemodel.service.BalanceDataService;
import kd.fi.cas.business.balancemodel.service.report.reportbalance.entity.BalanceQueryParam;
import kd.fi.cas.business.balancemodel.service.report.reportbalance.entity.PeriodParam;
import kd.fi.cas.enums.TimeTypeEnum;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.util.DateUtils;

/**
 * 余额报表数据查询：按日期或按期间汇总账户余额。
 */
public class ReportBalanceImpl {
	/**
	 * Initial capacity for the request lists and the period map.
	 */
	private  static final int iniSize = 16;
    private static Log log =LogFactory.getLog(ReportBalanceImpl.class);

    public DataSet getReportBalanceDs(BalanceQueryParam queryParam) throws Exception {
        DataSetBuilder dsBuilder = new BuildDataSet().createDsBuilder();
		
		List<RequestBalanceParameter> balanceParams = getBalParams(queryParam);
    	List<ResponseBalances> balanceDatas = BalanceDataService.getInstance().getBalances(balanceParams, queryParam.getBalanceQueryType());
    	
    	putDataToBuilder(dsBuilder, balanceDatas, queryParam);

        // Responses sharing period, start date, org, type, account and currency collapse into one
        // row. For example, two rows with fbalance 100 and 50 give one row with 150, and the other
        // five amount columns are summed the same way.
        return dsBuilder.build().groupBy(new String[]{"fperiod", "fperiodname","fstartdate", "forgid", "ftype","facctid","fcurrencyid","sumlevel"})
            .sum("fbalance").sum("fdebitamount").sum("fcreditamount")
            .sum("fyearbalance").sum("fyeardebitamount").sum("fyearcreditamount").finish();
    }
    
    private void putDataToBuilder(DataSetBuilder dsBuilder, List<ResponseBalances> balanceDatas, BalanceQueryParam queryParam) throws Exception {
    	// Null outside period mode, which leaves periodParams empty, so every response takes the
    	// first branch below.
    	Map<Integer,PeriodParam> periodMap = getPeriodMap(queryParam);
		List<PeriodParam> periodParams = new ArrayList<>(10);
		if (periodMap != null) {
			periodParams.addAll(periodMap.values());
		}
		
		BuildDataSet buildDs = new BuildDataSet();
		for (ResponseBalances balanceData : balanceDatas) {
			Balance bal = balanceData.getBalance();
			Date startDate = bal.getStartDate();
			Date endDate = bal.getEndDate();
			
			// A range inside one month, or the lack of periods, gets its period data by looking up
			// the response start date's year and month in the map.
			if (DateUtils.isSameMonth(startDate, endDate) || periodParams.size() <= 0) {
				dsBuilder.append(buildDs.buildRowData(balanceData.getOrgId(), balanceData.getType(), balanceData.getAccountId(), balanceData.getCurrencyId(),
	            		getStartDate(queryParam,balanceData.getStartDate(),periodMap), bal.getMonthStart(), bal.getRevenueAmount(), 
	            		bal.getPayAmount(), 
	            		getPeriod(periodMap, balanceData.getStartDate()), 
	            		getPeriodName(periodMap,balanceData.getStartDate()),
	            		bal.getYearStart(), bal.getYearRecAmount(), bal.getYearPayAmount()).toArray());
				continue;
			}
			
			PeriodParam parm = new PeriodParam(startDate, endDate);
			// Looks for a period equal to one built from this balance's start and end dates. Only
			// on a match are that period's own id, start date and zero-padded name used.
			int index = periodParams.indexOf(parm);
			if (index <= -1) {
				dsBuilder.append(buildDs.buildRowData(balanceData.getOrgId(), balanceData.getType(), balanceData.getAccountId(), balanceData.getCurrencyId(),
	            		getStartDate(queryParam,balanceData.getStartDate(),periodMap), bal.getMonthStart(), bal.getRevenueAmount(), 
	            		bal.getPayAmount(), 
	            		getPeriod(periodMap, balanceData.getStartDate()), 
	            		getPeriodName(periodMap,balanceData.getStartDate()),
	            		bal.getYearStart(), bal.getYearRecAmount(), bal.getYearPayAmount()).toArray());
				continue;
			}
			
			PeriodParam periodParam = periodParams.get(index);
			
			dsBuilder.append(buildDs.buildRowData(balanceData.getOrgId(), balanceData.getType(), balanceData.getAccountId(), balanceData.getCurrencyId(),
					periodParam.getStartDate_period(), bal.getMonthStart(), bal.getRevenueAmount(), 
            		bal.getPayAmount(), 
            		periodParam.getPeriodId(), 
            		getPeriodName(periodParam),
            		bal.getYearStart(), bal.getYearRecAmount(), bal.getYearPayAmount()).toArray());
		}
		
    }
    
    private Date getStartDate(BalanceQueryParam queryParam, Date date, Map<Integer,PeriodParam> periodMap) {
    	// Falls back to the query's start date when there is no map or no period under the date's
    	// year*100+month key. In period mode that start date is the first period's begin date set
    	// by getPeriodMap.
    	if (periodMap == null || periodMap.size() == 0 || periodMap.get(getYearPeriod(date)) == null) {
    		return queryParam.getStartDate();
    	}
    	return periodMap.get(getYearPeriod(date)).getStartDate_period();
    }
    
    private void setBalanceDatabyPeriod(BalanceQueryParam queryParam, RequestBalanceParameter balParam){
    	// Overwrites the request's dates with the truncated begin date of periodFrom and end date
    	// of periodTo.
    	DynamicObject periodFrom = PeriodHelper.getPeriodById(queryParam.getPeriodFrom());
		balParam.setStartDate(DateUtils.truncateDate(periodFrom.getDate("begindate")));

		DynamicObject periodTo = PeriodHelper.getPeriodById(queryParam.getPeriodTo());
		balParam.setEndDate(DateUtils.truncateDate(periodTo.getDate("enddate")));
    }
    
    private List<RequestBalanceParameter> getBalParams(BalanceQueryParam queryParam){
    	List<RequestBalanceParameter> returns = new ArrayList<>(iniSize);
    	
    	returns.addAll(getBalParams_data(queryParam));
    	// In period mode every request built from the query is flagged and re-dated from the
    	// period range.
    	if (TimeTypeEnum.BYPERIOD == queryParam.getTimeType()) {
    		for (RequestBalanceParameter balparam : returns) {
        		balparam.setQueryByPeriod(true);
        		setBalanceDatabyPeriod(queryParam, balparam);
        	}
    	}
    	return returns;
    }
    
    private List<RequestBalanceParameter> getBalParams_data(BalanceQueryParam queryParam){
    	List<RequestBalanceParameter> returns = new ArrayList<>(iniSize);
    	
    	// BANK is requested as JOURNAL, CASHANDBANK adds a cash and a journal request, and any
    	// other type adds no request.
    	switch (queryParam.getBalanceType()) {
		case CASH:
			returns.add(buildBalParam(queryParam, queryParam.getCashAcctIds(), BalanceType.CASH));
			break;
		case BANK:
			returns.add(buildBalParam(queryParam, queryParam.getBankAcctIds(), BalanceType.JOURNAL));
			break;
		case CASHANDBANK:	
			returns.add(buildBalParam(queryParam, queryParam.getCashAcctIds(), BalanceType.CASH));
			returns.add(buildBalParam(queryParam, queryParam.getBankAcctIds(), BalanceType.JOURNAL));
			break;
		case BEI:
			returns.add(buildBalParam(queryParam, queryParam.getBankAcctIds(), BalanceType.BEI));
			break;
		default:
			break;
		}
    	return returns;
    }
    
    private RequestBalanceParameter buildBalParam(BalanceQueryParam queryParam, Set<Long> acctIds, BalanceType balanceType) {
    	RequestBalanceParameter balanceParam = new RequestBalanceParameter();
    	balanceParam.setType(balanceType.getValue());
		balanceParam.setOrgIds(queryParam.getOrgIds());
		balanceParam.setAccountIds(acctIds);
		balanceParam.setCurrencyIds(queryParam.getCurrencyIds());
		// Both dates are truncated. In period mode setBalanceDatabyPeriod replaces them
		// afterwards.
		balanceParam.setStartDate(DateUtils.truncateDate(queryParam.getStartDate()));
		balanceParam.setEndDate(DateUtils.truncateDate(queryParam.getEndDate()));
		return balanceParam;
    }
    
    /**
     * 查询余额数据，借用BalanceValue类
     */
    public List<BalanceValue> getBalanceValues(BalanceQueryParam queryParam) throws Exception {
		// Unlike getReportBalanceDs, nothing is grouped or summed here. Each response takes its
		// period, start date and name from the map lookup by its start date, never from an exact
		// period-range match.
		List<RequestBalanceParameter> balanceParams = getBalParams(queryParam);
    	List<ResponseBalances> balanceDatas = BalanceDataService.getInstance().getBalances(balanceParams, queryParam.getBalanceQueryType());
    	Map<Integer,PeriodParam> periodMap = getPeriodMap(queryParam);
    	
    	List<BalanceValue> returns = new ArrayList<BalanceValue>(balanceDatas.size());
    	for (ResponseBalances balanceData : balanceDatas) {
    		Balance bal = balanceData.getBalance();
    		BalanceValue value = buildBalanceValue(balanceData.getOrgId(), balanceData.getType(), balanceData.getAccountId(), balanceData.getCurrencyId(),
            		getStartDate(queryParam,balanceData.getStartDate(),periodMap), bal.getMonthStart(), bal.getRevenueAmount(), 
            		bal.getPayAmount(), 
	            		getPeriod(periodMap, balanceData.getStartDate()), 
	            		getPeriodName(periodMap,balanceData.getStartDate()),
	            		bal.getYearStart(), bal.getYearRecAmount(), bal.getYearPayAmount());
			returns.add(value);
		}
    	return returns;
    }
    
    private BalanceValue buildBalanceValue(Long orgId, String type, Long accountId, Long currencyId, Date startDate, 
    		BigDecimal monthStart, BigDecimal revenueAmount, BigDecimal payAmount, 
    		Long periodId, String periodName,
    		BigDecimal yearStart, BigDecimal yearRecAmount, BigDecimal yearPayAmount) {
    	BalanceValue returns = new BalanceValue();
    	returns.setOrgId(orgId);
    	returns.setType(type);
    	returns.setAccountId(accountId);
    	returns.setCurrencyId(currencyId);
    	returns.setStartDate(startDate);
    	returns.setMonthStart(monthStart);
    	returns.setRevenueAmount(revenueAmount);
    	returns.setPayAmount(payAmount);
    	returns.setPeriodId(periodId);
    	returns.setPeriodName(periodName);
    	returns.setYearStart(yearStart);
    	returns.setYearRecAmount(yearRecAmount);
    	returns.setYearPayAmount(yearPayAmount);
    	return returns;
    }
    
    private int getYearPeriod(DynamicObject period) {
    	// A missing period record stops the query with a business exception instead of producing a
    	// key.
    	if (period == null) {
    		throw new KDBizException("period is not exist.");
    	}
    	return getYearPeriod(period.getInt("periodyear"), period.getInt("periodnumber"));
    }
    private int getYearPeriod(int year, int period) {
    	// periodyear 2021 with periodnumber 7 gives 202107. Keys stay distinct and ordered while
    	// period numbers are below 100.
    	return year*100+period;
    }
    /**
     * 获取年+月份的整型
     */
    private int getYearPeriod(Date date) {
    	return getYearPeriod(DateUtils.getYear(date), DateUtils.getMonth(date));
    }
    private long getPeriod(Map<Integer,PeriodParam> periodMap, Date date) {
    	// Yields 0 when there is no map or no period under the date's year*100+month key.
    	if (periodMap == null || periodMap.size() == 0 || periodMap.get(getYearPeriod(date)) == null) {
    		return 0L;
    	}
		return periodMap.get(getYearPeriod(date)).getPeriodId();
    }
    
    private String getPeriodName(Map<Integer,PeriodParam> periodMap, Date date) {
    	// Gives an empty name outside period mode. Otherwise the date is formatted even when no
    	// period matches it, so a name can sit beside period id 0.
    	if (periodMap == null || periodMap.size() == 0) {
    		return "";
    	}
    	return DateUtils.formatString(date, "YYYY.MM");
    }
    
    /**
     * 按期间查询，获取期间Map，可能多个期间
     */
    private Map<Integer,PeriodParam> getPeriodMap(BalanceQueryParam queryParam) {
    	// Null outside period mode; callers treat null and an empty map alike as no periods.
    	if (TimeTypeEnum.BYPERIOD != queryParam.getTimeType()) {
    		return null;
    	}

		DynamicObject periodFrom = PeriodHelper.getPeriodById(queryParam.getPeriodFrom());
		DynamicObject periodTo = PeriodHelper.getPeriodById(queryParam.getPeriodTo());
		// Mutates the caller's queryParam, so later fallbacks in getStartDate and later callers
		// see the period range's dates.
		queryParam.setStartDate(DateUtils.truncateDate(periodFrom.getDate("begindate")));
    	queryParam.setEndDate(DateUtils.truncateDate(periodTo.getDate("enddate")));
    	
		int yearPeriodFrom = getYearPeriod(periodFrom);
		int yearPeriodTo = getYearPeriod(periodTo);
		Long periodFromId = periodFrom.getLong("id");
		Map<Integer,PeriodParam> periodMap = new HashMap<Integer,PeriodParam>(iniSize);
		// Adds the current period, then follows getNextPeriod until it returns null or the key
		// passes the end key. For example, from 202111 to 202202 the keys are 202111, 202112,
		// 202201 and 202202, and reaching 202203 ends the loop.
		while (yearPeriodFrom <= yearPeriodTo) {
			PeriodParam periodParam = getPeriodParam(periodFrom);
			periodMap.put(getYearPeriod(periodFrom), periodParam);
			
			periodFrom = PeriodHelper.getNextPeriod(periodFromId);
			if (periodFrom == null) {
				break;
			}
			periodFromId = periodFrom.getLong("id");
			yearPeriodFrom = getYearPeriod(periodFrom);
		}
		return periodMap;
    }
    private PeriodParam getPeriodParam(DynamicObject period) {
    	PeriodParam periodParam = new PeriodParam();
    	periodParam.setYear(period.getInt("periodyear"));
    	periodParam.setPeriodId(period.getLong("id"));
    	periodParam.setPeriod(period.getInt("periodnumber"));
    	periodParam.setPeriodNumber(period.getString("number"));
    	// The period start is truncated so that it compares with the truncated dates used
    	// elsewhere.
    	periodParam.setStartDate_period(DateUtils.truncateDate(period.getDate("begindate")));
    	periodParam.setEndDate_period(DateUtils.getNextDay(period.getDate("enddate"), 0));
    	return periodParam;
    }
    
    private String getPeriodName(PeriodParam periodParam) {
    	// Pads single-digit periods: year 2021 with period 7 gives "2021.07", and period 12 gives
    	// "2021.12".
    	Integer periodNumber = periodParam.getPeriod();
    	if (periodNumber < 10) {
    		return periodParam.getYear() + ".0" + periodNumber;
    	}
    	return periodParam.getYear() + "." + periodNumber;
    }
    
}
