// Stand-in for the host platform: DynamicObjectSerializeUtil (class).
package kd.bos.servicehelper.util;

public class DynamicObjectSerializeUtil {
}
