// Stand-in for the host platform: ItemClassTypeEdit (class).
package kd.bos.form.field;

public class ItemClassTypeEdit {
}
