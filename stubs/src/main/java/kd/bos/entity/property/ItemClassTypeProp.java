// Stand-in for the host platform: ItemClassTypeProp (class).
package kd.bos.entity.property;

public class ItemClassTypeProp {
}
