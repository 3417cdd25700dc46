// Stand-in for the host platform: CtsyBaseServiceHelper, the cross-tenant tenants of orgs; the cross-tenant service is not here, so no org has one.
package kd.bos.servicehelper.basedata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.ctsy.api.CtsyTenant;

public class CtsyBaseServiceHelper {

    public static Map<Long, CtsyTenant> getCtsyTenant(List<Long> orgIds) {
        return new HashMap<>();
    }
}
