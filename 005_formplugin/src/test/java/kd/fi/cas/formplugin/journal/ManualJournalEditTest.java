/*
 * Opens the manual bank journal edit plug-in on a hand-built cas_manualbankjournal. It drives the
 * form through value changes, a row delete and the toolbar's save, then checks the row fields the
 * plug-in derives and the cas_bankjournal rows that save writes. Before each test, setUp clears
 * the store and fills the shared control map, with which every test opens the form. The save tests
 * first store an org whose cash management starts in the March 2024 period, with a base currency
 * and rate table, plus an account opened by that org. The saved local amount is the debit at rate
 * 1 in the base currency and at the table's rate in another currency.
 */
package kd.fi.cas.formplugin.journal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;

/** The manual bank journal: a row's rate gives its local amount; an amount sets its side and bill type; deleting rows sums the rest; saving books the rows. */
class ManualJournalEditTest {

    /**
     * Refilled before each test with a basedata edit for org, bank account, settlement type and
     * currency; the same keys are replaced every time.
     */
    private final Map<String, Control> controls = new HashMap<>();

    @BeforeEach
    void setUp() {
        DataStore.clear();
        for (String key : new String[]{"org", "accountbank", "settlementtype", "currency"}) {
            controls.put(key, new BasedataEdit());
        }
    }

    /**
     * Stores an empty object of the entity's type and returns the first element of the array put
     * gives back, which is the stored object.
     */
    private static DynamicObject stored(String entity) {
        return DataStore.put(entity, new DynamicObject(DataStore.type(entity)))[0];
    }

    @Test
    void aRowsRateGivesItsLocalAmountAndACreditClearsItsDebit() {
        DynamicObject journal = new DynamicObject(DataStore.type("cas_manualbankjournal"));
        journal.set("id", 1L);
        journal.set("accountbank", stored("bd_accountbanks"));
        journal.set("currency", stored("bd_currency"));
        // The row starts as a debit of 100 at rate 1, with a local amount of 100 and the receiving
        // bill type.
        DynamicObject row = journal.getDynamicObjectCollection("manualentry").addNew();
        row.set("debitamount", new BigDecimal("100"));
        row.set("creditamount", BigDecimal.ZERO);
        row.set("exchangerate", BigDecimal.ONE);
        row.set("localamount", new BigDecimal("100"));
        row.set("rpbasetype", "cas_receivingbilltype");
        FormView view = Lifecycle.openForm("kd.fi.cas.formplugin.journal.manual.ManualBankJournalEditPlugin", "cas_manualbankjournal", journal, controls);

        // A rate of 7 on the debit of 100 gives a local amount of 100 × 7 = 700.
        Lifecycle.setValue(view, "exchangerate", new BigDecimal("7"), 0);
        assertEquals(0, new BigDecimal("700").compareTo((BigDecimal) view.getModel().getValue("localamount", 0)));

        // Entering a credit of 30 sets the debit back to zero and switches the bill type to the
        // payment one.
        Lifecycle.setValue(view, "creditamount", new BigDecimal("30"), 0);
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) view.getModel().getValue("debitamount", 0)), "a row is a debit or a credit");
        assertEquals("cas_paymentbilltype", view.getModel().getValue("rpbasetype", 0));
        assertEquals(2, view.getModel().getEntryRowCount("manualentry"), "a blank row follows the last filled one");
    }

    // Deleting a ticked row sums the rows left again (afterDeleteEntry).
    @Test
    void deletingARowSumsTheRowsLeft() {
        DynamicObject journal = new DynamicObject(DataStore.type("cas_manualbankjournal"));
        journal.set("id", 1L);
        journal.set("accountbank", stored("bd_accountbanks"));
        journal.set("currency", stored("bd_currency"));
        // Two rows: a debit of 100 and a credit of 40.
        for (String[] amounts : new String[][] {{"100", "0"}, {"0", "40"}}) {
            DynamicObject row = journal.getDynamicObjectCollection("manualentry").addNew();
            row.set("debitamount", new BigDecimal(amounts[0]));
            row.set("creditamount", new BigDecimal(amounts[1]));
        }
        FormView view = Lifecycle.openForm("kd.fi.cas.formplugin.journal.manual.ManualBankJournalEditPlugin", "cas_manualbankjournal", journal, controls);

        // Ticks row 0, the debit of 100, before the delete operation runs.
        Lifecycle.tick(view, "manualentry", new int[] {0});
        Lifecycle.doOperation(view, "deleteentry", null);

        // Only the credit row of 40 is left, so creditsum is 40.
        assertEquals(0, new BigDecimal("40").compareTo((BigDecimal) view.getModel().getValue("creditsum")));
    }

    @Test
    void aNewJournalOfTheOrgIsSavedAsABankJournalOfItsSide() throws Exception {
        DynamicObject org = stored("bos_org");
        DynamicObject cny = stored("bd_currency");
        DynamicObject periodType = stored("bd_periodtype");
        DynamicObject period = stored("bd_period");
        period.set("periodtype", periodType);
        period.set("begindate", new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-01"));
        period.set("enddate", new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-31"));
        DataStore.put(period);
        DynamicObject init = DataStore.type("cas_cashmgtinit").createInstance();
        // The setup ties the org to the period type and the March period, marks initialisation
        // finished, and makes CNY the base currency, which is also the journal's currency.
        for (Object[] value : new Object[][] {{"org", org}, {"periodtype", periodType}, {"startperiod", period}, {"currentperiod", period},
                {"isfinishinit", true}, {"standardcurrency", cny}, {"exratetable", stored("bd_exratetable")}}) {
            init.set((String) value[0], value[1]);
        }
        DataStore.put(init);
        DynamicObject account = stored("bd_accountbanks");
        account.set("openorg", org);
        DataStore.put(account);
        DynamicObject journal = new DynamicObject(DataStore.type("cas_manualbankjournal"));
        journal.set("org", org);
        journal.set("accountbank", account);
        journal.set("currency", cny);
        FormView view = Lifecycle.openForm("kd.fi.cas.formplugin.journal.manual.ManualBankJournalEditPlugin", "cas_manualbankjournal", journal, controls);
        // The book and business dates are 2024-03-01, the first day of the setup period.
        Lifecycle.setValue(view, "bookdate", period.getDate("begindate"), 0);
        Lifecycle.setValue(view, "bizdate", period.getDate("begindate"), 0);
        Lifecycle.setValue(view, "debitamount", new BigDecimal("25"), 0);

        Lifecycle.itemClick(view, "toolbarap", "bar_save", "save");

        // The view's messages serve as the failure text. Because the store was cleared, exactly
        // one bank journal row means the save wrote one.
        assertEquals(1, DataStore.rows("cas_bankjournal").size(), view.getMessages().toString());
        DynamicObject saved = DataStore.rows("cas_bankjournal").get(0);
        // Direction "1" is the debit side. The local amount is 25 × 1 = 25, because the journal's
        // currency is the base one.
        assertEquals("1", saved.get("direction"));
        assertEquals(0, new BigDecimal("25").compareTo(saved.getBigDecimal("localamount")));
    }

    // An org whose cash management starts in March 2024, with its base currency and rate table, and a bank account it opened.
    private static DynamicObject[] initialisedOrgAndAccount(DynamicObject baseCurrency, DynamicObject table) throws Exception {
        DynamicObject org = stored("bos_org");
        DynamicObject periodType = stored("bd_periodtype");
        DynamicObject period = stored("bd_period");
        period.set("periodtype", periodType);
        period.set("begindate", new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-01"));
        period.set("enddate", new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-31"));
        DataStore.put(period);
        DynamicObject init = DataStore.type("cas_cashmgtinit").createInstance();
        for (Object[] value : new Object[][] {{"org", org}, {"periodtype", periodType}, {"startperiod", period}, {"currentperiod", period},
                {"isfinishinit", true}, {"standardcurrency", baseCurrency}, {"exratetable", table}}) {
            init.set((String) value[0], value[1]);
        }
        DataStore.put(init);
        DynamicObject account = stored("bd_accountbanks");
        account.set("openorg", org);
        DataStore.put(account);
        return new DynamicObject[] {org, account};
    }

    /**
     * Expects that no cas_bankjournal row exists before the call, since the size check counts
     * every row, and returns the single one saved.
     */
    private static DynamicObject savedDebitOf25(FormView view) throws Exception {
        Date march1 = new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-01");
        Lifecycle.setValue(view, "bookdate", march1, 0);
        Lifecycle.setValue(view, "bizdate", march1, 0);
        Lifecycle.setValue(view, "debitamount", new BigDecimal("25"), 0);
        Lifecycle.itemClick(view, "toolbarap", "bar_save", "save");
        assertEquals(1, DataStore.rows("cas_bankjournal").size(), view.getMessages().toString());
        return DataStore.rows("cas_bankjournal").get(0);
    }

    // A row's rate of 1 for the base currency is not kept when the journal turns to a foreign currency: save takes the table's rate.
    @Test
    void aForeignCurrencyChosenAfterTheBaseOneIsSavedAtTheTablesRate() throws Exception {
        DynamicObject cny = stored("bd_currency");
        DynamicObject usd = stored("bd_currency");
        DynamicObject table = stored("bd_exratetable");
        DynamicObject[] orgAndAccount = initialisedOrgAndAccount(cny, table);
        DynamicObject rate = DataStore.type("bd_exrate").createInstance();
        // The rate row links the table, USD as orgcur and CNY as cur, with a value of 7. It takes
        // effect on 2024-01-01, before the 2024-03-01 book date.
        for (Object[] value : new Object[][] {{"exctable", table}, {"orgcur", usd}, {"cur", cny},
                {"effectdate", new SimpleDateFormat("yyyy-MM-dd").parse("2024-01-01")}, {"excval", new BigDecimal("7")}}) {
            rate.set((String) value[0], value[1]);
        }
        DataStore.put(rate);
        DynamicObject journal = new DynamicObject(DataStore.type("cas_manualbankjournal"));
        journal.set("org", orgAndAccount[0]);
        journal.set("accountbank", orgAndAccount[1]);
        journal.set("currency", cny);
        FormView view = Lifecycle.openForm("kd.fi.cas.formplugin.journal.manual.ManualBankJournalEditPlugin", "cas_manualbankjournal", journal, controls);
        // The form is opened in CNY, the base currency, and then switched to USD.
        Lifecycle.setValue(view, "currency", usd);

        // The debit of 25 is saved at the table's rate: 25 × 7 = 175.
        assertEquals(0, new BigDecimal("175").compareTo(savedDebitOf25(view).getBigDecimal("localamount")));
    }

    // The org chosen on the screen in place of the preselected one is the org the journal is booked in.
    @Test
    void aJournalIsBookedInTheOrgChosenInPlaceOfThePreselectedOne() throws Exception {
        DynamicObject cny = stored("bd_currency");
        DynamicObject table = stored("bd_exratetable");
        DynamicObject first = initialisedOrgAndAccount(cny, table)[0];
        // Both orgs share the same base currency and rate table, so the org choice is the only
        // difference between them.
        DynamicObject[] chosen = initialisedOrgAndAccount(cny, table);
        DynamicObject journal = new DynamicObject(DataStore.type("cas_manualbankjournal"));
        journal.set("org", first);
        FormView view = Lifecycle.openForm("kd.fi.cas.formplugin.journal.manual.ManualBankJournalEditPlugin", "cas_manualbankjournal", journal, controls);
        // Sets the org first, then an account that org opened, then the currency.
        Lifecycle.setValue(view, "org", chosen[0]);
        Lifecycle.setValue(view, "accountbank", chosen[1]);
        Lifecycle.setValue(view, "currency", cny);

        // The saved row's org field holds the key of the org chosen on screen.
        assertEquals(chosen[0].getPkValue(), savedDebitOf25(view).get("org"));
    }
}
