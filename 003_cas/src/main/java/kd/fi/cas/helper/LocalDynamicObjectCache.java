/*
 * Memoizes single-object loads per instance, keyed by entity and id, so repeated lookups of the
 * same data cost one cache-service read.
 */
package kd.fi.cas.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 本地数据缓存：同一实体同一id只读取一次
 */
public class LocalDynamicObjectCache {
    private final Map<String, DynamicObject> cache = new HashMap<>();

    /**
     * 取缓存的数据，未缓存时从缓存服务读取；id为空时为null
     */
    public DynamicObject getCachedData(Object id, String entityName) {
        // A null id or id 0 means the field is empty; no lookup is made and null is returned.
        if (id == null || "0".equals(id.toString())) {
            return null;
        }
        // For example, id 100 of entity "bd_currency" is stored under "bd_currency#100".
        String key = entityName + "#" + id;
        // Tests containsKey instead of checking get for null, so a lookup that found nothing is
        // also kept and not retried.
        if (!cache.containsKey(key)) {
            cache.put(key, BusinessDataServiceHelper.loadSingleFromCache(id, entityName));
        }
        return cache.get(key);
    }
}
