// Stand-in for the host platform: CasHelper, the platform's small value checks for the cash-management conversion rules.
package kd.bos.ext.fi.botp.helper;

import java.util.Collection;
import java.util.Map;

public class CasHelper {

    /** Null, blank text, or an empty collection, map or array. */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return value.toString().trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value instanceof Object[]) {
            return ((Object[]) value).length == 0;
        }
        return false;
    }
}
