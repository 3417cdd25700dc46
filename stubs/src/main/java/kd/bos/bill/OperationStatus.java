// Stand-in for the host platform: OperationStatus (class).
package kd.bos.bill;

public class OperationStatus {
}
