// Stand-in for the host platform: AppCache (class).
package kd.bos.entity.cache;

public class AppCache {
}
