// Stand-in for the host platform: FieldTip, a hint shown at a field.
package kd.bos.form;

/**
 * Plain holder of a field key, tip text and success flag.
 */
public class FieldTip {
    private String fieldKey;
    private String tip;
    private boolean success;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    @Override
    public String toString() {
        return fieldKey + ": " + tip;
    }
}
