// Stand-in for the host platform: DecimalProp (class).
package kd.bos.entity.property;

public class DecimalProp {
}
