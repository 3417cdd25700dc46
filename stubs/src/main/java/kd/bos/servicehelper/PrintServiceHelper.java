// Stand-in for the host platform: PrintServiceHelper (class).
package kd.bos.servicehelper;

public class PrintServiceHelper {
}
