// Stand-in for the host platform: DecimalField, a number in a print data row.
package kd.bos.print.core.data.field;

public class DecimalField extends Field {
    public DecimalField(java.math.BigDecimal value) {
        super(value);
    }
}
