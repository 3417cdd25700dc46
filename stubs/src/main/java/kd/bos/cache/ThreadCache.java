// Stand-in for the host platform: ThreadCache (class).
package kd.bos.cache;

public class ThreadCache {
}
