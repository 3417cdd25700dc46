// Stand-in for the host platform: DynamicObjectCollection (class).
package kd.bos.dataentity.entity;

public class DynamicObjectCollection {
}
