// Stand-in for the host platform: SyncStatusManager, status sync to the fund-plan application (not here: no config).
package kd.bos.ext.tmc.bizrule.fpm.sync;

public class SyncStatusManager {

    // Status sync to the fund-plan application, which is not here: no entity has a sync config.
    public static SyncStatusManager getCasWriteBackManager(kd.bos.entity.MainEntityType entityType) {
        return new SyncStatusManager();
    }

    public boolean hasConfig() {
        return false;
    }

    public void writeBack(java.util.List<Long> billIds) {
    }

    public void commit() {
    }
}
