// Stand-in for the host platform: IDataEntityProperty (a property of a data entity type).
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    String getAlias();

    LocaleString getDisplayName();

    Class<?> getPropertyType();

    IDataEntityType getParent();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    Object getValueFast(Object dataEntity);

    void setValueFast(Object dataEntity, Object value);
}
