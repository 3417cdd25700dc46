// Stand-in for the host platform: AbstractMobBillPlugIn (class).
package kd.bos.bill;

public class AbstractMobBillPlugIn {
}
