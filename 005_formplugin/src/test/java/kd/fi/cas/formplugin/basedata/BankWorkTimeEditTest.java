/*
 * Opens the bank work time form on a week of two working days and one rest day, then edits the
 * first day's start time twice. Only the first edit is copied onward, and only to working days.
 */
package kd.fi.cas.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.formplugin.Rows;

/** A bank's work times: the first time typed on the first working day goes to every working day. */
class BankWorkTimeEditTest {

    @Test
    void theFirstWorkingDaysFirstStartTimeGoesToTheOtherWorkingDaysOnly() {
        DataStore.clear();
        DynamicObject week = Rows.of("cas_bankworktime");
        for (String type : new String[] {"work", "work", "rest"}) {
            week.getDynamicObjectCollection("entryentity").addNew().set("wse_datetype", type);
        }
        FormView view = Lifecycle.openForm("kd.fi.cas.formplugin.basedata.BankWorkTimeEdit", "cas_bankworktime", week);

        // The first edit on row 0 is copied to row 1, another working day, but not to the rest day
        // in row 2.
        Lifecycle.setValue(view, "starttime", 32400, 0);
        assertEquals(32400, view.getModel().getValue("starttime", 1));
        assertNull(view.getModel().getValue("starttime", 2), "a rest day has no hours");

        // A second edit of row 0 stays on row 0; row 1 keeps the value from the first edit.
        Lifecycle.setValue(view, "starttime", 30600, 0);
        assertEquals(32400, view.getModel().getValue("starttime", 1), "only the first edit spreads");
    }
}
