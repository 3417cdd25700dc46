/*
 * Looks up field metadata on entity types and decides whether a field name belongs to the header
 * or to the entry. Most lookups go through getEntryProp, which picks the first entry property that
 * is not a link entry, so getProperty and isEntryField only ever consider that one entry. Field
 * names may carry a dotted prefix, and only the part before the first dot is compared with the
 * entry name or the header properties. Entity types are either passed in or loaded by key through
 * MetadataServiceHelper.
 */
package kd.fi.cas.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 实体元数据相关工具接口
 *
 */
public class EntityMetadataUtils {

    /**
     * 根据实体元数据ID获取指定字段属性
     *
     * @param entityKey
     * @param key
     */
    public static DynamicProperty getProperty(String entityKey, String key) {
        // Loads the main entity type by key and reuses the type-based lookup, so the same
        // header-then-entry search and the same exception apply.
        MainEntityType dt = MetadataServiceHelper.getDataEntityType(entityKey);
        return getProperty(dt, key);
    }

    /**
     * 根据实体元数据和字段名获取对应的属性信息
     *
     * <pre>
     * 属性在表头和明细中都不存在时抛出异常
     * </pre>
     *
     * @param key
     *            字段名
     */
    @SdkDeprecated
    public static DynamicProperty getProperty(MainEntityType dt, String key) {
        // Header properties win: the entry is searched only when the header has no property with
        // this key, so a name present in both resolves to the header one.
        DynamicProperty property = dt.getProperty(key);
        if (property == null) {
            // 尝试获取字段是存在于明细中
            EntryProp entryProp = EntityMetadataUtils.getEntryProp(dt);
            if (entryProp != null) {
                // Only the first non-link entry's row type is searched; fields of any other entry
                // are not found here.
                property = entryProp._collectionItemPropertyType.getProperty(key);
            }
            if (property == null) {
                ErrorCode errCode = new ErrorCode("NoSuchProperty",
                        ResManager.loadKDString("“%1$s”中不存在名为“%2$s”的属性。", "EntityMetadataUtils_0", "fi-cas-common", new Object[0]));
                // Thrown when neither the header nor that entry has the key; the message takes the
                // entity name and the key as its two arguments.
                throw new KDException(errCode, new Object[] {dt.getName(), key});
            }
        }
        return property;
    }

    /**
     * 判断实体元数据中是否包含了指定字段
     * 
     * @param dataEntityType
     *            实体元数据
     * @param fieldName
     *            字段名
     * @return true/false
     */
    public static boolean containsProperty(IDataEntityType dataEntityType, String fieldName) {
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        // Names are compared ignoring case, over the top-level properties only, so entry row
        // fields are never matched; e.g. "BillNo" matches a property named "billno".
        for (IDataEntityProperty p : properties) {
            if (p.getName().equalsIgnoreCase(fieldName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 检查字段中是否存在明细字段
     *
     * @param fields
     * @return
     */
    public static boolean containsEntryField(Collection<String> fields, MainEntityType dataEntityType) {
        // Stops at the first entry field found; an empty collection yields false.
        for (String field : fields) {
            if (isEntryField(dataEntityType, field)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断当前字段是否属于明细<br/>
     * 支持多层嵌套属性判断，如费用承担信息.实际费用承担列表.预算组织
     * 
     * @param dt
     *            实体元数据
     * @param propName
     *            属性名称
     * @return true/false
     */
    public static boolean isEntryField(MainEntityType dt, String propName) {
        EntryProp entryProp = EntityMetadataUtils.getEntryProp(dt);
        // Without an entry, every name counts as a header field.
        if (entryProp == null) {
            return false;
        }

        // 根据点分隔符获取前缀字段名
        String profix = getPrefix(propName);
        // 前缀字段与明细字段相等时，直接返回true
        if (entryProp.getName().equalsIgnoreCase(profix)) {
            return true;
        }

        // Examples: "entryentity.amount" already returned true at the name check above when the
        // entry is named "entryentity"; "billno" returns false when the header has it; an unknown
        // "amount" returns true because it is assumed to live in the entry.
        DynamicProperty property = dt.getProperty(profix);
        // 找不到字段属性，则判定为明细字段
        return (property == null);
    }

    /**
     * 按照点分隔符解析字段名，获前缀
     * 
     * @param text
     *            字段名
     * @return
     */
    private static String getPrefix(String text) {
        // Only the first dot counts: "a.b.c" gives "a". A name without a dot, or one starting with
        // a dot (index 0 fails the > 0 test), is returned whole.
        int index = text.indexOf('.');
        index = index > 0 ? index : text.length();
        return text.substring(0, index);
    }

    /**
     * 按照支持嵌套的方式将单据实体元数据属性名提取至List中
     * 
     * @param bill
     * @return
     */
    public static List<String> getProperties(DynamicObject bill) {
        List<String> props = new ArrayList<String>();
        DataEntityPropertyCollection properties = bill.getDataEntityType().getProperties();
        // Entry row fields are added under their plain names, ahead of the entry's own name, so
        // callers can match fields written without the entry prefix; duplicate names are not
        // removed.
        for (IDataEntityProperty prop : properties) {
            if (prop instanceof EntryProp) {
                DataEntityPropertyCollection entryProperties = ((EntryProp)prop)._collectionItemPropertyType
                        .getProperties();
                for (IDataEntityProperty eProp : entryProperties) {
                    // 添加分录字段，兼容不使用多层嵌套名称的字段
                    props.add(eProp.getName());
                }
            }
            props.add(prop.getName());
        }
        return props;
    }

    /**
     * 获取实体中的明细属性
     * 
     * @param dataType
     * @return
     */
    public static EntryProp getEntryProp(IDataEntityType dataType) {
        DataEntityPropertyCollection properties = dataType.getProperties();
        for (IDataEntityProperty pro : properties) {
            // Link entries are skipped; the first remaining entry in property order is returned,
            // or null when there is none.
            if (pro instanceof EntryProp && !(pro instanceof LinkEntryProp)) {
                return (EntryProp)pro;
            }
        }
        return null;
    }

    /**
     * 获取实体属性值（支持属性点分隔符）
     * 
     * @param fieldName
     * @param obj
     */
    public static Object getValue(String fieldName, DynamicObject obj) {
        // The argument order is swapped when delegating: the helper takes the object first and the
        // field name second.
        return DynamicObjectHelper.getValue(obj, fieldName);
    }

    /**
     * 获取实体中的主业务组织属性
     *
     * @param entityKey
     *            实体元数据ID
     * @return 主业务组织属性，不存在时返回null
     */
    public static IDataEntityProperty getMainOrgProp(String entityKey) {
        // Returns the first MainOrgProp among the top-level properties, or null when the entity
        // has none.
        MainEntityType dt = MetadataServiceHelper.getDataEntityType(entityKey);
        DataEntityPropertyCollection properties = dt.getProperties();
        for (IDataEntityProperty prop : properties) {
            if (prop instanceof MainOrgProp) {
                return prop;
            }
        }
        return null;
    }

}
