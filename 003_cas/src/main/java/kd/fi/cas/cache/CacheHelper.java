/*
 * Static factory that hands each caller a new module-scoped DistributeCache.
 */
package kd.fi.cas.cache;

import kd.sdk.annotation.SdkDeprecated;

public class CacheHelper {
    /**
     * Throws so the class is never instantiated.
     */
    private CacheHelper() {
        throw new IllegalStateException("Utility class");
    }


    @SdkDeprecated
    public static DistributeCache getDistributeCache(CacheModule module) {
        return new DistributeCache(module);
    }
}
