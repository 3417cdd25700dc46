// Stand-in for the host platform: DynamicProperty (class).
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicProperty {
}
