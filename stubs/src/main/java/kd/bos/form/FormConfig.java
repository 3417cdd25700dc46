// Stand-in for the host platform: FormConfig, a form's configuration: how it is shown, its F7 list and its plug-ins.
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.plugin.Plugin;

public class FormConfig {
    private ShowType showType = ShowType.MainNewTabPage;
    private String f7ListFormId = "bos_listf7";
    private Object listUserOption;
    private final List<Plugin> plugins = new ArrayList<>();

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public String getF7ListFormId() {
        return f7ListFormId;
    }

    public void setF7ListFormId(String f7ListFormId) {
        this.f7ListFormId = f7ListFormId;
    }

    public Object getListUserOption() {
        return listUserOption;
    }

    public List<Plugin> getPlugins() {
        return plugins;
    }
}
