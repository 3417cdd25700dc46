// Stand-in for the host platform: StringUtils, text helpers (empty tests).
package kd.bos.orm.util;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean hasLength(String s) {
        return s != null && !s.isEmpty();
    }
}
