// Stand-in for the host platform: DecimalProp (a decimal number field).
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {

    public DecimalProp() {
    }

    public DecimalProp(String name) {
        setName(name);
    }
}
