// Stand-in for the host platform: BillOperationStatus (class).
package kd.bos.bill;

public class BillOperationStatus {
}
