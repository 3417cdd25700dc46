// Stand-in for the host platform: StringUtils (class).
package kd.bos.util;

public class StringUtils {
}
