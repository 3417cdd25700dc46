// Stand-in for the host platform: MobileBillShowParameter, what mobile bill form to show.
package kd.bos.bill;

public class MobileBillShowParameter extends BillShowParameter {
}
