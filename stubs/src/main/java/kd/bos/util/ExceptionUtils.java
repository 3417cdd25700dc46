// Stand-in for the host platform: ExceptionUtils (class).
package kd.bos.util;

public class ExceptionUtils {
}
