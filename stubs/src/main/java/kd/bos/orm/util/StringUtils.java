// Stand-in for the host platform: StringUtils (class).
package kd.bos.orm.util;

public class StringUtils {
}
