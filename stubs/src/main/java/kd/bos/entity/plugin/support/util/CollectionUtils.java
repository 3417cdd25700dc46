// Stand-in for the host platform: CollectionUtils (class).
package kd.bos.entity.plugin.support.util;

public class CollectionUtils {
}
