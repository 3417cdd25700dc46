// Stand-in for the host platform: TreeNodeClickListener (interface).
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
}
