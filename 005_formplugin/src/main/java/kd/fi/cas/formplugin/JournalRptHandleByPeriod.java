/*
 * Computes opening figures for a period-based cash journal report. The figures cover the one
 * organization, currency, account and balance type held in a JournalParam. Month-start balances
 * and year debit and credit totals are read from stored rows in cas_journalbalance. When no row
 * exists for the begin period, they are rebuilt from another period's stored row plus journal
 * entries summed over a date range. A separate path asks BalanceDataService for the begin-date
 * balance instead, and each call queries afresh from the param given to the constructor.
 */
package kd.fi.cas.formplugin;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.balancemodel.calculate.dto.Balance;
import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;
import kd.fi.cas.business.balancemodel.calculate.dto.ResponseBalances;
import kd.fi.cas.business.balancemodel.service.BalanceDataService;
import kd.fi.cas.business.balancemodel.service.balance.BalanceQueryType;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.param.JournalParam;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

public class JournalRptHandleByPeriod {

	private static Log logger = LogFactory.getLog(JournalRptHandleByPeriod.class);

	/**
	 * Query inputs read by every method: org, currency, account id and the property name used to
	 * filter on it, balance type, journal entity name, and the begin, end, current and start
	 * periods.
	 */
	protected JournalParam param;

	/**
	 * Written only through setUseBalanceModel; false unless that setter is called.
	 */
	protected boolean useBalanceModel = false;

	public JournalRptHandleByPeriod(JournalParam param) {
		this.param = param;
	}

	/**
	 * 获取账户期初数据
	 * @return
	 */
	public Map<String, BigDecimal> getBeginPeriodData() {
		// The map holds only the key "beginBalance". It is zero when no begin period is set, or
		// when no stored row exists and the begin period is not after the current period.
		Map<String, BigDecimal> data = new HashMap(4);
		BigDecimal beginBalance = BigDecimal.ZERO;
		
		if(EmptyUtil.isNoEmpty(param.getBeginPeriod())){
			// Looks for a stored month-start balance at the begin period itself; at most one row
			// is fetched.
			DynamicObjectCollection resultColl = QueryServiceHelper.query("cas.getjournalbalance", "cas_journalbalance", "id,monthstart", 
					new QFilter[]{
						   new QFilter("org", "=", param.getOrgid()),
						   new QFilter("currency", "=", param.getCurrencyid()),
						   new QFilter(param.getAcctPropertyName(), "=", param.getAcctid()),
						   new QFilter("period", "=", param.getBeginPeriod().getLong("id")),
						   new QFilter("type", "=", param.getType())
						}, null, 1);
			if(resultColl != null && resultColl.size() > 0){
				DynamicObject result = resultColl.get(0);
				beginBalance = result.getBigDecimal("monthstart");
			}else{
				// No stored row: when PeriodHelper.after(begin, current) holds, the balance is
				// rolled forward from the current period's stored month-start.
				if(PeriodHelper.after(param.getBeginPeriod(), param.getCurrentPeriod())){
					DynamicObjectCollection currentRes = QueryServiceHelper.query("cas.getjournalbalance", "cas_journalbalance", "id,monthstart", 
							new QFilter[]{
									new QFilter("org", "=", param.getOrgid()),
									new QFilter("currency", "=", param.getCurrencyid()),
									new QFilter(param.getAcctPropertyName(), "=", param.getAcctid()),
									new QFilter("period", "=", param.getCurrentPeriod().getLong("id")),
									new QFilter("type", "=", param.getType())
								}, null, 1);
					DynamicObject result = (currentRes != null && currentRes.size() > 0) ? currentRes.get(0) : null;
					// A missing current-period row starts the roll-forward from zero instead of
					// failing.
					beginBalance = (result == null) ? BigDecimal.ZERO : result.getBigDecimal("monthstart");
					DataSet resultSet = null;
					try{
						// Sums entries booked from the current period's first day up to, but not
						// including, the begin period's first day. The constant column "1 as
						// group" lets groupBy collapse all rows into one total row.
						resultSet  = QueryServiceHelper.queryDataSet("cas.getBeginYearData", param.getJournalEntity(),
								"debitamount,creditamount,1 as group",
								new QFilter[]{
									   new QFilter("org", "=", param.getOrgid()),
									   new QFilter("currency", "=", param.getCurrencyid()),
									   new QFilter(param.getAcctPropertyName(), "=", param.getAcctid()),
									   new QFilter("bookdate", ">=", param.getCurrentPeriod().get("begindate")),
									   new QFilter("bookdate", "<", param.getBeginPeriod().get("begindate"))
									}, null);
						resultSet = resultSet.groupBy(new String[]{"group"}).sum("creditamount").sum("debitamount").finish();
						Iterator<Row> it = resultSet.iterator();
						if(it.hasNext()){
							Row row = it.next();
							// Net movement is debit minus credit. For example, a month-start of
							// 1000 with 300 debit and 120 credit gives 1180. With no matching
							// entries no row comes back, and the balance is left as is.
							beginBalance = beginBalance.add(row.getBigDecimal("debitamount").subtract(row.getBigDecimal("creditamount")));
						}
					}finally{
						// Closed in finally so the query resource is released even if summing
						// throws.
						if (resultSet != null) {
							resultSet.close();
						}
					}
					
				}	
			}
		}
		data.put("beginBalance", beginBalance);
		return data;
	}

	/**
	 * Takes the begin-date balance through the balance model, over the span from the begin
	 * period's first day to the end period's last day. Any exception, including one raised here by
	 * a missing begin or end period, is logged, and the result stays zero.
	 */
	public Map<String, BigDecimal> getBeginPeriodDataByBalanceModel(){
		Map<String, BigDecimal> data = new HashMap(4);
		BigDecimal beginBalance = BigDecimal.ZERO;
		try {
			Date startDate = param.getBeginPeriod().getDate("begindate");
			Date endDate = param.getEndPeriod().getDate("enddate");
			Balance balance = getBalance(startDate, endDate);
			if(balance != null){
				beginBalance = balance.getMonthStart();
			}
		}catch(Exception e){
			logger.error("error:", e);
		}
		data.put("beginBalance", beginBalance);
		return data;
	}

	/**
	 * 获取账户期初年数据 
	 * @return
	 */
	public Map<String, BigDecimal> getBeginYearData() {
		// Starts from the year-begin debit and credit amounts already in param, and adds stored
		// year totals and journal sums to them depending on how the begin period relates to the
		// current one.
		Map<String, BigDecimal> data = new HashMap<String, BigDecimal>();
		BigDecimal yearBeginDebitAmt = param.getYearBeginDebitAmt();
		BigDecimal yearBeginCreditAmt =  param.getYearBeginCreditAmt();
		DynamicObject beginPeriod = param.getBeginPeriod();
		DynamicObject currentPeriod = param.getCurrentPeriod();
		
		if(EmptyUtil.isNoEmpty(beginPeriod)){
			DynamicObjectCollection resultColl = QueryServiceHelper.query("cas.getBeginYearData", "cas_journalbalance", "id,yeardebit,yearcredit", 
				new QFilter[]{
					   new QFilter("org", "=", param.getOrgid()),
					   new QFilter("currency", "=", param.getCurrencyid()),
					   new QFilter(param.getAcctPropertyName(), "=", param.getAcctid()),
					   new QFilter("period", "=", beginPeriod.getLong("id")),
					   new QFilter("type", "=", param.getType())
					}, null, 1);
			// When the begin period differs from the current period, a stored begin-period row has
			// that period's own entries removed. Without a row, calYearAmt rebuilds the totals.
			if(beginPeriod.getLong("id") != currentPeriod.getLong("id")) {
				if(resultColl != null && resultColl.size() > 0){
					DynamicObject result = resultColl.get(0);
					yearBeginDebitAmt = yearBeginDebitAmt.add(result.getBigDecimal("yeardebit"));
					// For example, with a param amount of 0, a stored year debit of 5000 and 800
					// debited within the begin period, the subtraction below leaves 4200.
					yearBeginCreditAmt =  yearBeginCreditAmt.add(result.getBigDecimal("yearcredit"));	
					DataSet resultSet = null;
					try{
						resultSet = QueryServiceHelper.queryDataSet("cas.getBeginYearData", param.getJournalEntity(),
								"debitamount,creditamount,1 as group",
								new QFilter[]{
								   new QFilter("org", "=", param.getOrgid()),
								   new QFilter("currency", "=", param.getCurrencyid()),
								   new QFilter(param.getAcctPropertyName(), "=", param.getAcctid()),
								   new QFilter("bookdate", ">=", beginPeriod.get("begindate")),
								   new QFilter("bookdate", "<", DateUtils.getNextDay(DateUtils.getDataFormat(beginPeriod.getDate("enddate"), true), 1)),
								   new QFilter("period", "!=", 0L)
								}, null);
						if(resultSet != null){
							resultSet = resultSet.groupBy(new String[]{"group"}).sum("creditamount").sum("debitamount").finish();
							Iterator<Row> it = resultSet.iterator();
							if(it.hasNext()){
								Row row = it.next();
								yearBeginDebitAmt = yearBeginDebitAmt.subtract(row.getBigDecimal("debitamount"));
								yearBeginCreditAmt = yearBeginCreditAmt.subtract(row.getBigDecimal("creditamount"));
							}
						}
					}finally{
						if(resultSet != null){
							resultSet.close();
						}
					}
				}else{
					Map<String, BigDecimal> yearData = calYearAmt(beginPeriod, currentPeriod, yearBeginDebitAmt, yearBeginCreditAmt);
					yearBeginDebitAmt = yearData.get("yearBeginDebitAmt");
					yearBeginCreditAmt = yearData.get("yearBeginCreditAmt");
				}
			} else {
				// Begin period equals current period: the stored year totals are added unchanged,
				// and nothing is added when no row exists.
				if(resultColl != null && resultColl.size() > 0){
					DynamicObject result = resultColl.get(0);
					yearBeginDebitAmt = yearBeginDebitAmt.add(result.getBigDecimal("yeardebit"));
					yearBeginCreditAmt =  yearBeginCreditAmt.add(result.getBigDecimal("yearcredit"));					
				}
			}
			
		}
		data.put("yearBeginDebitAmt", yearBeginDebitAmt);
		data.put("yearBeginCreditAmt", yearBeginCreditAmt);
		return data;
	}
	
	/**
	 * Rebuilds year totals when the begin period has no stored row. largeDate and lessDate become
	 * the lower and upper bookdate bounds of the journal sum.
	 */
	private Map<String, BigDecimal> calYearAmt(DynamicObject beginPeriod, DynamicObject currentPeriod, BigDecimal yearBeginDebitAmt, BigDecimal yearBeginCreditAmt) {
		Map<String, BigDecimal> resultData = new HashMap<String, BigDecimal>(2);
		Date largeDate = currentPeriod.getDate("begindate");
		Date lessDate = beginPeriod.getDate("begindate");
		// Same year: if the begin period is after the current one, the current period's stored
		// year totals are added. The journal sum then covers the current period's start up to the
		// begin period's start.
		if(DateUtils.isSameYear(lessDate, largeDate)){
			DynamicObjectCollection balanceResult = null;
			if(PeriodHelper.after(beginPeriod, currentPeriod)){
				balanceResult = QueryServiceHelper.query("cas.getBeginYearData", "cas_journalbalance", "id,yeardebit,yearcredit",
						new QFilter[] {
					new QFilter("org", "=", param.getOrgid()), 
					new QFilter("currency", "=", param.getCurrencyid()),
					new QFilter(param.getAcctPropertyName(), "=", param.getAcctid()),
					new QFilter("period", "=", currentPeriod.getLong("id")),
					new QFilter("type", "=", param.getType())
					}, null, 1);					
			}
			
			// balanceResult stays null when the begin period is not after the current one, so only
			// the journal sum is added.
			if(balanceResult != null && balanceResult.size() > 0){
				DynamicObject result = balanceResult.get(0);
				yearBeginDebitAmt = yearBeginDebitAmt.add(result.getBigDecimal("yeardebit"));
				yearBeginCreditAmt = yearBeginCreditAmt.add(result.getBigDecimal("yearcredit"));												
			}
		}else{
			// Different years: the journal sum runs from the first day of the begin period's year
			// up to the begin period's start, and no stored totals are added.
			largeDate = DateUtils.getYearFirst(DateUtils.getYear(beginPeriod.getDate("begindate")));
		}
		DataSet journalSet = null;
		try{
			journalSet = QueryServiceHelper.queryDataSet("cas.getBeginYearData", param.getJournalEntity(),
					"debitamount,creditamount,1 as group",
					new QFilter[]{
						   new QFilter("org", "=", param.getOrgid()),
						   new QFilter("currency", "=", param.getCurrencyid()),
						   new QFilter(param.getAcctPropertyName(), "=", param.getAcctid()),
						   new QFilter("bookdate", ">=", largeDate),
						   new QFilter("bookdate", "<", lessDate),
						   new QFilter("period", "!=", 0L)
						}, null);
			if(journalSet != null){
				journalSet = journalSet.groupBy(new String[]{"group"}).sum("creditamount").sum("debitamount").finish();
				Iterator<Row> it = journalSet.iterator();
				if(it.hasNext()){
					Row row = it.next();
					// Unlike getBeginYearData, these sums are added, because they cover dates
					// before the begin period.
					yearBeginDebitAmt = yearBeginDebitAmt.add(row.getBigDecimal("debitamount"));
					yearBeginCreditAmt = yearBeginCreditAmt.add(row.getBigDecimal("creditamount"));					
				}
			}
		}finally{
			if(journalSet != null){
				journalSet.close();
			}
		}
		resultData.put("yearBeginDebitAmt", yearBeginDebitAmt);
		resultData.put("yearBeginCreditAmt", yearBeginCreditAmt);
		return resultData;
	}

	/**
	 * Reads the stored year-start balance at the param's start period, not the begin period; zero
	 * when no row exists.
	 */
	public BigDecimal getYearBeginBalance() {
		BigDecimal yearBeginBalance = BigDecimal.ZERO;
		DynamicObjectCollection resultColl = QueryServiceHelper.query("cas.getYearBeginBalance", "cas_journalbalance", "id,yearstart", 
				new QFilter[] {
				new QFilter("org", "=", param.getOrgid()), new QFilter("currency", "=", param.getCurrencyid()),
				new QFilter(param.getAcctPropertyName(), "=", param.getAcctid()), new QFilter("period", "=", param.getStartPeriod().getLong("id")),
				new QFilter("type", "=", param.getType())
					}, null, 1);
			if(resultColl != null && resultColl.size() > 0){
				DynamicObject result = resultColl.get(0);
				yearBeginBalance = result.getBigDecimal("yearstart");
			}
		return yearBeginBalance;
	}

	/**
	 * Returns null without querying when the begin or end period is empty. Exceptions from the
	 * service are logged and rethrown to the caller.
	 */
	private Balance getBalance(Date startDate, Date endDate)  throws  Exception {
		if(EmptyUtil.isEmpty(param.getBeginPeriod()) || EmptyUtil.isEmpty(param.getEndPeriod())){
			return null;
		}
		try{
			Long orgId = param.getOrgid();
			Long accountId = param.getAcctid();
			Long currencyId = param.getCurrencyid();

			RequestBalanceParameter requestBalanceParameter = new RequestBalanceParameter();
			// Each filter set holds one id, so a single org, account and currency combination is
			// requested, and only the first response is used.
			requestBalanceParameter.setOrgIds(Collections.singleton(orgId));
			requestBalanceParameter.setAccountIds(Collections.singleton(accountId));

			requestBalanceParameter.setCurrencyIds(Collections.singleton(currencyId));

			requestBalanceParameter.setStartDate(startDate);
			requestBalanceParameter.setEndDate(endDate);
			requestBalanceParameter.setType(param.getType());

			List<ResponseBalances> balances = BalanceDataService.getInstance().getBalances(
					Collections.singletonList(requestBalanceParameter), BalanceQueryType.BEGINDATE);

			if(balances != null && balances.size() > 0){
				ResponseBalances responseBalance = balances.get(0);
				return responseBalance.getBalance();
			}
		}catch(Exception e){
			logger.error("error:", e);
			throw e;
		}
		return null;
	}

	public void setUseBalanceModel(boolean useBalanceModel) {
		this.useBalanceModel = useBalanceModel;
	}
}
