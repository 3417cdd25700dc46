// Stand-in for the host platform: BaseShowParameter, how a base data form is shown.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
