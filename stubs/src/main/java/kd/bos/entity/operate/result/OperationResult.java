// Stand-in for the host platform: OperationResult (class).
package kd.bos.entity.operate.result;

public class OperationResult {
}
