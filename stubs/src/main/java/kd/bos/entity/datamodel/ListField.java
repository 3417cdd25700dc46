// Stand-in for the host platform: ListField, a field shown as a column of a list.
package kd.bos.entity.datamodel;

public class ListField {
    private String fieldName;

    public ListField() {
    }

    public ListField(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
