// Stand-in for the host platform: ISVServiceHelper (class).
package kd.bos.servicehelper;

public class ISVServiceHelper {
}
