/*
 * Opens the operation picker with three operations and two preselected keys passed as form
 * parameters, then clicks OK and reads the grid and the returned map.
 */
package kd.fi.cas.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.fi.cas.formplugin.Rows;

/** Picking operations: the opener's operations fill the grid, the preselected ones are returned in grid order. */
class OperationEditTest {

    @Test
    void okReturnsThePreselectedOperationsInGridOrder() {
        DataStore.clear();
        Map<String, Control> controls = new HashMap<>();
        controls.put("entryentity", new EntryGrid());
        controls.put("btnok", new Button());
        Map<String, Object> params = new HashMap<>();
        // The opener's operations as a JSON array, in grid order save, submit, audit.
        params.put("operator", JSON.parseArray("[{\"key\":\"save\",\"name\":\"Save\",\"type\":\"1\"},"
                + "{\"key\":\"submit\",\"name\":\"Submit\",\"type\":\"1\"},{\"key\":\"audit\",\"name\":\"Audit\",\"type\":\"1\"}]"));
        // Preselected in the order audit, save, the reverse of grid order.
        params.put("operator_selected", JSON.parseArray("[\"audit\",\"save\"]"));
        FormView view = Lifecycle.openForm("kd.fi.cas.formplugin.basedata.OperationEdit", "cas_operation",
                Rows.of("cas_operation"), controls, params);

        Lifecycle.click(view, "btnok");

        assertEquals(3, view.getModel().getEntryRowCount("entryentity"));
        // Keys are joined by commas and names by semicolons, both in grid order, so save comes
        // before audit even though it was listed second.
        assertEquals("save,audit", ((Map<?, ?>) view.getReturnData()).get("key"));
        assertEquals("Save;Audit", ((Map<?, ?>) view.getReturnData()).get("name"));
    }
}
