// Stand-in for the host platform: FieldsetPanelAp, the metadata of a fieldset panel: the controls it holds.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.form.ControlAp;

public class FieldsetPanelAp<T extends ControlAp<?>> extends ControlAp<T> {

    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
