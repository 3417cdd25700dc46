/*
 * Tests BankVCCheckList on cas_bankvccheck. The "syncbank" toolbar item builds reconciliation rows
 * from bd_accountbanks, and "exportuncheck" writes a workbook of unchecked statements and
 * journals. Each test stores one org and the CNY and USD currencies. account() builds bank
 * accounts that carry a currency collection. reconciliationRows() turns the stored rows into
 * "account/currency" keys, so row order does not matter. The export test reads the file back from
 * the temp file cache under the key named in the "download: " message, and collects the bill
 * number column of each data row.
 */
package kd.fi.cas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.fi.cas.formplugin.helper.UnCheckExportHelper;

/** The bank reconciliation list (BankVCCheckList): its rows follow the orgs' bank accounts. */
class BankReconciliationTest {

    private DynamicObject org;
    private DynamicObject cny;
    private DynamicObject usd;

    @BeforeEach
    void store() {
        DataStore.clear();
        org = Rows.stored("bos_org", "number", "O1", "name", "Head", "fisbankroll", true, "enable", "1");
        cny = Rows.stored("bd_currency", "number", "CNY");
        usd = Rows.stored("bd_currency", "number", "USD");
    }

    /**
     * Each currency becomes a new entry of the "currency" collection with its fbasedataid set. The
     * account is put only after the loop, so the stored row holds every entry, and the first
     * element of the put result is returned.
     */
    private DynamicObject account(String number, String status, DynamicObject... currencies) {
        DynamicObject account = Rows.of("bd_accountbanks", "bankaccountnumber", number, "company", org, "acctstatus", status);
        for (DynamicObject currency : currencies) {
            account.getDynamicObjectCollection("currency").addNew().set("fbasedataid", currency);
        }
        return DataStore.put("bd_accountbanks", account)[0];
    }

    private FormView open(BillList list) {
        return Lifecycle.openForm("kd.fi.cas.formplugin.BankVCCheckList", "cas_bankvccheck", Rows.of("cas_bankvccheck"),
                Collections.<String, Control>singletonMap("billlistap", list));
    }

    /**
     * A new list view is opened on every call, so a second sync runs against whatever the store
     * holds by then.
     */
    private FormView syncBank() {
        FormView view = open(new BillList());
        Lifecycle.itemClick(view, "toolbarap", "syncbank", "syncbank");
        return view;
    }

    /**
     * A set would hide a duplicate key, so tests that care about repeats also check the raw row
     * count.
     */
    private Set<String> reconciliationRows() {
        Set<String> rows = new HashSet<>();
        for (DynamicObject row : DataStore.rows("cas_bankvccheck")) {
            rows.add(row.getDynamicObject("accountbank").getString("bankaccountnumber") + "/"
                    + row.getDynamicObject("currency").getString("number"));
        }
        return rows;
    }

    @Test
    void syncingBankAccountsAddsOneRowPerUsableAccountAndCurrency() {
        account("6222", "normal", cny, usd);
        // Account 6333 is "closed", so no row is expected for it, while 6222 with two currencies
        // gives 6222/CNY and 6222/USD.
        account("6333", "closed", cny);

        syncBank();

        assertEquals(new HashSet<>(java.util.Arrays.asList("6222/CNY", "6222/USD")), reconciliationRows());
    }

    @Test
    void syncingAgainKeepsTheRowsThereAndAddsOnlyNewCurrencies() {
        DynamicObject account = account("6222", "normal", cny);
        syncBank();
        // USD is added to an account that has already been synced, and the account is stored
        // again. The second sync must add only 6222/USD, and the count of 2 shows that 6222/CNY
        // was not added twice.
        account.getDynamicObjectCollection("currency").addNew().set("fbasedataid", usd);
        DataStore.put("bd_accountbanks", account);

        syncBank();

        assertEquals(2, DataStore.rows("cas_bankvccheck").size());
        assertEquals(new HashSet<>(java.util.Arrays.asList("6222/CNY", "6222/USD")), reconciliationRows());
    }

    @Test
    void exportingUncheckedRecordsListsTheOpenStatementsAndJournalsUpToTheEndDate() throws Exception {
        DynamicObject account = account("6222", "normal", cny);
        account.set("createorg", org);
        DataStore.put("bd_accountbanks", account);
        // This selected check row decides which org, account and currency the export covers.
        DynamicObject check = Rows.stored("cas_bankvccheck", "org", org, "accountbank", account, "currency", cny);
        Rows.stored("cas_bankstatement", "billno", "S1", "org", org, "accountbank", account, "currency", cny,
                "ischeck", false, "isbank", true, "bizdate", day("2026-03-01"), "creditamount", new BigDecimal("100"));
        // S2 is already checked ("ischeck" true), so it must not appear in the export, while the
        // unchecked S1 must.
        Rows.stored("cas_bankstatement", "billno", "S2", "org", org, "accountbank", account, "currency", cny,
                "ischeck", true, "isbank", true, "bizdate", day("2026-03-01"), "creditamount", new BigDecimal("7"));
        Rows.stored("cas_bankjournal", "billno", "J1", "org", org, "accountbank", account, "currency", cny,
                "ischeck", false, "bookdate", day("2026-03-02"), "debitamount", new BigDecimal("100"));
        // J2 is booked on 2026-05-01, after the 2026-03-31 end date, so it is left out, while J1
        // on 2026-03-02 stays in.
        Rows.stored("cas_bankjournal", "billno", "J2", "org", org, "accountbank", account, "currency", cny,
                "ischeck", false, "bookdate", day("2026-05-01"), "debitamount", new BigDecimal("9"));
        BillList list = new BillList();
        list.getSelectedRows().add(new ListSelectedRow(check.getPkValue()));
        FormView view = open(list);
        // The end date is read from the page cache as text in this date-and-time format.
        view.getPageCache().put("endDate", "2026-03-31 00:00:00");

        Lifecycle.itemClick(view, "toolbarap", "exportuncheck", "exportuncheck");

        // The message has the form "download: <key>", and cutting off that prefix gives the temp
        // file cache key.
        String download = view.getMessages().stream().filter(m -> m.startsWith("download: ")).findFirst().get();
        Set<String> billNos = new HashSet<>();
        try (XSSFWorkbook workbook = new XSSFWorkbook(CacheFactory.getCommonCacheFactory().getTempFileCache()
                .getInputStream(download.substring("download: ".length())))) {
            Sheet sheet = workbook.getSheetAt(0);
            // The bill number sits in the last header column: with N titles its index is N - 1.
            int billNoColumn = UnCheckExportHelper.getExportUnCheckHeadTitle().length - 1;
            // Row 0 holds the headers, so reading starts at row 1 and stops at getLastRowNum
            // inclusive.
            for (int i = 1; i <= sheet.getLastRowNum(); i++) {
                billNos.add(sheet.getRow(i).getCell(billNoColumn).getStringCellValue());
            }
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList("S1", "J1")), billNos);
    }

    private static Date day(String text) throws Exception {
        // The date parses as midnight in the JVM's default time zone, matching how the fixtures
        // compare dates.
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }
}
