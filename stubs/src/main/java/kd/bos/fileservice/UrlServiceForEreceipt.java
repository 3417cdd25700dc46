// Stand-in for the host platform: UrlServiceForEreceipt (URLs of electronic receipts in the file service; no file service here, so no URL).
package kd.bos.fileservice;

public class UrlServiceForEreceipt {
    public static String getEreceiptFullUrl(String fileName) {
        return null;
    }
}
