// Stand-in for the host platform: Container, a control holding other controls.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;

public class Container extends Control {

    private final List<Control> items = new ArrayList<>();
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** Adds controls from their client metadata: each map's "key" names a control. */
    public void addControls(List<java.util.Map<String, Object>> controls) {
        for (java.util.Map<String, Object> meta : controls) {
            Control control = new Control();
            control.setKey((String) meta.get("key"));
            items.add(control);
        }
    }

    public void deleteControls(String... keys) {
        List<String> deleted = Arrays.asList(keys);
        items.removeIf(item -> deleted.contains(item.getKey()));
    }
}
