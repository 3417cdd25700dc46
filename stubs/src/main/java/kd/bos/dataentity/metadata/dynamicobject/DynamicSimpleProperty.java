// Stand-in for the host platform: DynamicSimpleProperty (class).
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicSimpleProperty {
}
