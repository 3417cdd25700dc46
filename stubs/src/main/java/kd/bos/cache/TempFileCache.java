// Stand-in for the host platform: TempFileCache (class).
package kd.bos.cache;

public class TempFileCache {
}
