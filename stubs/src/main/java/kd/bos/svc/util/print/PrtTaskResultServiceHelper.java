// Stand-in for the host platform: PrtTaskResultServiceHelper (looks up print task results; as nothing is printed here, a result has no files).
package kd.bos.svc.util.print;

public class PrtTaskResultServiceHelper {
    public static PrtTaskResult getPrtResult(String taskId) {
        return new PrtTaskResult();
    }
}
