// Stand-in for the host platform: UrlService (class).
package kd.bos.url;

public class UrlService {
}
