// Stand-in for the host platform: Label, a text control; keeps the text shown.
package kd.bos.form.control;

import kd.bos.entity.Tips;
import java.util.List;
import java.util.ArrayList;

public class Label extends Control {

    private String text;

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    private final List<Tips> tips = new ArrayList<>();

    public void addTips(Tips tip) {
        tips.add(tip);
    }

    public List<Tips> getTips() {
        return tips;
    }
}
