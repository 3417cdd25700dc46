// Stand-in for the host platform: DateRangeEdit (class).
package kd.bos.form.field;

public class DateRangeEdit {
}
