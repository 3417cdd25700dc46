// Stand-in for the host platform: DynamicCollectionProperty (class).
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicCollectionProperty {
}
