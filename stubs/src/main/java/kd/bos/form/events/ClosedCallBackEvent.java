// Stand-in for the host platform: ClosedCallBackEvent (class).
package kd.bos.form.events;

public class ClosedCallBackEvent {
}
