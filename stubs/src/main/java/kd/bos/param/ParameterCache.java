// Stand-in for the host platform: ParameterCache, the cache of application parameters (none here).
package kd.bos.param;

public class ParameterCache {

    // The stand-in caches no parameters: parameters are read from the store each time, so there
    // is nothing to drop.
    public static void removeParameter(String appId, String key) {
    }

    public static void removeBatchParameter(String appId, String key) {
    }
}
