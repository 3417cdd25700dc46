// Stand-in for the host platform: DataRowSet, one row of print data: fields by key.
package kd.bos.print.core.data;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.print.core.data.field.CollectionField;
import kd.bos.print.core.data.field.Field;

public class DataRowSet {
    private final Map<String, Field> fields = new LinkedHashMap<>();

    public void put(String key, Field field) {
        fields.put(key, field);
    }

    public void add(String key, Field field) {
        put(key, field);
    }

    public Field getField(String key) {
        return fields.get(key);
    }

    public CollectionField getCollectionField(String key) {
        return (CollectionField) fields.get(key);
    }

    public boolean containerKey(String key) {
        return fields.containsKey(key);
    }

    public Map<String, Field> getFields() {
        return fields;
    }

    @Override
    public String toString() {
        return fields.toString();
    }
}
