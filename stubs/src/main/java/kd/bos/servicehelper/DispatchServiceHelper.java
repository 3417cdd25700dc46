// Stand-in for the host platform: DispatchServiceHelper (class).
package kd.bos.servicehelper;

public class DispatchServiceHelper {
}
