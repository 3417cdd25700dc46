// Stand-in for the host platform: Html, a control showing html content.
package kd.bos.form.control;

public class Html extends Control {

    private String conent;

    public String getConent() {
        return conent;
    }

    public void setConent(String conent) {
        this.conent = conent;
    }
}
