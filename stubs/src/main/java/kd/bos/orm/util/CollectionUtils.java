// Stand-in for the host platform: CollectionUtils, collection helpers (empty tests, array to list).
package kd.bos.orm.util;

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

    public static java.util.List<Object> arrayToList(Object[] values) {
        return values == null ? new java.util.ArrayList<>() : new java.util.ArrayList<>(java.util.Arrays.asList(values));
    }
}
