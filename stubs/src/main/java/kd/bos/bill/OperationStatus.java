// Stand-in for the host platform: OperationStatus, whether a form shows a new, an edited or a viewed bill.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW;

    /** The status as its number (ADDNEW 0, EDIT 1, VIEW 2). */
    public int getValue() {
        return ordinal();
    }
}
