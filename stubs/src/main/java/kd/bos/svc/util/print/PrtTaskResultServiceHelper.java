// Stand-in for the host platform: PrtTaskResultServiceHelper (looks up print task results: the files that host.Printer made).
package kd.bos.svc.util.print;

public class PrtTaskResultServiceHelper {
    public static PrtTaskResult getPrtResult(String taskId) {
        return host.Printer.result(taskId);
    }
}
