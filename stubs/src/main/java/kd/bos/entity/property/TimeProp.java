// Stand-in for the host platform: TimeProp (a time of day field).
package kd.bos.entity.property;

public class TimeProp extends FieldProp {

    public TimeProp() {
    }

    public TimeProp(String name) {
        setName(name);
    }
}
