// Stand-in for the host platform: DataEntitySerializerOption, what a serialized data entity includes.
package kd.bos.dataentity.serialization;

/**
 * DataEntitySerializer ignores the option in this stub, so these flags change nothing in what it
 * writes.
 */
public class DataEntitySerializerOption {

    private boolean includeComplexProperty = true;
    private boolean includeCollectionProperty = true;
    private boolean includeType = true;
    private boolean includeDataEntityState;

    public boolean isIncludeComplexProperty() {
        return includeComplexProperty;
    }

    public void setIncludeComplexProperty(boolean includeComplexProperty) {
        this.includeComplexProperty = includeComplexProperty;
    }

    public boolean isIncludeCollectionProperty() {
        return includeCollectionProperty;
    }

    public void setIncludeCollectionProperty(boolean includeCollectionProperty) {
        this.includeCollectionProperty = includeCollectionProperty;
    }

    public void setIncludeType(boolean includeType) {
        this.includeType = includeType;
    }

    public void setIncludeDataEntityState(boolean includeDataEntityState) {
        this.includeDataEntityState = includeDataEntityState;
    }
}
