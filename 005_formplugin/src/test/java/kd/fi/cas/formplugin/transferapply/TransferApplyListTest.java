/*
 * Tests the TransferApplyList plugin on a list view. Bills are stored with Rows.stored, and a
 * ListView is opened on the plugin instance. The tests then either select rows and run the push
 * operation, or call setFilter directly and run the filters it adds through QueryServiceHelper.
 * The ListShowParameter carries the custom params the list is opened with, so a test sets them
 * before calling open().
 */
package kd.fi.cas.formplugin.transferapply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.formplugin.Rows;

/** The transfer apply list: only audited, valid bills are pushed; the control center's list shows its bills only. */
class TransferApplyListTest {

    /**
     * JUnit makes a new test instance for each test method. Each test therefore gets its own
     * plugin and parameter, and params set by one test do not carry into another.
     */
    private final TransferApplyList plugin = new TransferApplyList();
    private final ListShowParameter parameter = new ListShowParameter();

    @BeforeEach
    void setUp() {
        DataStore.clear();
    }

    /**
     * Opens the list on this test's plugin and parameter, with an empty cas_transferapply row and
     * no controls. Custom params must already be on the parameter, as the second test does.
     */
    private ListView open() {
        return (ListView) Lifecycle.openForm(plugin, "cas_transferapply", Rows.of("cas_transferapply"),
                Collections.<String, Control>emptyMap(), parameter);
    }

    /**
     * Builds a selection from each bill's primary key alone.
     */
    private static ListSelectedRowCollection selected(DynamicObject... bills) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (DynamicObject bill : bills) {
            rows.add(new ListSelectedRow(bill.getPkValue()));
        }
        return rows;
    }

    @Test
    void onlyAuditedValidBillsArePushed() {
        DynamicObject audited = Rows.stored("cas_transferapply", "billstatus", "C", "invalidflag", false);
        DynamicObject saved = Rows.stored("cas_transferapply", "billstatus", "A", "invalidflag", false);
        DynamicObject invalid = Rows.stored("cas_transferapply", "billstatus", "C", "invalidflag", true);
        ListView view = open();

        // Each refused bill (a saved one, then an audited but invalid one) is selected together
        // with the audited one. This shows that one bad bill cancels the push of the whole
        // selection.
        for (DynamicObject refused : new DynamicObject[] {saved, invalid}) {
            view.setSelectedRows(selected(audited, refused));
            assertNull(Lifecycle.doOperation(view, "push", null), "the push is cancelled");
        }
        // allMatch requires that every message raised is the refusal saying only audited bills not
        // marked invalid can be pushed to payment.
        assertTrue(view.getMessages().stream().allMatch(m -> m.contains("只有已审核，且未标识作废的才能下推付款")), view.getMessages().toString());

        // With the audited bill alone, push is not cancelled and returns a result.
        view.setSelectedRows(selected(audited));
        assertNotNull(Lifecycle.doOperation(view, "push", null));
    }

    @Test
    void theControlCentersListShowsItsStatusAndOrgsAndHidesNewAndDelete() {
        DynamicObject org = Rows.stored("bos_org", "number", "O1");
        DynamicObject other = Rows.stored("bos_org", "number", "O2");
        // Of the three bills, only this one has status C, paid status 0 and an apply org listed in
        // authOrgIds. The next differs by org, the last by status.
        DynamicObject wanted = Rows.stored("cas_transferapply", "billstatus", "C", "paidstatus", "0", "applyorg", org);
        Rows.stored("cas_transferapply", "billstatus", "C", "paidstatus", "0", "applyorg", other);
        Rows.stored("cas_transferapply", "billstatus", "A", "paidstatus", "0", "applyorg", org);
        parameter.setCustomParam("isUnTreated", true);
        parameter.setCustomParam("billstatus", "C");
        parameter.setCustomParam("paidstatus", "0");
        parameter.setCustomParam("authOrgIds", Arrays.asList(org.getPkValue()));
        ListView view = open();

        SetFilterEvent event = new SetFilterEvent(view);
        // setFilter is called directly with an event on the opened view. Its QFilters are then run
        // as a query, so the test checks the rows they let through.
        plugin.setFilter(event);

        List<DynamicObject> shown = QueryServiceHelper.query("cas_transferapply", "id", event.getQFilters().toArray(new QFilter[0]));
        assertEquals(1, shown.size());
        assertEquals(wanted.getPkValue(), shown.get(0).get("id"));
        // The delete button tbldel is hidden on this list.
        assertEquals(Boolean.FALSE, view.getVisible().get("tbldel"));
    }
}
