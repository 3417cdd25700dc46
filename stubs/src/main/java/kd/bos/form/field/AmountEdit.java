// Stand-in for the host platform: AmountEdit (class).
package kd.bos.form.field;

public class AmountEdit {
}
