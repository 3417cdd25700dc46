/*
 * Opens the receipt and payment rule plugin on a rule with one entry row, which starts in scheme
 * "recv" with an empty handling bill. The tests check which handling schemes the scheme combo
 * offers for a business type, and what choosing a scheme sets on its row and its controls. schemes
 * reads the combo's current items from the shared control, so it reflects whatever the plugin last
 * loaded into it.
 */
package kd.fi.cas.formplugin.recclaim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;

/** The receipt and payment rule screen: handling modes by business type, and what a mode sets. */
class RevPayRuleEditTest {

    /**
     * Shared with the opened view, so must-input flags and combo items the plugin sets can be read
     * back from here.
     */
    private final Map<String, Control> controls = new HashMap<>();

    @BeforeEach
    void setUp() {
        DataStore.clear();
        controls.put("e_handlescheme", new ComboEdit());
        controls.put("e_handlebill", new ComboEdit());
        controls.put("e_receivingtype", new FieldEdit());
        controls.put("e_payertype", new FieldEdit());
        controls.put("entryentity", new EntryGrid());
    }

    private FormView open(String bizType) {
        DynamicObject rule = new DynamicObject(DataStore.type("cas_recpayrule"));
        rule.set("biztype", bizType);
        DynamicObject row = rule.getDynamicObjectCollection("entryentity").addNew();
        row.set("e_handlescheme", "recv");
        row.set("e_handlebill", "");
        return Lifecycle.openForm("kd.fi.cas.formplugin.recclaim.recpayrule.RevPayRuleEditPlugin", "cas_recpayrule", rule, controls);
    }

    private String schemes() {
        // Joins the item values in their order, for example "recv,rule" for the business type rec.
        return ((ComboEdit) controls.get("e_handlescheme")).getComboItems().stream().map(i -> i.getValue()).collect(Collectors.joining(","));
    }

    @Test
    void changingTheBusinessTypeReloadsTheHandlingModesOnANewRow() {
        FormView view = open("rec");
        // Opening alone must already have filled the combo for the rule's business type.
        assertEquals("recv,rule", schemes());

        // Switching the business type must reload the combo, reset the entry to a single row, and
        // put the first new scheme, "pay", in that row.
        Lifecycle.setValue(view, "biztype", "pay");

        assertEquals("pay,rule", schemes());
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"), "the rows of the old business type are replaced by one new row");
        assertEquals("pay", view.getModel().getValue("e_handlescheme", 0));
    }

    @Test
    void ruleModePresetsTheReceiptBillAndRequiresReceivingAndPayerTypes() {
        FormView view = open("rec");

        // Picking "rule" must preset the handling bill to "recvbill" and flag both the receiving
        // and payer type fields as mandatory on their controls.
        Lifecycle.setValue(view, "e_handlescheme", "rule", 0);
        assertEquals("recvbill", view.getModel().getValue("e_handlebill", 0));
        assertTrue(((FieldEdit) controls.get("e_receivingtype")).isMustInput());
        assertTrue(((FieldEdit) controls.get("e_payertype")).isMustInput());

        // Going back to the claim scheme "recv" must drop the mandatory flag again.
        Lifecycle.setValue(view, "e_handlescheme", "recv", 0);
        assertFalse(((FieldEdit) controls.get("e_receivingtype")).isMustInput(), "a claim mode needs no receiving type");
    }
}
