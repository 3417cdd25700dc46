// Stand-in for the host platform: ObjectUtils (class).
package kd.bos.dataentity.utils;

public class ObjectUtils {
}
