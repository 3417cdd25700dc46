// Stand-in for the host platform: FilterColumnSetFilterEvent (class).
package kd.bos.form.events;

public class FilterColumnSetFilterEvent {
}
