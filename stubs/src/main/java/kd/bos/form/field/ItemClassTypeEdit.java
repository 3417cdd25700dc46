// Stand-in for the host platform: ItemClassTypeEdit, the editor of an item-class type field (a combo of entity types).
package kd.bos.form.field;

public class ItemClassTypeEdit extends ComboEdit {
}
