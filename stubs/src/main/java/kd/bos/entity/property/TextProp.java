// Stand-in for the host platform: TextProp (class).
package kd.bos.entity.property;

public class TextProp {
}
