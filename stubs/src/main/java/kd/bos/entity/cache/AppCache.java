// Stand-in for the host platform: AppCache, the distributed application cache (no cache server here: nothing is kept).
package kd.bos.entity.cache;

public class AppCache {
    /** The cache of an application: no cache server here, so it keeps nothing. */
    public static IAppCache get(String appId) {
        return new IAppCache() {
        };
    }

    public static IAppCache get(String appId, String biz, String type) {
        return get(appId + "." + biz + "." + type);
    }
}
