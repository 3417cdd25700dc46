/*
 * Opens the core bill picker list for payment bills under an empty payment bill parent, in batch
 * mode. It selects one entry row of a stored paid bill, clicks OK and closes the list. It then
 * checks the list filter names billstatus and that the return data is a list whose first map
 * carries the bill number, entry id and entry sequence of the picked row.
 */
package kd.fi.cas.formplugin.pay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;
import kd.fi.cas.formplugin.Rows;

/** Picking the core bill of a payment: the list offers the paid bills; OK and close return the picked entry row with its bill. */
class PayCoreBillF7ListTest {

    @Test
    void okThenCloseReturnsThePickedEntryRowWithItsBill() {
        DataStore.clear();
        // The bill has status C and a paid amount of 500, so it matches the paid bills the list is
        // meant to offer.
        DynamicObject bill = Rows.of("cas_paybill", "billno", "FK-1", "billstatus", "C", "actpayamt", new BigDecimal("500"));
        // Entry ids 11 and 12 get sequences 1 and 2, computed as id minus 10.
        for (long id : new long[] {11L, 12L}) {
            DynamicObject row = bill.getDynamicObjectCollection("entry").addNew();
            row.set("id", id);
            row.set("seq", (int) id - 10);
        }
        long pk = (Long) DataStore.put(bill)[0].getPkValue();
        // The parent is a fresh payment bill view with no entry focus.
        FormView parent = Lifecycle.openParent("cas_paybill", Rows.of("cas_paybill"), Collections.<String, Integer>emptyMap());
        Map<String, Control> controls = new HashMap<>();
        controls.put("btnok", new Button());
        // The custom param IS_BATCH_OP is passed as the string "true", not as a boolean.
        ListView list = (ListView) Lifecycle.openForm("kd.fi.cas.formplugin.pay.PayCoreBillF7List", "cas_paybill", Rows.of("cas_paybill"),
                controls, Collections.singletonMap("IS_BATCH_OP", "true"), parent);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        // The list row key takes the form "billPk:entryId", so this selects entry 12 of the stored
        // bill.
        rows.add(Lifecycle.listRow("cas_paybill", pk + ":12"));
        list.setSelectedRows(rows);
        Lifecycle.click(list, "btnok");
        Lifecycle.close(list);

        // Only the presence of the field name billstatus in the filters' text is checked, not its
        // value.
        assertTrue(list.getListFilters().toString().contains("billstatus"), list.getListFilters().toString());
        Map<?, ?> picked = (Map<?, ?>) ((List<?>) list.getReturnData()).get(0);
        assertEquals("FK-1", picked.get("corebillno"));
        // Id 12 and seq 2 are the ones set on the second entry row above.
        assertEquals(12L, picked.get("corebillentryid"));
        assertEquals(2, picked.get("corebillentryseq"));
        assertTrue(list.isClosed());
    }
}
