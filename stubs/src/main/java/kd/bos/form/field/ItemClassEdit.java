// Stand-in for the host platform: ItemClassEdit, the editor of an item-class field (base data of a chosen type).
package kd.bos.form.field;

public class ItemClassEdit extends BasedataEdit {
}
