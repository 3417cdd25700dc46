// Stand-in for the host platform: IListModel (class).
package kd.bos.entity.datamodel;

public class IListModel {
}
