// Stand-in for the host platform: EmptyUtils, emptiness checks of the receivable/payable conversion plug-ins.
package kd.bos.ext.fi.plugin.ArApConvert.util;

import java.util.Collection;
import java.util.Map;

public class EmptyUtils {

    /**
     * Not null, and for text, collections, maps and arrays also not empty.
     */
    public static boolean isNotEmpty(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).toString().trim().length() > 0;
        }
        if (obj instanceof Collection) {
            return !((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return !((Map<?, ?>) obj).isEmpty();
        }
        if (obj.getClass().isArray()) {
            return java.lang.reflect.Array.getLength(obj) > 0;
        }
        return true;
    }
}
