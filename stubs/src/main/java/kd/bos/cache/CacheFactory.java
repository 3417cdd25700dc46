// Stand-in for the host platform: CacheFactory (class).
package kd.bos.cache;

public class CacheFactory {
}
