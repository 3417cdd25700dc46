// Stand-in for the host platform: BooleanProp (class).
package kd.bos.entity.property;

public class BooleanProp {
}
