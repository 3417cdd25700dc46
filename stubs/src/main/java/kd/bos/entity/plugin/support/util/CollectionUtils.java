// Stand-in for the host platform: CollectionUtils, collection emptiness checks.
package kd.bos.entity.plugin.support.util;

public class CollectionUtils {

    public static boolean isEmpty(java.util.Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
