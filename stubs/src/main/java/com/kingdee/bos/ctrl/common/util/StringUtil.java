// Stand-in for the host platform: StringUtil (class).
package com.kingdee.bos.ctrl.common.util;

public class StringUtil {
}
