/*
 * Derives sets of field names from entity metadata. They are an entity's filter fields under an
 * entry prefix, reduced to top-level names; an entity's field keys; and the underscore-containing
 * fields that two entities, or an object and the bank journal entity, share.
 */
package kd.fi.cas.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description: 实体属性类的工具包
 *
 */
public class EntityPropertyHelper {

    /**
     * @Description: 获取表单字段前缀
     */
    @SdkDeprecated
    public static Set<String> getEntryPropertys(String entryName, String entry) {
        Set<String> dateFields = new HashSet<String>();
        MainEntityType transEntityType = EntityMetadataCache.getDataEntityType(entryName);
        List<FilterField> transFields = new EntityTypeUtil().getFilterFields(transEntityType);
        for(FilterField transField : transFields) {
            // A plain text prefix test on the full field name. The field name is cut at its first
            // dot, so "bank.name" contributes "bank", and the set removes repeats.
            if(transField.getFullFieldName().startsWith(entry)) {
                String fieldName = transField.getFieldName();
                dateFields.add(fieldName.contains(".") ? fieldName.substring(0, fieldName.indexOf(".")) : fieldName);
            }
        }
        return dateFields;
    }


    /**
     * 获取分录字段前缀，并加上entry.前缀
     * @Desc
     * @param entryName
     * @param entry
     * @return
     */
    public static Set<String> getFullEntryPropertys(String entryName, String entry) {
        Set<String> dateFields = new HashSet<String>();
        MainEntityType transEntityType = EntityMetadataCache.getDataEntityType(entryName);
        List<FilterField> transFields = new EntityTypeUtil().getFilterFields(transEntityType);
        for(FilterField transField : transFields) {
            if(transField.getFullFieldName().startsWith(entry)) {
                String fieldName = transField.getFieldName();
                String fieldProp = fieldName.contains(".") ? fieldName.substring(0, fieldName.indexOf(".")) : fieldName;
                // The added prefix is always the literal "entry.", whatever the entry argument is.
                dateFields.add("entry."+fieldProp);
            }
        }
        return dateFields;
    }

    /**
     * @Desc 获取单据字段
     */
    @SdkDeprecated
    public static Set<String> getPropertys(String entryName) {
        // Returns the key set of the fields map of the entity's main type.
        return EntityMetadataCache.getDataEntityType(entryName).getFields().keySet();
    }

    /**
     * @param firstEntryName  第一个表单
     * @param secondEntryName 第二个表单
     * @return
     * @Desc 获取两个表单相同字段且字段包含下划线
     */
    public static Set<String> getEntryFieldProp(String firstEntryName, String secondEntryName) {
        // Empty names give null, not an empty set, so callers must check for null.
        if (CasHelper.isEmpty(firstEntryName) || CasHelper.isEmpty(secondEntryName)){
            return null;
        }
        Set<String> props = new HashSet();
        Set<String> firstProps = getPropertys(firstEntryName);
        Set<String> secondProps = getPropertys(secondEntryName);
        // Keeps names that are present in both entities and contain an underscore: with first
        // {a_x, b, c_y} and second {a_x, c_z}, only a_x is kept.
        firstProps.forEach(prop -> {
            if (prop.contains("_") && secondProps.contains(prop)){
                props.add(prop);
            }
        });
        return props;
    }

    /**
     *
     * EntityExt字段
     */
    public static Set<String> setPropsByEntityExt(DynamicObject entryObject) {
        Set<String> fields = new HashSet<String>();
        // Compares the object's own type properties against the fields of cas_bankjournal and
        // keeps shared names that contain an underscore.
        Set<String> firstProps = getPropertys("cas_bankjournal");
        DataEntityPropertyCollection properties = entryObject.getDataEntityType().getProperties();
        properties.forEach(prop -> {
            String name = prop.getName();
            if (name.contains("_") && firstProps.contains(name)) {
                fields.add(name);
            }
        });
        return fields;
    }

}
