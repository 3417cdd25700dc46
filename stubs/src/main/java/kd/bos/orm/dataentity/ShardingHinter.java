// Stand-in for the host platform: ShardingHinter (whether a table is split over several databases: none is here).
package kd.bos.orm.dataentity;

public class ShardingHinter {

    public static boolean isSharding(String table) {
        return false;
    }
}
