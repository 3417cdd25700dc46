// Stand-in for the host platform: DateTimeField, a date and time in a print data row.
package kd.bos.print.core.data.field;

public class DateTimeField extends Field {
    public DateTimeField(java.util.Date value) {
        super(value);
    }
}
