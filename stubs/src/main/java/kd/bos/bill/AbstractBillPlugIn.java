// Stand-in for the host platform: AbstractBillPlugIn (class).
package kd.bos.bill;

public class AbstractBillPlugIn {
}
