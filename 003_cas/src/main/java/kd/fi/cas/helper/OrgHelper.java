/*
 * Static helpers that look up organizations in bos_org: walking up from a funds org to a
 * legal-person accounting org, finding a permitted org for the current user, and filtering org ids
 * by function flag, enable flag and the user's permissions. Most of the permission lookups end in
 * getAuthorizedOrg_Id. It asks PermissionServiceHelper for the user's permitted orgs, then queries
 * bos_org with a function-flag filter, optionally combined with an enable filter. The query covers
 * every org or only the permitted ids. No state is kept between calls, and each method reads
 * platform services or caches directly.
 */
package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * <p>组织的抽象帮助类，不应涉及到业务性内容</p>
 */
public class OrgHelper {

    private static final Log logger = LogFactory.getLog(OrgHelper.class);
    /**
     * These three values are boolean function columns on bos_org. They are read with getBoolean,
     * passed to getToOrg, and used as the field name in the "= 1" function filter.
     */
    public static final String ORGTYPE_ACCOUNTING = "fisaccounting";
    public static final String ORGTYPE_SETTLEMENT = "fissettlement";
    public static final String ORGTYPE_BANKROLL = "fisbankroll";
    /*
     * 组织形态(bos_org_pattern)的 patterntype 为该值时视为非法人
     */
    public static final String NO_LEGAL_PERSON = "3";

    /**
     * 功能说明：根据资金组织找到符合条件的核算组织。
     *
     * @param fundsOrg
     * @return
     */
    public static DynamicObject getAccountOrgByFundsOrg(DynamicObject fundsOrg) {
        // A null funds org yields null without any loading.
        if (null == fundsOrg) {
            return null;
        }
        // 先判断此核算组织是否已有法人
        DynamicObject accountOrg = null;
        // The accounting flag picks the strategy: an org that is itself accounting searches its
        // own parent chain, and any other org asks the org-relation service for its mapped
        // accounting org.
        boolean isAccount = fundsOrg.getBoolean("fisaccounting");
        if (isAccount) {
            // 沿上级组织查找法人组织，回到起始组织时停止
            DynamicObject superOrg = fundsOrg;
            // Each pass tests the current org. If it is a legal person it becomes the result;
            // otherwise the loop moves to its first superior. The loop ends with null when there
            // is no superior left or when the chain leads back to the starting org.
            do {
                boolean isLegalPerson = false;
                // An org without a pattern counts as non-legal-person. With a pattern, any
                // patterntype other than "3", including a missing one, counts as a legal person
                // because equals returns false.
                DynamicObject orgpattern = superOrg.getDynamicObject("orgpattern");
                if (orgpattern != null) {
                    orgpattern = BusinessDataServiceHelper.loadSingle(orgpattern.getPkValue(), "bos_org_pattern", "id, patterntype");
                    isLegalPerson = !NO_LEGAL_PERSON.equals(orgpattern.getString("patterntype"));
                }
                if (isLegalPerson) {
                    accountOrg = superOrg;
                    break;
                }
                // Superiors are fetched under management attribute "10" and only the first one is
                // followed.
                DynamicObject tempSuperOrg = getSuperiorBankOrg("10", superOrg.getLong("id"));

                // Reaching the starting org again ends the search with accountOrg still null,
                // rather than testing that org a second time.
                if (tempSuperOrg != null && tempSuperOrg.getLong("id") == fundsOrg.getLong("id")) {
                    break;
                }
                // The superior holds only id and orgpattern, which is all the next pass reads.
                superOrg = tempSuperOrg;
            } while (superOrg != null);
        } else {
            // 根据资金组织找到核算组织
            try {
                // Maps the bankroll org id to an accounting org. Any exception from the lookup or
                // the load is logged and the method returns null.
                Long orgid = OrgServiceHelper.getToOrg(ORGTYPE_BANKROLL, ORGTYPE_ACCOUNTING, fundsOrg.getLong("id"), 0L);
                accountOrg = BusinessDataServiceHelper.loadSingle(orgid, "bos_org");
            } catch (Exception e) {
                logger.warn(e);
            }
        }
        return accountOrg;
    }

    /**
     * 功能说明：找到当前组织的上级的第一个组织
     *
     * @param attributes 组织管理属性
     * @param orgId
     * @return
     */
    public static DynamicObject getSuperiorBankOrg(String attributes, long orgId) {
        // An empty or null superior list means the org has no parent, so null is returned.
        List<Long> superiorOrgs = OrgUnitServiceHelper.getSuperiorOrgs(attributes, orgId);
        if (superiorOrgs == null || superiorOrgs.size() < 1) {
            return null;
        }
        // Only id and orgpattern are selected, so the returned object carries just those fields.
        return BusinessDataServiceHelper.loadSingle("bos_org", "id, orgpattern", new QFilter[]{new QFilter("id", "in", superiorOrgs.get(0))});
    }

    /**
     *  获取有权限的组织
     * @param userID 用户
     * @param appId 应用id
     * @param entityID 操作实体
     * @param permissionItem 权限项
     * @return
     */
    public static Set<Long> getAuthBankOrgIds(Long userID, String appId, String entityID,
                                                String permissionItem) {
        // Delegates through the five-argument overload, which applies the enable filter by
        // default.
        return getAuthorizedOrg_Id(userID, appId, entityID, permissionItem, ORGTYPE_BANKROLL);
    }

    /**
     *  获取有权限的组织
     * @param userID 用户
     * @param appId 应用id
     * @param entityID 操作实体
     * @param permissionItem 权限项
     * @param showEnable 是否过滤“启用”
     * @return
     */
    public static Set<Long> getAuthBankOrgIds(Long userID, String appId, String entityID,
                                                String permissionItem, boolean showEnable) {
        return getAuthorizedOrg_Id(userID, appId, entityID, permissionItem, ORGTYPE_BANKROLL, showEnable);
    }

    /**
     * 获取有权限的组织
     * @param userID 用户
     * @param appId 应用id
     * @param entityID 操作实体
     * @param permissionItem 权限项
     * @return
     */
    @SdkDeprecated
    public static Set<Long> getAuthAcctOrgIds(Long userID, String appId, String entityID,
                                                String permissionItem) {
        return getAuthorizedOrg_Id(userID, appId, entityID, permissionItem, ORGTYPE_ACCOUNTING);
    }

    /**
     * 获取有权限的组织
     * @param userID 用户
     * @param appId 应用id
     * @param entityID 操作实体
     * @param permissionItem 权限项
     * @param showEnable 是否过滤“启用”
     * @return
     */
    public static Set<Long> getAuthAcctOrgIds(Long userID, String appId, String entityID,
                                                String permissionItem, boolean showEnable) {
        return getAuthorizedOrg_Id(userID, appId, entityID, permissionItem, ORGTYPE_ACCOUNTING, showEnable);
    }

    /**
     * 根据用户权限和参数名返回组织
     * 
     * @param userID
     * @param appId
     * @param entityID
     * @param permissionItem
     * @param funType 组织职能字段：ORGTYPE_BANKROLL ORGTYPE_SETTLEMENT ORGTYPE_ACCOUNTING
     * @return 有权限的组织ID
     */
    private static Set<Long> getAuthorizedOrg_Id(Long userID, String appId, String entityID,
                                                   String permissionItem, String funType) {
        // showEnable defaults to true, so only enabled orgs are returned.
        return getAuthorizedOrg_Id(userID, appId, entityID, permissionItem, funType, true);
    }

    private static Set<Long> getAuthorizedOrg_Id(Long userID, String appId, String entityID,
                                                   String permissionItem, String funType, boolean showEnable) {
        // A set, so an org returned twice by the query appears once.
        Set<Long> orgIds = new HashSet<>(16);
        HasPermOrgResult allPermOrgs =
                PermissionServiceHelper.getAllPermOrgs(userID, appId, entityID, permissionItem);
        // funType names a flag column. For example, funType "fisbankroll" with showEnable true
        // keeps rows where fisbankroll = 1 and enable = 1.
        QFilter functionFilter = new QFilter(funType, "=", "1");
        if (showEnable) {
            QFilter enableFilter = new QFilter("enable", "=", "1");
            functionFilter = functionFilter.and(enableFilter);//与职能条件取交集
        }
        // With all-org permission the query is not restricted by id; otherwise the permitted id
        // list is added as an "in" filter.
        if (allPermOrgs.hasAllOrgPerm()) {
            // try-with-resources closes the DataSet once every row has been read.
            try (DataSet ds = QueryServiceHelper.queryDataSet("queryOrgId", "bos_org",
                    "id", new QFilter[] {functionFilter}, null)) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    orgIds.add(row.getLong("id"));
                }
            }
        } else {
            List<Long> orgIdList = allPermOrgs.getHasPermOrgs();
            QFilter pkFilter = new QFilter("id", "in", orgIdList);
            try (DataSet ds = QueryServiceHelper.queryDataSet("queryOrgId", "bos_org",
                    "id", new QFilter[] {functionFilter, pkFilter}, null)) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    orgIds.add(row.getLong("id"));
                }
            }
        }
        return orgIds;
    }

    /**
     * 根据用户权限和参数名返回组织
     *
     * @param userID
     * @param appId
     * @param entityID
     * @param permissionItem
     * @param funType 组织职能字段：ORGTYPE_BANKROLL ORGTYPE_SETTLEMENT ORGTYPE_ACCOUNTING
     * @return 有权限且启用的组织
     */
    private static DynamicObjectCollection getAuthorizedOrg(Long userID, String appId, String entityID,
            String permissionItem, String funType) {
        // Same permission split as getAuthorizedOrg_Id, but it always requires enable = 1 and
        // returns cached id and name objects instead of ids.
        HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(userID, appId, entityID, permissionItem);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter functionFilter = new QFilter(funType, "=", "1");
        Map<Object, DynamicObject> orgs = new HashMap<>();
        if (allPermOrgs.hasAllOrgPerm()) {
            // loadFromCache returns a map keyed by primary key; only its values are copied into
            // the result.
            orgs = BusinessDataServiceHelper.loadFromCache("bos_org", "id,name",
                    new QFilter[] {enableFilter, functionFilter});
        } else {
            List<Long> orgIdList = allPermOrgs.getHasPermOrgs();
            QFilter pkFilter = new QFilter("id", "in", orgIdList);
            orgs = BusinessDataServiceHelper.loadFromCache("bos_org", "id,name",
                    new QFilter[] {enableFilter, functionFilter, pkFilter});
        }
        DynamicObjectType orgType = EntityMetadataCache.getDataEntityType("bos_org");
        // The collection is typed with bos_org metadata and has no parent object.
        DynamicObjectCollection orgColl = new DynamicObjectCollection(orgType, null);
        for (DynamicObject org : orgs.values()) {
            orgColl.add(org);
        }
        return orgColl;
    }

    @SdkDeprecated
    public static List<Long> getAuthorizedBankOrgId(Long userID, String entityID, String permissionItem) {
        // Resolves the id of the "cas" app from the metadata cache and delegates to the overload
        // below.
        return getAuthorizedBankOrgId(userID, AppMetadataCache.getAppInfo("cas").getId(),
                entityID, permissionItem);
    }

    public static List<Long> getAuthorizedBankOrgId(Long userID, String appid, String entityID,
            String permissionItem) {
        // The set is copied into a list, so the order follows HashSet iteration, not id order.
        return new ArrayList<>(getAuthorizedOrg_Id(userID, appid, entityID, permissionItem,
                ORGTYPE_BANKROLL));
    }

    /**
     * 获取已完成资金初始化的组织，该方法仅适用于含 org、isfinishinit 字段的实体
     *
     * @param entityId 实体
     * @param orgIds 需要过滤的组织
     * @return 符合条件的组织
     */
    public static List<Long> getInitCasOrgIds(String entityId, List<Long> orgIds) {

        // Each matching row contributes its org aliased as id, sorted by org. If an entity holds
        // several finished rows for one org, that id appears several times in the list.
        DynamicObjectCollection coll = QueryServiceHelper.query(entityId, "org as id",
                new QFilter[] {new QFilter("org", "in", orgIds),
                        new QFilter("isfinishinit", "=", true)},
                "org");
        List<Long> idList = new ArrayList<>(coll.size());
        for (DynamicObject org : coll) {
            Long orgId = org.getLong("id");
            idList.add(orgId);
        }
        return idList;

    }

    /**
     * 功能说明：取组织集合的ID列表
     *
     * @param orgList
     * @return
     */
    @SdkDeprecated
    public static List<Long> getIdList(DynamicObjectCollection orgList) {
        List<Long> idList = new ArrayList<Long>();
        for (DynamicObject org : orgList) {
            idList.add(org.getLong("id"));
        }
        return idList;
    }

    /**
     * 根据组织ID获取组织对象
     *
     * @param id
     * @return
     */
    public static DynamicObject getOrgById(long id) {
        // Reads the full bos_org object through the cache instead of the database.
        return BusinessDataServiceHelper.loadSingleFromCache(id, "bos_org");
    }

    /**
     * 资金组织从组织中获取基准币别
     */
    @SdkDeprecated
    public static DynamicObject getBaseCurrency(long orgId) {
        try {
            // Only a KDBizException from the currency lookup becomes null; other exceptions
            // propagate.
            return SystemStatusCtrolHelper.getStandardCurrency(orgId);
        } catch (KDBizException e) {
            return null;
        }
    }

    /**
     * 获取当前权限的组织
     *
     * @param appId
     * @param permissionEntity
     * @param permissionItem
     * @return
     * @throws KDBizException
     */
    public static DynamicObject getCurrentPermOrg(String appId, String permissionEntity,
                                                  String permissionItem) throws KDBizException {

        // The user and the current org both come from the request context.
        long userPK = RequestContext.get().getCurrUserId();

        long orgId = RequestContext.get().getOrgId();
        // 如果当前组织有权限就显示当前组织
        if (PermissionHelper.checkCurrentUserPermission(appId, orgId, permissionEntity, permissionItem)) {
            DynamicObject currentOrg = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
            if (currentOrg.getBoolean("fisbankroll")) {
                return currentOrg;
            }
        }

        // 没有有权限的组织抛出异常
        Set<Long> orgIds = OrgHelper.getAuthBankOrgIds(
                userPK, appId, permissionEntity, permissionItem);
        // The fallback takes the first element of a HashSet, so with several permitted orgs the
        // chosen one is not tied to id order.
        if (orgIds.size() > 0) {
            return BusinessDataServiceHelper.loadSingleFromCache(orgIds.toArray()[0],
                    "bos_org");
        } else {
            // 抛异常，提示 "您没有有权限的组织"
            throw new KDBizException(ResManager.loadKDString("您没有有权限的组织。",
                    "TmcErrorCode_7", "fi-cas-common"));
        }
    }

}
