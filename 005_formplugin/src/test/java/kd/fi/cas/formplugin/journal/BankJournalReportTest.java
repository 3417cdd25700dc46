/*
 * Builds a bank account whose March 2024 journal balance opens at 500, adds four journals, runs
 * the bank journal list report for one tree node and checks its opening, day rows and period
 * total. It then runs the bank journal print plug-in on hand-made report rows. Each test clears
 * the shared DataStore first, so every row it reads is one it stored itself. The report test
 * reduces each kept row to a "description debit/credit balance" line and compares the whole list,
 * so a change in the order of those rows or in any of their amounts fails it.
 */
package kd.fi.cas.formplugin.journal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.DataStore;
import host.Lifecycle;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.cas.formplugin.Rows;

/** The bank journal report of a tree node: the opening from the month start and the days before, each row's balance, the period total; its print. */
class BankJournalReportTest {

    /**
     * Parses a yyyy-MM-dd day as midnight in the JVM's default time zone, the same way in every
     * test here.
     */
    private static Date date(String day) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(day);
    }

    @Test
    void theAccountsRowsRunFromItsOpening() throws Throwable {
        DataStore.clear();
        DynamicObject cny = Rows.stored("bd_currency", "number", "CNY", "name", "Yuan", "amtprecision", 2);
        DynamicObject org = Rows.stored("bos_org", "number", "O1", "name", "Head");
        DynamicObject periodType = Rows.stored("bd_periodtype", "number", "PT");
        DynamicObject period = Rows.stored("bd_period", "periodtype", periodType, "periodyear", 2024, "periodnumber", 3,
                "begindate", date("2024-03-01"), "enddate", date("2024-03-31"), "isadjustperiod", "0");
        Rows.stored("cas_cashmgtinit", "org", org, "periodtype", periodType, "currentperiod", period, "startperiod", period,
                "isfinishinit", true, "startdate", date("2024-03-01"));
        DynamicObject bank = Rows.of("bd_accountbanks", "number", "6222", "bankaccountnumber", "6222", "name", "Main", "company", org,
                "openorg", org, "acctstatus", "normal");
        // The currency goes into the account's currency entry before the account is put into the
        // store, so the stored account already lists CNY.
        bank.getDynamicObjectCollection("currency").addNew().set("fbasedataid", cny);
        DataStore.put("bd_accountbanks", bank);
        // A type "2" balance row with a month start of 500 gives March its opening amount before
        // any March journal is counted.
        Rows.stored("cas_journalbalance", "org", org, "accountbank", bank, "currency", cny, "period", period, "type", "2",
                "monthstart", new BigDecimal("500"), "yearstart", new BigDecimal("500"));
        // Only the 03-12 and 03-14 journals fall in the queried range of 03-11 to 03-15. The 03-05
        // debit of 200 lies before it and the 03-20 debit of 999 lies after it.
        String[][] journals = {{"2024-03-05", "200", "0"}, {"2024-03-12", "300", "0"}, {"2024-03-14", "0", "150"}, {"2024-03-20", "999", "0"}};
        for (String[] journal : journals) {
            Rows.stored("cas_bankjournal", "org", org, "accountbank", bank, "currency", cny, "period", period, "bookdate", date(journal[0]),
                    "bizdate", date(journal[0]), "createtime", date(journal[0]), "debitamount", new BigDecimal(journal[1]),
                    "creditamount", new BigDecimal(journal[2]), "source", "1", "sourcebillid", 0L);
        }
        ReportQueryParam param = new ReportQueryParam();
        param.getFilter().addFilterItem("queryorgtype", "org");
        param.getFilter().addFilterItem("datetype", 2);
        param.getFilter().addFilterItem("begindate", date("2024-03-11"));
        param.getFilter().addFilterItem("enddate", date("2024-03-15"));

        // The node key is the currency id, account id and org id joined by "-" and followed by the
        // account name, the same form the tree report gives its account nodes.
        DataSet rows = Lifecycle.runReport("kd.fi.cas.formplugin.BankJournalListDataRpt", param,
                cny.getPkValue() + "-" + bank.getPkValue() + "-" + org.getPkValue() + "-Main");

        List<String> lines = new ArrayList<>();
        for (Row row : rows) {
            // A row with a non-zero id is a journal row and is labelled "row". A summary row has
            // no such id and is named by its description instead.
            String description = row.getLong("id") != null && row.getLong("id") != 0L ? "row" : row.getString("description");
            // Only the opening, the journal rows and the period total are compared. Any other
            // summary row the report returns is skipped.
            if ("期初余额".equals(description) || "row".equals(description) || "本期合计".equals(description)) {
                lines.add(description + " " + amount(row, "debitamount") + "/" + amount(row, "creditamount") + " " + amount(row, "actualbalance"));
            }
        }
        List<String> expected = new ArrayList<>();
        // The opening of 700 is the month start of 500 plus the 03-05 debit of 200, which falls
        // before the begin date. The opening carries no debit or credit amount, hence "-/-".
        expected.add("期初余额 -/- 700.00");
        // Each day row's balance runs on from the opening: 700 + 300 = 1000, then 1000 - 150 =
        // 850.
        expected.add("row 300.00/0.00 1000.00");
        expected.add("row 0.00/150.00 850.00");
        // The period total counts debits from the month start, 200 + 300 = 500, against the one
        // credit of 150. It leaves out the 03-20 debit of 999, which falls after the end date.
        expected.add("本期合计 500.00/150.00 850.00");
        assertEquals(expected, lines);
    }

    private static String amount(Row row, String field) {
        BigDecimal amount = row.getBigDecimal(field);
        // A null amount prints as "-". setScale(2) with no rounding mode throws
        // ArithmeticException for a value with more than two decimals, so every compared amount
        // must fit in two places.
        return amount == null ? "-" : amount.setScale(2).toPlainString();
    }

    @Test
    void thePrintNumbersItsRowsAndTakesItsHeaderFromARowWithAnAccountAndCurrency() {
        DataStore.clear();
        DynamicObject cny = Rows.stored("bd_currency", "number", "CNY", "name", "Yuan");
        DynamicObject bank = Rows.stored("bd_accountbanks", "number", "6222");
        ReportQueryParam param = new ReportQueryParam();
        param.getFilter().addFilterItem("datetype", "0");
        List<DynamicObject> rows = new ArrayList<>();
        // Row 1 is an opening (datatype "2") with an account and currency but no org name. Row 2
        // is a journal row with an org name but no account. Only row 3 carries all three. Amounts
        // are passed as strings.
        rows.add(Rows.of("report", "fseq", 1, "datatype", "2", "bankno", bank, "currencyfield", cny, "debitamount", "0", "creditamount", "0", "actualbalance", "700"));
        rows.add(Rows.of("report", "fseq", 2, "datatype", "3", "orgname", "Head", "debitamount", "300", "creditamount", "0", "actualbalance", "1000"));
        rows.add(Rows.of("report", "fseq", 3, "datatype", "3", "orgname", "Head", "bankno", bank, "currencyfield", cny, "debitamount", "300",
                "creditamount", "0", "actualbalance", "1000"));

        Map<String, List<DynamicObject>> printed = Lifecycle.runPrintService("kd.fi.cas.formplugin.journal.BankJournalPrintPlugin", param, rows);

        // The print result maps "head" to the header rows and "entry" to the body rows. The header
        // shows the account by its number, 6222, and the currency by its name.
        DynamicObject head = printed.get("head").get(0);
        assertEquals("Head 6222 Yuan", head.getString("orgname") + " " + head.getString("accountbank") + " " + head.getString("currency"));
        List<String> seqs = new ArrayList<>();
        for (DynamicObject row : printed.get("entry")) {
            seqs.add(row.getString("fseq"));
        }
        // fseq is set as an int and read back as a string; the entries keep the order 1, 2, 3 in
        // which they were given.
        assertEquals(Arrays.asList("1", "2", "3"), seqs);
    }
}
