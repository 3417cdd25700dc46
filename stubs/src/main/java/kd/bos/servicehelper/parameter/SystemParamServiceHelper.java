// Stand-in for the host platform: SystemParamServiceHelper, the applications' parameters per org (kept in memory: what is saved is read back).
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {
    private static final Map<String, Map<String, Object>> PARAMS = new ConcurrentHashMap<>();

    private static String key(String appId, String viewType, Object orgId, Object actBookId) {
        // The account book 0 and none are the same book.
        Object book = actBookId == null || Long.valueOf(0L).equals(actBookId) ? 0L : actBookId;
        return appId + "|" + viewType + "|" + orgId + "|" + book;
    }

    public static void saveAppParameter(String appId, String viewType, Long orgId, Long actBookId, Map<String, Object> params) {
        PARAMS.computeIfAbsent(key(appId, viewType, orgId, actBookId), k -> new ConcurrentHashMap<>()).putAll(params);
    }

    public static Object getAppParameter(String appId, String viewType, Long orgId, String paramKey) {
        Map<String, Object> params = PARAMS.get(key(appId, viewType, orgId, 0L));
        return params == null ? null : params.get(paramKey);
    }

    public static Object loadAppParameterFromCache(AppParam param, String paramKey) {
        Map<String, Object> params = PARAMS.get(key(param.getAppId(), param.getViewType(), param.getOrgId(), param.getActBookId()));
        return params == null ? null : params.get(paramKey);
    }

    /** Each org's parameters under String.valueOf(orgId); an org with none gets an empty map. */
    public static Map<String, Map<String, Object>> loadBatchAppParameterByOrgFromCache(AppParam param, List<Long> orgIds) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        for (Long orgId : orgIds) {
            Map<String, Object> params = PARAMS.get(key(param.getAppId(), param.getViewType(), orgId, param.getActBookId()));
            result.put(String.valueOf(orgId), params == null ? new HashMap<>() : new HashMap<>(params));
        }
        return result;
    }

    public static Map<String, Map<String, Object>> loadBatchAppParameterByOrg(AppParam param, List<Long> orgIds) {
        return loadBatchAppParameterByOrgFromCache(param, orgIds);
    }

    /** All parameters of the address, by key (a copy). */
    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        Map<String, Object> params = PARAMS.get(key(param.getAppId(), param.getViewType(), param.getOrgId(), param.getActBookId()));
        return params == null ? new HashMap<>() : new HashMap<>(params);
    }
}
