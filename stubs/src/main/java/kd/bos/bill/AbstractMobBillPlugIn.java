// Stand-in for the host platform: AbstractMobBillPlugIn, the base of a mobile bill form's plug-in.
package kd.bos.bill;

public abstract class AbstractMobBillPlugIn extends AbstractBillPlugIn {
}
