// Stand-in for the host platform: IntegerField (class).
package kd.bos.print.core.data.field;

public class IntegerField {
}
