// Stand-in for the host platform: CloseCallBack, which plug-in hears (closedCallBack) that a shown form closed, under which action id.
package kd.bos.form;

public class CloseCallBack {
    private final Object plugin;
    private final String actionId;
    private String controlKey;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }

    public void setControlKey(String controlKey) {
        this.controlKey = controlKey;
    }

    public String getControlKey() {
        return controlKey;
    }
}
