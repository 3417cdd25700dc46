// Stand-in for the host platform: IFieldHandle (class).
package kd.bos.entity.property;

public class IFieldHandle {
}
