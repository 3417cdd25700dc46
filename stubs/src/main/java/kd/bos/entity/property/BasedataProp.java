// Stand-in for the host platform: BasedataProp (a reference to a base data row of the entity it names).
package kd.bos.entity.property;

import host.DataStore;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BasedataProp extends FieldProp {

    private String baseEntityId;

    public BasedataProp() {
    }

    public BasedataProp(String name, String baseEntityId) {
        setName(name);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The type of the referenced rows. */
    public DynamicObjectType getComplexType() {
        return baseEntityId == null ? new DynamicObjectType(getName()) : DataStore.type(baseEntityId);
    }
}
