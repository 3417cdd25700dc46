// Stand-in for the host platform: UrlService, the server's URLs.
package kd.bos.url;

public class UrlService {
    /** The server's base URL: no server here, so URLs stay relative. */
    public static String getDomainContextUrl() {
        return "";
    }

    public static String getImageFullUrl(String path) {
        return getDomainContextUrl() + "/" + path;
    }
}
