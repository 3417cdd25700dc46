// Stand-in for the host platform: MainEntityType (the type of a bill's or base data's main entity, named after the entity).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends EntityType {

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /** The application: the entity name's prefix ("cas" for "cas_paybill"). */
    public String getAppId() {
        String name = getName();
        int cut = name == null ? -1 : name.indexOf('_');
        return cut > 0 ? name.substring(0, cut) : name;
    }

    /** The main organisation field. */
    public String getMainOrg() {
        return "org";
    }

    /** A property of the main entity or of one of its entries. */
    public IDataEntityProperty findProperty(String name) {
        DynamicProperty property = getProperty(name);
        if (property != null) {
            return property;
        }
        return getAllFields().get(name);
    }

    /** This entity and its entries by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        entities.put(getName(), this);
        for (IDataEntityProperty property : getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectType rows = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
                if (rows instanceof EntityType) {
                    entities.put(property.getName(), (EntityType) rows);
                }
            }
        }
        return entities;
    }
}
