/*
 * Checks the receipt sync on the payment list. Two pay bills are stored, each with a bank check
 * flag, and an electronic receipt exists for only one of those flags. Both bills are selected on
 * the list control and the sync toolbar item is clicked. The plugin must set the receipt mark on
 * the bill that has a receipt, clear it on the other, and report the refreshed row.
 */
package kd.fi.cas.formplugin.receipt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.fi.cas.formplugin.Rows;

/** The payment list's "get receipt" column: syncing the selected bills marks those with an electronic receipt. */
class ReceiptColumnGetDataTest {

    /**
     * Stores a pay bill with the given id and initial receipt mark, holding one bank check entry
     * with the given flag, and returns the stored row.
     */
    private static DynamicObject bill(long id, String flag, boolean marked) {
        DynamicObject bill = Rows.of("cas_paybill", "id", id, "isgetreceipt", marked);
        DynamicObjectCollection checks = bill.getDynamicObjectCollection("bankcheckentity");
        checks.add(Rows.of("bankcheckentity", "ebankcheckflag", flag));
        return DataStore.put("cas_paybill", bill)[0];
    }

    @Test
    void syncingReceiptStatusMarksTheSelectedBillsThatHaveAReceipt() {
        DataStore.clear();
        // Bill 901 starts unmarked but has a receipt. Bill 902 starts marked but has none, so both
        // a set and a clear are exercised.
        bill(901L, "F-1", false);
        bill(902L, "F-2", true);
        // A receipt exists only for flag F-1, so only bill 901 should end up marked.
        Rows.stored("bei_elecreceipt", "bankcheckflag", "F-1");
        BillList list = new BillList();
        FormView view = Lifecycle.openForm(ReceiptColumnGetDataPlugin.class.getName(), "cas_paybill", Rows.of("cas_paybill"),
                Collections.<String, Control>singletonMap("billlistap", list));
        // Selections are added to the list's own collection after the form has opened, so the
        // plugin sees them when the click arrives.
        list.getSelectedRows().add(new ListSelectedRow(901L));
        list.getSelectedRows().add(new ListSelectedRow(902L));

        // Fires the toolbar item syncreceiptstatus on the toolbar tbmain, the way a user click
        // would.
        Lifecycle.itemClick(view, "tbmain", "syncreceiptstatus", "syncreceiptstatus");

        assertTrue(DataStore.byId("cas_paybill", 901L).getBoolean("isgetreceipt"));
        assertEquals(false, DataStore.byId("cas_paybill", 902L).getBoolean("isgetreceipt"), "a flag without a receipt is cleared");
        // Expects one message beginning "list row:" that names id=901 with isgetreceipt=true; on
        // failure, every message is printed.
        assertTrue(view.getMessages().stream().anyMatch(m -> m.startsWith("list row:") && m.contains("id=901") && m.contains("isgetreceipt=true")),
                view.getMessages().toString());
    }
}
