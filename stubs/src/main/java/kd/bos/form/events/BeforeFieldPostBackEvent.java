// Stand-in for the host platform: BeforeFieldPostBackEvent (class).
package kd.bos.form.events;

public class BeforeFieldPostBackEvent {
}
