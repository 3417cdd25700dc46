/*
 * Tests MatchingRuleList by opening rows of a cas_matchingrule list with Lifecycle.openListRow and
 * reading the status of the shown form. Two rules are stored, one with enable "1" and one with
 * "0". Before each one is opened, it is made the list's only selected row, so the selection always
 * matches the row being opened.
 */
package kd.fi.cas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;

/** Matching rules opened from their list: an enabled rule opens for editing, a disabled one for viewing. */
class MatchingRuleListTest {

    @Test
    void anEnabledRuleOpensForEditing() {
        DataStore.clear();
        DynamicObject enabled = Rows.stored("cas_matchingrule", "enable", "1");
        DynamicObject disabled = Rows.stored("cas_matchingrule", "enable", "0");
        BillList list = new BillList();
        FormView view = Lifecycle.openForm("kd.fi.cas.formplugin.MatchingRuleList", "cas_matchingrule", Rows.of("cas_matchingrule"),
                Collections.<String, Control>singletonMap("billlistap", list));

        // The selection is filled before the open, and cleared before the second rule is opened,
        // so each open sees only its own rule.
        list.getSelectedRows().add(new ListSelectedRow(enabled.getPkValue()));
        assertEquals(OperationStatus.EDIT, Lifecycle.openListRow(view, "cas_matchingrule", enabled.getPkValue()).getStatus());
        list.getSelectedRows().clear();
        list.getSelectedRows().add(new ListSelectedRow(disabled.getPkValue()));
        assertEquals(OperationStatus.VIEW, Lifecycle.openListRow(view, "cas_matchingrule", disabled.getPkValue()).getStatus());
    }
}
