// Stand-in for the host platform: ObjectField (class).
package kd.bos.print.core.data.field;

public class ObjectField {
}
