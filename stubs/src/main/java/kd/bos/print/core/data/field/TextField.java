// Stand-in for the host platform: TextField, a text in a print data row.
package kd.bos.print.core.data.field;

public class TextField extends Field {
    public TextField(String value) {
        super(value);
    }
}
