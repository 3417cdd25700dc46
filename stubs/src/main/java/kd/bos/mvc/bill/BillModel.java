// Stand-in for the host platform: BillModel (class).
package kd.bos.mvc.bill;

public class BillModel {
}
