// Stand-in for the host platform: BeforeShowBillFormEvent (class).
package kd.bos.list.events;

public class BeforeShowBillFormEvent {
}
