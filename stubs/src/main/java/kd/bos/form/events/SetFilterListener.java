// Stand-in for the host platform: SetFilterListener (interface).
package kd.bos.form.events;

public interface SetFilterListener {
}
