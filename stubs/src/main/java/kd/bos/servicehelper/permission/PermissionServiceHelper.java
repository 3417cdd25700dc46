// Stand-in for the host platform: PermissionServiceHelper, the permission service (upgrades keep no permission store here).
package kd.bos.servicehelper.permission;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.context.RequestContext;
import java.util.Set;
import java.util.List;
import java.util.HashSet;
import java.util.ArrayList;

public class PermissionServiceHelper {

    /** Permission upgrade: the stand-in keeps no permission store, so nothing is changed. */
    public static kd.bos.permission.model.PermResult appendPermItemAuthUpgrade(java.util.List<Object[]> upgradeList, StringBuilder processInfo) {
        return new kd.bos.permission.model.PermResult();
    }

    /** Permission upgrade: the stand-in keeps no permission store, so nothing is changed. */
    public static kd.bos.permission.model.PermResult appendPermByAppEntNumMapUpgrade(java.util.List<Object[]> upgradeList, StringBuilder processInfo) {
        return new kd.bos.permission.model.PermResult();
    }

    /** The stand-in's one user holds every permission in every org: 1 is "permitted". */
    public static int checkPermission(long userId, String dimType, long orgId, String appId, String entityNum, String permItemId) {
        return 1;
    }

    /**
     * This and the next overload pass every check whatever user, org or item is given, unlike the
     * platform, which answers from the permissions actually granted.
     */
    public static int checkPermission(Long userId, Long orgId, String appId, String entityNum, String permItemId) {
        return 1;
    }

    public static boolean checkPermission(Long userId, String appId, String entityNum, String permItemId) {
        return true;
    }

    public static HasPermOrgResult getAllPermOrgs(Long userId, String appId, String entityNum, String permItemId) {
        return new HasPermOrgResult(true, new ArrayList<>());
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, String appId, String entityNum, String permItemId) {
        return new HasPermOrgResult(true, new ArrayList<>());
    }

    public static HasPermOrgResult getUserHasPermOrgs(Long userId, boolean onlyBizOrg) {
        return new HasPermOrgResult(true, new ArrayList<>());
    }

    public static HasPermDimObjResult getHasPermDimObjs(long userId, String appId, String entityNum, String permItemId) {
        return new HasPermDimObjResult(true, new ArrayList<>());
    }

    /** The user's org is the request context's. */
    public static List<Long> getUserOrgs(Long userId) {
        List<Long> orgs = new ArrayList<>(1);
        orgs.add(RequestContext.get().getOrgId());
        return orgs;
    }

    /** No roles are kept here. */
    public static Set<String> getRolesByUser(Long userId) {
        return new HashSet<>();
    }

    public static List<Long> getUsersByRoleID(String roleId) {
        return new ArrayList<>();
    }
}
