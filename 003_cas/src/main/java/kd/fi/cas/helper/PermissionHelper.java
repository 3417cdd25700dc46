package kd.fi.cas.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public class PermissionHelper {

	/**
	 * Set of permission item ids used for entrust payment; it is filled once in the initializer of
	 * an anonymous HashSet subclass.
	 */
	private static final Set<String> ENTRUST_PAY_PERM_ITEMS = new HashSet<String>() {
		{
			add("47156aff000000ac");
			add("4715e1f1000000ac");
			add("804f6478000000ac");
			add("4715a0df000000ac");
			add("47162f66000000ac");
			add("47165e8e000000ac");
		}
	};

	/**
	 * 判断用户对某单据是否有新增权限
	 * @param orgId 某单据所属组织的组织ID
	 * @param entityId 某单据ID
	 * @return 有返回true，否则返回false.
	 */
	public static boolean hasAddNewRight(long orgId, String entityId) {
		return PermissionHelper.checkCurrentUserPermission(orgId, entityId, "47156aff000000ac");
	}

	/**
	 * 判断用户对某单据是否有查阅权限
	 * @param orgId 某单据所属组织的组织ID
	 * @param entityId 某单据ID
	 * @return 有返回true，否则返回false.
	 */
	public static boolean hasViewRight(long orgId, String entityId) {
		return PermissionHelper.checkCurrentUserPermission(orgId, entityId, "47150e89000000ac");
	}

	/**
	 * 判断用户对某单据是否有修改权限
	 * @param orgId 某单据所属组织的组织ID
	 * @param entityId 某单据ID
	 * @return 有返回true，否则返回false.
	 */
	public static boolean hasEditRight(long orgId, String entityId) {
		return PermissionHelper.checkCurrentUserPermission(orgId, entityId, "4715a0df000000ac");
	}

	/**
	 * 判断当前用户是否对某单据中的当前组织有特定权限
	 * @param orgId 某单据所属组织的组织ID
	 * @param entityId 某单据标识
	 * @param permissionItemId 要判断的权限代码
	 * @return 权限判断结果为1时返回true；否则返回false.
	 */
	@SdkDeprecated
	public static boolean checkCurrentUserPermission(long orgId,String entityId,String permissionItemId){
		return checkCurrentUserPermission(orgId, "cas", entityId, permissionItemId);
	}
	
	public static boolean checkCurrentUserPermission(long orgId, String appId, String entityId, String permissionItemId) {
		// The user id from the request context is a string, and Long.parseLong throws if it is not
		// numeric.
		String userId = RequestContext.get().getUserId();
		int res = PermissionServiceHelper.checkPermission(Long.parseLong(userId), "DIM_ORG", orgId, appId, entityId, permissionItemId);
		// Only a result of exactly 1 means permitted; every other code is treated as denied.
		return res == 1;
	}

	/**
	 * Same check as the overload above with appId and orgId swapped in the parameter order; check
	 * which overload a call binds to.
	 */
	public static boolean checkCurrentUserPermission(String appId, long orgId, String entityNum, String permItemId) {
		String userId = RequestContext.get().getUserId();
		int res = PermissionServiceHelper.checkPermission(Long.parseLong(userId), "DIM_ORG", orgId, appId, entityNum, permItemId);
		return res == 1;
	}

	public static boolean checkPermission(Long userId, String appId, String entityNum, String permItemId) {
		// This overload passes no organization, so it checks the permission without org dimension
		// isolation.
		return PermissionServiceHelper.checkPermission(userId, appId, entityNum, permItemId);
	}

	/**
	 * 支持多组织隔离的权限判断
	 * @param userId
	 * @param orgId
	 * @param appId
	 * @param entityNum
	 * @param permItemId
	 * @return
	 */
	public static boolean checkPermission(Long userId, Long orgId, String appId, String entityNum, String permItemId) {
		return PermissionServiceHelper.checkPermission(userId, orgId, appId, entityNum, permItemId) == 1;
	}

	/**
	 * 获取有权限的组织
	 * @param userId
	 * @param appId
	 * @param entityNum
	 * @param permItemId
	 * @return
	 */
	public static HasPermDimObjResult getHasPermDimObjs(long userId, String appId, String entityNum, String permItemId) {
		return PermissionServiceHelper.getHasPermDimObjs(userId, appId, entityNum, permItemId);
	}
}
