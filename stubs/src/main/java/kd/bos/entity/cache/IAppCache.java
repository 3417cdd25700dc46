// Stand-in for the host platform: IAppCache (class).
package kd.bos.entity.cache;

public class IAppCache {
}
