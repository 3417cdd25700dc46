// Stand-in for the host platform: DecimalField (class).
package kd.bos.print.core.data.field;

public class DecimalField {
}
