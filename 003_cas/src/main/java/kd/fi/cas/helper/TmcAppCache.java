/*
 * Names a shared application cache by joining three parts with dots, so get("a", "b", "c") opens
 * cache "a.b.c".
 */
package kd.fi.cas.helper;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

/**
 * 按应用、业务与用途区分的应用缓存
 */
public class TmcAppCache {

    public static IAppCache get(String appId, String biz, String type) {
        return AppCache.get(appId + "." + biz + "." + type);
    }
}
