// Stand-in for the host platform: DynamicObject (class).
package kd.bos.dataentity.entity;

public class DynamicObject {
}
