// Stand-in for the host platform: DynamicObjectType (the type of a DynamicObject: entity name and properties; a property is declared for its entity or registered when first set).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, java.io.Serializable {

    private String name;
    private LocaleString displayName;
    private String dbRouteKey;
    private String alias;
    private IDataEntityType parent;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The table name: the declared one, else the entity name. */
    public String getAlias() {
        return alias != null ? alias : name;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DataEntityPropertyCollection getJsonSerializerProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    /** The pk property "id". */
    public DynamicProperty getPrimaryKey() {
        DynamicProperty pk = getProperty("id");
        return pk != null ? pk : registerProperty("id", Long.class, 0L, false);
    }

    /** The fields of this type and of its entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty property : properties) {
            if (property instanceof DynamicCollectionProperty) {
                fields.putAll(((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType().getAllFields());
            } else {
                fields.put(property.getName(), property);
            }
        }
        return fields;
    }

    /**
     * The readonly flag is ignored in this stub; the platform marks the property read-only.
     */
    public DynamicSimpleProperty registerProperty(String name, Class<?> propertyType, Object defaultValue, boolean readonly) {
        return registerSimpleProperty(new DynamicSimpleProperty(name, propertyType, defaultValue));
    }

    public DynamicSimpleProperty registerSimpleProperty(DynamicSimpleProperty property) {
        addProperty(property);
        return property;
    }

    public DynamicCollectionProperty registerCollectionProperty(DynamicCollectionProperty property) {
        addProperty(property);
        property.getDynamicCollectionItemPropertyType().setParent(this);
        return property;
    }

    /** The row type of collection property {@code name}, registering the property when new. */
    public synchronized DynamicObjectType registerCollectionProperty(String name) {
        DynamicProperty property = getProperty(name);
        if (!(property instanceof DynamicCollectionProperty)) {
            properties.remove(property);
            property = registerCollectionProperty(createCollectionProperty(name));
        }
        return ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
    }

    /** The row type of collection property {@code name}: a new property keeps the row type of the rows set on it. */
    public synchronized DynamicObjectType registerCollectionProperty(String name, DynamicObjectType rowType) {
        DynamicProperty property = getProperty(name);
        if (property instanceof DynamicCollectionProperty || rowType == null) {
            return registerCollectionProperty(name);
        }
        properties.remove(property);
        addProperty(createCollectionProperty(name, rowType));
        if (rowType.getParent() == null) {
            rowType.setParent(this);
        }
        return rowType;
    }

    /** The property for a new collection whose rows are of the given type (overridden by form entity types to give entries). */
    protected DynamicCollectionProperty createCollectionProperty(String name, DynamicObjectType rowType) {
        return new DynamicCollectionProperty(name, rowType);
    }

    /** Registers the property that a value of this class is first set under. */
    public DynamicSimpleProperty registerSimpleProperty(String name, Class<?> valueType) {
        if ("fbasedataid".equals(name)) {
            // a multi-select base data row: its pk first, its base data at the platform's place (index 1)
            getPrimaryKey();
        }
        return registerSimpleProperty(createSimpleProperty(name, valueType));
    }

    /** The property for values of a class (overridden by form entity types to give their field kinds). */
    protected DynamicSimpleProperty createSimpleProperty(String name, Class<?> valueType) {
        return new DynamicSimpleProperty(name, valueType, null);
    }

    /** The property for a new collection (overridden by form entity types to give entries). */
    protected DynamicCollectionProperty createCollectionProperty(String name) {
        return new DynamicCollectionProperty(name, new DynamicObjectType(name));
    }

    /** The fields of this type, by name (entries left out). */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty property : properties) {
            if (!(property instanceof DynamicCollectionProperty)) {
                fields.put(property.getName(), property);
            }
        }
        return fields;
    }

    public synchronized void addProperty(DynamicProperty property) {
        properties.remove(properties.get(property.getName()));
        property.setParent(this);
        properties.add(property);
    }

    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
