// Stand-in for the host platform: Field (a named, typed column of a DataSet).
package kd.bos.algo;

public class Field {

    private final String name;
    private final DataType dataType;

    public Field(String name, DataType dataType) {
        this(name, dataType, true);
    }

    /**
     * The nullable argument is ignored here, while the platform's Field keeps it.
     */
    public Field(String name, DataType dataType, boolean nullable) {
        this.name = name;
        this.dataType = dataType == null ? DataType.AnyType : dataType;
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

    @Override
    public String toString() {
        return name + ":" + dataType;
    }
}
