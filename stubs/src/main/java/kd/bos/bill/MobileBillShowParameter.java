// Stand-in for the host platform: MobileBillShowParameter (class).
package kd.bos.bill;

public class MobileBillShowParameter {
}
