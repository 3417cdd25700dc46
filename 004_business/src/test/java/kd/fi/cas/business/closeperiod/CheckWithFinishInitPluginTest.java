/*
 * Builds one January 2024 period and two organisations that are identical except for whether their
 * initialisation is finished. Each org has a reconciliation record and an initialisation record
 * for that period, plus a final checkout row with status "1". The check item is stored as
 * effective and then run through the host lifecycle once per org. Only the org with unfinished
 * initialisation must be refused, and it must get the fixed message.
 */
package kd.fi.cas.business.closeperiod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

import host.DataStore;
import host.Lifecycle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.closeperiod.plugin.CheckWithFinishInitPlugin;
import kd.sdk.fi.fcm.extpoint.checkitem.CheckResult;

/** Period-close check item 4.1: an org with bank reconciliation enabled closes only once its initialisation is finished. */
class CheckWithFinishInitPluginTest {

    /**
     * fieldValues alternates field name and value; an odd count makes fieldValues[i + 1] throw
     * ArrayIndexOutOfBoundsException for the last name.
     */
    private static DynamicObject stored(String entity, Object... fieldValues) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return DataStore.put(row)[0];
    }

    /**
     * Stores the four rows one org needs for the given period and returns the org's key; only
     * isfinishinit differs between the two orgs built.
     */
    private static long org(DynamicObject period, boolean finished) {
        DynamicObject org = stored("bos_org", "name", "Org", "fisaccounting", true);
        stored("cas_rec_edc", "org", org, "recperiod", period);
        stored("cas_rec_init", "org", org, "initperiod", period, "isfinishinit", finished);
        stored("cas_finalcheckout", "org", org, "period", period, "checkoutstatus", "1");
        return (Long) org.getPkValue();
    }

    @Test
    void anUnfinishedInitialisationRefusesTheClose() throws Throwable {
        DataStore.clear();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        DynamicObject period = stored("bd_period", "periodyear", 2024, "periodnumber", 1,
                "begindate", day.parse("2024-01-01"), "enddate", day.parse("2024-01-31"));
        // the item is set up and effective, so a finished org's balances are compared too
        stored("fcm_checkitem", "number", "4.1-CheckWithFinishInitChecker", "iseffective", true);
        long unfinished = org(period, false);
        long finished = org(period, true);

        // Both runs use the same period id, so any difference in outcome comes from the org alone.
        CheckResult refused = Lifecycle.runCheckItem(CheckWithFinishInitPlugin.class.getName(), unfinished, (Long) period.getPkValue());
        CheckResult passed = Lifecycle.runCheckItem(CheckWithFinishInitPlugin.class.getName(), finished, (Long) period.getPkValue());

        assertFalse(refused.isSuccess());
        // Only the first message is compared, and it must match the text exactly.
        assertEquals("当前结账期间已启用银企对账并且银企对账平衡后才允许结账，请先完成对账初始化再结账。", refused.getMessages().get(0));
        // The messages become the failure text, so a refused pass shows why it was refused.
        assertTrue(passed.isSuccess(), String.valueOf(passed.getMessages()));
    }
}
