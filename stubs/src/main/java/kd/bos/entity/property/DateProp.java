// Stand-in for the host platform: DateProp (a date field).
package kd.bos.entity.property;

public class DateProp extends FieldProp {

    public DateProp() {
    }

    public DateProp(String name) {
        setName(name);
    }
}
