/*
 * Builds DynamicObjectCollection values for multi-select base data properties, wrapping each given
 * base data object in a new item whose fbasedataid holds the object and fbasedataid_id holds its
 * primary key. The name-based methods look up the collection property in cached entity metadata
 * for the entity's type and then delegate to the overload that takes the property.
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.sdk.annotation.SdkDeprecated;

public class MultiBaseDataHelper {

    /**
     * 构造基础资料多选时存储的动态对象
     *
     * @param entity
     * @param propName 属性名称
     * @param objs 资料的动态对象
     * @return 存储的动态对象
     */
    @SdkDeprecated
    public static DynamicObjectCollection generateMultiPropValue(DynamicObject entity, String propName, DynamicObject... objs) {
        // Metadata is fetched from the cache by the entity's type name; a property that is not a
        // collection property makes the cast throw ClassCastException.
        MainEntityType entityType= EntityMetadataCache.getDataEntityType(entity.getDataEntityType().getName());
        DynamicCollectionProperty multiProp = (DynamicCollectionProperty) entityType.getProperty(propName);
        return generateMultiPropValue(entity, multiProp, objs);
    }

    /**
     * 构造基础资料多选时存储的动态对象
     *
     * @param entity
     * @param multiProp 属性
     * @param objs 资料的动态对象
     * @return 存储的动态对象
     */
    public static DynamicObjectCollection generateMultiPropValue(DynamicObject entity, DynamicCollectionProperty multiProp, DynamicObject... objs){
        // The collection is created with entity as its parent but is not assigned to any property
        // of entity, so the caller must store it.
        DynamicObjectCollection collection = new DynamicObjectCollection(multiProp.getDynamicCollectionItemPropertyType(),entity);
        // An empty objs array gives an empty collection; a null element throws
        // NullPointerException at getPkValue.
        for(DynamicObject obj : objs){
            DynamicObject newObj = new DynamicObject(multiProp.getDynamicCollectionItemPropertyType());
            newObj.set("fbasedataid",obj);
            newObj.set("fbasedataid_id",obj.getPkValue());
            collection.add(newObj);
        }
        return  collection;
    }

    /**
     * 构造分录属性对象，用于构建基础资料多选属性
     *
     * @param mainEntity 主数据动态对象
     * @param entryPropName 分录属性名称
     * @param objs 资料对象
     * @return 可用于构建分录属性的动态集合对象
     */
    public static DynamicObjectCollection generateEntryMultiPropValue(DynamicObject mainEntity, String entryPropName, DynamicObject... objs){
        MainEntityType entityType= EntityMetadataCache.getDataEntityType(mainEntity.getDataEntityType().getName());
        // findProperty is used here where the other name-based overload uses getProperty.
        DynamicCollectionProperty currencyProp = (DynamicCollectionProperty) entityType.findProperty(entryPropName);
        return generateMultiPropValue(mainEntity, currencyProp, objs);
    }

}
