// Stand-in for the host platform: FieldEdit (class).
package kd.bos.form.field;

public class FieldEdit {
}
