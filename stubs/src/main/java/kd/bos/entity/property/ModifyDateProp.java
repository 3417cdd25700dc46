// Stand-in for the host platform: ModifyDateProp (class).
package kd.bos.entity.property;

public class ModifyDateProp {
}
