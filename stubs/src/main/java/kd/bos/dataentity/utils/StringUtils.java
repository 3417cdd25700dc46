// Stand-in for the host platform: StringUtils (class).
package kd.bos.dataentity.utils;

public class StringUtils {
}
