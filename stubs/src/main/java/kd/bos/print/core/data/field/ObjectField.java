// Stand-in for the host platform: ObjectField, any value in a print data row.
package kd.bos.print.core.data.field;

public class ObjectField extends Field {
    public ObjectField(Object value) {
        super(value);
    }
}
