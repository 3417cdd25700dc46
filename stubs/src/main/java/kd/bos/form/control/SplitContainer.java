// Stand-in for the host platform: SplitContainer, a container split in two panels, each may be collapsed.
package kd.bos.form.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.container.Container;

public class SplitContainer extends Container {

    private final Map<String, Boolean> collapsed = new HashMap<>();

    public void setCollapse(String panelKey, boolean collapse) {
        collapsed.put(panelKey, collapse);
    }

    /** Hides (or shows) the panel on one side. */
    public void hidePanel(SplitDirection direction, boolean hide) {
        collapsed.put(direction.name(), hide);
    }

    public boolean isCollapse(String panelKey) {
        return Boolean.TRUE.equals(collapsed.get(panelKey));
    }
}
