// Stand-in for the host platform: AmountProp (class).
package kd.bos.entity.property;

public class AmountProp {
}
