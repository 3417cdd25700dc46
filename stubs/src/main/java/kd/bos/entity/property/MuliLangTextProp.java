// Stand-in for the host platform: MuliLangTextProp (a text field held per language).
package kd.bos.entity.property;

public class MuliLangTextProp extends TextProp {

    public MuliLangTextProp() {
    }

    public MuliLangTextProp(String name) {
        setName(name);
    }
}
