// Stand-in for the host platform: ModifyDateProp (the last change time field).
package kd.bos.entity.property;

public class ModifyDateProp extends DateTimeProp {

    public ModifyDateProp() {
    }

    public ModifyDateProp(String name) {
        setName(name);
    }
}
