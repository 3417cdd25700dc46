// Stand-in for the host platform: CacheFactory (the factory of the host caches; the caches keep nothing).
package kd.bos.cache;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    private final TempFileCache tempFileCache = new TempFileCache();

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return new DistributeSessionlessCache();
    }

    private static final TempFileCache TEMP_FILES = new TempFileCache();
}
