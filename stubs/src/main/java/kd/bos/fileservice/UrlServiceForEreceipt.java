// Stand-in for the host platform: UrlServiceForEreceipt (class).
package kd.bos.fileservice;

public class UrlServiceForEreceipt {
}
