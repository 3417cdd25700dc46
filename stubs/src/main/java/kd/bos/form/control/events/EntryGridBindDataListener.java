// Stand-in for the host platform: EntryGridBindDataListener (interface).
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {
}
