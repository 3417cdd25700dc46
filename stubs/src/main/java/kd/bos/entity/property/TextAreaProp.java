// Stand-in for the host platform: TextAreaProp (class).
package kd.bos.entity.property;

public class TextAreaProp {
}
