// Stand-in for the host platform: ComboEdit, a combo box editor; keeps the options it is given.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {

    private List<ComboItem> comboItems = new ArrayList<>();
    private ComboItem selected;

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems == null ? new ArrayList<>() : comboItems;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void selectedStore(ComboItem item) {
        this.selected = item;
    }
}
