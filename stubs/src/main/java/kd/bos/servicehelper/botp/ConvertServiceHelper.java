// Stand-in for the host platform: ConvertServiceHelper (class).
package kd.bos.servicehelper.botp;

public class ConvertServiceHelper {
}
