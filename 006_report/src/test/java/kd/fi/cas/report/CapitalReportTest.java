/*
 * Runs the capital day report through Lifecycle against rows put into DataStore. store() builds
 * one currency, one org, a period covering the current month, a finished cash-management init and
 * one normal bank account, and journal() adds bank journal lines for that account. The tests run
 * the data plugin, the print plugins and the analysis plugin with the same filter, and check that
 * each gives the account's balance and today's income and expense. Results depend on today's date,
 * because the period is the current month and the journal days are counted from today.
 */
package kd.fi.cas.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DataStore;
import host.Lifecycle;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The capital day report: an account's balance and today's income and expense from its bank journal. */
class CapitalReportTest {

    /**
     * Read once per test instance; the period, the filter date and the journal days are all
     * derived from it.
     */
    private final LocalDate today = LocalDate.now();
    private DynamicObject cny;
    private DynamicObject org;
    private DynamicObject period;
    private DynamicObject account;

    /**
     * Stores a row with the given id. Values must come in key/value pairs, the key at each even
     * index and its value at the next.
     */
    private static DynamicObject row(String entity, long id, Object... values) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        row.set("id", id);
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        DataStore.put(entity, row);
        return row;
    }

    private static Date date(LocalDate day) {
        // Midnight of the day in the system zone, so bookdate, filter_date and the period bounds
        // all fall on day starts.
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    @BeforeEach
    void store() {
        DataStore.clear();
        cny = row("bd_currency", 1L, "number", "CNY", "name", "Yuan", "sign", "¥", "amtprecision", 2);
        org = row("bos_org", 2L, "number", "O1", "name", "Org");
        DynamicObject periodType = row("bd_periodtype", 3L, "number", "PT");
        // The period spans the first to the last day of the current month; for a day in a 30-day
        // month it runs from day 1 to day 30.
        period = row("bd_period", 4L, "periodtype", periodType, "periodyear", today.getYear(),
                "periodnumber", today.getMonthValue(), "begindate", date(today.withDayOfMonth(1)),
                "enddate", date(today.withDayOfMonth(today.lengthOfMonth())), "isadjustperiod", "0");
        // Org 2's init is finished and uses the one period above as both its current and its start
        // period.
        row("cas_cashmgtinit", 5L, "org", org, "periodtype", periodType, "currentperiod", period,
                "startperiod", period, "isfinishinit", true, "startdate", date(today.withDayOfMonth(1)));
        // The account's currency is a collection whose single entry points at the currency row
        // through fbasedataid.
        DynamicObjectCollection currencies = new DynamicObjectCollection();
        DynamicObject currency = currencies.addNew();
        currency.set("fbasedataid", cny);
        DynamicObject bank = row("bd_finorginfo", 8L, "name", "City bank");
        // The account is both used by and opened by org 2, with status normal.
        account = row("bd_accountbanks", 6L, "bankaccountnumber", "6222", "name", "Main", "bank", bank, "company", org, "openorg", org,
                "acctstatus", "normal", "currency", currencies);
    }

    private void journal(long id, LocalDate day, String debit, String credit) {
        row("cas_bankjournal", id, "org", org, "accountbank", account, "currency", cny, "period", period,
                "bookdate", date(day), "debitamount", new BigDecimal(debit), "creditamount", new BigDecimal(credit));
    }

    /**
     * The default filter reports in the Original unit.
     */
    private ReportQueryParam param() {
        return param("Original");
    }

    private ReportQueryParam param(String unit) {
        ReportQueryParam param = new ReportQueryParam();
        DynamicObjectCollection orgs = new DynamicObjectCollection();
        orgs.add(org);
        param.getFilter().addFilterItem("filter_company", orgs);
        param.getFilter().addFilterItem("category", 2);
        param.getFilter().addFilterItem("filter_date", date(today));
        param.getFilter().addFilterItem("filter_currency", cny);
        param.getFilter().addFilterItem("filter_currencyunit", unit);
        // Exchange-rate table 7 is put into DataStore again each time param is called, under the
        // same id.
        param.getFilter().addFilterItem("exratetable", row("bd_exratetable", 7L, "name", "Rates"));
        return param;
    }

    private List<Row> report() throws Throwable {
        List<Row> rows = new ArrayList<>();
        DataSet ds = Lifecycle.runReport("kd.fi.cas.report.data.CapitalDayDataListPlugin", param());
        for (Row row : ds) {
            // Only rows with sumlevel 0 are kept, so rows of any other level do not count toward
            // the one-row check.
            if (row.getInteger("sumlevel") == 0) {
                rows.add(row);
            }
        }
        return rows;
    }

    @Test
    void theDayReportShowsTheAccountsBalanceAndTodaysJournal() throws Throwable {
        // On the first of the month, yesterday lies in the previous month and outside the period.
        // The earlier line is therefore added only from the 2nd on, and the expected yesterday
        // balance is 500 then, otherwise 0.
        if (today.getDayOfMonth() > 1) {
            journal(10L, today.minusDays(1), "500", "0");
        }
        journal(11L, today, "100", "30");

        List<Row> rows = report();

        assertEquals(1, rows.size());
        Row row = rows.get(0);
        // The account number, account name, bank name, org name and currency name come from the
        // rows built in store().
        assertEquals("6222 Main City bank Org Yuan", String.join(" ", row.getString("accountnumber"), row.getString("account"),
                row.getString("finorginfo"), row.getString("orgname"), row.getString("currencyname")));
        assertEquals(0, new BigDecimal(today.getDayOfMonth() > 1 ? "500" : "0").compareTo(row.getBigDecimal("yest_original")));
        assertEquals(0, new BigDecimal("100").compareTo(row.getBigDecimal("income_original")));
        // Today's line gives income 100 from its debit and expense 30 from its credit. compareTo
        // is used so the BigDecimal's scale does not matter.
        assertEquals(0, new BigDecimal("30").compareTo(row.getBigDecimal("expend_original")));
    }

    @Test
    void thePrintAndTheAnalysisGiveTheReportsRows() {
        journal(11L, today, "100", "30");

        Map<String, List<DataRowSet>> print = Lifecycle.runPrint("kd.fi.cas.report.print.CapitalDayPrintPluginNew", param(),
                "capitaldayhead", "capitaldaybody");
        assertEquals("报告币：Yuan", print.get("capitaldayhead").get(0).getField("bdcurrency").toString());
        // With no earlier line, the balance is 0 + 100 - 30 = 70, expected with two decimals.
        assertEquals("70.00", print.get("capitaldaybody").get(0).getField("balan_original").toString());

        // The analysis filter passes ids as text: company 2, bank account 6, currency 1 and
        // exchange-rate table 7, the same rows param() uses.
        QingData analysis = Lifecycle.runAnalysis("kd.fi.cas.report.qing.CapitalDayQingAnlsPlugin",
                "{\"filter_company\": [\"2\"], \"filter_accountcash\": [], \"filter_bankaccountnumber\": [\"6\"], \"filter_currency\": \"1\","
                + " \"filter_date\": \"" + today + "\", \"filter_currencyunit\": \"Original\", \"exratetable\": {\"id\": 7}}");
        Object[] account = analysis.getRows().get(0);
        assertEquals("Main", account[analysis.getDataindex().get("account")]);
        // Analysis values are read by looking up each field's index in getDataindex.
        assertEquals(0, new BigDecimal("70").compareTo((BigDecimal) account[analysis.getDataindex().get("balan_original")]));
    }

    @Test
    void thePrintsNameTheUnitTheReportDividesBy() {
        // Income of 250,000,000 and no expense.
        journal(11L, today, "250000000", "0");

        for (String plugin : new String[] {"CapitalDayPrintPluginNew", "CapitalDayOrgPrintPluginNew"}) {
            Map<String, List<DataRowSet>> print = Lifecycle.runPrint("kd.fi.cas.report.print." + plugin, param("Billion"),
                    "capitaldayhead", "capitaldaybody");
            // The header names the statistic unit as hundred million yuan (统计单位：亿元).
            assertEquals("统计单位：亿元", print.get("capitaldayhead").get(0).getField("currorg").toString(), plugin);
            // 250,000,000 divided by 100,000,000 is 2.5, printed as 2.50. Both print plugins must
            // give the same result.
            assertEquals("2.50", print.get("capitaldaybody").get(0).getField("balan_original").toString(), plugin);
        }
    }
}
