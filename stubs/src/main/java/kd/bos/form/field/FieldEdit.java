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
}
