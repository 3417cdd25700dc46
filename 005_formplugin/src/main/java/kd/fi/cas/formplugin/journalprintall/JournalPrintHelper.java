/*
 * Resolves the default print template id for a form and keeps per-page tree-node strings in an
 * application cache. getDefaultTemplateId tries three sources in order and stops at the first that
 * yields a value: the current user's saved print setting, the preferred enabled printing scheme,
 * and then the default enabled template in the print management tool. The cache methods share a
 * page id that setLeftNoteCacheKey writes into the report query filter as the "pageid" item. That
 * call must come first, because cacheLeftNodes and getLeftNodesFromCache read the key back from
 * the filter and do nothing without it.
 */
package kd.fi.cas.formplugin.journalprintall;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.fi.cas.helper.TmcAppCache;

public class JournalPrintHelper {
    private static final String CFG_SUFFIX = "_printsetting";
    private static final Log log = LogFactory.getLog(JournalPrintHelper.class);
    /**
     * Shared by every caller in the application. Entries are keyed "pageId-type", and
     * setLeftNoteCacheKey also stores the bare page id.
     */
    public static IAppCache iAppCache = TmcAppCache.get("cas", "printall", "printnotecache");
    // 过滤条件的取值
    public static final String PAGEID = "pageid";
    /**
     * 根据单据id,获取默认打印模板id
     *
     * @param formId 单据id
     */
    public static Object getDefaultTemplateId(String formId) {
        Object dTemplateId = null;
        //先自己的打印设置
        Map<String, Object> printSetting = getPrintSetting(formId);
        // An empty map means the user has no saved setting, so the next source is tried.
        if (!printSetting.isEmpty()) {
            dTemplateId = printSetting.get("templateid");
        }
        if (ObjectUtils.isEmpty(dTemplateId)) {
            //打印配置
            DynamicObject preferenceScheme = getEnableScheme(formId);
            if (preferenceScheme != null) {
                dTemplateId = preferenceScheme.get("defaultprinter");
            }
        }
        if (ObjectUtils.isEmpty(dTemplateId)) {
            //打印管理工具
           dTemplateId = getDefaulttplInManangeTool(formId);
        }
        return dTemplateId;
    }

    /**
     * Reads the JSON that is stored in user config under formId + "_printsetting" for the current
     * user and returns it as a map. When nothing is stored, the result is an empty map and never
     * null. Long.parseLong throws if the user id is not numeric.
     */
    private static Map<String, Object> getPrintSetting(String formId) {
        Map<String, Object> myPrintSetting = new HashMap<>();
        String configKey = formId + CFG_SUFFIX;
        String userId = RequestContext.get().getUserId();
        String settingData = UserConfigServiceHelper.getSetting(Long.parseLong(userId), configKey);
        if (StringUtils.isNotBlank(settingData)) {
            myPrintSetting = SerializationUtils.fromJsonString(settingData, Map.class);
        }
        return myPrintSetting;
    }

    /**
     * 获取打印配置的默认模板
     */
    private static DynamicObject getEnableScheme(String formId) {
        DynamicObject scheme = null;
        QFilter billFormId = new QFilter("billformid", "=", formId);
        QFilter isPreference = new QFilter("ispreference", "=", true);
        QFilter enable = new QFilter("enable", "=", true);
        Map<Object, DynamicObject> schemes = BusinessDataServiceHelper.loadFromCache("bos_printingscheme",
                new QFilter[]{billFormId, isPreference, enable});
        if (!schemes.isEmpty()) {
            // If several schemes match, the first one found by the map's iteration is used.
            Optional<DynamicObject> firstScheme = schemes.values().stream().findFirst();
            if (firstScheme.isPresent()) {
                scheme = firstScheme.get();
            }
        }
        return scheme;
    }

    /**
     * 使用单据id，获取打印管理工具中的默认打印方案
     */
    private static String getDefaulttplInManangeTool(String formId) {
        //打印管理工具
        String tplId = "";
        QFilter[] qFilters = new QFilter[]{new QFilter("billformid", "=", formId),
                new QFilter("isdefault", "=", true),
                new QFilter("enable", "=", true)
        };
        // Returns "" rather than null when no default template row exists.
        DynamicObject defaultObj = QueryServiceHelper.queryOne("bas_manageprinttpl", "printtplid.id", qFilters);
        if (defaultObj != null) {
            tplId = (String) defaultObj.get("printtplid.id");
        }
        return tplId;
    }

    private static String getLeftNoteCacheKey(ReportQueryParam queryParam) {
        FilterItemInfo pageid = queryParam.getFilter().getFilterItem(PAGEID);
        return pageid == null ? null : pageid.getString();
    }

    /**
     * Joins the ids of nodes that have a non-blank parent id, each followed by '%', so root-level
     * nodes are skipped. For example, nodes root (no parent), A and B (parent root) give "A%B%". A
     * null or empty list stores "". Nothing is stored when the query has no page id.
     */
    public static void cacheLeftNodes(List<TreeNode> nodes, ReportQueryParam queryParam, String type) {
        StringBuilder sb = new StringBuilder();
        if (nodes != null) {
            for (TreeNode node : nodes) {
                if (StringUtils.isNotBlank(node.getParentid())) {
                    sb.append(node.getId()).append('%');
                }
            }
        }
        log.info("=======cacheLeftNodes:{}===", sb.toString());
        String pageId = getLeftNoteCacheKey(queryParam);
        if (StringUtils.isNotBlank(pageId)) {
            iAppCache.put(pageId + "-" + type, sb.toString());
        }
    }

    public static void setLeftNoteCacheKey(String pageId, ReportQueryParam queryParam) {
        // Drops any existing pageid items first, so the filter carries exactly one and
        // getLeftNoteCacheKey reads this value.
        queryParam.getFilter().getFilterItems().removeIf(filterItemInfo -> PAGEID.equals(filterItemInfo.getPropName()));
        queryParam.getFilter().addFilterItem(PAGEID, pageId);
        iAppCache.put(pageId, pageId);
    }

    public static String getLeftNodesFromCache(ReportQueryParam queryParam, String type) {
        String pageId = getLeftNoteCacheKey(queryParam);
        if (StringUtils.isNotBlank(pageId)) {
            // Adding the char '-' to a String concatenates it, so this key matches the
            // "pageId-type" key written by cacheLeftNodes. The result is null when no page id is
            // set.
            return iAppCache.get(pageId + '-' + type, String.class);
        }
        return null;
    }

    /**
     * Takes the page id directly instead of a query param. The bare pageId entry stored by
     * setLeftNoteCacheKey is not removed.
     */
    public static void clearLeftNoteCache(String pageId, String type) {
        if (StringUtils.isNotBlank(pageId)) {
            iAppCache.remove(pageId + "-" + type);
        }
    }
}
