// Stand-in for the host platform: DynamicCollectionProperty (a property holding rows: entry entities, multi-select base data).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicCollectionProperty extends DynamicProperty {

    /** The type of the rows. */
    public DynamicObjectType _collectionItemPropertyType;

    public DynamicCollectionProperty() {
    }

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        super(name, DynamicObjectCollection.class, null);
        this._collectionItemPropertyType = itemType != null ? itemType : new DynamicObjectType(name);
    }

    /** The type of the rows. */
    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        if (_collectionItemPropertyType == null) {
            _collectionItemPropertyType = new DynamicObjectType(getName());
        }
        return _collectionItemPropertyType;
    }
}
