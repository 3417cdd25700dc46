/*
 * Computes a journal's opening balance when the report starts on a date inside a period. Each
 * method first takes the period opening figures from JournalRptHandleByPeriod. It then sums the
 * journal entries booked between the begin period's first day and the chosen begin date for the
 * same organization, currency and account, and adds their debit minus credit to beginBalance.
 */
package kd.fi.cas.formplugin;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.util.EmptyUtil;

public class JournalRptHandleByDate extends JournalRptHandleByPeriod {

	public JournalRptHandleByDate(kd.fi.cas.param.JournalParam param) {
		super(param);
	}

	/**
	 * 获取期初余额--按开始日期
	 */
	@Override
	public Map<String, BigDecimal> getBeginPeriodData() {
		Map<String, BigDecimal> data = null;
		// The parent versions are called through super, so the override below does not run here
		// and the partial-period amounts are added only once.
		if (!this.useBalanceModel) {
			data = super.getBeginPeriodData();
		} else {
			data = super.getBeginPeriodDataByBalanceModel();
		}
		// The parent map must hold beginBalance, or the add below fails.
		BigDecimal beginBalance = data.get("beginBalance");
		DataSet resultSet = null;
		try {
			// Without a begin period no query runs and the parent figures are returned unchanged.
			if (EmptyUtil.isNoEmpty(this.param.getBeginPeriod())) {
				// Takes entries from the period's begindate inclusive up to the begin date
				// exclusive; the constant column group lets the whole result sum into one row.
				resultSet = QueryServiceHelper.queryDataSet("cas.getBeginPeriodData", this.param.getJournalEntity(),
						"debitamount,creditamount,1 as group",
						new QFilter[] { new QFilter("org", "=", this.param.getOrgid()),
								new QFilter("currency", "=", this.param.getCurrencyid()),
								new QFilter(this.param.getAcctPropertyName(), "=", this.param.getAcctid()),
								new QFilter("bookdate", ">=", this.param.getBeginPeriod().get("begindate")),
								new QFilter("bookdate", "<", this.param.getBeginDate()) },
						null);
			}
			if (resultSet != null) {
				// Example: parent beginBalance 1000 and gap entries with debit 300 and credit 100
				// give beginBalance 1200, and periodBeginDebitAmt and periodBeginCreditAmt hold
				// only the 300 and 100.
				resultSet = resultSet.groupBy(new String[] { "group" }).sum("creditamount").sum("debitamount").finish();
				Iterator<Row> it = resultSet.iterator();
				if (it.hasNext()) {
					Row row = it.next();
					// A null sum counts as zero.
					BigDecimal creditamount = row.getBigDecimal("creditamount") == null ? BigDecimal.ZERO
							: row.getBigDecimal("creditamount");
					BigDecimal debitamount = row.getBigDecimal("debitamount") == null ? BigDecimal.ZERO
							: row.getBigDecimal("debitamount");
					beginBalance = beginBalance.add(debitamount.subtract(creditamount));
					data.put("beginBalance", beginBalance);
					data.put("periodBeginDebitAmt", debitamount);
					data.put("periodBeginCreditAmt", creditamount);
				}
			}
			return data;
		} finally {
			// Closes the DataSet even when the query or sum throws.
			if (resultSet != null) {
				resultSet.close();
			}
		}
	}

	@Override
	public Map<String, BigDecimal> getBeginPeriodDataByBalanceModel() {
		// Applies the same gap adjustment to the balance-model figures for callers that call this
		// method directly.
		Map<String, BigDecimal> data = super.getBeginPeriodDataByBalanceModel();
		BigDecimal beginBalance = data.get("beginBalance");
		DataSet resultSet = null;
		try {
			if (EmptyUtil.isNoEmpty(this.param.getBeginPeriod())) {
				resultSet = QueryServiceHelper.queryDataSet("cas.getBeginPeriodData", this.param.getJournalEntity(),
						"debitamount,creditamount,1 as group",
						new QFilter[] { new QFilter("org", "=", this.param.getOrgid()),
								new QFilter("currency", "=", this.param.getCurrencyid()),
								new QFilter(this.param.getAcctPropertyName(), "=", this.param.getAcctid()),
								new QFilter("bookdate", ">=", this.param.getBeginPeriod().get("begindate")),
								new QFilter("bookdate", "<", this.param.getBeginDate()) },
						null);
			}
			if (resultSet != null) {
				resultSet = resultSet.groupBy(new String[] { "group" }).sum("creditamount").sum("debitamount").finish();
				Iterator<Row> it = resultSet.iterator();
				if (it.hasNext()) {
					Row row = it.next();
					BigDecimal creditamount = row.getBigDecimal("creditamount") == null ? BigDecimal.ZERO
							: row.getBigDecimal("creditamount");
					BigDecimal debitamount = row.getBigDecimal("debitamount") == null ? BigDecimal.ZERO
							: row.getBigDecimal("debitamount");
					beginBalance = beginBalance.add(debitamount.subtract(creditamount));
					data.put("beginBalance", beginBalance);
					data.put("periodBeginDebitAmt", debitamount);
					data.put("periodBeginCreditAmt", creditamount);
				}
			}
			return data;
		} finally {
			if (resultSet != null) {
				resultSet.close();
			}
		}
	}
}
