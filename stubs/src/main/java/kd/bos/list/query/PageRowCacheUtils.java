// Stand-in for the host platform: PageRowCacheUtils (class).
package kd.bos.list.query;

public class PageRowCacheUtils {
}
