// Stand-in for the host platform: ItemClassProp (class).
package kd.bos.entity.property;

public class ItemClassProp {
}
