// Stand-in for the host platform: ClickListener (interface).
package kd.bos.form.control.events;

public interface ClickListener {
}
