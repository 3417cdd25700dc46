// Stand-in for the host platform: DataEntityCacheManager (the cache of a table's data entities; the stand-in caches nothing).
package kd.bos.orm.datamanager;

public class DataEntityCacheManager {
    public DataEntityCacheManager(String tableName) {
    }

    public void removeByPrimaryKey(Object[] pks) {
    }
}
