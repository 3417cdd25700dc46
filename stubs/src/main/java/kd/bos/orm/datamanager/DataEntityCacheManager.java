// Stand-in for the host platform: DataEntityCacheManager (class).
package kd.bos.orm.datamanager;

public class DataEntityCacheManager {
}
