// Stand-in for the host platform: SyncStatusManager (class).
package kd.bos.ext.tmc.bizrule.fpm.sync;

public class SyncStatusManager {
}
