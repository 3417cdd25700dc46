// Stand-in for the host platform: TreeNodeEvent (class).
package kd.bos.form.control.events;

public class TreeNodeEvent {
}
