// Stand-in for the host platform: DateTimeProp (class).
package kd.bos.entity.property;

public class DateTimeProp {
}
