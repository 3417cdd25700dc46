// Stand-in for the host platform: BillOperationStatus, the status a bill form is opened in.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW
}
