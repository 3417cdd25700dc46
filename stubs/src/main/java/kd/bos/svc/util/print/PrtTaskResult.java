// Stand-in for the host platform: PrtTaskResult (class).
package kd.bos.svc.util.print;

public class PrtTaskResult {
}
