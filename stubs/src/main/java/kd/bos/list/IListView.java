// Stand-in for the host platform: IListView (class).
package kd.bos.list;

public class IListView {
}
