/*
 * Tests HandSelectBillPlugin. The form opens on a selection with one empty entry row and the
 * selectId and totalamount custom params. The test checks the title label, then sets billtype on
 * rows 0 and 1 and reads the messages in the order they were raised.
 */
package kd.fi.cas.formplugin.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.fi.cas.formplugin.Rows;

/** Picking bills for bank transactions by hand: the title counts them; every row keeps the first row's bill type. */
class HandSelectBillTest {

    @Test
    void everyRowKeepsTheFirstRowsBillTypeAndChangingItAsksFirst() {
        DataStore.clear();
        DynamicObject selection = Rows.of("cas_handselectbill");
        DynamicObject row = selection.getDynamicObjectCollection("entryentity").addNew();
        // Row 0 starts with no bill type and bill id 0.
        row.set("billtype", null);
        row.set("billid", 0L);
        Map<String, Control> controls = new HashMap<>();
        controls.put("billtype", new ComboEdit());
        controls.put("labelap", new Label());
        controls.put("labelap1", new Label());
        FormShowParameter parameter = new FormShowParameter();
        // selectId is a JSON array of two ids, so the label counts 2 transaction details
        // (所选的2条交易明细中，).
        parameter.setCustomParam("selectId", "[1,2]");
        parameter.setCustomParam("totalamount", new BigDecimal("12.5"));
        FormView view = Lifecycle.openForm(new HandSelectBillPlugin(), "cas_handselectbill", selection, controls, parameter);
        assertEquals("所选的2条交易明细中，", ((Label) controls.get("labelap")).getText());

        Lifecycle.setValue(view, "billtype", "cas_paybill", 0);
        // A second row is added straight through the model before its bill type is set.
        view.getModel().createNewEntryRow("entryentity");
        Lifecycle.setValue(view, "billtype", "cas_recbill", 1);
        // Row 1 keeps cas_paybill rather than the cas_recbill just set. The first message says the
        // chosen bill types must be the same.
        assertEquals("cas_paybill", view.getModel().getValue("billtype", 1));
        assertTrue(view.getMessages().get(0).contains("所选单据类型必须相同"), view.getMessages().toString());

        // Changing row 0's type raises the second message instead, warning that the selected data
        // will be cleared.
        Lifecycle.setValue(view, "billtype", "cas_recbill", 0);
        assertTrue(view.getMessages().get(1).contains("已选数据将被清除"), view.getMessages().toString());
    }
}
