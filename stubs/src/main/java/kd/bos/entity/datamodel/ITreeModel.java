// Stand-in for the host platform: ITreeModel (class).
package kd.bos.entity.datamodel;

public class ITreeModel {
}
