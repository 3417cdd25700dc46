/*
 * Reads raw imported values for import plugins. It resolves base-data references, given as JSON
 * objects carrying a number and/or name, into loaded DynamicObjects, and converts values to
 * BigDecimal. Static helpers turn unique-field values into field/value pairs typed to their
 * property. The instance methods work on one record map and the entity key it belongs to.
 * loadBasedata uses entity metadata to tell header fields from entry fields, picks the base-data
 * entity, filters on number and/or name and loads the match from cache. Lookup and number-format
 * failures surface as KDBizException with localized messages.
 */
package kd.fi.cas.formplugin.importplugin.importservice;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.Pair;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EntityMetadataUtils;
import kd.sdk.annotation.SdkDeprecated;

public class ImportHelper {
    /**
     * One imported record; entry rows are expected as a JSONArray stored under the entry
     * property's name.
     */
    private Map<String, Object> importData;
    private String entityKey;

    public ImportHelper(String entityKey, Map<String, Object> importData) {
        this.importData = importData;
        this.entityKey = entityKey;
    }

    /**
     * 导入数据时使用，如果单据体定义了基础资料属性，并且基础资料导入设置的是编码，导入后的数据就是JSONObject，这个方法就是取出这个JSONObject对象
     */
    public DynamicObject loadBasedata(String key) {
        // Row index 0 is used for header fields, where it is ignored because only entry fields
        // read a row.
        return loadBasedata(key, 0);
    }

    /**
     * 导入数据时使用，如果单据分录定义了基础资料属性，并且基础资料导入设置的是编码，导入后的数据就是JSONObject，这个方法就是取出这个JSONObject对象
     */
    @SdkDeprecated
    public DynamicObject loadBasedata(String key, int rowIndex) {
        return loadBasedata(key, rowIndex, null);
    }

    /**
     * 导入数据时使用，如果单据分录定义了基础资料属性，并且基础资料导入设置的是编码，导入后的数据就是JSONObject，这个方法就是取出这个JSONObject对象
     *
     * @param selectors 查询出的字段，null则只查id、name、number
     */
    public DynamicObject loadBasedata(String key, int rowIndex, String selectors) {
        // The property must be a BasedataProp (ItemClassProp included), otherwise the cast throws
        // ClassCastException.
        BasedataProp property = (BasedataProp) EntityMetadataUtils.getProperty(entityKey, key);
        String basedataEntityKey = property.getBaseEntityId();
        JSONObject row = null;
        // The header value is read first and replaced by the row's value when the key is an entry
        // field.
        JSONObject basedataJsonInfo = (JSONObject) importData.get(key);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityKey);
        if (EntityMetadataUtils.isEntryField(dataEntityType, key)) {
            //如果基础资料属性字段是单据分录字段
            EntryProp entryProp = EntityMetadataUtils.getEntryProp(dataEntityType);
            JSONArray entryData = (JSONArray) importData.get(entryProp.getName());
            // rowIndex must lie inside the entry array, otherwise get throws; a missing entry
            // array gives a NullPointerException.
            row = (JSONObject) entryData.get(rowIndex);
            basedataJsonInfo = (JSONObject) row.get(key);
        }

        // For an accounting-item property, the base-data entity comes from the value of its type
        // field: first the header value, then the row's value if the type field is in the entry
        // and a row was read.
        if (property instanceof ItemClassProp) {
            //如果是核算项目，需要使用核算项目类型字段来判断
            String typePropName = ((ItemClassProp) property).getTypePropName();
            DynamicProperty typeProperty = EntityMetadataUtils.getProperty(entityKey, typePropName);

            basedataEntityKey = (String) importData.get(typeProperty.getName());
            if (EntityMetadataUtils.isEntryField(dataEntityType, typePropName) && row != null) {
                basedataEntityKey = (String) row.get(typeProperty.getName());
            }


        }

        // Nothing imported means null is returned with no lookup and no error.
        if (basedataJsonInfo == null) {
            return null;
        }
        String number = null;
        String name = null;
        BasedataEntityType basedataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(basedataEntityKey);
        String nameProperty = basedataEntityType.getNameProperty();
        String numberProperty = basedataEntityType.getNumberProperty();
        //selectors为空时默认取id、名称、编码
        if (selectors == null) {
            // Defaults to "id," plus the entity's own name and number property names, as reported
            // by its metadata.
            selectors = String.join(",", "id", nameProperty, numberProperty);
        }
        //银行账户导入时编码字段为bankaccountnumber
        String numberStr = "number";
        if ("bd_accountbanks".equals(basedataEntityKey)) {
           // Only the JSON key changes; the query below still filters on the entity's number
           // property.
           numberStr = "bankaccountnumber";
        }
        // Branches test key presence only. {"number":"A1"} yields a number-only filter, while
        // {"number":null,"name":null} reaches the "both empty" error below.
        if (basedataJsonInfo.containsKey(numberStr) && basedataJsonInfo.containsKey("name")) {
            number = basedataJsonInfo.getString(numberStr);
            name = basedataJsonInfo.getString("name");
        } else if (basedataJsonInfo.containsKey(numberStr)) {
            number = basedataJsonInfo.getString(numberStr);
        } else if (basedataJsonInfo.containsKey("name")) {
            name = basedataJsonInfo.getString("name");
        } else {
            String displayName = basedataEntityType.getDisplayName().getLocaleValue();
            throw new RuntimeException(String.format(ResManager.loadKDString("导入的基础资料“%s”信息中没有包含需要的属性：名称、编码。", "ImportHelper_0", "fi-cas-formplugin"), displayName));
        }
        QFilter filter = null;
        if (number != null && name != null) {
            filter = new QFilter(numberProperty, "=", number).and(new QFilter(nameProperty, "=", name));
        } else if (number != null) {
            filter = new QFilter(numberProperty, "=", number);
        } else if (name != null) {
            filter = new QFilter(nameProperty, "=", name);
        } else {
            throw new RuntimeException(ResManager.loadKDString("导入的基础资料名称属性和编码属性都为空。", "ImportHelper_1", "fi-cas-formplugin"));
        }
        DynamicObject basedata = BusinessDataServiceHelper.loadSingleFromCache(basedataEntityKey, selectors, new QFilter[]{filter});
        // The message is chosen by which of number and name were given; rowIndex 0 gets the form
        // without a row prefix, the same as a header field.
        if (basedata == null) {
            String displayName = basedataEntityType.getDisplayName().getLocaleValue();
            if (name != null && number != null) {
                if (rowIndex == 0) {
                    addErrMessage(String.format(ResManager.loadKDString("系统不存在编码为“%1$s”且名称为“%2$s”的%3$s。", "ImportHelper_2", "fi-cas-formplugin"), number, name, displayName));
                } else {
                    addErrMessage(String.format(ResManager.loadKDString("第%1$s行分录，系统不存在编码为“%2$s”且名称为“%3$s”的%4$s。", "ImportHelper_3", "fi-cas-formplugin"), rowIndex, number, name, displayName));
                }
            } else if (number != null) {
                if (rowIndex == 0) {
                    addErrMessage(String.format(ResManager.loadKDString("系统不存在编码为“%1$s”的%2$s。", "ImportHelper_4", "fi-cas-formplugin"), number, displayName));
                } else {
                    addErrMessage(String.format(ResManager.loadKDString("第%1$s行分录，系统不存在编码为“%2$s”的%3$s。", "ImportHelper_5", "fi-cas-formplugin"), rowIndex, number, displayName));
                }
            } else {
                if (rowIndex == 0) {
                    addErrMessage(String.format(ResManager.loadKDString("系统不存在名称为“%1$s”的%2$s。", "ImportHelper_6", "fi-cas-formplugin"), name, displayName));
                } else {
                    addErrMessage(String.format(ResManager.loadKDString("第%1$s行分录，系统不存在名称为“%2$s”的%3$s。", "ImportHelper_7", "fi-cas-formplugin"), rowIndex, name, displayName));
                }
            }
        }
        // Reached only on a match, because addErrMessage always throws.
        return basedata;
    }

    /**
     * Throws a KDBizException with the message and never returns normally.
     */
    private void addErrMessage(String message) {
        throw new KDBizException(message);
    }

    /**
     * 取导入值并转换为BigDecimal
     */
    public BigDecimal getBigDecimal(String key) {
        // Reads a header-level key only; entry rows are not consulted.
        Object value = importData.get(key);
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        } else if (value != null) {
            try {
                // Other values go through Double parsing, so "12.50" becomes 12.5 and Integer 3
                // becomes 3.0; text like "abc" ends in a KDBizException carrying the parse
                // message.
                return BigDecimal.valueOf(Double.parseDouble(value.toString()));
            } catch (NumberFormatException nfe) {
                addErrMessage(nfe.getMessage());
                return null;
            }
        }

        return null;
    }

    /**
     * 获取唯一字段属性真实的值
     *
     * @param uniqueField   唯一字段属性名
     * @param propertyType  属性真实值的类型
     * @param val 唯一字段属性值
     */
    public static Pair<String, Object> getUniFieldRealTypeVal(String uniqueField, Class<?> propertyType, Object val) {
        // A JSONObject value, as produced by base-data import, becomes a "field.importprop" pair;
        // anything else is converted to propertyType under the plain field name.
        Pair<String, Object> fieldVal;
        if (val instanceof JSONObject) {
            fieldVal = getJSONImportVal((JSONObject) val, uniqueField);
        } else {
            Object realTypeVal = getRealTypeVal(propertyType, val);
            fieldVal = new Pair<String, Object>(uniqueField, realTypeVal);
        }
        return fieldVal;
    }

    /**
     * Same pairing as getUniFieldRealTypeVal, but a non-JSON value is kept as given, without type
     * conversion.
     */
    public static Pair<String, Object> getUniFieldVal(String uniqueField, Object val) {
        Pair<String, Object> fieldVal;
        if (val instanceof JSONObject) {
            fieldVal = getJSONImportVal((JSONObject) val, uniqueField);
        } else {
            fieldVal = new Pair<String, Object>(uniqueField, val);
        }
        return fieldVal;
    }

    /**
     * 把对应的值转换成真正的类型
     */
    public static Object getRealTypeVal(Class<?> propertyType, Object val) {
        if (propertyType != null && val != null) {
            // Matching uses the case-insensitive simple class name, so both Long and long map to
            // Long; a failed conversion throws uncaught from here.
            String typeName = propertyType.getSimpleName();
            Object newVal;
            if ("Long".equalsIgnoreCase(typeName)) {
                newVal = Long.valueOf(val.toString());
            } else if ("BigDecimal".equalsIgnoreCase(typeName)) {
                newVal = new BigDecimal(val.toString());
            } else if ("Integer".equalsIgnoreCase(typeName)) {
                newVal = Integer.valueOf(val.toString());
            } else if ("Date".equalsIgnoreCase(typeName)) {
                String format;
                int valLen = val.toString().length();
                // The date pattern is chosen by string length: 10 characters uses yyyy-MM-dd, 19
                // uses yyyy-MM-dd HH:mm:ss, and any other length uses FORMAT_YMDHMS_SSS.
                if ("yyyy-MM-dd".length() == valLen) {
                    format = "yyyy-MM-dd";
                } else if ("yyyy-MM-dd HH:mm:ss".length() == valLen) {
                    format = "yyyy-MM-dd HH:mm:ss";
                } else {
                    format = FORMAT_YMDHMS_SSS;
                }
                newVal = DateUtils.stringToDate(val.toString(), format);
            } else {
                // Types other than these four are returned unchanged.
                newVal = val;
            }
            return newVal;
        } else {
            return val;
        }

    }

    private static Pair<String, Object> getJSONImportVal(JSONObject val, String uniqueField) {
        // importprop names the JSON key holding the value, so field "customer" with
        // {"importprop":"number","number":"X"} gives ("customer.number", "X").
        String importprop = (String) val.get("importprop");
        return new Pair<String, Object>(uniqueField + "." + importprop, val.get(importprop));
    }

    /**
     * Fallback date pattern, with a colon before the milliseconds, for values that are neither 10
     * nor 19 characters long.
     */
    public static final String FORMAT_YMDHMS_SSS = "yyyy-MM-dd HH:mm:ss:SSS";
}
