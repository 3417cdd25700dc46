// Stand-in for the host platform: ItemClassEdit (class).
package kd.bos.form.field;

public class ItemClassEdit {
}
