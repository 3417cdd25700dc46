// Stand-in for the host platform: Vector, an icon control; keeps its font class.
package kd.bos.form.control;

public class Vector extends Control {

    private String fontClass;

    public String getFontClass() {
        return fontClass;
    }

    public void setFontClass(String fontClass) {
        this.fontClass = fontClass;
    }
}
