// Stand-in for the host platform: JSONUtils (class).
package kd.bos.util;

public class JSONUtils {
}
