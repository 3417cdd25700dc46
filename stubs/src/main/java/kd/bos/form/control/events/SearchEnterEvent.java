// Stand-in for the host platform: SearchEnterEvent (class).
package kd.bos.form.control.events;

public class SearchEnterEvent {
}
