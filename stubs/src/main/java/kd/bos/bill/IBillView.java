// Stand-in for the host platform: IBillView (class).
package kd.bos.bill;

public class IBillView {
}
