/*
 * Tests which orgs the close-period form offers when it opens. The store holds two orgs, and only
 * the head office gets a finished cash-management initialisation on a March 2024 period and a
 * final checkout row for that period. The test opens the form with a multi base data control under
 * periodcloseorg. It then checks that the field holds exactly one org, the head office.
 */
package kd.fi.cas.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import host.DataStore;
import host.FormView;
import host.Lifecycle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The close-period report opens on the one org that can close its period. */
class ClosePeriodFormRptTest {

    /**
     * Unlike the other tests' helpers, this one sets no id itself. It returns element 0 of what
     * DataStore.put gives back for the single row put.
     */
    private static DynamicObject stored(String entity, Object... values) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        return DataStore.put(entity, row)[0];
    }

    @Test
    void theFormOpensOnTheCloseableOrg() throws Exception {
        DataStore.clear();
        DynamicObject head = stored("bos_org", "number", "O1", "name", "Head office");
        // Branch gets no initialisation or checkout rows, so it must not be offered.
        stored("bos_org", "number", "O2", "name", "Branch");
        // The dates are parsed in the default zone, so begin and end dates fall at local midnight.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        DynamicObject periodType = stored("bd_periodtype", "number", "PT");
        DynamicObject march = stored("bd_period", "number", "2024-03", "periodtype", periodType, "periodyear", 2024, "periodnumber", 3,
                "begindate", day.parse("2024-03-01"), "enddate", day.parse("2024-03-31"), "isadjustperiod", "0");
        stored("cas_cashmgtinit", "org", head, "periodtype", periodType, "currentperiod", march, "startperiod", march,
                "isfinishinit", true, "startdate", day.parse("2024-03-01"));
        // The head office's final checkout row for March, with status "1".
        stored("cas_finalcheckout", "org", head, "period", march, "checkoutstatus", "1");

        FormView view = Lifecycle.openForm("kd.fi.cas.report.form.CasClosePeriodFormRpt", "cas_closeperiod_new",
                BusinessDataServiceHelper.newDynamicObject("cas_closeperiod_new"),
                Collections.<String, Control>singletonMap("periodcloseorg", new MulBasedataEdit()));

        // A multi base data value is a collection of rows, each holding the chosen org under
        // fbasedataid.
        DynamicObjectCollection closeOrgs = (DynamicObjectCollection) view.getModel().getValue("periodcloseorg");
        assertEquals(1, closeOrgs.size());
        assertEquals("Head office", closeOrgs.get(0).getDynamicObject("fbasedataid").getString("name"));
    }
}
