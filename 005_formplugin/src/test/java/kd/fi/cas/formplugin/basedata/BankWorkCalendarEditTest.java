/*
 * Opens the bank work calendar form with a date range control bound to the start and end fields.
 * Setting a work plan copies in the plan's dates and holidays, and a later plan replaces them. An
 * end date past the plan gives a warning message. Setting a country clears the plan, the dates and
 * the holiday rows.
 */
package kd.fi.cas.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.fi.cas.formplugin.Rows;

/** A bank's work calendar: its work plan gives its dates and public holidays; a date outside the plan is warned of. */
class BankWorkCalendarEditTest {

    /**
     * One day in milliseconds, used to place dates at whole days after the epoch.
     */
    private static final long DAY = 86_400_000L;

    @Test
    void aWorkPlanGivesItsDatesAndHolidaysAndANewCountryDropsThem() {
        DataStore.clear();
        Map<String, Control> controls = new HashMap<>();
        for (String key : new String[] {"workplan", "we_crosstrantype", "pe_publicholiday"}) {
            controls.put(key, new BasedataEdit());
        }
        // The range control is tied to the startdate and enddate fields that the plan's dates are
        // copied into.
        DateRangeEdit range = new DateRangeEdit();
        range.setStartDateFieldKey("startdate");
        range.setEndDateFieldKey("enddate");
        controls.put("usedaterange", range);
        // The plan runs from day 100 to day 200 after the epoch.
        Date start = new Date(100 * DAY);
        Date end = new Date(200 * DAY);
        DynamicObject holiday = Rows.stored("cas_publicholiday", "number", "H1");
        // The plan's holiday sits in its entryentity2 under holiday1 and lands in the calendar's
        // publicholidayentry under pe_publicholiday.
        DynamicObject plan = Rows.of("cas_workplan", "startdate", start, "enddate", end);
        plan.getDynamicObjectCollection("entryentity2").addNew().set("holiday1", holiday);
        plan = DataStore.put("cas_workplan", plan)[0];
        FormView view = Lifecycle.openForm("kd.fi.cas.formplugin.basedata.BankWorkCalendarEdit", "cas_bankworkcalendar",
                Rows.of("cas_bankworkcalendar", "workplan", null, "country", null), controls);

        Lifecycle.setValue(view, "workplan", plan);
        assertEquals(start, view.getModel().getValue("startdate"));
        assertEquals(end, view.getModel().getValue("enddate"));
        assertEquals(holiday, view.getModel().getEntryEntity("publicholidayentry").get(0).get("pe_publicholiday"));
        // A second plan with the same dates but holiday H2 checks that its holidays replace H1
        // rather than being added to it.
        DynamicObject holiday2 = Rows.stored("cas_publicholiday", "number", "H2");
        DynamicObject plan2 = Rows.of("cas_workplan", "startdate", start, "enddate", end);
        plan2.getDynamicObjectCollection("entryentity2").addNew().set("holiday1", holiday2);
        Lifecycle.setValue(view, "workplan", DataStore.put("cas_workplan", plan2)[0]);
        assertEquals(1, view.getModel().getEntryEntity("publicholidayentry").size()); // the new plan's holidays replace the old
        assertEquals(holiday2, view.getModel().getEntryEntity("publicholidayentry").get(0).get("pe_publicholiday"));

        // Day 201 is one day past the plan's end of day 200, so a warning is recorded.
        Lifecycle.setValue(view, "enddate", new Date(201 * DAY));
        assertTrue(view.getMessages().get(0).contains("超过已选择的工作日计划的有效期"), view.getMessages().toString());

        // A new country clears the work plan, its start date and every holiday row.
        Lifecycle.setValue(view, "country", Rows.stored("bd_country"));
        assertNull(view.getModel().getValue("workplan"));
        assertNull(view.getModel().getValue("startdate"));
        assertTrue(view.getModel().getEntryEntity("publicholidayentry").isEmpty());
    }
}
