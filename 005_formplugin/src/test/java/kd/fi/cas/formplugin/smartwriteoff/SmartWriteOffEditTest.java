/*
 * Opens the write-off rule plugin on a stored rule whose single row has a name, a match plan and a
 * real match plan, with matching by entry off. The test saves once successfully. It then turns on
 * matching by entry, which must clear both plan fields, and shows that the next save is cancelled
 * with the message about a missing name or match plan.
 */
package kd.fi.cas.formplugin.smartwriteoff;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import kd.bos.form.field.ComboEdit;
import kd.fi.cas.formplugin.Rows;

/** The write-off rule: each rule row needs a name and a match plan; matching by entry drops the plan. */
class SmartWriteOffEditTest {

    private FormView view;

    @BeforeEach
    void setUp() {
        DataStore.clear();
        Map<String, Control> controls = new HashMap<>();
        controls.put("u_org", new BasedataEdit());
        for (String key : new String[] {"bizdateprop", "bizamountprop", "bizcurrencyprop", "bizorgprop", "bizaccountprop", "writeoffbill"}) {
            controls.put(key, new ComboEdit());
        }
        // The row is added to the stored rule and then passed to the form as its entity.
        DynamicObject rule = Rows.stored("cas_writeoff_rule", "number", "R1");
        DynamicObject row = rule.getDynamicObjectCollection("entryentity").addNew();
        row.set("e_rulesname", "amount");
        row.set("e_matchplan", "plan");
        row.set("e_matchplan_real", "plan");
        row.set("e_matchbyentry", false);
        view = Lifecycle.openForm("kd.fi.cas.formplugin.smartwriteoff.SmartWriteOffEdit", "cas_writeoff_rule", rule, controls);
    }

    @Test
    void matchingByEntryDropsTheRowsPlanAndTheSaveThenWaitsForANewOne() {
        // A row with both name and plan present passes the save check.
        assertNotNull(Lifecycle.doOperation(view, "save", null));

        // Turning on matching by entry for row 0 must clear both the shown plan and the real plan.
        Lifecycle.setValue(view, "e_matchbyentry", true, 0);
        assertNull(view.getModel().getValue("e_matchplan", 0));
        assertNull(view.getModel().getValue("e_matchplan_real", 0));

        // A null result means the save was cancelled before running.
        assertNull(Lifecycle.doOperation(view, "save", null), "the save is cancelled");
        assertTrue(view.getMessages().stream().anyMatch(m -> m.contains("规则项名称或匹配方案不能为空")), view.getMessages().toString());
    }
}
