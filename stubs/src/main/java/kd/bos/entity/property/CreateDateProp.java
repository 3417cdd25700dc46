// Stand-in for the host platform: CreateDateProp (the creation time field).
package kd.bos.entity.property;

public class CreateDateProp extends DateTimeProp {

    public CreateDateProp() {
    }

    public CreateDateProp(String name) {
        setName(name);
    }
}
