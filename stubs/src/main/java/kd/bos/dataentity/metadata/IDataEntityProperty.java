// Stand-in for the host platform: IDataEntityProperty (class).
package kd.bos.dataentity.metadata;

public class IDataEntityProperty {
}
