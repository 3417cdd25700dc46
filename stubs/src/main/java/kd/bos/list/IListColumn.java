// Stand-in for the host platform: IListColumn, a column of a list.
package kd.bos.list;

public interface IListColumn {

    String getListFieldKey();

    void setVisible(int visible);
}
