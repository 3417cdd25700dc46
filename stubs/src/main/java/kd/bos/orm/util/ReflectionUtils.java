// Stand-in for the host platform: ReflectionUtils (class).
package kd.bos.orm.util;

public class ReflectionUtils {
}
