// Stand-in for the host platform: StringUtil, string checks.
package com.kingdee.bos.ctrl.common.util;

public class StringUtil {
    /** True for null, empty or blank text. */
    public static boolean isEmptyString(String value) {
        return value == null || value.trim().isEmpty();
    }
}
