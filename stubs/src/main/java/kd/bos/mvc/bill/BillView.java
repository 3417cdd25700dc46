// Stand-in for the host platform: BillView (class).
package kd.bos.mvc.bill;

public class BillView {
}
