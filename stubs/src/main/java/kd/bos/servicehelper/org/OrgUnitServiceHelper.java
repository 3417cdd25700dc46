// Stand-in for the host platform: OrgUnitServiceHelper, org structure look-ups on the orgs (bos_org) of the in-memory store; no org views are kept, so an org has no superiors.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {

    /** id, number and name of the org when it is an accounting org (fisaccounting), else an empty map. */
    public static Map<String, Object> getCompanyByOrg(Long orgId) {
        Map<String, Object> company = new HashMap<>(3);
        if (orgId == null) {
            return company;
        }
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id,number,name,fisaccounting",
                new QFilter[] {new QFilter("id", "=", orgId)});
        if (org != null && org.getBoolean("fisaccounting")) {
            company.put("id", org.get("id"));
            company.put("number", org.get("number"));
            company.put("name", org.get("name"));
        }
        return company;
    }

    /** The root of the org tree: the request context's org. */
    public static long getRootOrgId() {
        return RequestContext.get().getOrgId();
    }

    public static List<Long> getSuperiorOrgs(String viewType, long orgId) {
        return new ArrayList<>();
    }
}
