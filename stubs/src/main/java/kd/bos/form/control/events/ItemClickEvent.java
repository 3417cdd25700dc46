// Stand-in for the host platform: ItemClickEvent (class).
package kd.bos.form.control.events;

public class ItemClickEvent {
}
