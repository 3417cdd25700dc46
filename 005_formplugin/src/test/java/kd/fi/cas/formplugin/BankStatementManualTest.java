/*
 * Tests BankStatementManualEdit on a cas_bankstatement_manual bill. setUp supplies basedata edits
 * for org, accountbank and currency. It also builds a bill with a stored account and currency and
 * two entry rows, each crediting 30 and 20 with zero debit and zero balance. Tests either set
 * entry values by row index, run "b_save", or close the "cas_entryimport" child with sheet rows
 * given as maps of text. They then read the row and head values. Amounts are compared by value, so
 * a difference in scale alone never fails a test.
 */
package kd.fi.cas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;

/** Bank statements typed by hand: a row is a debit or a credit, summed on the head; sheet rows import as texts; the save checks the end balance. */
class BankStatementManualTest {

    private DynamicObject statements;
    /**
     * JUnit makes a new instance for each test, so this map is rebuilt each time and holds only
     * the three basedata edits.
     */
    private final Map<String, Control> controls = new HashMap<>();

    @BeforeEach
    void setUp() {
        DataStore.clear();
        for (String key : new String[] {"org", "accountbank", "currency"}) {
            controls.put(key, new BasedataEdit());
        }
        statements = Rows.of("cas_bankstatement_manual", "accountbank", Rows.stored("bd_accountbanks"), "currency", Rows.stored("bd_currency"));
        // Credits of 30 and 20 make the starting credit total 50, which the later expectations
        // build on.
        for (String credit : new String[] {"30", "20"}) {
            DynamicObject row = statements.getDynamicObjectCollection("entryentity").addNew();
            row.set("debitamount", BigDecimal.ZERO);
            row.set("creditamount", new BigDecimal(credit));
            row.set("balanceamt", BigDecimal.ZERO);
        }
    }

    private static void assertAmount(String expected, Object actual) {
        // compareTo ignores scale, so for example 550 and 550.00 count as equal, where
        // BigDecimal.equals would fail.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), String.valueOf(actual));
    }

    @Test
    void aDebitClearsTheRowsCreditAndTheTotalsFollow() {
        FormView view = Lifecycle.openForm("kd.fi.cas.formplugin.BankStatementManualEdit", "cas_bankstatement_manual", statements, controls);

        // A debit of 100 on row 0 clears that row's credit of 30. The credit total drops from 50
        // to 20 and the debit total becomes 100.
        Lifecycle.setValue(view, "debitamount", new BigDecimal("100"), 0);

        assertAmount("0", view.getModel().getValue("creditamount", 0));
        assertAmount("100", view.getModel().getValue("debitamounttotal"));
        assertAmount("20", view.getModel().getValue("creditamounttotal"));
    }

    @Test
    void anAmountWithoutAnAccountIsRefused() {
        // The account is cleared before the form opens, so the plugin sees a bill without an
        // account from the start.
        statements.set("accountbank", null);
        FormView view = Lifecycle.openForm("kd.fi.cas.formplugin.BankStatementManualEdit", "cas_bankstatement_manual", statements, controls);

        // The amount is set on row 1, and the expectation is that it is put back to 0, with the
        // refusal as the first message.
        Lifecycle.setValue(view, "debitamount", new BigDecimal("100"), 1);

        assertAmount("0", view.getModel().getValue("debitamount", 1));
        assertTrue(view.getMessages().get(0).contains("请先选择银行账户"), view.getMessages().toString());
    }

    @Test
    void theSaveNeedsTheLastRowsBalanceToBeTheEndBalance() {
        statements.set("beginbalanceamt", new BigDecimal("100"));
        // The head is given a begin balance of 100 and an end balance of 150. The test expects the
        // last row's balance not to match 150, so b_save returns null.
        statements.set("endbalanceamt", new BigDecimal("150"));
        FormView view = Lifecycle.openForm("kd.fi.cas.formplugin.BankStatementManualEdit", "cas_bankstatement_manual", statements, controls);

        assertNull(Lifecycle.doOperation(view, "b_save", null), "the save is cancelled");
        assertTrue(view.getMessages().stream().anyMatch(m -> m.contains("最后一行余额与对账单末笔余额不一致")), view.getMessages().toString());
    }

    // The import form hands back the sheet's texts; a row's date text becomes the row's date.
    @Test
    void sheetRowsImportedAsTextsAddRowsAndTotals() throws Exception {
        // The period starts on 2024-03-01 and the init is finished, so the imported date
        // 2024-03-14 falls inside it. The init is tied to the org set on the bill.
        DynamicObject period = Rows.stored("bd_period", "begindate", new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-01"));
        DynamicObject org = Rows.stored("bos_org");
        Rows.stored("cas_cashmgtinit", "org", org, "currentperiod", period, "startperiod", period, "isfinishinit", true);
        statements.set("org", org);
        FormView view = Lifecycle.openForm("kd.fi.cas.formplugin.BankStatementManualEdit", "cas_bankstatement_manual", statements, controls);
        // A LinkedHashMap keeps the columns in order. "excelrow" names the sheet row the values
        // came from.
        Map<String, String> sheetRow = new LinkedHashMap<>();
        sheetRow.put("excelrow", "3");
        sheetRow.put("bizdate", "2024-03-14");
        sheetRow.put("creditamount", "500.00");

        // The imported row is added at index 2, after the two setUp rows, and the credit total
        // becomes 30 + 20 + 500 = 550.
        Lifecycle.closeChild(view, "cas_entryimport", new HashMap<String, Object>(Collections.singletonMap("rowDatas", Arrays.asList(sheetRow))));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-14"), view.getModel().getValue("bizdate", 2));
        assertAmount("550", view.getModel().getValue("creditamounttotal"));
    }
}
