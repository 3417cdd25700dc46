/*
 * Checks the cash journal list report and two cash journal print plug-ins. The report test stores
 * three journals of one petty cash account out of date order, queries its node from 2024-03-11 to
 * 2024-03-15 and checks the last running balance. The print tests feed hand-made report rows and
 * check the header the print builds and the order of its body rows. Each test clears the DataStore
 * first, and no journal balance row is stored for the account.
 */
package kd.fi.cas.formplugin.journal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import kd.bos.print.core.data.DataRowSet;
import kd.fi.cas.formplugin.CashJournalListDataRpt;
import kd.fi.cas.formplugin.Rows;

/** The cash journal report of a tree node (currency-account-org): its days' rows with their running balance; its print. */
class CashJournalReportTest {

    private static Date date(String day) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(day);
    }

    @Test
    void theNodesJournalsGiveTheirRunningBalance() throws Throwable {
        DataStore.clear();
        DynamicObject cny = Rows.stored("bd_currency", "number", "CNY", "amtprecision", 2);
        DynamicObject org = Rows.stored("bos_org", "number", "O1", "name", "Head");
        DynamicObject periodType = Rows.stored("bd_periodtype", "number", "PT");
        DynamicObject period = Rows.stored("bd_period", "periodtype", periodType, "periodyear", 2024, "periodnumber", 3,
                "begindate", date("2024-03-01"), "enddate", date("2024-03-31"), "isadjustperiod", "0");
        Rows.stored("cas_cashmgtinit", "org", org, "periodtype", periodType, "currentperiod", period, "startperiod", period,
                "isfinishinit", true, "startdate", date("2024-03-01"));
        DynamicObject cash = Rows.of("cas_accountcash", "number", "C1", "name", "Petty cash", "org", org, "openorg", org);
        // The account's currency entry is filled before the account is stored, so the stored
        // account already lists CNY.
        cash.getDynamicObjectCollection("currency").addNew().set("fbasedataid", cny);
        DataStore.put("cas_accountcash", cash);
        // The 03-15 journal is stored before the 03-13 one. All three dates lie inside the queried
        // range, and the end day 03-15 is included.
        String[][] journals = {{"2024-03-12", "80", "0"}, {"2024-03-15", "0", "20"}, {"2024-03-13", "45", "0"}};
        for (String[] journal : journals) {
            Rows.stored("cas_cashjournal", "org", org, "accountcash", cash, "currency", cny, "period", period, "bookdate", date(journal[0]),
                    "bizdate", date(journal[0]), "debitamount", new BigDecimal(journal[1]), "creditamount", new BigDecimal(journal[2]),
                    "source", "1");
        }
        ReportQueryParam param = new ReportQueryParam();
        param.getFilter().addFilterItem("queryorgtype", "org");
        param.getFilter().addFilterItem("datetype", 2);
        param.getFilter().addFilterItem("begindate", date("2024-03-11"));
        param.getFilter().addFilterItem("enddate", date("2024-03-15"));
        // The report is built directly rather than through the host lifecycle, so its query
        // parameter is set on it before query is called.
        CashJournalListDataRpt report = new CashJournalListDataRpt();
        report.setQueryParam(param);

        // The node key has the form currency id-account id-org id-account name, as the tree report
        // builds it.
        DataSet rows = report.query(param, cny.getPkValue() + "-" + cash.getPkValue() + "-" + org.getPkValue() + "-Petty cash");

        List<BigDecimal> balances = new ArrayList<>();
        for (Row row : rows) {
            // Only journal rows have a non-zero id. Opening and total rows are skipped, which
            // leaves three balances, one per journal.
            if (row.getLong("id") != null && row.getLong("id") != 0L) {
                balances.add(row.getBigDecimal("rowbalance"));
            }
        }
        assertEquals(3, balances.size());
        // The last balance is 0 + 80 + 45 - 20 = 105 whichever order the rows come in, so only the
        // end of the running sum is pinned. compareTo ignores scale, so both 105 and 105.00 pass.
        assertEquals(0, new BigDecimal("105").compareTo(balances.get(2)), balances.toString());
    }

    @Test
    void thePrintNumbersItsRowsAndTakesItsHeaderFromARowWithACurrency() {
        DataStore.clear();
        DynamicObject cny = Rows.stored("bd_currency", "number", "CNY", "name", "Yuan");
        DynamicObject cash = Rows.stored("cas_accountcash", "number", "C1");
        ReportQueryParam param = new ReportQueryParam();
        param.getFilter().addFilterItem("datetype", "0");
        List<DynamicObject> rows = new ArrayList<>();
        // Row 1 has a currency but no account or org name, and row 2 has an org name but no
        // account or currency. Only row 3 carries an org name, an account and a currency.
        rows.add(Rows.of("report", "fseq", 1, "datatype", "2", "acctname", "Petty cash", "currencyfield", cny, "debitamount", "0",
                "creditamount", "0", "actualbalance", "700"));
        rows.add(Rows.of("report", "fseq", 2, "datatype", "3", "orgname", "Head", "acctname", "Petty cash", "debitamount", "300",
                "creditamount", "0", "actualbalance", "1000"));
        rows.add(Rows.of("report", "fseq", 3, "datatype", "3", "orgname", "Head", "acctname", "Petty cash", "cashacct", cash,
                "currencyfield", cny, "debitamount", "300", "creditamount", "0", "actualbalance", "1000"));

        Map<String, List<DynamicObject>> printed = Lifecycle.runPrintService("kd.fi.cas.formplugin.journal.CashJournalPrintPlugin", param, rows);

        DynamicObject head = printed.get("head").get(0);
        // The header's acctname shows the account's number, C1, not the "Petty cash" text the rows
        // carry in their own acctname field.
        assertEquals("Head C1 Yuan", head.getString("orgname") + " " + head.getString("acctname") + " " + head.getString("currency"));
        List<String> seqs = new ArrayList<>();
        for (DynamicObject row : printed.get("entry")) {
            seqs.add(row.getString("fseq"));
        }
        // The body rows keep their fseq order 1, 2, 3; each int fseq is read back as a string.
        assertEquals(Arrays.asList("1", "2", "3"), seqs);
    }

    @Test
    void thePagedPrintTakesItsHeaderPastARowWithNoCurrency() {
        DataStore.clear();
        DynamicObject cny = Rows.stored("bd_currency", "number", "CNY", "name", "Yuan");
        DynamicObject cash = Rows.stored("cas_accountcash", "number", "C1");
        ReportQueryParam param = new ReportQueryParam();
        param.getFilter().addFilterItem("datetype", "0");
        // isprintnull is given explicitly as false for the paged print.
        param.getFilter().addFilterItem("isprintnull", false);
        List<DynamicObject> rows = new ArrayList<>();
        // The first row has an account but no currency, and only the second row has both. The
        // header must therefore look past the first row to show Yuan.
        rows.add(Rows.of("report", "datatype", "3", "orgname", "Head", "acctname", "Petty cash", "cashacct", cash, "debitamount", "0",
                "creditamount", "0", "actualbalance", "700"));
        rows.add(Rows.of("report", "datatype", "3", "orgname", "Head", "acctname", "Petty cash", "cashacct", cash, "currencyfield", cny,
                "debitamount", "300", "creditamount", "0", "actualbalance", "1000"));

        // The two names are the data sources requested, header and list, and the result maps each
        // name to its row sets.
        Map<String, List<DataRowSet>> printed = Lifecycle.runPrint("kd.fi.cas.formplugin.journal.CashJournalPrintPluginNew", param, null, rows,
                "reporttitle", "reportlist");

        // Only the header's text form is checked, so this asserts that Head, C1 and Yuan appear
        // somewhere, not which field holds each.
        String heads = printed.get("reporttitle").toString();
        assertTrue(heads.contains("Head") && heads.contains("C1") && heads.contains("Yuan"), heads);
    }
}
