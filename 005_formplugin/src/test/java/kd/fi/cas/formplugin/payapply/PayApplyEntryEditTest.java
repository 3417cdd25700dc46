/*
 * Exercises the pay apply bill edit plugin on its payment rows (cas_payinfo) and apply rows
 * (cas_payapplyentry). The tests cover four cases: a settlement type narrowing a row's payment
 * channel choices and setting the row's channel to its default; id assignment that links a new
 * apply row to its split and pay row; a split callback that keeps one row and adds another; and a
 * submit refused when a row's amount exceeds its arrival's unlocked amount. Each test opens the
 * plugin through Lifecycle against the control map prepared in setUp.
 */
package kd.fi.cas.formplugin.payapply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;

/** The pay apply bill's payment rows: a settlement type limits the payment channels of its row. */
class PayApplyEntryEditTest {

    /**
     * Shared by every test; setUp clears the store and puts the same five control keys again
     * before each one.
     */
    private final Map<String, Control> controls = new HashMap<>();

    @BeforeEach
    void setUp() {
        DataStore.clear();
        controls.put("cas_payinfo", new EntryGrid());
        controls.put("entry_settletnumber", new TextEdit());
        controls.put("e_payeebankname", new TextEdit());
        controls.put("entry_paymentchannel", new ComboEdit());
        controls.put("entry_settlementtype", new BasedataEdit());
    }

    /**
     * Builds a row of the named entity from alternating field name and value arguments, puts it in
     * the store, and returns the row that put gives back. For example, ("bd_supplier", "name",
     * "Acme") sets name to Acme. An odd argument count makes the last read of i + 1 go past the
     * array's end.
     */
    private static DynamicObject stored(String entity, Object... fieldValues) {
        DynamicObject row = new DynamicObject(DataStore.type(entity));
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return DataStore.put(entity, row)[0];
    }

    @Test
    void aSettlementTypeLimitsTheChannelsOfItsRowAndGivesItsDefault() {
        // The payer account is marked as an opened bank account with a bank interface set up.
        DynamicObject account = stored("bd_accountbanks", "isopenbank", true, "issetbankinterface", true);
        DynamicObject bill = new DynamicObject(DataStore.type("cas_payapplybill"));
        DynamicObject row = bill.getDynamicObjectCollection("cas_payinfo").addNew();
        row.set("entry_payeraccbank", account);
        // The row starts with the onlinebank channel and no settlement type.
        row.set("entry_paymentchannel", "onlinebank");
        row.set("entry_settlementtype", null);
        FormView view = Lifecycle.openForm("kd.fi.cas.formplugin.payapply.PayApplyEntryEdit", "cas_payapplybill", bill, controls);

        // The settlement type allows counter and bei, with bei as its default channel.
        DynamicObject transfer = stored("bd_settlementtype", "settlementtype", "1", "paymentchannel", "counter,bei", "defaultpaymentchannel", "bei");
        Lifecycle.setValue(view, "entry_settlementtype", transfer, 0);

        ComboEdit channels = (ComboEdit) controls.get("entry_paymentchannel");
        // The combo must offer exactly counter and bei, in that order, so onlinebank is no longer
        // offered.
        assertEquals("counter,bei", channels.getComboItems().stream().map(i -> i.getValue()).collect(Collectors.joining(",")));
        // Row 0's channel changes from onlinebank to the type's default, bei.
        assertEquals("bei", view.getModel().getValue("entry_paymentchannel", 0));
    }

    @Test
    void aNewBillsFirstApplyRowTakesOneIdForItselfItsSplitAndItsPayRow() {
        DynamicObject bill = new DynamicObject(DataStore.type("cas_payapplybill"));
        // Zero marks an unassigned id on the apply row's split id and on the pay row's apply id.
        bill.getDynamicObjectCollection("cas_payapplyentry").addNew().set("e_splitid", 0L);
        bill.getDynamicObjectCollection("cas_payinfo").addNew().set("entry_applyid", 0L);
        FormView view = Lifecycle.openForm("kd.fi.cas.formplugin.payapply.PayApplyEntryEdit", "cas_payapplybill", bill, controls);

        DynamicObject applyRow = view.getModel().getEntryRowEntity("cas_payapplyentry", 0);
        // After open, the apply row has a nonzero primary key, and both the split id and the pay
        // row's apply id equal that key.
        assertNotEquals(0L, applyRow.getPkValue());
        assertEquals(applyRow.getPkValue(), applyRow.get("e_splitid"));
        assertEquals(applyRow.getPkValue(), view.getModel().getValue("entry_applyid", 0));
    }

    @Test
    void aSplitKeepsItsRowByPkAndAddsTheNewRowWithItsOwnPkAndPayee() {
        DynamicObject payee = stored("bd_supplier", "name", "Acme");
        DynamicObject bill = new DynamicObject(DataStore.type("cas_payapplybill"));
        // Bill 408 has apply row 4081 and pay row 40811, which is linked to that apply row through
        // entry_applyid.
        bill.set("id", 408L);
        bill.getDynamicObjectCollection("cas_payapplyentry").addNew().set("id", 4081L);
        DynamicObject row = bill.getDynamicObjectCollection("cas_payinfo").addNew();
        row.set("id", 40811L);
        row.set("entry_applyid", 4081L);
        row.set("entry_payee", payee);
        row.set("entry_payeeamount", new BigDecimal("600.00"));
        row.set("entry_paystatus", "C");
        DataStore.put("cas_payapplybill", bill);
        FormView view = Lifecycle.openForm("kd.fi.cas.formplugin.payapply.PayApplyEntryEdit", "cas_payapplybill", bill, controls);
        // Row 0 is ticked before the split result arrives.
        Lifecycle.tick(view, "cas_payinfo", new int[] {0});

        Map<String, Object> split = new HashMap<>();
        // The split returns bill 408 with row 40811 at 350.00 and a new row 40812 at 250.00;
        // together they make up the original 600.00.
        split.put("splitbill", "[{\"id\":408,\"cas_payinfo\":[{\"id\":40811,\"entry_payeeamount\":350.00,\"entry_paystatus\":\"C\"},"
                + "{\"id\":40812,\"entry_payeeamount\":250.00,\"entry_paystatus\":\"C\"}]}]");
        // The apply id and the primary key of the row being split are passed as strings.
        split.put("entry_applyid", "4081");
        split.put("pkValue", "40811");
        // The map reaches the plugin as the closing child's result under the paysplit_callback
        // action id.
        Lifecycle.closeChild(view, "paysplit_callback", split);

        DynamicObject kept = view.getModel().getEntryRowEntity("cas_payinfo", 0);
        DynamicObject added = view.getModel().getEntryRowEntity("cas_payinfo", 1);
        assertEquals(2, view.getModel().getEntryRowCount("cas_payinfo"));
        assertEquals(40811L, ((Number) kept.getPkValue()).longValue());
        assertEquals(0, new BigDecimal("350").compareTo(kept.getBigDecimal("entry_payeeamount")));
        assertEquals(40812L, ((Number) added.getPkValue()).longValue());
        assertEquals(0, new BigDecimal("250").compareTo(added.getBigDecimal("entry_payeeamount")));
        // The JSON gave row 40812 no payee, so the payee on the added row must come from the kept
        // row, Acme.
        assertEquals(payee.getPkValue(), added.getDynamicObject("entry_payee").getPkValue());
    }

    // Submit checks a pay row's receiving amount against the unlocked amount of its arrival, as save does.
    @Test
    void aSubmitOfARowAboveItsArrivalsUnlockedAmountIsRefused() {
        DynamicObject bill = new DynamicObject(DataStore.type("cas_payapplybill"));
        bill.set("payeeamount", new BigDecimal("500.00"));
        bill.getDynamicObjectCollection("cas_payapplyentry").addNew().set("e_payeeamount", new BigDecimal("500.00"));
        DynamicObject row = bill.getDynamicObjectCollection("cas_payinfo").addNew();
        row.set("entry_payeeamount", new BigDecimal("500.00"));
        // The settlement type is stored with type code "7" and is set on the pay row.
        row.set("entry_settlementtype", stored("bd_settlementtype", "settlementtype", "7"));
        // Arrival 801 has 300.00 unlocked while the row asks for 500.00, and 500.00 > 300.00, so
        // the submit is refused.
        row.set("entry_arrivalno", 801L);
        row.set("entry_arrivalunlockamt", new BigDecimal("300.00"));
        FormView view = Lifecycle.openForm("kd.fi.cas.formplugin.payapply.PayApplyEntryEdit", "cas_payapplybill", bill, controls);

        KDBizException refused = assertThrows(KDBizException.class, () -> Lifecycle.doOperation(view, "submit", null));
        // The message names the row by its 1-based number, row 1 for the first pay row.
        assertEquals("第1行，收款金额大于到单未锁定金额，请重新选择。", refused.getMessage());
    }
}
