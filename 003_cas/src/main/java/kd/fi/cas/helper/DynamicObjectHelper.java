/*
 * Reads and writes DynamicObject fields in ways that accept either a primary key or a loaded
 * object, and resolves dotted paths across referenced objects. getValue walks a path one segment
 * at a time. When the object's type lacks a field it loads that field from the database, then
 * recurses into the referenced object, and getSubfix strips the leading segment at each step.
 * Other helpers read default values and maximum lengths from entity metadata.
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.TextProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.EntityMetadataUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 1.动态对象依赖属性加载解析工具类
 * */
public class DynamicObjectHelper {
    /**
     *
     * @Desc	获取基础资料动态对象属性值编码值 - 仅支持动态对象已加载number字段时使用
     * @param basedata
     * @return
     */
    public static String getBasedataNumber(DynamicObject basedata) {
        if(basedata == null){
            return null;
        }
        // The cast requires a basedata object, and the number field's name is taken from that
        // type.
        BasedataEntityType dataEntityType = (BasedataEntityType) basedata.getDataEntityType();
        String numberProperty = dataEntityType.getNumberProperty();
        return basedata.getString(numberProperty);
    }
    /**
     * @Desc	DynamicObject类型字段设值的场景使用，兼容获取pk和动态对象
     * @param obj
     * @param prop
     * @param value
     */
    @SdkDeprecated
    public static void setValue(DynamicObject obj, String prop, Object value) {
        // A DynamicObject value is stored as its primary key; any other value is stored as given.
        if(value instanceof DynamicObject) {
            obj.set(prop, ((DynamicObject)value).getPkValue());
        }else {
            obj.set(prop, value);
        }
    }

    /**
     * 
     * @Desc	包装成动态对象
     * @param entityKey
     * @param id
     * @return
     */
    public static DynamicObject wapDynamic(String entityKey, Object id) {
        if(id instanceof DynamicObject) {
            return (DynamicObject) id;
        }
        // Creates a blank object of entityKey that holds only the given id.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityKey);
        dynamicObject.set("id", id);
        return dynamicObject;
    }
    /**
     * @deprecated
     * 
     * @Desc	DynamicObject类型字段取值场景兼容获取pk和动态属性时使用
     * @param obj
     * @param prop
     * @return	
     */
    @SdkDeprecated
    public static Long getPk(DynamicObject obj, String prop) {
        Object value = obj.get(prop);
        if(value instanceof DynamicObject) {
            // Both branches cast to Long, so a primary key or stored value of another type fails
            // with ClassCastException.
            return (Long)((DynamicObject)value).getPkValue();
        }
        return (Long)value;
    }
    /**
     * 
     * @deprecated
     * @Desc	DynamicObject类型字段设值场景使用,字段为空时才设值
     * @param obj	
     * @param prop	字段名称	
     * @param value	需要设值的值
     */

    @SdkDeprecated
    public static void setValueIfAbsent(DynamicObject obj, String prop, Object value) {
        // The write happens only when CasHelper.isEmpty judges the current value empty, and it
        // then goes through setValue.
        if(CasHelper.isEmpty(obj.get(prop))) {
            setValue(obj, prop, value);
        }
    }
    /**
     * 
     * @Desc	DynamicObject类型字段,通过ID方式设值
     * @param obj
     * @param prop
     * @param value
     */
    public static void setValueId(DynamicObject obj, String prop, Object value) {
        if(value instanceof DynamicObject) {
            // Writes the id column directly: prop "currency" sets "currency_id".
            obj.set(prop + "_id", ((DynamicObject)value).getPkValue());
        }else {
            obj.set(prop + "_id", value);
        }
    }

    /**
     *
     * @Desc	DynamicObject类型字段通过ID方式设值，但需求更新对应字段时，判断字段为空才更新
     * @param obj	动态对象
     * @param prop	字段名称
     * @param value 需要设值字段
     */
    public static void setValueIdIfAbsent(DynamicObject obj, String prop, Object value) {
        // Emptiness is checked on prop itself, while the write goes to prop plus "_id".
        if(CasHelper.isEmpty(obj.get(prop))) {
            if(value instanceof DynamicObject) {
                obj.set(prop + "_id", ((DynamicObject)value).getPkValue());
            }else {
                obj.set(prop + "_id", value);
            }
        }
    }

    /**
     * 
     * @Desc	判断动态对象字段是否为空
     * @param obj
     * @param prop
     * @return
     */
    public static boolean isEmpty(DynamicObject obj, String prop) {
        return CasHelper.isEmpty(obj.get(prop));
    }


    /**
     *
     * @Desc	获取动态对象字段值，支持以.分隔的多级属性
     * 不建议使用于实体包含较多字段的情况，字段存在当前对象上直接用get获取
     * @param obj
     * @param fieldName
     * @return
     */
    public static Object getValue(DynamicObject obj, String fieldName) {
        if(obj == null) {
            return null;
        }
        // Parses the path, dropping the first segment for an entry row whose first segment equals
        // the entry's own name. On entry type "entry", the path "entry.currency.name" gives real
        // field currency, path "currency.name" and three segments, so the lookup recurses. On any
        // object, "org.name" gives real field org and also recurses.
        boolean isEntryProp = (obj.getDataEntityType() instanceof EntryType);
        boolean isContainsSubAttribute = false;
        String[] segmentedFields = fieldName.split("[.]");
        String realFieldName = segmentedFields[0]; //真实属性名
        if(isEntryProp && segmentedFields[0].equalsIgnoreCase(obj.getDataEntityType().getName())){
            realFieldName = segmentedFields[1];
            fieldName = getSubfix(fieldName);
            if(segmentedFields.length>2){
                isContainsSubAttribute = true;
            }
        }else if(segmentedFields.length > 1){
            isContainsSubAttribute = true;
        }
        // When the type lacks the field, obj is replaced by a fresh load of the same id with only
        // that field selected.
        if(!EntityMetadataUtils.containsProperty(obj.getDataEntityType(),realFieldName)) {
            obj = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), obj.getDataEntityType().getName(), realFieldName);
        }

        Object temValue = obj.get(realFieldName);
        if(isContainsSubAttribute){
            // Recurses with the first segment removed, so "currency.name" becomes "name". A null
            // referenced object ends the recursion with null through the null check at the top.
            return getValue((DynamicObject) temValue, getSubfix(fieldName));

        }else{
            // 若为多语文本则返回实际值
            if(temValue instanceof ILocaleString) {
                return ((ILocaleString)temValue).getLocaleValue();
            }
            return temValue;
        }

    }


    /**
     * Returns the text after the first dot. With no dot, or a dot at position 0, it returns the
     * whole string: "a.b.c" gives "b.c" and "abc" gives "abc".
     */
    private static  String getSubfix(String fieldName) {
        int index = fieldName.indexOf('.');
        int i;
        if(index > 0) {
            i = index + 1;
        }else {
            i = 0;
        }
        index = i;
        return fieldName.substring(index);
    }


    /**
     *
     * @Desc	文本字符串切割最大长度处理
     * @deprecated
     * @param obj
     * @param prop
     */
    @SdkDeprecated
    public static void subStringPropMaxLenth(DynamicObject obj, String prop) {
        String value = obj.getString(prop);
        // The property must be a TextProp. The value is cut to its maximum length and written back
        // only when it is longer; null is left alone.
        TextProp property = (TextProp)obj.getDataEntityType().getProperties().get(prop);
        int maxLenth = property.getMaxLenth();
        if (value != null && value.length() > maxLenth) {
            value = value.substring(0, maxLenth);
            obj.set(prop, value);
        }
    }
    /**
     * @Desc	获取字段的默认值
     * @param number	表单标识
     * @param propertyName	字段名称
     * @return	属性默认值
     */
    public static Object getMetaPropDefaultValue(String number, String propertyName) {
        // Null comes back when EmptyUtil judges the entity or the property empty, as well as when
        // the property has no default.
        Object defaultValue = null;
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(number);// 表单元数据
        if (EmptyUtil.isNoEmpty(dataEntityType)) {
            DynamicProperty property = dataEntityType.getProperty(propertyName);
            if (EmptyUtil.isNoEmpty(property)) {
                defaultValue = property.getDefaultValue();
            }
        }
        return defaultValue;
    }

    /**
     * @Desc 属性最大长度校验
     */
    public static boolean checkPropLenth(DynamicObject obj, String prop) {
        String value = obj.getString(prop);
        TextProp property = (TextProp)obj.getDataEntityType().getProperties().get(prop);
        int maxLenth = property.getMaxLenth();
        // Null values and values within the maximum length pass; only a longer value returns
        // false.
        if (value != null && value.length() > maxLenth) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }
}
