// Stand-in for the host platform: CtsyBaseServiceHelper, the cross-tenant tenants of orgs, from the stored tenant rows ("ctsy_tenant") that name their org.
package kd.bos.servicehelper.basedata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.DataStore;
import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class CtsyBaseServiceHelper {

    /** The tenant of each org: the enabled stored tenant row whose "org" is it; an org with none is left out. */
    public static Map<Long, CtsyTenant> getCtsyTenant(List<Long> orgIds) {
        Map<Long, CtsyTenant> tenants = new HashMap<>();
        for (DynamicObject row : DataStore.find("ctsy_tenant", new QFilter("org.id", "in", orgIds), new QFilter("enable", "=", true))) {
            CtsyTenant tenant = new CtsyTenant();
            tenant.setTenantId(row.getString("tenantid"));
            tenant.setAccountId(row.getLong("accountid"));
            tenant.setTenantType(row.getString("tenanttype"));
            tenants.put(row.getLong("org.id"), tenant);
        }
        return tenants;
    }
}
