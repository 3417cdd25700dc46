// Stand-in for the host platform: CacheHint (class).
package kd.bos.algo;

public class CacheHint {
}
