// Stand-in for the host platform: MutexLockInfo, one data lock request (object id, group, entity, operation).
package kd.bos.mutex.impl;

public class MutexLockInfo {
    private String dataObjId;
    private String groupId;
    private String entityNumber;
    private String operationKey;
    private Boolean strict = Boolean.TRUE;

    public MutexLockInfo() {
    }

    /** A lock request; the lock key, the lost-lock clearing and the time limit do not matter here. */
    public MutexLockInfo(String dataObjId, String lockKey, String groupId, String entityNumber, String operationKey,
            boolean strict, String userId, boolean autoClearLostLock, long maxLockTime) {
        this.dataObjId = dataObjId;
        this.groupId = groupId;
        this.entityNumber = entityNumber;
        this.operationKey = operationKey;
        this.strict = strict;
    }

    public String getDataObjId() {
        return dataObjId;
    }

    public void setDataObjId(String dataObjId) {
        this.dataObjId = dataObjId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public boolean isStrict() {
        return strict != null && strict;
    }

    public void setStrict(Boolean strict) {
        this.strict = strict;
    }
}
