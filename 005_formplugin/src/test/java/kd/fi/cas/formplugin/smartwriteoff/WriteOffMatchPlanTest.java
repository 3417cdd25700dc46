/*
 * Opens the write-off match plan plugin for ar_finarbill with matching by entry on, on a plan with
 * one empty row. Choosing a relation before a detail field must be undone with a prompt. Clicking
 * OK must then be refused, keeping the page open and reporting the missing entry setting as the
 * second message.
 */
package kd.fi.cas.formplugin.smartwriteoff;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.fi.cas.formplugin.Rows;

/** A write-off match plan: a relation needs its detail field first; matching by entry needs the bill's entry setting. */
class WriteOffMatchPlanTest {

    @Test
    void aRelationNeedsADetailFieldAndMatchingByEntryNeedsTheCoreBillsEntrySetting() {
        DataStore.clear();
        FormShowParameter parameter = new FormShowParameter();
        // ar_finarbill together with matchByEntry true sets up the entry setting check that OK
        // must fail.
        parameter.setCustomParam("biztype", "ar_finarbill");
        parameter.setCustomParam("matchByEntry", true);
        Map<String, Control> controls = new HashMap<>();
        controls.put("transdetailfields", new ComboEdit());
        controls.put("bizfields", new ComboEdit());
        DynamicObject plan = Rows.of("cas_writeoffmatchplan");
        DynamicObject row = plan.getDynamicObjectCollection("entryentity").addNew();
        // Both fields start null, so the relation is chosen while no detail field exists.
        row.set("transdetailfields", null);
        row.set("relation", null);
        FormView view = Lifecycle.openForm(new WriteOffMatchPlanPlugin(), "cas_writeoffmatchplan", plan, controls, parameter);

        // The relation must be reset to null, and the first message must ask for the detail field
        // first.
        Lifecycle.setValue(view, "relation", "like", 0);
        assertNull(view.getModel().getValue("relation", 0));
        assertTrue(view.getMessages().get(0).contains("请先选择交易明细匹配字段"), view.getMessages().toString());

        // OK must leave the view open, and the second message must report that no write-off entry
        // value is set.
        Lifecycle.click(view, "btnok");
        assertFalse(view.isClosed());
        assertTrue(view.getMessages().get(1).contains("未设置核销分录取值"), view.getMessages().toString());
    }
}
