// Stand-in for the host platform: RefreshNodeEvent (class).
package kd.bos.form.control.events;

public class RefreshNodeEvent {
}
