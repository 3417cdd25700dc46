// Stand-in for the host platform: DynamicObject (a data entity: a property bag keyed by property name, typed by a DynamicObjectType; the pk is "id"; a declared field's value is converted to its type).
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType() : type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        set("id", pk);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The pk ("id"); 0 while unset. */
    @Override
    public Object getPkValue() {
        Object pk = values.get("id");
        return pk == null ? Long.valueOf(0L) : pk;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        name = storedName(name);
        return values.containsKey(name) || type.getProperty(name) != null;
    }

    /**
     * The stored name equal to name ignoring case (the platform's property names ignore case), else
     * the name of the type's property that differs only in case, else name.
     */
    private String storedName(String name) {
        if (name == null || values.containsKey(name)) {
            return name;
        }
        for (String key : values.keySet()) {
            if (key.equalsIgnoreCase(name)) {
                return key;
            }
        }
        IDataEntityProperty property = type.getProperties().get(name);
        return property != null ? property.getName() : name;
    }

    public void beginInit() {
    }

    public void endInit() {
    }

    /** The stored values by property name, in the order they were set (for the stand-in's store). */
    public Map<String, Object> getValues() {
        return values;
    }

    // ---- get

    /**
     * The value of a property. Beside plain names it reads "x_id" as the pk of the object in "x",
     * and a dotted path ("org.id", "entry.amount": the first row) through referenced objects.
     */
    public Object get(String name) {
        name = storedName(name);
        if (values.containsKey(name)) {
            return values.get(name);
        }
        kd.bos.dataentity.metadata.dynamicobject.DynamicProperty property = type.getProperty(name);
        if (property instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) {
            return getDynamicObjectCollection(name);
        }
        Object unset = host.Declarations.unset(this, property);
        if (unset != null) {
            return unset;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof List) {
                head = ((List<?>) head).isEmpty() ? null : ((List<?>) head).get(0);
            }
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            // a reference held by its pk only
            return head != null && name.substring(dot + 1).equals("id") ? head : null;
        }
        if (name.endsWith("_id")) {
            Object ref = values.get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        // A name that is neither stored nor declared, and is not a dotted path or an "x_id" form,
        // ends here as null, whereas the platform's DynamicObject throws when asked for a property
        // its type does not have.
        return null;
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public String getString(String name) {
        return toStr(get(name));
    }

    public String getString(int index) {
        return toStr(get(index));
    }

    public String getString(IDataEntityProperty property) {
        return toStr(get(property));
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public long getLong(int index) {
        return toLong(get(index));
    }

    public long getLong(IDataEntityProperty property) {
        return toLong(get(property));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public int getInt(int index) {
        return (int) toLong(get(index));
    }

    public BigDecimal getBigDecimal(String name) {
        return toBigDecimal(get(name));
    }

    public BigDecimal getBigDecimal(int index) {
        return toBigDecimal(get(index));
    }

    public BigDecimal getBigDecimal(IDataEntityProperty property) {
        return toBigDecimal(get(property));
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public boolean getBoolean(int index) {
        return toBoolean(get(index));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public Date getDate(int index) {
        return (Date) get(index);
    }

    /** The referenced object; null when unset or held by its pk only. */
    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObject getDynamicObject(int index) {
        return (DynamicObject) get(index);
    }

    public DynamicObject getDynamicObject(IDataEntityProperty property) {
        return (DynamicObject) get(property);
    }

    /** The rows of a collection property: created empty on first get and kept. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        name = storedName(name);
        Object value = values.get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type.registerCollectionProperty(name), this);
        if (value instanceof List) {
            for (Object row : (List<?>) value) {
                rows.add((DynamicObject) row);
            }
        }
        values.put(name, rows);
        return rows;
    }

    public DynamicObjectCollection getDynamicObjectCollection(int index) {
        return getDynamicObjectCollection(type.getProperties().get(index).getName());
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty property) {
        return getDynamicObjectCollection(property.getName());
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        LocaleString text = new LocaleString(value == null ? null : value.toString());
        values.put(name, text);
        return text;
    }

    // ---- set

    public void set(String name, Object value) {
        name = storedName(name);
        value = host.Declarations.convert(this, type.getProperty(name), value);
        // A name the type does not declare is registered in the branches below when it is first
        // set, whereas the platform's DynamicObject refuses such a name and throws.
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
            // a new entry keeps the type of its rows, so the fields they hold are the entry's fields
            type.registerCollectionProperty(name, ((DynamicObjectCollection) value).getDynamicObjectType());
        } else if (type.getProperty(name) == null
                || value != null && type.getProperty(name).getPropertyType() == Object.class && !(value instanceof java.util.Collection)) {
            // a property is registered when first set, and again once a value shows its kind
            type.registerSimpleProperty(name, value == null ? Object.class : value.getClass());
        }
        if (value instanceof DynamicObject && name.indexOf('.') < 0) {
            values.remove(name + "_id");
            // a base data property learns the entity of the stored rows it refers to
            Object property = type.getProperty(name);
            if (property instanceof kd.bos.entity.property.BasedataProp
                    && ((kd.bos.entity.property.BasedataProp) property).getBaseEntityId() == null
                    && ((DynamicObject) value).getDynamicObjectType() instanceof kd.bos.entity.MainEntityType) {
                ((kd.bos.entity.property.BasedataProp) property).setBaseEntityId(((DynamicObject) value).getDynamicObjectType().getName());
            }
        }
        if (name.endsWith("_id") && values.get(name.substring(0, name.length() - 3)) instanceof DynamicObject
                && !String.valueOf(((DynamicObject) values.get(name.substring(0, name.length() - 3))).getPkValue()).equals(String.valueOf(value))) {
            // "x_id" names another row than "x" refers to: "x" now refers to that stored row
            String ref = name.substring(0, name.length() - 3);
            String entity = ((DynamicObject) values.get(ref)).getDataEntityType().getName();
            values.put(ref, value == null ? null : host.DataStore.byId(entity, value));
        }
        values.put(name, value);
    }

    public void set(int index, Object value) {
        set(type.getProperties().get(index).getName(), value);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }

    // ---- conversions of stored values

    private static String toStr(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }

    private static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1L : 0L;
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }

    private static BigDecimal toBigDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Long || value instanceof Integer || value instanceof Short) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        String text = value.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    private static boolean toBoolean(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value.toString().trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }
}
