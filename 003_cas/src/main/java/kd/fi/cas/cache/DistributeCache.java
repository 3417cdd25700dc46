/*
 * Wraps the shared "gl" application cache so that every key is prefixed by its module.
 */
package kd.fi.cas.cache;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.sdk.annotation.SdkDeprecated;

public class DistributeCache {
    /**
     * One cache handle is shared by all instances, so modules are kept apart only by the key
     * prefix.
     */
    private static IAppCache cache = AppCache.get("gl");
    private CacheModule module;
    public DistributeCache(CacheModule module) {
        this.module = module;
    }

    @SdkDeprecated
    public void put(String key, String content) {
        // The module periodClose with key "abc" stores under "periodClose_abc".
        cache.put(module + "_" + key, content);
    }

    public String get(String key) {
        return cache.get(module + "_" + key, String.class);
    }

    public void remove(String key){
        cache.remove(module + "_" + key);
    }
}
