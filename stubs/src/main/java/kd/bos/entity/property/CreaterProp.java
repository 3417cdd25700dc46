// Stand-in for the host platform: CreaterProp (class).
package kd.bos.entity.property;

public class CreaterProp {
}
