// Stand-in for the host platform: TabSelectListener (interface).
package kd.bos.form.control.events;

public interface TabSelectListener {
}
