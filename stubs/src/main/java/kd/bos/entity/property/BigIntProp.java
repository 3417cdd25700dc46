// Stand-in for the host platform: BigIntProp (a long integer field).
package kd.bos.entity.property;

public class BigIntProp extends FieldProp {

    public BigIntProp() {
    }

    public BigIntProp(String name) {
        setName(name);
    }
}
