// Stand-in for the host platform: RowMeta (the columns of a DataSet; names are matched ignoring case).
package kd.bos.algo;

public class RowMeta {

    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public RowMeta(String[] names, DataType[] dataTypes) {
        this.fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], dataTypes[i]);
        }
    }

    public Field[] getFields() {
        return fields;
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int index) {
        return fields[index];
    }

    public Field getField(String name) {
        int index = getFieldIndex(name, false);
        return index < 0 ? null : fields[index];
    }

    public String getFieldName(int index) {
        return fields[index].getName();
    }

    public DataType getDataType(int index) {
        return fields[index].getDataType();
    }

    /** The index of a column; an unknown name throws. */
    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    public int getFieldIndex(String name, boolean failIfMissing) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        if (failIfMissing) {
            throw new IllegalArgumentException("no field " + name + " in " + java.util.Arrays.toString(getFieldNames()));
        }
        return -1;
    }
}
