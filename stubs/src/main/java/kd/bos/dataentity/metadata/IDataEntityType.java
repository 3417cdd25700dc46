// Stand-in for the host platform: IDataEntityType (class).
package kd.bos.dataentity.metadata;

public class IDataEntityType {
}
