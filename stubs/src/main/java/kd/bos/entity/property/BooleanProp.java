// Stand-in for the host platform: BooleanProp (a check box field).
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {

    public BooleanProp() {
    }

    public BooleanProp(String name) {
        setName(name);
    }
}
