// Stand-in for the host platform: AbstractTreeListView (class).
package kd.bos.list;

public class AbstractTreeListView {
}
