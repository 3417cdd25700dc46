// Stand-in for the host platform: CtsyApiDispatchServiceHelper (class).
package kd.bos.servicehelper.ctsy;

public class CtsyApiDispatchServiceHelper {
}
