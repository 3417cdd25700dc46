/*
 * Returns the shared distributed sessionless cache registered under the name "fi".
 */
package kd.fi.cas.util;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

public class FiCacheHelper {
    public static DistributeSessionlessCache getSessionlessCacheInstance(){
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("fi");
    }
}
