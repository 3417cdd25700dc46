// Stand-in for the host platform: DataEntityBase (base class of data entities: primary key and state).
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

public abstract class DataEntityBase implements java.io.Serializable {

    private final DataEntityState dataEntityState = new DataEntityState();

    public abstract Object getPkValue();

    public abstract IDataEntityType getDataEntityType();

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }
}
