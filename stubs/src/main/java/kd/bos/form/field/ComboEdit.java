// Stand-in for the host platform: ComboEdit (class).
package kd.bos.form.field;

public class ComboEdit {
}
