// Stand-in for the host platform: AbstractBasePlugIn, the base of a base data form's plug-in (a bill form's).
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

public abstract class AbstractBasePlugIn extends AbstractBillPlugIn {
}
