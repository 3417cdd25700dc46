// Stand-in for the host platform: DataMutex, the business lock service: one lock table in this process, a lock by group, entity and data id, with its holder.
package kd.bos.mutex;

public class DataMutex implements java.io.Closeable {
    /** Held locks: "group|entity|id" to the lock's facts (dataObjId, groupId, entityKey, operationKey, userid, GLOBALSESSION, lockedTime). */
    private static final java.util.Map<String, java.util.Map<String, String>> LOCKS = new java.util.LinkedHashMap<>();

    public static DataMutex create() {
        return new DataMutex();
    }

    private static String key(Object group, Object entityKey, Object id) {
        return group + "|" + entityKey + "|" + id;
    }

    /** Takes the lock; false when it is held already. */
    public boolean require(String dataObjId, String groupId, String entityKey, String operationKey, boolean strict) {
        synchronized (LOCKS) {
            String key = key(groupId, entityKey, dataObjId);
            if (LOCKS.containsKey(key)) {
                return false;
            }
            java.util.Map<String, String> info = new java.util.HashMap<>();
            info.put("dataObjId", dataObjId);
            info.put("groupId", groupId);
            info.put("entityKey", entityKey);
            info.put("operationKey", operationKey);
            // who holds it: the calling user and session, since when (milliseconds)
            info.put("userid", kd.bos.context.RequestContext.get().getUserId());
            info.put("GLOBALSESSION", kd.bos.context.RequestContext.get().getGlobalSessionId());
            info.put("lockedTime", String.valueOf(System.currentTimeMillis()));
            LOCKS.put(key, info);
            return true;
        }
    }

    public boolean require(kd.bos.mutex.impl.MutexLockInfo info) {
        return require(info.getDataObjId(), info.getGroupId(), info.getEntityNumber(), info.getOperationKey(), info.isStrict());
    }

    /** Takes each lock of the list (maps of dataObjId, groupId, entityKey, operationKey); gives by id whether it was taken. */
    public java.util.Map<String, Boolean> batchrequire(java.util.List<java.util.Map<String, Object>> requests) {
        java.util.Map<String, Boolean> result = new java.util.LinkedHashMap<>();
        for (java.util.Map<String, Object> r : requests) {
            result.put(String.valueOf(r.get("dataObjId")), require(String.valueOf(r.get("dataObjId")), String.valueOf(r.get("groupId")),
                    String.valueOf(r.get("entityKey")), String.valueOf(r.get("operationKey")), true));
        }
        return result;
    }

    /** Releases each lock of the list; gives by id whether it was held. */
    public java.util.Map<String, Boolean> batchRelease(java.util.List<java.util.Map<String, Object>> requests) {
        java.util.Map<String, Boolean> result = new java.util.LinkedHashMap<>();
        synchronized (LOCKS) {
            for (java.util.Map<String, Object> r : requests) {
                result.put(String.valueOf(r.get("dataObjId")),
                        LOCKS.remove(key(r.get("groupId"), r.get("entityKey"), r.get("dataObjId"))) != null);
            }
        }
        return result;
    }

    /** Releases the locks on the data id that the operation took, in any group. */
    public boolean release(String dataObjId, String entityKey, String operationKey) {
        synchronized (LOCKS) {
            return LOCKS.values().removeIf(info -> dataObjId.equals(info.get("dataObjId"))
                    && entityKey.equals(info.get("entityKey")) && operationKey.equals(info.get("operationKey")));
        }
    }

    /** The facts of the held lock, or an empty map when the data is not locked. */
    public java.util.Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
        synchronized (LOCKS) {
            java.util.Map<String, String> info = LOCKS.get(key(groupId, entityKey, dataObjId));
            return info == null ? new java.util.HashMap<>() : new java.util.HashMap<>(info);
        }
    }

    @Override
    public void close() throws java.io.IOException {
    }
}
