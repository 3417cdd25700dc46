// Stand-in for the host platform: FieldEdit, the editor control of a field; records its must-input flag.
package kd.bos.form.field;

import kd.bos.entity.Tips;
import java.util.List;
import java.util.ArrayList;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    private boolean mustInput;
    private LocaleString caption;
    private kd.bos.dataentity.metadata.IDataEntityProperty property;

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public kd.bos.dataentity.metadata.IDataEntityProperty getProperty() {
        return property;
    }

    public void setProperty(kd.bos.dataentity.metadata.IDataEntityProperty property) {
        this.property = property;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public LocaleString getCaption() {
        return caption;
    }

    private final List<Tips> tips = new ArrayList<>();

    public void addTips(Tips tip) {
        tips.add(tip);
    }

    public List<Tips> getTips() {
        return tips;
    }

    /** The key of the field the editor edits: the control's key. */
    public String getFieldKey() {
        return getKey();
    }

    private final java.util.Map<String, Boolean> visibleByKey = new java.util.HashMap<>();

    private final java.util.Map<String, Boolean> enableByKeyRow = new java.util.HashMap<>();

    private String entryKey;

    /** The entry the field belongs to (null for a header field). */
    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    /** Shows or hides the editor; key "" means the editor itself. */
    public void setVisible(String key, boolean visible) {
        visibleByKey.put(key, visible);
    }

    public Boolean getVisible(String key) {
        return visibleByKey.get(key);
    }

    /** Enables or locks the editor in a row; key "" means the editor itself. */
    public void setEnable(String key, boolean enable, int row) {
        enableByKeyRow.put(key + "#" + row, enable);
    }

    public Boolean getEnable(String key, int row) {
        return enableByKeyRow.get(key + "#" + row);
    }
}
