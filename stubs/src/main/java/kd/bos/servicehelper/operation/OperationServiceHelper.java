// Stand-in for the host platform: OperationServiceHelper (class).
package kd.bos.servicehelper.operation;

public class OperationServiceHelper {
}
