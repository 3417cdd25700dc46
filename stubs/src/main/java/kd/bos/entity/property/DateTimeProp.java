// Stand-in for the host platform: DateTimeProp (a date and time field).
package kd.bos.entity.property;

public class DateTimeProp extends DateProp {

    public DateTimeProp() {
    }

    public DateTimeProp(String name) {
        setName(name);
    }
}
