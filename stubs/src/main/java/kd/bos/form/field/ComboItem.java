// Stand-in for the host platform: ComboItem (class).
package kd.bos.form.field;

public class ComboItem {
}
