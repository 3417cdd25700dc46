// Stand-in for the host platform: DateTimeField (class).
package kd.bos.print.core.data.field;

public class DateTimeField {
}
