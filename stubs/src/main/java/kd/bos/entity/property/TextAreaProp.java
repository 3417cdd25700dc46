// Stand-in for the host platform: TextAreaProp (a multi-line text field).
package kd.bos.entity.property;

public class TextAreaProp extends TextProp {

    public TextAreaProp() {
    }

    public TextAreaProp(String name) {
        setName(name);
    }
}
