// Stand-in for the host platform: TextEdit, a text field editor, with a button that raises click.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ClickListener;

public class TextEdit extends FieldEdit {

    private final List<ClickListener> buttonClickListeners = new ArrayList<>();

    public void addButtonClickListener(ClickListener listener) {
        buttonClickListeners.add(listener);
    }

    public List<ClickListener> getButtonClickListeners() {
        return buttonClickListeners;
    }
}
