// Stand-in for the host platform: PrtTaskResultServiceHelper (class).
package kd.bos.svc.util.print;

public class PrtTaskResultServiceHelper {
}
