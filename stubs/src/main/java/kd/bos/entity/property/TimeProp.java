// Stand-in for the host platform: TimeProp (class).
package kd.bos.entity.property;

public class TimeProp {
}
