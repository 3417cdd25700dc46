// Stand-in for the host platform: DynamicProperty (a named, typed property of a DynamicObjectType; reads and writes it on a DynamicObject).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty, java.io.Serializable {

    private String _name;
    private Class<?> _propertyType = Object.class;
    private Object _defaultValue;
    private boolean _isReadonly;
    private boolean _hasDefaultValue;
    private LocaleString displayName;
    private IDataEntityType parent;

    public DynamicProperty() {
    }

    public DynamicProperty(String name, Class<?> propertyType, Object defaultValue) {
        this._name = name;
        this._propertyType = propertyType == null ? Object.class : propertyType;
        this._defaultValue = defaultValue;
        this._hasDefaultValue = defaultValue != null;
    }

    @Override
    public String getName() {
        return _name;
    }

    public void setName(String name) {
        this._name = name;
    }

    @Override
    public String getAlias() {
        return _name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(_name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public Class<?> getPropertyType() {
        return _propertyType;
    }

    public void setPropertyType(Class<?> propertyType) {
        this._propertyType = propertyType == null ? Object.class : propertyType;
    }

    public Object getDefaultValue() {
        return _defaultValue;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(_name);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(_name, value);
    }

    @Override
    public Object getValueFast(Object dataEntity) {
        return getValue(dataEntity);
    }

    @Override
    public void setValueFast(Object dataEntity, Object value) {
        setValue(dataEntity, value);
    }

    @Override
    public String toString() {
        return _name;
    }
}
