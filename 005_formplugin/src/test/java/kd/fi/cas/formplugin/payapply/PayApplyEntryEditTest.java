package kd.fi.cas.formplugin.payapply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;

/** The pay apply bill's payment rows: a settlement type limits the payment channels of its row. */
class PayApplyEntryEditTest {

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

    private static DynamicObject stored(String entity, Object... fieldValues) {
        DynamicObject row = new DynamicObject(DataStore.type(entity));
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return DataStore.put(entity, row)[0];
    }

    @Test
    void aSettlementTypeLimitsTheChannelsOfItsRowAndGivesItsDefault() {
        DynamicObject account = stored("bd_accountbanks", "isopenbank", true, "issetbankinterface", true);
        DynamicObject bill = new DynamicObject(DataStore.type("cas_payapplybill"));
        DynamicObject row = bill.getDynamicObjectCollection("cas_payinfo").addNew();
        row.set("entry_payeraccbank", account);
        row.set("entry_paymentchannel", "onlinebank");
        row.set("entry_settlementtype", null);
        FormView view = Lifecycle.openForm("kd.fi.cas.formplugin.payapply.PayApplyEntryEdit", "cas_payapplybill", bill, controls);

        DynamicObject transfer = stored("bd_settlementtype", "settlementtype", "1", "paymentchannel", "counter,bei", "defaultpaymentchannel", "bei");
        Lifecycle.setValue(view, "entry_settlementtype", transfer, 0);

        ComboEdit channels = (ComboEdit) controls.get("entry_paymentchannel");
        assertEquals("counter,bei", channels.getComboItems().stream().map(i -> i.getValue()).collect(Collectors.joining(",")));
        assertEquals("bei", view.getModel().getValue("entry_paymentchannel", 0));
    }

    @Test
    void aNewBillsFirstApplyRowTakesOneIdForItselfItsSplitAndItsPayRow() {
        DynamicObject bill = new DynamicObject(DataStore.type("cas_payapplybill"));
        bill.getDynamicObjectCollection("cas_payapplyentry").addNew().set("e_splitid", 0L);
        bill.getDynamicObjectCollection("cas_payinfo").addNew().set("entry_applyid", 0L);
        FormView view = Lifecycle.openForm("kd.fi.cas.formplugin.payapply.PayApplyEntryEdit", "cas_payapplybill", bill, controls);

        DynamicObject applyRow = view.getModel().getEntryRowEntity("cas_payapplyentry", 0);
        assertNotEquals(0L, applyRow.getPkValue());
        assertEquals(applyRow.getPkValue(), applyRow.get("e_splitid"));
        assertEquals(applyRow.getPkValue(), view.getModel().getValue("entry_applyid", 0));
    }
}
