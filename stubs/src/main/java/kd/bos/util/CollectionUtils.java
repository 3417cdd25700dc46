// Stand-in for the host platform: CollectionUtils (class).
package kd.bos.util;

public class CollectionUtils {
}
