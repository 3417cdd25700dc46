/*
 * Checks that the tenant enable event handler, run on one stored main tenant, leaves exactly one
 * pay setting row and one insert log row. The tenant row is built, stored through DataStore, and
 * its key is passed as the event's only id.
 */
package kd.fi.cas.business.xnyos;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import host.DataStore;
import host.Lifecycle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The business event of a tenant's enabling seeds the main tenant's pay setting once. */
class CasTenantPaySetEventHandleTest {

    @Test
    void enablingTheMainTenantSeedsOnePaySetting() {
        DataStore.clear();
        DynamicObject tenant = BusinessDataServiceHelper.newDynamicObject("ctsy_tenant");
        tenant.set("tenantid", "tenant");
        tenant.set("accountid", 9001L);
        tenant.set("tenanttype", "0");
        tenant.set("enable", true);
        String id = String.valueOf(DataStore.put(tenant)[0].getPkValue());

        // The same event runs twice, and the counts asserted below stay at one, so the second run
        // must add no new rows.
        for (int i = 0; i < 2; i++) {
            Lifecycle.runEvent(CasTenantPaySetEventHandle.class.getName(), "ctsy_tenant", "enable", Collections.singletonList(id));
        }

        assertEquals(1, DataStore.rows("cas_tenantpayset").size());
        DynamicObject set = DataStore.rows("cas_tenantpayset").get(0);
        assertEquals("A", set.getString("status"));
        assertEquals("1", set.getString("allowpay"));
        assertEquals(1, DataStore.rows("cas_tenantpayset_inertlog").size());
    }
}
