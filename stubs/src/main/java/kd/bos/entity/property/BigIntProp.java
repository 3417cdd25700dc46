// Stand-in for the host platform: BigIntProp (class).
package kd.bos.entity.property;

public class BigIntProp {
}
