// Stand-in for the host platform: CreateDateProp (class).
package kd.bos.entity.property;

public class CreateDateProp {
}
