// Stand-in for the host platform: CtConvertServiceHelper (class).
package kd.bos.servicehelper;

public class CtConvertServiceHelper {
}
