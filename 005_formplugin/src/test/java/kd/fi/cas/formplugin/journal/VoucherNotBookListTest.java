/*
 * Opens the voucher-not-booked list plugin with a filter panel naming two orgs, clicks the check
 * toolbar item, and expects a message containing the completion text plus an empty
 * cas_glvouchernotbook store. The seeded row V-OLD belongs to the first org, so the final zero
 * count shows that this row did not survive the rebuild.
 */
package kd.fi.cas.formplugin.journal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.Control;
import kd.fi.cas.formplugin.Rows;

/** Vouchers not booked to journal: the check rebuilds the list for the orgs the filter names, several of them too. */
class VoucherNotBookListTest {

    @Test
    void theCheckRebuildsTheListForSeveralFilteredOrgs() {
        DataStore.clear();
        DynamicObject north = Rows.stored("bos_org", "number", "O1");
        DynamicObject south = Rows.stored("bos_org", "number", "O2");
        Rows.stored("cas_glvouchernotbook", "billno", "V-OLD", "org", north);
        FilterContainer panel = new FilterContainer();
        // The org.id filter holds both org primary keys as one list, which is the multi-org case
        // under test.
        panel.getFilterValues().put("org.id", Arrays.asList(north.getPkValue(), south.getPkValue()));
        Map<String, Control> controls = new HashMap<>();
        controls.put("filtercontainerap", panel);
        FormView view = Lifecycle.openForm("kd.fi.cas.formplugin.journal.VoucherNotBookListPlugin", "cas_glvouchernotbook",
                Rows.of("cas_glvouchernotbook"), controls);
        // The filter is applied only after openForm, once the panel is registered under
        // filtercontainerap.
        Lifecycle.setFilter((kd.bos.mvc.list.ListView) view);

        Lifecycle.itemClick(view, "toolbarap", "check", "check");

        assertTrue(view.getMessages().toString().contains("检查完成"), view.getMessages().toString());
        assertEquals(0, DataStore.rows("cas_glvouchernotbook").size());
    }
}
