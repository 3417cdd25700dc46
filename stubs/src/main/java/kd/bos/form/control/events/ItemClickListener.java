// Stand-in for the host platform: ItemClickListener (interface).
package kd.bos.form.control.events;

public interface ItemClickListener {
}
