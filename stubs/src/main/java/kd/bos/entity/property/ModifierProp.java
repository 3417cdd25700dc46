// Stand-in for the host platform: ModifierProp (class).
package kd.bos.entity.property;

public class ModifierProp {
}
