// Stand-in for the host platform: EntityType (the type of an entity or entry of a form's metadata).
package kd.bos.entity;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.TextProp;

/**
 * Makes each collection property an entry property, with a new entry type when no row type is
 * given, and picks a simple property's field kind from its value class, else a plain field.
 */
public class EntityType extends DynamicObjectType {

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    /** A collection of an entity is an entry. */
    @Override
    protected DynamicCollectionProperty createCollectionProperty(String name) {
        return new EntryProp(name, new EntryType(name));
    }

    @Override
    protected DynamicCollectionProperty createCollectionProperty(String name, DynamicObjectType rowType) {
        return new EntryProp(name, rowType);
    }

    /** The field kind that holds values of this class. */
    @Override
    protected DynamicSimpleProperty createSimpleProperty(String name, Class<?> valueType) {
        FieldProp field;
        if (valueType == null || valueType == Object.class || String.class.isAssignableFrom(valueType)
                || ILocaleString.class.isAssignableFrom(valueType)) {
            field = new TextProp(name);
        } else if (BigDecimal.class.isAssignableFrom(valueType)) {
            field = new DecimalProp(name);
        } else if (Date.class.isAssignableFrom(valueType)) {
            field = new DateTimeProp(name);
        } else if (kd.bos.dataentity.entity.DynamicObject.class.isAssignableFrom(valueType)) {
            field = new kd.bos.entity.property.BasedataProp(name, null);
        } else if (Boolean.class == valueType) {
            field = new BooleanProp(name);
        } else if (Long.class == valueType || Integer.class == valueType) {
            field = new BigIntProp(name);
        } else {
            field = new FieldProp(name);
        }
        field.setPropertyType(valueType);
        return field;
    }
}
