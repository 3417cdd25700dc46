// Stand-in for the host platform: DynamicLocaleProperty (class).
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicLocaleProperty {
}
