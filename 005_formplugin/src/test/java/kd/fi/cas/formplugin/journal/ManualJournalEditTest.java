package kd.fi.cas.formplugin.journal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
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

/** The manual bank journal: a row's rate gives its local amount; an amount sets its side and bill type. */
class ManualJournalEditTest {

    private final Map<String, Control> controls = new HashMap<>();

    @BeforeEach
    void setUp() {
        DataStore.clear();
        for (String key : new String[]{"org", "accountbank", "settlementtype", "currency"}) {
            controls.put(key, new BasedataEdit());
        }
    }

    private static DynamicObject stored(String entity) {
        return DataStore.put(entity, new DynamicObject(DataStore.type(entity)))[0];
    }

    @Test
    void aRowsRateGivesItsLocalAmountAndACreditClearsItsDebit() {
        DynamicObject journal = new DynamicObject(DataStore.type("cas_manualbankjournal"));
        journal.set("id", 1L);
        journal.set("accountbank", stored("bd_accountbanks"));
        journal.set("currency", stored("bd_currency"));
        DynamicObject row = journal.getDynamicObjectCollection("manualentry").addNew();
        row.set("debitamount", new BigDecimal("100"));
        row.set("creditamount", BigDecimal.ZERO);
        row.set("exchangerate", BigDecimal.ONE);
        row.set("localamount", new BigDecimal("100"));
        row.set("rpbasetype", "cas_receivingbilltype");
        FormView view = Lifecycle.openForm("kd.fi.cas.formplugin.journal.manual.ManualBankJournalEditPlugin", "cas_manualbankjournal", journal, controls);

        Lifecycle.setValue(view, "exchangerate", new BigDecimal("7"), 0);
        assertEquals(0, new BigDecimal("700").compareTo((BigDecimal) view.getModel().getValue("localamount", 0)));

        Lifecycle.setValue(view, "creditamount", new BigDecimal("30"), 0);
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) view.getModel().getValue("debitamount", 0)), "a row is a debit or a credit");
        assertEquals("cas_paymentbilltype", view.getModel().getValue("rpbasetype", 0));
        assertEquals(2, view.getModel().getEntryRowCount("manualentry"), "a blank row follows the last filled one");
    }
}
