/*
 * Tests the TransferBatchEdit plugin's batch fill on the cas_transferapply_entry rows. The
 * batchfillentry operation opens the transfer_batch_fill dialog. Closing that dialog with its data
 * writes the content into e_remark of the selected rows or of every row.
 */
package kd.fi.cas.formplugin.transferapply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.fi.cas.formplugin.Rows;

/** The transfer apply's batch fill: the dialog's value goes to the selected rows, or to all of them. */
class TransferBatchEditTest {

    /**
     * Builds the data the dialog returns on close: the OK key, the field to fill, which rows to
     * fill ("selectedrows" or "allrows") and the content.
     */
    private static HashMap<Object, Object> filled(String whichRows, String content) {
        HashMap<Object, Object> data = new HashMap<>();
        data.put("key", "btnok");
        data.put("batchfield", "e_remark");
        data.put("whichchoose", whichRows);
        data.put("fillContent", content);
        return data;
    }

    @Test
    void theBatchFillGoesToTheSelectedRowsOrToAll() {
        DataStore.clear();
        DynamicObject apply = Rows.of("cas_transferapply");
        for (int i = 0; i < 3; i++) {
            apply.getDynamicObjectCollection("cas_transferapply_entry").addNew().set("e_remark", "-");
        }
        // The bill is stored first, and the stored copy at index 0 of the returned array is the
        // one opened.
        apply = DataStore.put("cas_transferapply", apply)[0];
        EntryGrid grid = new EntryGrid();
        FormView view = Lifecycle.openForm("kd.fi.cas.formplugin.transferapply.TransferBatchEdit", "cas_transferapply", apply,
                Collections.singletonMap("cas_transferapply_entry", grid));
        // Selects rows 1 and 2 of the three, so row 0 is the one the selected-rows fill must leave
        // alone.
        grid.selectRows(new int[] {1, 2}, 2);

        // doOperation returns null here while the dialog is opened as a child form.
        assertNull(Lifecycle.doOperation(view, "batchfillentry", null), "the dialog does the work");
        assertEquals("transfer_batch_fill", view.getShownForms().get(0).getFormId());
        Lifecycle.closeChild(view, "transfer_batch_fill", filled("selectedrows", "paid"));
        // Rows 1 and 2 take "paid" and row 0 keeps its "-".
        assertEquals(Arrays.asList("-", "paid", "paid"), remarks(view));

        // The allrows fill ignores the selection and overwrites all three rows, including the
        // earlier "paid".
        Lifecycle.closeChild(view, "transfer_batch_fill", filled("allrows", "all"));
        assertEquals(Arrays.asList("all", "all", "all"), remarks(view));
    }

    /**
     * Reads e_remark of each entry row from the model, in row order.
     */
    private static java.util.List<String> remarks(FormView view) {
        java.util.List<String> remarks = new java.util.ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity("cas_transferapply_entry")) {
            remarks.add(row.getString("e_remark"));
        }
        return remarks;
    }
}
