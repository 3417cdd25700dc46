// Stand-in for the host platform: DateProp (class).
package kd.bos.entity.property;

public class DateProp {
}
