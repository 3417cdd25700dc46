// Stand-in for the host platform: AbstractListView (class).
package kd.bos.mvc.list;

public class AbstractListView {
}
