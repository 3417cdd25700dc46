/*
 * Runs ClosePeriodTask with an empty store and a closeInfo for one org and period. It checks the
 * close-state row that the task writes for that same org and period.
 */
package kd.fi.cas.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.DataStore;
import host.Lifecycle;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/** The close-period task refuses an org without a book with that org's own await period. */
class ClosePeriodTaskTest {

    @Test
    void anOrgWithoutABookIsRefusedForItsOwnPeriod() {
        DataStore.clear();
        Map<String, Object> params = new HashMap<>();
        // The single entry "300_202402" carries the org and the period that the assertions expect
        // back as 300 and 202402.
        params.put("closeInfo", "{\"formId\": \"cas_finalcheckout\", \"bizapp\": \"cas\", \"typeFieldName\": \"\","
                + " \"orgAndBookType\": [\"300_202402\"], \"requestId\": \"r1\"}");

        Lifecycle.runTask("kd.fi.cas.report.data.ClosePeriodTask", RequestContext.get(), params);

        // With no condition the query reads whichever row it returns first; the store was cleared,
        // so any row in it was written by the task.
        DynamicObject refusal = QueryServiceHelper.queryOne("gl_closestate", "company, period, closestate", null);
        assertEquals(300L, refusal.getLong("company"));
        assertEquals(202402L, refusal.getLong("period"));
        // Close state "2" is what the task records for this refused org.
        assertEquals("2", refusal.getString("closestate"));
    }
}
