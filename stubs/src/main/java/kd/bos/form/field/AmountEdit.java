// Stand-in for the host platform: AmountEdit, the editor of an amount field.
package kd.bos.form.field;

public class AmountEdit extends FieldEdit {
}
