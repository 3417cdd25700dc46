// Stand-in for the host platform: SearchClickEvent (class).
package kd.bos.form.control.events;

public class SearchClickEvent {
}
