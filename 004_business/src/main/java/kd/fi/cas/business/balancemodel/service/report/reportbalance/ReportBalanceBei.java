/*
 * Builds a bank balance report dataset for each organisation, bank account and currency from bank
 * balance records and transaction detail records. getReportBalanceDs unions an opening-balance
 * dataset with an occurrence dataset and sums both by period and key. In date mode every row is
 * stamped with the query start date. In period mode the range from the from-period to the
 * to-period becomes a map keyed by year*100+period number, and each period yields a period slice
 * plus a year slice carrying year-opening or year-to-date columns. getPeriodMap writes start and
 * end dates back into the query parameter, and the query builders read those dates after it has
 * run.
 */
package kd.fi.cas.business.balancemodel.service.report.reportbalance;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.balancemodel.service.report.DealDsUtil;
import kd.fi.cas.business.balancemodel.service.report.reportbalance.entity.BalanceQueryParam;
import kd.fi.cas.business.balancemodel.service.report.reportbalance.entity.PeriodParam;
import kd.fi.cas.enums.TimeTypeEnum;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.util.DateUtils;

public class ReportBalanceBei {
	private static Log log = LogFactory.getLog(ReportBalanceBei.class);
	public ReportBalanceBei() {
	}
	/**
	 * 不含未达账 余额表取数
	 */
	public DataSet getReportBalanceDs(BalanceQueryParam queryParam) throws Exception {
		DataSet bei_bal = bei_getBalance(queryParam); // 余额数据 包括期初
		DataSet bei_occur = bei_getOccur(queryParam); // 发生额
		// Within each time mode, the balance and occurrence sides come out with the same column
		// list in the same order, which the union relies on.
		bei_bal = bei_bal.union(bei_occur);
		DataSet rs = null;
		// Balance and occurrence rows for the same period and key fall into one group, so a result
		// row carries the opening balance, the period debit and credit, and the year columns
		// together; every select in this class writes sumlevel as 0.
		rs = bei_bal
				.groupBy(
						new String[] { "fperiod", "fperiodname", "fstartdate", "forgid", "ftype", "facctid",
								"fcurrencyid", "sumlevel" })
				.sum("fbalance").sum("fdebitamount").sum("fcreditamount").sum("fyearbalance").sum("fyeardebitamount")
				.sum("fyearcreditamount").finish();
		// The inputs are closed only after finish() has produced the grouped result, which is
		// returned open to the caller.
		DealDsUtil.closeDs(bei_bal, bei_occur);
		return rs;
	}
	/**
	 * Collapses stacked per-period slices into one row per year, period and key; a null input
	 * gives DealDsUtil.newDs() instead of failing.
	 */
	private DataSet bei_sum(DataSet rs) {
		if (rs == null)
			return DealDsUtil.newDs();
		// fyear is an extra key here, so rows from different years stay apart until the final
		// grouping in getReportBalanceDs drops it.
		return rs.groupBy(new String[] { "fyear", "fperiod", "fperiodname", "forgid", "ftype", "facctid",
				"fcurrencyid", "sumlevel", "fstartdate" }).sum("fbalance").sum("fdebitamount").sum("fcreditamount")
				.sum("fyearbalance").sum("fyeardebitamount").sum("fyearcreditamount").finish();
	}
	/*
	 * 获取组织科目币别分组后的最大日期
	 */
	private DataSet bei_dsGroupBy(DataSet ds) {
		// Gives one row per type, organisation, account and currency with its latest fstartdate;
		// bei_getMaxDataRowDs joins back on this to keep only the rows at that date.
		ds = ds.groupBy(new String[] { "ftype", "forgid", "facctid", "fcurrencyid" }).max("fstartdate").finish();
		return ds;
	}
	/**
	 * 获取期初余额 区分按日期 还是按期
	 */
	private DataSet bei_getBalance(BalanceQueryParam queryParam) {
		// 取余额表数据
		DataSet ds_bei = bei_queryBalance(queryParam);
		// By date, the opening balance is the latest balance record per key dated before the start
		// day, because bei_queryBalance already cuts bizdate to before the query start date in
		// this mode.
		if(queryParam.getTimeType() == TimeTypeEnum.BYDATE) {
			// 按日期
			Date startDate = queryParam.getStartDate();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	        Date bDate = DateUtils.getDataFormat(startDate, true);
	        DataSet ds = bei_getMaxDataRowDs(ds_bei);
	        // Each latest balance row is restamped with the query start date, with zero movements,
	        // zero year columns and fperiod 0. This matches the date-mode column list built in
	        // bei_getOccur, so both rows for a key land in one group.
	        ds = ds.select(new String[] { "ftype", "forgid", "facctid", "fcurrencyid", "to_date('"+ sdf.format(bDate) +"','yyyy-MM-dd') as fstartdate",
					"fbalance","0 as fdebitamount","0 as fcreditamount",
					"0 as sumlevel","0 as fyearbalance","0 as fyeardebitamount","0 as fyearcreditamount","0 as fperiod","'' as fperiodname"});
	        return ds;
		}else {
			// 根据期间
			return bei_dsAddData(ds_bei,queryParam,false);
		}
		
	}
	/*
	 * 月度数据增加发生金额，年度数据记录年初数或月度数据
	 */
	private DataSet bei_dsAddData(DataSet ds, BalanceQueryParam queryParam,boolean isOccur) {
		// Both helpers rebuild the same period map from queryParam, and each filters its own
		// copies of ds.
		DataSet ds_Period = bei_addPeriodData(ds,queryParam,isOccur);
		DataSet ds_Year   = bei_addYearData(ds,queryParam,isOccur);
		DataSet ds_all   = null;
		// Occurrence amounts are additive, so period rows and year-to-date rows are stacked here
		// and summed later by the grouping in getReportBalanceDs.
		if(isOccur){
			ds_all = ds_Period.union(ds_Year);
		}else{
			// For balances, the year side has one row per key and year holding the year-opening
			// balance, and it is attached to every period row of that key and year. Example:
			// periods 2018.01 to 2018.03 for one account give three period rows, each joined to
			// the same 2018 year row.
			ds_all = ds_Period.fullJoin(ds_Year)
    		.on("ftype", "ftype")
    		.on("forgid", "forgid")
    		.on("facctid", "facctid")
    		.on("fcurrencyid", "fcurrencyid")
    		.on("fyear", "fyear")
    		.select(
            		   new String[]{"ftype","forgid","facctid","fcurrencyid","fstartdate", "fperiod", "fperiodname", "sumlevel", "fyear","fbalance","fdebitamount","fcreditamount"},
            		   new String[]{"fyearbalance","fyeardebitamount","fyearcreditamount"}
            		  )
					.finish();
			}
		// Fixes the column order shared by both branches; the case expressions set the year
		// columns to 0 where they are null, as on period rows that found no year row in the full
		// join.
		ds_all = ds_all.select(
		   new String[]{"ftype","forgid","facctid","fcurrencyid","fstartdate", "fperiod", "fperiodname", "sumlevel", 
				   "fbalance","fdebitamount","fcreditamount","case when fyearbalance = null then 0 else fyearbalance end as fyearbalance",
				   "case when fyeardebitamount = null then 0 else fyeardebitamount end as fyeardebitamount",
				   "case when fyearcreditamount = null then 0 else fyearcreditamount end as fyearcreditamount"}
				  	  );
		DealDsUtil.closeDs(ds_Year,ds_Period);
		return ds_all;
	}
	/**
	 * 月度过滤条件
	 */
	private String getFilter_periodData(PeriodParam periodParam,boolean isOccur) {
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		if(isOccur) {
			// 发生值
			Date bDate = DateUtils.getDataFormat(periodParam.getStartDate_period(), true);
			Date eDate = DateUtils.getDataFormat(periodParam.getEndDate_period(), false);
			// Occurrence slice: rows dated from the period's first day through its end date, where
			// the end bound keeps its time part.
			return String.format("fstartdate >= to_date('%1$s','yyyy-MM-dd') and fstartdate <= to_date('%2$s','yyyy-MM-dd HH:mm:ss.SSS')",sdf.format(bDate),sdf.format(eDate));
		}else {
			// 余额
			Date bDate = DateUtils.getDataFormat(periodParam.getStartDate_period(), true);
			// Balance slice: rows dated before the period's first day; the latest of them per key
			// becomes that period's opening balance.
			return String.format("fstartdate < to_date('%1$s','yyyy-MM-dd')",sdf.format(bDate));
		}
		
	}
	/**
	 * 年度过滤条件
	 */
	private String getFilter_yearData(PeriodParam periodParam,boolean isOccur) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		Date bDate = null;
		if(isOccur) {
			// 发生额
			bDate = DateUtils.getDataFormat(periodParam.getStartDate_year(), false);
			Date eDate = DateUtils.getDataFormat(periodParam.getEndDate_period(), false);
			// Year-to-date occurrence: rows from the first day of the period's year up to, but not
			// including, the period end, so each period gets its own cumulative total.
			return String.format("to_date(fstartdate,'yyyy-MM-dd') >= to_date('%1$s','yyyy-MM-dd') and fstartdate < to_date('%2$s','yyyy-MM-dd HH:mm:ss.SSS')",sdf.format(bDate),sdf.format(eDate));
		}else {
			bDate = DateUtils.getDataFormat(periodParam.getStartDate_year(), false);
			// Year-opening balance: rows dated before the begin date of period 1 of the period's
			// year.
			return String.format("to_date(fstartdate,'yyyy-MM-dd') < to_date('%1$s','yyyy-MM-dd')",sdf.format(bDate));
		}
		
	}
	/**
	 * 月度查询字段
	 */
	private String[] getSelField_periodData(PeriodParam periodParam , Map<Integer, PeriodParam> periodMap ,boolean isOccur) {
		
		// Every row of the slice is stamped with the period's first day. fperiod is looked up in
		// the map by the calendar year and month of that day and falls back to 0 without a match,
		// while fperiodname is formatted from the date itself.
		Date startDate = periodParam.getStartDate_period();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		
		Date bDate = DateUtils.getDataFormat(startDate, true);
		// The branches differ only in which amounts survive: occurrence keeps debit and credit and
		// zeroes fbalance, balance keeps fbalance and zeroes the movements.
		if(isOccur) {
			// 发生额
			return new String[] {periodParam.getYear()+" as fyear", "ftype","forgid","facctid","fcurrencyid",
					 "0 as sumlevel", "to_date('"+ sdf.format(bDate) +"','yyyy-MM-dd') as fstartdate",
					"0 as fbalance","fdebitamount","fcreditamount",
					"0 as fyearbalance","0 as fyeardebitamount","0 as fyearcreditamount",getPeriod(periodMap, startDate)+" as fperiod",
					"'"+ getPeriodName(periodMap, startDate) +"' as fperiodname"};
		}else {
			// 期初值
			return new String[] {periodParam.getYear()+" as fyear", "ftype","forgid","facctid","fcurrencyid",
					 "0 as sumlevel", "to_date('"+ sdf.format(bDate) +"','yyyy-MM-dd') as fstartdate",
					"fbalance","0 as fdebitamount","0 as fcreditamount",
					"0 as fyearbalance","0 as fyeardebitamount","0 as fyearcreditamount",getPeriod(periodMap, startDate)+" as fperiod",
					"'"+ getPeriodName(periodMap, startDate) +"' as fperiodname"};
		}
		
	}
	
	/**
	 * Same projection as getSelField_periodData, but fperiod and fperiodname come from the
	 * PeriodParam itself rather than from a calendar-month lookup; it is used for periods whose
	 * start and end fall in different months.
	 */
	private String[] getSelFieldPeriodData(PeriodParam periodParam, boolean isOccur) {
		Date startDate = periodParam.getStartDate_period();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		Date bDate = DateUtils.getDataFormat(startDate, true);
		if(isOccur) {
			// 发生额
			return new String[] {periodParam.getYear()+" as fyear", "ftype","forgid","facctid","fcurrencyid",
					 "0 as sumlevel", "to_date('"+ sdf.format(bDate) +"','yyyy-MM-dd') as fstartdate",
					"0 as fbalance","fdebitamount","fcreditamount",
					"0 as fyearbalance","0 as fyeardebitamount","0 as fyearcreditamount",periodParam.getPeriodId()+" as fperiod",
					"'"+ getPeriodName(periodParam) +"' as fperiodname"};
		}else {
			// 期初值
			return new String[] {periodParam.getYear()+" as fyear", "ftype","forgid","facctid","fcurrencyid",
					 "0 as sumlevel", "to_date('"+ sdf.format(bDate) +"','yyyy-MM-dd') as fstartdate",
					"fbalance","0 as fdebitamount","0 as fcreditamount",
					"0 as fyearbalance","0 as fyeardebitamount","0 as fyearcreditamount",periodParam.getPeriodId()+" as fperiod",
					"'"+ getPeriodName(periodParam) +"' as fperiodname"};
		}
	}
	 
	private String getPeriodName(PeriodParam periodParam) {
		Integer periodNumber =periodParam.getPeriod();
		// Pads single-digit period numbers: year 2018 with period 3 gives "2018.03", while period
		// 12 gives "2018.12".
		if(periodNumber.intValue() < 10) {
			return periodParam.getYear() + ".0" + periodNumber;
		}else {
			return periodParam.getYear() + "." + periodNumber;
		}
	}
	
	/**
	 * 年度查询字段
	 */
	private String[] getSelField_yearData(PeriodParam periodParam , Map<Integer, PeriodParam> periodMap , boolean isOccur) {
		// For occurrences, year-to-date debit and credit move into the year columns, and the row
		// is stamped with the period's start and id so it groups with that period's own row. For
		// balances, the opening balance moves to fyearbalance with the year's first day, fperiod 0
		// and an empty name, because bei_dsAddData joins it by year, not by period.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		if(isOccur) {
			Date startDate = periodParam.getStartDate_period();
			Date bDate = DateUtils.getDataFormat(startDate, true);
			// 发生额
			return new String[] {periodParam.getYear()+" as fyear", "ftype","forgid","facctid","fcurrencyid",
					 "0 as sumlevel", "to_date('"+ sdf.format(bDate) +"','yyyy-MM-dd') as fstartdate",
					"0 as fbalance","0 as fdebitamount","0 as fcreditamount",
					"0 as fyearbalance","fdebitamount as fyeardebitamount","fcreditamount as fyearcreditamount",getPeriod(periodMap, startDate)+" as fperiod",
					"'"+ getPeriodName(periodMap, startDate) +"' as fperiodname"};
		}else {
			Date startDate = periodParam.getStartDate_year();
			Date bDate = DateUtils.getDataFormat(startDate, true);
			// 期初值
			return new String[] {periodParam.getYear()+" as fyear", "ftype","forgid","facctid","fcurrencyid",
					 "0 as sumlevel", "to_date('"+ sdf.format(bDate) +"','yyyy-MM-dd') as fstartdate",
					"0 as fbalance","0 as fdebitamount","0 as fcreditamount",
					"fbalance as fyearbalance","0 as fyeardebitamount","0 as fyearcreditamount","0 as fperiod",
					"'' as fperiodname"};
		}
	}
	
	/**
	 * Counterpart of getSelField_yearData that takes fperiod and fperiodname from the PeriodParam;
	 * its balance branch matches the map-based one.
	 */
	private String[] getSelFieldYearData(PeriodParam periodParam, boolean isOccur) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		if(isOccur) {
			Date startDate = periodParam.getStartDate_period();
			Date bDate = DateUtils.getDataFormat(startDate, true);
			// 发生额
			return new String[] {periodParam.getYear()+" as fyear", "ftype","forgid","facctid","fcurrencyid",
					 "0 as sumlevel", "to_date('"+ sdf.format(bDate) +"','yyyy-MM-dd') as fstartdate",
					"0 as fbalance","0 as fdebitamount","0 as fcreditamount",
					"0 as fyearbalance","fdebitamount as fyeardebitamount","fcreditamount as fyearcreditamount",periodParam.getPeriodId()+" as fperiod",
					"'"+ getPeriodName(periodParam) +"' as fperiodname"};
		}else {
			Date startDate = periodParam.getStartDate_year();
			Date bDate = DateUtils.getDataFormat(startDate, true);
			// 期初值
			return new String[] {periodParam.getYear()+" as fyear", "ftype","forgid","facctid","fcurrencyid",
					 "0 as sumlevel", "to_date('"+ sdf.format(bDate) +"','yyyy-MM-dd') as fstartdate",
					"0 as fbalance","0 as fdebitamount","0 as fcreditamount",
					"fbalance as fyearbalance","0 as fyeardebitamount","0 as fyearcreditamount","0 as fperiod",
					"'' as fperiodname"};
		}
	}
	/**
	 * Cuts one slice per period in the map, projects it and stacks the slices, filtering a fresh
	 * copy of ds each time so every period works from the full query result.
	 */
	private DataSet bei_addPeriodData(DataSet ds, BalanceQueryParam queryParam, boolean isOccur) {
		// 根据期间进行分拆
		Map<Integer, PeriodParam> periodParam = getPeriodMap(queryParam); 
		
		// Outside period mode the map is null, and ds is returned unprojected.
		if(periodParam == null || periodParam.size() == 0) {
			return ds;
		}
		DataSet ds_periods = null;
		Collection<PeriodParam> periodPara = periodParam.values() ;
		// The list holds the same values as the map so that a PeriodParam built from a start and
		// end date can be found with indexOf, which depends on PeriodParam.equals.
		List<PeriodParam> periodParams = new ArrayList(10);
		if (periodParam != null) {
			periodParams.addAll(periodParam.values());
		}
		for(PeriodParam periodP :periodPara) {
			String filter = getFilter_periodData(periodP,isOccur);
			// 根据时间过滤
			DataSet ds_period = ds.copy().filter(filter);
			// Balance slices keep only the latest rows per key before the period start, which is
			// that period's opening balance.
			if(!isOccur) {
				ds_period = bei_getMaxDataRowDs(ds_period); // 根据期间、分组取时间最大的记录
			}
			// 校验是否为同一月
			Date startDate = periodP.getStartDate_period();
			Date endDate = periodP.getEndDate_period();
			// When start and end fall in the same calendar month the map lookup by month is used;
			// otherwise the matching PeriodParam supplies its own id and name, and the map-based
			// projection is the fallback when none matches.
			if (DateUtils.isSameMonth(startDate, endDate) || periodParams.size() <= 0) {
				ds_period = ds_period.select(getSelField_periodData(periodP,periodParam,isOccur));
			} else {
				PeriodParam compareParam = new PeriodParam(startDate, endDate);
				int index = periodParams.indexOf(compareParam);
				if (index > -1) {
					PeriodParam param = periodParams.get(index);
					ds_period = ds_period.select(getSelFieldPeriodData(param, isOccur));
				} else {
					ds_period = ds_period.select(getSelField_periodData(periodP,periodParam,isOccur));
				}
			}
			// The first slice is copied to start the accumulation, later slices are unioned onto
			// it, and each slice is then closed.
			if(ds_periods == null) {
				ds_periods = ds_period.copy();
			}else {
				ds_periods = ds_periods.union(ds_period);
			}
			DealDsUtil.closeDs(ds_period);
		}
		// Merges rows of the same year, period and key, such as several balance rows sharing the
		// latest date.
		ds_periods = bei_sum(ds_periods); // 汇总
		return ds_periods;
	}
	/**
	 * 每年的历次的度数据
	 */
	private DataSet bei_addYearData(DataSet ds, BalanceQueryParam queryParam, boolean isOccur) {
		// 按期间进行分拆
		Map<Integer, PeriodParam> periodParam = getPeriodMap(queryParam); 
		
		if(periodParam == null || periodParam.size() == 0) {
			return ds;
		}
		DataSet ds_periods = null;
		Collection<PeriodParam> periodPara = periodParam.values() ;
		List<PeriodParam> periodParams = new ArrayList(10);
		if (periodParam != null) {
			periodParams.addAll(periodParam.values());
		}
		
		// Tracks the years already handled, so balance mode builds one year-opening slice per
		// year. Periods of one year share the year start, so it does not matter which period the
		// HashMap yields first.
		Set<Integer> year_dones = new HashSet<Integer>(16); // 已完成年份
		for(PeriodParam periodP :periodPara) {
			int year = periodP.getYear();
			// Occurrence mode processes every period, since each period needs its own year-to-date
			// total up to its own end.
			if(!isOccur && !isOccur && !year_dones.add(year)) {
				continue;
			}
			
			String filter = getFilter_yearData(periodP,isOccur);
			// 根据过滤时间
			DataSet ds_period = ds.copy().filter(filter);
			// Keeps the latest balance rows per key before the year's first day, which is the
			// year-opening balance.
			if(!isOccur) {
				ds_period = bei_getMaxDataRowDs(ds_period); // 根据期间、分组取时间最大的记录
			}
			// 校验是否为同一月
			Date startDate = periodP.getStartDate_period();
			Date endDate = periodP.getEndDate_period();
			// Same choice of projection as in bei_addPeriodData, using the year-column builders.
			if (DateUtils.isSameMonth(startDate, endDate) || periodParams.size() <= 0) {
				ds_period = ds_period.select(getSelField_yearData(periodP,periodParam,isOccur));
			} else {
				PeriodParam compareParam = new PeriodParam(startDate, endDate);
				int index = periodParams.indexOf(compareParam);
				if (index > -1) {
					PeriodParam param = periodParams.get(index);
					ds_period = ds_period.select(getSelFieldYearData(param, isOccur));
				} else {
					ds_period = ds_period.select(getSelField_yearData(periodP,periodParam,isOccur));
				}
			}
			if(ds_periods == null) {
				ds_periods = ds_period.copy();
			}else {
				ds_periods = ds_periods.union(ds_period);
			}
			DealDsUtil.closeDs(ds_period);
		}
		ds_periods = bei_sum(ds_periods); // 汇总
		return ds_periods;
	}
	/*
	 * 取各组织、科目、币别 的期初余额 bankbalance
	 */
	private DataSet bei_queryBalance(BalanceQueryParam queryParam) {
		// ftype '2' tags every row from this source, and fbalance is the recorded amount at
		// bizdate.
		String selFileds = "'2' as ftype,company.id as forgid,accountbank.id as facctid,currency.id as fcurrencyid,bizdate as fstartdate,amount as fbalance";
		// 共用此接口 ，仅根据传入过滤以及不同时间类型进行过滤时间
		QFilter filters = this.getFilter(queryParam);
		// Only records dated before the cut from getBalEndDate are read; the latest per key is
		// picked later by bei_getMaxDataRowDs.
		filters.and(new QFilter("bizdate", "<", DateUtils.truncateDate(getBalEndDate(queryParam))));
		log.info("ReportBalanceBei.bei_getBal.filter:{}", filters.toString());
		return QueryServiceHelper.queryDataSet(this.getClass().getName(),
				"bei_bankbalance", // 余额
				selFileds, filters.toArray(), // 过滤条件
				null);
	}
	/**
	 * Keeps the rows of each key whose fstartdate equals that key's latest date, projected to key,
	 * date and fbalance. Two rows on the same latest date both survive and are summed later.
	 */
	private DataSet bei_getMaxDataRowDs(DataSet ds) {
		DataSet ds_groupby = bei_dsGroupBy(ds);
		ds = ds.join(ds_groupby)
  				.on("ftype", "ftype")
  				.on("forgid", "forgid")
				.on("facctid", "facctid")
				.on("fcurrencyid", "fcurrencyid")
				.on("fstartdate", "fstartdate")
				.select(new String[] { "ftype", "forgid", "facctid", "fcurrencyid", "fstartdate", "fbalance" })
				.finish();
		DealDsUtil.closeDs(ds_groupby);
		return ds;
	}
	
	/**
	 * 取发生额 区分不同时间类型获取时间
	 */
	private DataSet bei_getOccur(BalanceQueryParam queryParam) {
		DataSet ds = bei_queryOccur(queryParam);
		// By date, all occurrences from the start date through the end date are stamped with the
		// start date, so they share a group with the date-mode balance row.
		if(queryParam.getTimeType() == TimeTypeEnum.BYDATE) {
			// 按日期  根据前后日期拼接
			Date startDate = queryParam.getStartDate();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	        Date bDate = DateUtils.getDataFormat(startDate, true);
			ds = ds.select(new String[] { "ftype", "forgid", "facctid", "fcurrencyid", "to_date('"+ sdf.format(bDate) +"','yyyy-MM-dd') as fstartdate",
					"0 as fbalance","fdebitamount","fcreditamount",
					"0 as sumlevel","0 as fyearbalance","0 as fyeardebitamount","0 as fyearcreditamount","0 as fperiod","'' as fperiodname"});
			return ds;
		}
		// 根据不通时期的时间进行拼接
		return bei_dsAddData(ds,queryParam,true);
		
	
	}

	/**
	 * 获取发生额分析表 transdetail
	 */
	private DataSet bei_queryOccur(BalanceQueryParam queryParam) {
		// 方向是反的
		String selFileds = "'2' as ftype,company.id as forgid,accountbank.id as facctid,currency.id as fcurrencyid, bizdate as fstartdate,debitamount as fcreditamount,creditamount as fdebitamount";
		QFilter filters = getFilter(queryParam);
		// getOccurStartDate runs first. In period mode it calls getPeriodMap, which resets
		// queryParam's end date to the to-period's end before getEndDate is read for the upper
		// bound.
		filters.and(new QFilter("bizdate", ">=", DateUtils.truncateDate(getOccurStartDate(queryParam))));
		filters.and(new QFilter("bizdate", "<",
				DateUtils.getNextDay(DateUtils.truncateDate(queryParam.getEndDate()), 1)));
		log.info("ReportBalanceBei.bei_getOccur.filter:{}", filters.toString());
		return QueryServiceHelper.queryDataSet(this.getClass().getName(),
				"bei_transdetail", // 交易明细
				selFileds, filters.toArray(), // 过滤条件
				null);
	}

	/**
	 * 获取发生额开始日期
	 */
	private Date getOccurStartDate(BalanceQueryParam queryParam) {
		// Date mode reads from the query start date; period mode reads from the start of the
		// earliest year, so year-to-date slices have data back to each year's first day.
		if (queryParam.getTimeType() == TimeTypeEnum.BYDATE) {
			return queryParam.getStartDate();
		}
		return getMinYearStartDate(queryParam);
	}

	
	/**
	 * 获取余额日期 开始日期
	 */
	private Date getBalEndDate(BalanceQueryParam queryParam) {
		// In period mode balances are read up to the start of the to-period, the latest cut any
		// period slice needs; year slices need earlier rows only.
		if(queryParam.getTimeType() == TimeTypeEnum.BYPERIOD) {
			// 按期
			Map<Integer, PeriodParam> periodParam = getPeriodMap(queryParam);
			if(periodParam == null) {
				return queryParam.getStartDate();
			}
			Collection<PeriodParam> periods = periodParam.values() ;
			for(PeriodParam period : periods) {
				if(period.getPeriodId().equals(queryParam.getPeriodTo()))   {
					return period.getStartDate_period();
				}
			}
		}
		// Reached in date mode, or when no mapped period has the to-period's id; by then
		// getPeriodMap has set the start date to the from-period's begin date.
		return queryParam.getStartDate();
	}

	/**
	 * 在年度周期期间中最小年开始日期
	 */
	private Date getMinYearStartDate(BalanceQueryParam queryParam) {

		Map<Integer, PeriodParam> periodParam = getPeriodMap(queryParam);
		if (periodParam == null || periodParam.size() == 0) {
			return null;
		}
		// 9999 is the starting bound, so only years below it can be picked; among several periods
		// of one year, the first one met supplies the year start.
		int yearMin = 9999;
		Date yearMin_StartDate = null;

		Collection<PeriodParam> periodPara = periodParam.values();

		for (PeriodParam periodP : periodPara) {
			int year = periodP.getYear();
			if (year < yearMin) {
				yearMin = year;
				yearMin_StartDate = periodP.getStartDate_year();
			}
		}

		return yearMin_StartDate;
	}

	/**
	 * 获取过滤条件
	 */
	private QFilter getFilter(BalanceQueryParam queryParam) {
		// The organisation filter is always applied. Account and currency filters are added only
		// for non-empty sets, so a null or empty set leaves that dimension unfiltered.
		QFilter filters = new QFilter("company.id", "in", queryParam.getOrgIds());
		Set<Long> acctIds = queryParam.getBankAcctIds();
		if (acctIds != null && acctIds.size() > 0) {
			filters.and(new QFilter("accountbank.id", "in", acctIds));
		}
		Set<Long> currencyIds = queryParam.getCurrencyIds();
		if (currencyIds != null && currencyIds.size() > 0) {
			filters.and(new QFilter("currency.id", "in", currencyIds));
		}
		return filters;
	}

	/*
	 * 获取时间 年月格式例201801
	 */
	private int getYearPeriod(Date date) {
		return getYearPeriod(DateUtils.getYear(date), DateUtils.getMonth(date));
	}
	
	/*
	 * 获取时间对应的期间
	 */
	private long getPeriod(Map<Integer,PeriodParam> periodMap,Date date) {
		// Example: a date in March 2018 looks up key 201803; a null map, an empty map or a missing
		// key gives 0.
		if(periodMap != null && periodMap.size() != 0 && periodMap.get(getYearPeriod(date)) != null) {
			return periodMap.get(getYearPeriod(date)).getPeriodId() ;
		}else {
			return 0;
		}
	}
	/*
	 * 获取期间长名称 2018.01
	 */
	private String getPeriodName(Map<Integer,PeriodParam> periodMap,Date date) {
		// The name is formatted from the date whenever a map exists; it is not looked up in the
		// map.
		if(periodMap != null && periodMap.size() != 0 ) {
			return DateUtils.formatString(date,"YYYY.MM");
		}else {
			return "";
		}
	}
	/**
	 * 获取起始日期内包含的期间
	 */
	private Map<Integer, PeriodParam> getPeriodMap(BalanceQueryParam queryParam) {
		// 非期间
		if (TimeTypeEnum.BYPERIOD != queryParam.getTimeType()) {
			// Callers treat a null map as "no period split".
			return null;
		}
		// 期间变成日期
		DynamicObject periodFrom = PeriodHelper.getPeriodById(queryParam.getPeriodFrom());
		DynamicObject periodTo = PeriodHelper.getPeriodById(queryParam.getPeriodTo());
		// Side effect: overwrites the query's start and end dates with the from-period's begin
		// date and the to-period's end date, which later reads of getStartDate and getEndDate rely
		// on.
		queryParam.setStartDate(DateUtils.truncateDate(periodFrom.getDate("begindate")));
		queryParam.setEndDate(DateUtils.truncateDate(periodTo.getDate("enddate")));

		// Keys are periodyear*100+periodnumber (year 2018, period 3 gives 201803), so comparing
		// keys orders periods across years.
		int yearPeriodFrom = getYearPeriod(periodFrom);
		int yearPeriodTo = getYearPeriod(periodTo);
		Long periodFromId = periodFrom.getLong("id");
		// 初始化大小为16
		Map<Integer, PeriodParam> periodMap = new HashMap<Integer, PeriodParam>(16);
		// Walks forward from the from-period with PeriodHelper.getNextPeriod, adding one entry per
		// period until the key passes the to-period's key. With twelve periods a year, 201811 to
		// 201902 visits 201811, 201812, 201901 and 201902.
		while (yearPeriodFrom <= yearPeriodTo) {
			PeriodParam periodParam = getPeriodParam(periodFrom);
			periodMap.put(getYearPeriod(periodFrom), periodParam);

			periodFrom = PeriodHelper.getNextPeriod(periodFromId);
			periodFromId = periodFrom.getLong("id");
			yearPeriodFrom = getYearPeriod(periodFrom);
		}
		return periodMap;
	}

	/**
	 * 获取期间参数
	 */
	private PeriodParam getPeriodParam(DynamicObject period) {
		PeriodParam periodParam = new PeriodParam();
		periodParam.setYear(period.getInt("periodyear"));
		periodParam.setPeriodId(period.getLong("id"));
		periodParam.setPeriod(period.getInt("periodnumber"));
		periodParam.setPeriodNumber(period.getString("number"));
		// 日期为开始日期到结束日期的开始日期。
		periodParam.setStartDate_period(DateUtils.truncateDate(period.getDate("begindate")));
		periodParam.setEndDate_period(DateUtils.getNextDay(period.getDate("enddate"), 0));
		// 查询本年第一期间的开始时间
		DynamicObject yearFirstPeriod = PeriodHelper.getPeriodByYearAndNumber(period.getLong("periodtype.id"),
				period.getInt("periodyear"), 1);
		// Each period needs period 1 of its year to know the year start; without it the year
		// filters cannot be built, so a business exception stops the report.
		if (yearFirstPeriod == null) {
			log.info("ReportBalanceService.getPeriodParam_type:{}_year:{}.", period.getLong("periodtype.id"),
					period.getInt("periodyear"));
			throw new KDBizException("the first period is not exist.");
		}
		// 每年第一个月的开头 即为年初
		periodParam.setStartDate_year(DateUtils.truncateDate(yearFirstPeriod.getDate("begindate")));
		return periodParam;
	}

	/**
	 * 获取年份周期
	 */
	private int getYearPeriod(DynamicObject period) {
		// Rejects a null period with a business exception.
		if (period == null) {
			throw new KDBizException("period is not exist.");
		}
		return getYearPeriod(period.getInt("periodyear"), period.getInt("periodnumber"));
	}

	/*
	 * 获取年份与月份的整合值
	 */
	private int getYearPeriod(int year, int month) {
		// Example: year 2018 and month 3 give 201803.
		return year * 100 + month;
	}



}
