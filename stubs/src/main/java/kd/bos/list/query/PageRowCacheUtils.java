// Stand-in for the host platform: PageRowCacheUtils, the page id of the list rows being cached by the current request; none here.
package kd.bos.list.query;

public class PageRowCacheUtils {
    private static final ThreadLocal<String> PAGE_ID = new ThreadLocal<>();

    public static String getPageId() {
        return PAGE_ID.get();
    }

    public static void setPageId(String pageId) {
        PAGE_ID.set(pageId);
    }
}
