// Stand-in for the host platform: TextProp (a text field with a maximum length).
package kd.bos.entity.property;

public class TextProp extends FieldProp {

    private int maxLenth = 255;

    public TextProp() {
    }

    public TextProp(String name) {
        setName(name);
    }

    public int getMaxLenth() {
        return maxLenth;
    }

    public void setMaxLenth(int maxLenth) {
        this.maxLenth = maxLenth;
    }
}
