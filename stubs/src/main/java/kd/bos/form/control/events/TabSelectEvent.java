// Stand-in for the host platform: TabSelectEvent (class).
package kd.bos.form.control.events;

public class TabSelectEvent {
}
