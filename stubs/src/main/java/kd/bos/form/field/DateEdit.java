// Stand-in for the host platform: DateEdit (class).
package kd.bos.form.field;

public class DateEdit {
}
