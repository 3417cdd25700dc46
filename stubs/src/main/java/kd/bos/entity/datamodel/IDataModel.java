// Stand-in for the host platform: IDataModel (class).
package kd.bos.entity.datamodel;

public class IDataModel {
}
