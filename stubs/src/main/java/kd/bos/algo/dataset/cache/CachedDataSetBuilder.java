// Stand-in for the host platform: CachedDataSetBuilder (class).
package kd.bos.algo.dataset.cache;

public class CachedDataSetBuilder {
}
