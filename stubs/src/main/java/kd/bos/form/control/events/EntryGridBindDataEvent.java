// Stand-in for the host platform: EntryGridBindDataEvent (class).
package kd.bos.form.control.events;

public class EntryGridBindDataEvent {
}
