// Stand-in for the host platform: ArrayUtils (class).
package kd.bos.dataentity.utils;

public class ArrayUtils {
}
