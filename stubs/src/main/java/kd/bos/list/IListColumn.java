// Stand-in for the host platform: IListColumn (class).
package kd.bos.list;

public class IListColumn {
}
