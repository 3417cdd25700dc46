/*
 * Drives the TransferApplyEdit form plugin through Lifecycle. Each test builds a cas_transferapply
 * bill as a DynamicObject and opens the form on it by plugin class name. It then fires a save, a
 * click or a field change and reads back the model, the enabled map and the view's messages. setUp
 * opens a shared view on a bill with no transfer type and one row whose payee account number is
 * typed but whose payee and payer account banks are empty. The last two tests put their own org,
 * currency and cash-management init rows into DataStore and open a separate form.
 */
package kd.fi.cas.formplugin.transferapply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;

/** The transfer apply bill: the checks on its rows before they are saved or edited. */
class TransferApplyEditTest {

    /**
     * The form opened by setUp. Only the first two tests use it; the others open their own form on
     * bills built inside the test.
     */
    private FormView view;

    @BeforeEach
    void setUp() {
        DataStore.clear();
        DynamicObject apply = new DynamicObject(DataStore.type("cas_transferapply"));
        apply.set("id", 1L);
        apply.set("invalidflag", false);
        // The transfer type is left empty so that the second test's click on e_payee meets a bill
        // with no type chosen.
        apply.set("transfertype", null);
        DynamicObject row = apply.getDynamicObjectCollection("cas_transferapply_entry").addNew();
        // The payee account number is typed as text while e_payeeaccbank stays null. The first
        // test expects the save to refuse this row with a message naming the payee account (收款账号)
        // and row 1 (第1行), so row index 0 is reported as row 1.
        row.set("e_payeeaccbanknum", "6222000011112222");
        row.set("e_payeeaccbank", null);
        row.set("e_payeraccbank", null);
        // Only applyorg is given a control, a BasedataEdit; no other field has one.
        view = Lifecycle.openForm("kd.fi.cas.formplugin.transferapply.TransferApplyEdit", "cas_transferapply", apply,
                Collections.singletonMap("applyorg", new BasedataEdit()));
    }

    @Test
    void aTypedAccountNumberStopsTheSave() {
        // doOperation returns null when the plugin cancels the operation.
        assertNull(Lifecycle.doOperation(view, "save", null), "the save is cancelled");
        // Passing the message list as the failure text prints every message the plugin raised when
        // no message matches.
        assertTrue(view.getMessages().stream().anyMatch(m -> m.contains("收款账号") && m.contains("第1行")), view.getMessages().toString());
    }

    @Test
    void thePayeeIsPickedOnlyAfterTheTransferType() {
        Lifecycle.click(view, "e_payee");
        // Expects the prompt to choose the transfer type first (请先选择调拨类型), since setUp left
        // transfertype null.
        assertTrue(view.getMessages().stream().anyMatch(m -> m.contains("请先选择调拨类型")), view.getMessages().toString());
    }

    @Test
    void aSameOrgTransferMakesTheApplyOrgThePayeeOfEachRow() {
        // Org 100 is both the apply org and the row's pay org. The cash-management init 63 for it
        // names currency 7 as its standard currency and table 31 as its exchange-rate table.
        DynamicObject org = new DynamicObject(DataStore.type("bos_org"), 100L);
        DataStore.put("bos_org", org);
        DynamicObject cny = DataStore.put("bd_currency", new DynamicObject(DataStore.type("bd_currency"), 7L))[0];
        DynamicObject init = new DynamicObject(DataStore.type("cas_cashmgtinit"), 63L);
        init.set("org", org);
        init.set("standardcurrency", cny);
        init.set("exratetable", DataStore.put("bd_exratetable", new DynamicObject(DataStore.type("bd_exratetable"), 31L))[0]);
        DataStore.put("cas_cashmgtinit", init);
        DynamicObject apply = new DynamicObject(DataStore.type("cas_transferapply"));
        apply.set("id", 2L);
        apply.set("invalidflag", false);
        // The bill opens as a main transfer, so the same-org behaviour is reached only through the
        // change to "same" below.
        apply.set("transfertype", "main");
        apply.set("applyorg", 100L);
        // the currencies are loaded apart, so each holds its own copy of the one stored row
        apply.set("paycurrency", 7L);
        apply.set("payeecurrency", 7L);
        apply.getDynamicObjectCollection("cas_transferapply_entry").addNew().set("e_payorg", 100L);
        FormView form = Lifecycle.openForm("kd.fi.cas.formplugin.transferapply.TransferApplyEdit", "cas_transferapply", apply,
                Collections.singletonMap("applyorg", new BasedataEdit()));

        // Changing transfertype from "main" to "same" is the event under test; the assertions read
        // its effects on row 0.
        Lifecycle.setValue(form, "transfertype", "same");

        // Row 0's payee becomes the apply org, pk 100.
        assertEquals(100L, ((DynamicObject) form.getModel().getValue("e_payee", 0)).getPkValue());
        // The enabled map is keyed by field and row, as in "e_payee#0". False means the payee of
        // row 0 can no longer be edited.
        assertFalse(form.getEnabled().get("e_payee#0"), "the payee is locked");
        // Pay and payee currency are both 7, so isdiffcur is expected false.
        assertFalse((Boolean) form.getModel().getValue("isdiffcur"));
    }

    @Test
    void aPayCurrencyWithNoRateOpensTheRowWithoutOne() {
        DynamicObject org = DataStore.put("bos_org", new DynamicObject(DataStore.type("bos_org"), 100L))[0];
        DynamicObject init = new DynamicObject(DataStore.type("cas_cashmgtinit"), 63L);
        init.set("org", org);
        init.set("standardcurrency", DataStore.put("bd_currency", new DynamicObject(DataStore.type("bd_currency"), 7L))[0]);
        init.set("exratetable", DataStore.put("bd_exratetable", new DynamicObject(DataStore.type("bd_exratetable"), 31L))[0]);
        DataStore.put("cas_cashmgtinit", init);
        // Currency 8 is stored apart from org 100's standard currency 7, and no rate row is stored
        // for it.
        DataStore.put("bd_currency", new DynamicObject(DataStore.type("bd_currency"), 8L));
        DynamicObject apply = new DynamicObject(DataStore.type("cas_transferapply"));
        apply.set("invalidflag", false);
        apply.set("applyorg", 100L);
        // Pay and payee currency 8 differ from the standard currency 7. Neither an id nor a
        // transfertype is set on this bill.
        apply.set("paycurrency", 8L);
        apply.set("payeecurrency", 8L);
        apply.getDynamicObjectCollection("cas_transferapply_entry").addNew().set("e_payorg", 100L);
        FormView form = Lifecycle.openForm("kd.fi.cas.formplugin.transferapply.TransferApplyEdit", "cas_transferapply", apply,
                Collections.singletonMap("applyorg", new BasedataEdit()));

        // Once the form is open, row 0's pay currency holds the bill's pay currency 8.
        assertEquals(8L, ((DynamicObject) form.getModel().getValue("entrypaycurrency", 0)).getPkValue());
        // With no rate stored, row 0's quotation is expected to be 0, compared through its text
        // form.
        assertEquals("0", String.valueOf(form.getModel().getValue("entryquotation", 0)));
    }
}
