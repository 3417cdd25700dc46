// Stand-in for the host platform: SetFilterEvent (class).
package kd.bos.form.events;

public class SetFilterEvent {
}
