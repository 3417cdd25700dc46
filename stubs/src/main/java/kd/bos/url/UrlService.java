// Stand-in for the host platform: UrlService, the server's URLs (this machine's).
package kd.bos.url;

public class UrlService {
    /** The server's base URL: the setting domain.contextUrl, this machine's when not set. */
    public static String getDomainContextUrl() {
        return System.getProperty("domain.contextUrl", "http://localhost:8080");
    }

    public static String getImageFullUrl(String path) {
        return getDomainContextUrl() + "/" + path;
    }
}
