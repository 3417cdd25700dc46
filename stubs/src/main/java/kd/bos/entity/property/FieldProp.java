// Stand-in for the host platform: FieldProp (class).
package kd.bos.entity.property;

public class FieldProp {
}
