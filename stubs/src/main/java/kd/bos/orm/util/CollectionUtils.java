// Stand-in for the host platform: CollectionUtils (class).
package kd.bos.orm.util;

public class CollectionUtils {
}
