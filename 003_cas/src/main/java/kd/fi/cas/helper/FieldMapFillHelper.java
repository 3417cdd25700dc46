/*
 * Copies extension field values from a source, a DynamicObject or a query Row, into a target bill
 * and its entry rows, using a map whose keys are target fields written as "field" for the head or
 * "entry.field" for an entry, and whose values are source field names. getQueryField builds a
 * select list that adds extension fields without repeating standard ones. Before filling,
 * filterExtFieldMap can strip mapping entries with a condition such as getPayBillRemoveCondition;
 * fillExtField then groups the map through getExtFieldMapping and writes each group with
 * setExtFieldValue.
 */
package kd.fi.cas.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

public class FieldMapFillHelper {

    /**
     * Separator used to split and join query field lists.
     */
    public final static String SEMICOLON = ",";

    public final static String DOT = ".";

    public final static String HEAD_KEY = "head";
    /**
     * Payee and payee-account fields that getPayBillRemoveCondition always removes from a mapping.
     */
    public static final Set<String> PAYBILL_IRREPLACEABLE_FIELDS = Stream.of("recaccbankname", "payeename", "payee", "payeebanknum", "payeeacctbank", "payeeaccformid", "itempayee").collect(Collectors.toSet());

    /**
     * 获取查询字段，扩展字段中与标准字段重复的会被去掉
     *
     * @param standardQueryField  标准字段
     * @param extFieldSet         扩展字段
     * @return 去重后的查询字段
     */
    public static String getQueryField(String standardQueryField, Set<String> extFieldSet) {
        String queryField ;
        if (extFieldSet == null || extFieldSet.isEmpty()){
            queryField = standardQueryField;
        } else {
            // Trimmed standard names are compared with trimmed extension names; for standard "id,
            // billno" and extensions {"billno","ext_a"} the result is "id, billno,ext_a".
            if (standardQueryField != null && standardQueryField.length() > 1) {
                Set<String> standardFieldSet = Arrays.stream(StringUtils.split(standardQueryField, SEMICOLON))
                        .map(StringUtils::trim).collect(Collectors.toSet());
                // removeIf changes the caller's set, so it no longer holds the duplicates after
                // the call.
                extFieldSet.removeIf(extField -> standardFieldSet.contains(StringUtils.trim(extField)));
            }
            queryField = standardQueryField + SEMICOLON + String.join(SEMICOLON, extFieldSet);
        }
        return queryField;
    }

    /**
     * 填充扩展字段值
     *
     * @param target    目标对象（单据、单据分录）
     * @param source    来源对象(单据、单据分录，查询结果)
     * @param extFieldMap   字段映射,key:目标字段，value:来源字段
     * @param <T>           来源类型只会是DynamicObject 或者 Row
     */
    public static <T> void fillExtField(DynamicObject target, T source, Map<String, String> extFieldMap) {
        // Any null or empty argument makes the call a no-op.
        if (target == null || source == null || extFieldMap == null || extFieldMap.isEmpty()) {
            return;
        }

        Map<String, Map<String, String>> extFieldMapping = getExtFieldMapping(extFieldMap);
        if (!extFieldMapping.isEmpty()) {
            for (Map.Entry<String, Map<String, String>> extMapEntry : extFieldMapping.entrySet()) {
                Map<String, String> extEntityFieldMap = extMapEntry.getValue();
                if (extEntityFieldMap != null && !extEntityFieldMap.isEmpty()) {
                    // 表头无标识，动态对象 其他为分录标识
                    String extEntryKey = extMapEntry.getKey();
                    // The "head" group writes onto the target itself; any other group is an entry
                    // key and is used only when the target has that property.
                    if (HEAD_KEY.equals(extEntryKey)) {
                        setExtFieldValue(target, source, extEntityFieldMap);
                    } else if (target.containsProperty(extEntryKey)) {
                        DynamicObjectCollection extEntry = target.getDynamicObjectCollection(extEntryKey);
                        // Every row of the entry receives values from the same source object, so
                        // all rows end up with the same extension values.
                        for (DynamicObject row : extEntry) {
                            setExtFieldValue(row, source, extEntityFieldMap);
                        }
                    }
                }
            }
        }
    }



    /**
     * 处理加工扩展字段映射，将键值分别表头与分录标签
     * @param fieldMap  字段映射、key:字段编码、分录编码（可以无编码则默认为表头），value:字段编码
     * @return key : 表头默认、分录单据体编码 ， value : 字段( key : 字段编码，value:字段编码)
     */
    private static Map<String, Map<String, String>> getExtFieldMapping(Map<String, String> fieldMap){
        Map<String, Map<String, String>> extFieldMapping = new HashMap<>(16);
        // 扩展字段构建数据结构
        // key:表头默认、分录单据体编码 ， value: key : 字段编码，value:字段编码
        for (Map.Entry<String, String> mapEntry : fieldMap.entrySet()) {
            String targetField = mapEntry.getKey();
            if (EmptyUtil.isEmpty(targetField)) {
                continue;
            }
            // key:字段编码、分录编码（可以无编码则默认为表头），value:字段编码
            if (targetField.contains(DOT)) {
                String[] entryField = StringUtils.split(targetField, DOT);
                Map<String, String> entryFieldMap = extFieldMapping.computeIfAbsent(entryField[0], k -> new HashMap<>(16));
                // Empty field parts or source names are skipped, but the group is still created;
                // fillExtField ignores such empty groups.
                if(EmptyUtil.isNoEmpty(entryField[1])&&EmptyUtil.isNoEmpty(mapEntry.getValue())){
                    entryFieldMap.put(entryField[1], mapEntry.getValue());
                }
            } else {
                Map<String, String> headFieldMap = extFieldMapping.computeIfAbsent("head", k -> new HashMap<>(16));
                if(EmptyUtil.isNoEmpty(mapEntry.getValue())){
                    headFieldMap.put(targetField, mapEntry.getValue());
                }
            }
        }
        return extFieldMapping;
    }

    private static <T> void setExtFieldValue(DynamicObject target, T source, Map<String, String> extFieldSet) {
        for (Map.Entry<String, String> mapEntry : extFieldSet.entrySet()) {
            String targetField = mapEntry.getKey();
            String sourceField = mapEntry.getValue();
            // Target fields the object lacks are skipped; a DynamicObject source must also have
            // the source field, while a Row is read without that check.
            if (target.containsProperty(targetField)) {
                Object extPropVal = null;
                if (source instanceof DynamicObject) {
                    if (((DynamicObject) source).containsProperty(sourceField)) {
                        extPropVal = ((DynamicObject) source).get(sourceField);
                    }
                } else if (source instanceof Row) {
                    extPropVal = ((Row) source).get(sourceField);
                }
                // Values that EmptyUtil counts as empty are not copied, so the fill never clears
                // an existing target value.
                if(EmptyUtil.isNoEmpty(extPropVal)){
                    DynamicObjectHelper.setValue(target,targetField,extPropVal);
                }

            }
        }
    }

    /**
     * 删除映射中特定条件的字段（可选）<br/>
     * 比如收付款单生成应收不能覆盖标准字段金额、币别等
     *
     * @param extFieldMap  字段映射,key:目标字段，value:来源字段
     * @param removeCondition 删除字段的条件
     */
    public static void filterExtFieldMap(Map<String, String> extFieldMap, Function<String, Boolean> removeCondition) {
        if (extFieldMap == null || extFieldMap.isEmpty() || removeCondition == null)
            return;
        Iterator<Map.Entry<String, String>> iterator = extFieldMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> mapEntry = iterator.next();
            String targetField = mapEntry.getKey();
            if (EmptyUtil.isEmpty(targetField)) {
                continue;
            }
            // For entry keys only the field part is tested, so "entryentity.payee" is judged as
            // "payee".
            if (targetField.contains(DOT)) {
                String[] entryField = StringUtils.split(targetField, DOT);
                if(EmptyUtil.isNoEmpty(entryField[1])) {
                    targetField = entryField[1];
                }
            }
            targetField = StringUtils.trim(targetField);
            if (removeCondition.apply(targetField)) {
                // Removing through the iterator edits the caller's map in place without a
                // ConcurrentModificationException.
                iterator.remove();
            }
        }
    }

    /**
     * 获取收付款转应收删除字段的条件
     * 账号相关字段和金额币别相关字段不能由开发商覆盖
     * @return 是否删除字段
     */
    public static Function<String, Boolean> getPayBillRemoveCondition() {
        // The ISV id is read once when the condition is built; fields whose names begin with it
        // are treated as that developer's own.
        String isv = ISVServiceHelper.getISVInfo().getId();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("cas_paybill");
        return propName -> {
            propName = StringUtils.trim(propName);
            // Names not found on "cas_paybill" give null, which fails both instanceof tests, so
            // only the fixed field set can remove them.
            IDataEntityProperty fieldProperty = dataEntityType.findProperty(propName);
            boolean isAmtOrCryProp = fieldProperty instanceof AmountProp || fieldProperty instanceof CurrencyProp;
            // For example "payee" is always removed, an amount or currency field without the ISV
            // prefix is removed, and one with the prefix is kept.
            return PAYBILL_IRREPLACEABLE_FIELDS.contains(propName)
                    || (!propName.startsWith(isv) && isAmtOrCryProp);
        };
    }
}
