// Stand-in for the host platform: DynamicObjectType (class).
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicObjectType {
}
