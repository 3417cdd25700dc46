// Stand-in for the host platform: UrlServiceForEreceipt (URLs of electronic receipts, built as the server's image URLs).
package kd.bos.fileservice;

public class UrlServiceForEreceipt {
    public static String getEreceiptFullUrl(String fileName) {
        return kd.bos.url.UrlService.getImageFullUrl(fileName);
    }
}
