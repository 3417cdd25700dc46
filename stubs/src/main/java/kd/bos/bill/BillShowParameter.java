// Stand-in for the host platform: BillShowParameter (class).
package kd.bos.bill;

public class BillShowParameter {
}
