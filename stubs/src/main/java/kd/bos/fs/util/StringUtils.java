// Stand-in for the host platform: StringUtils (class).
package kd.bos.fs.util;

public class StringUtils {
}
