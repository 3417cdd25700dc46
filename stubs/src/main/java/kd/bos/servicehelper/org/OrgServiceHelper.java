// Stand-in for the host platform: OrgServiceHelper, org relations between org views.
package kd.bos.servicehelper.org;

public class OrgServiceHelper {
    /**
     * The org that an org is related to in another org view (e.g. the accounting org of a funds
     * org): org views are not kept apart here, so each org is its own related org.
     */
    public static Long getToOrg(String fromViewType, String toViewType, long orgId, long defaultOrgId) {
        return orgId;
    }
}
