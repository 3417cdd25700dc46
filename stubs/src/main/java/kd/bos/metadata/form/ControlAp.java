// Stand-in for the host platform: ControlAp, the metadata of a control on a form, known by its key.
package kd.bos.metadata.form;

public class ControlAp<T> {

    private String id;
    private String key;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** The control's client metadata: a map with its id and key. */
    public java.util.Map<String, Object> createControl() {
        java.util.Map<String, Object> control = new java.util.HashMap<>();
        control.put("id", id);
        control.put("key", key);
        return control;
    }
}
