// Stand-in for the host platform: CacheHint (options of a cached DataSet; nothing to set here).
package kd.bos.algo;

public class CacheHint {

    public static CacheHint getDefault() {
        return new CacheHint();
    }
}
