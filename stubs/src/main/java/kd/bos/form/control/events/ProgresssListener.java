// Stand-in for the host platform: ProgresssListener (interface).
package kd.bos.form.control.events;

public interface ProgresssListener {
}
