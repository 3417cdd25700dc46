// Stand-in for the host platform: PageCache (class).
package kd.bos.mvc.cache;

public class PageCache {
}
