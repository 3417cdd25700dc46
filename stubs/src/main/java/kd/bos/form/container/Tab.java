// Stand-in for the host platform: Tab, a tab control; its items are the tab pages, one of them current.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {

    private String currentTab;
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    public List<TabSelectListener> getTabSelectListeners() {
        return tabSelectListeners;
    }

    public String getCurrentTab() {
        return currentTab;
    }

    public void activeTab(String tabKey) {
        this.currentTab = tabKey;
    }

    /** Adds tab pages from their client metadata: each map's "key" names a page. */
    public void addControls(List<Map<String, Object>> controls) {
        for (Map<String, Object> meta : controls) {
            Control page = new Control();
            page.setKey((String) meta.get("key"));
            getItems().add(page);
        }
    }
}
