// Stand-in for the host platform: CollectionUtils, collection helpers (empty tests).
package kd.bos.util;

public class CollectionUtils {
    public static boolean isEmpty(java.util.Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNotEmpty(java.util.Collection<?> c) {
        return !isEmpty(c);
    }

    public static boolean isEmpty(java.util.Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    public static boolean isNotEmpty(java.util.Map<?, ?> m) {
        return !isEmpty(m);
    }
}
