// Stand-in for the host platform: TreeListModel (class).
package kd.bos.mvc.list;

public class TreeListModel {
}
