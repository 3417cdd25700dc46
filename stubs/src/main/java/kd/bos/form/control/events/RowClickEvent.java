// Stand-in for the host platform: RowClickEvent (class).
package kd.bos.form.control.events;

public class RowClickEvent {
}
