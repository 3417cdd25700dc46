// Stand-in for the host platform: Field (a named, typed column of a DataSet).
package kd.bos.algo;

public class Field {

    private final String name;
    private final DataType dataType;
    private final boolean nullable;

    public Field(String name, DataType dataType) {
        this(name, dataType, true);
    }

    public Field(String name, DataType dataType, boolean nullable) {
        this.name = name;
        this.dataType = dataType == null ? DataType.AnyType : dataType;
        this.nullable = nullable;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    public boolean isNullable() {
        return nullable;
    }

    @Override
    public String toString() {
        return name + ":" + dataType;
    }
}
