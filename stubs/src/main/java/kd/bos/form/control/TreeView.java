// Stand-in for the host platform: TreeView (class).
package kd.bos.form.control;

public class TreeView {
}
