// Stand-in for the host platform: MutexServiceHelper, mutexes on objects held in this process.
package kd.bos.ext.tmc.utils.helper;

public class MutexServiceHelper {

    // Mutexes held in this process, by object id, entity and operation key.
    private static final java.util.Set<String> HELD = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** Takes the mutex of each object; true for each one taken, false for each already held. */
    public static java.util.Map<String, Boolean> batchRequest(java.util.List<String> ids, String entityKey, String operationKey) {
        java.util.Map<String, Boolean> result = new java.util.LinkedHashMap<>();
        for (String id : ids) {
            result.put(id, HELD.add(id + "|" + entityKey + "|" + operationKey));
        }
        return result;
    }

    public static void batchRelease(java.util.List<String> ids, String entityKey, String operationKey) {
        for (String id : ids) {
            HELD.remove(id + "|" + entityKey + "|" + operationKey);
        }
    }
}
