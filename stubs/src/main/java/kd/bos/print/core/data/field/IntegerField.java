// Stand-in for the host platform: IntegerField, an integer in a print data row.
package kd.bos.print.core.data.field;

public class IntegerField extends Field {
    public IntegerField(Integer value) {
        super(value);
    }
}
