// Stand-in for the host platform: Control, a control of a form, known by its key.
package kd.bos.form.control;

public class Control {

    protected String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
