// Stand-in for the host platform: ComboProp (class).
package kd.bos.entity.property;

public class ComboProp {
}
