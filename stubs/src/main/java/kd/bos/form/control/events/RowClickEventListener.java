// Stand-in for the host platform: RowClickEventListener (interface).
package kd.bos.form.control.events;

public interface RowClickEventListener {
}
