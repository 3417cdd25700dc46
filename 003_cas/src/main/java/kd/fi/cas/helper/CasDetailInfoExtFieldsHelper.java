package kd.fi.cas.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.DataTypeEnum;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Copies fields from a detail record onto a target bill's entry row, driven by the enabled rows of
 * cas_detailinfoextcfg for a bill type. getSrcDetailInfoSelectFields gives the extra columns to
 * add to the detail query. getDetailInfoFields builds the map from source field to target field
 * and data type. setDetailInfoEntry applies that map to one detail and one entry row. Because
 * setDetailInfoEntry takes the map as a parameter, the map can be built once and applied to many
 * rows.
 */
public class CasDetailInfoExtFieldsHelper {
    private static final Log logger = LogFactory.getLog(CasDetailInfoExtFieldsHelper.class);

    private CasDetailInfoExtFieldsHelper() {
    }

    public static String getSrcDetailInfoSelectFields(String billType) {
        // Only the enabled config rows for the given bill type are read.
        QFilter qFilter = new QFilter("billtype", "=", billType).and("enable", "=", "1");
        DynamicObjectCollection extCfgInfo = QueryServiceHelper.query("cas_detailinfoextcfg",
                "id, billtype, extfieldname", new QFilter[]{qFilter});
        if (extCfgInfo == null || extCfgInfo.isEmpty()) {
            return "";
        } else {
            // The leading comma lets the result be appended straight to an existing select list.
            // Blank names are dropped and repeats are kept once, so names a, b, a give ",a,b". An
            // empty config gives "".
            return "," + extCfgInfo.stream().filter(info -> EmptyUtil.isNoEmpty(info.getString("extfieldname")))
                    .map(info -> info.getString("extfieldname")).distinct().collect(Collectors.joining(","));
        }
    }

    /**
     *
     * @param billType
     * @return each entry item is : key : info field name
     *                              left : target entry field name
     *                              right : field data type
     */
    public static Map<String, Pair<String, DataType>> getDetailInfoFields(String billType) {
        Map<String, Pair<String, DataType>> fieldsMap = new HashMap<>(16);
        // Only these three bill types get the six default mappings; every other type starts with
        // an empty map.
        if ("cas_paybill".equals(billType) || "cas_recbill".equals(billType)
                || "cas_agentpaybill".equals(billType)) {
            // These numbers are ordinals resolved through DataTypeEnum, not DataType values
            // themselves.
            fieldsMap.put("id", Pair.of("edetailid", DataTypeEnum.getDataTypeByOrdinal(3)));
            fieldsMap.put("billno", Pair.of("edetailbillno", DataTypeEnum.getDataTypeByOrdinal(1)));
            fieldsMap.put("bizdate", Pair.of("ebizdate", DataTypeEnum.getDataTypeByOrdinal(6)));
            fieldsMap.put("currency", Pair.of("ecurrency", DataTypeEnum.getDataTypeByOrdinal(3)));
            fieldsMap.put("debitamount", Pair.of("edebitamount", DataTypeEnum.getDataTypeByOrdinal(5)));
            fieldsMap.put("creditamount", Pair.of("ecreditamount", DataTypeEnum.getDataTypeByOrdinal(5)));
        }

        QFilter qFilter = new QFilter("billtype", "=", billType).and("enable", "=", "1");
        DynamicObjectCollection extCfgInfo = QueryServiceHelper.query("cas_detailinfoextcfg",
                "id, billtype, datatype, extfieldname, tarfieldname", new QFilter[]{qFilter});
        if (extCfgInfo != null && !extCfgInfo.isEmpty()) {
            // Config rows are applied after the defaults, so a row with the same source field name
            // replaces the default mapping, and a later row replaces an earlier one.
            for (DynamicObject fieldInfo : extCfgInfo) {
                String extField = fieldInfo.getString("extfieldname");
                String tarField = fieldInfo.getString("tarfieldname");
                String dataType = fieldInfo.getString("datatype");
                // Rows missing any of the three values are skipped. A datatype that is not an
                // integer makes Integer.parseInt throw out of the method.
                if (EmptyUtil.isNoEmpty(extField) && EmptyUtil.isNoEmpty(tarField)
                        && EmptyUtil.isNoEmpty(dataType)) {
                    fieldsMap.put(extField, Pair.of(tarField,
                            DataTypeEnum.getDataTypeByOrdinal(Integer.parseInt(dataType))));
                }
            }
        }
        return fieldsMap;
    }

    public static void setDetailInfoEntry(DynamicObject detail, DynamicObject targetBillEntryRow,
                                          Map<String, Pair<String, DataType>> detailInfoFieldsMap) {
        if (detailInfoFieldsMap == null || detailInfoFieldsMap.isEmpty()) {
            return;
        }

        for (Map.Entry<String, Pair<String, DataType>> fieldEntry : detailInfoFieldsMap.entrySet()) {
            // A field missing on either the detail or the target row is skipped without error.
            if (detail.containsProperty(fieldEntry.getKey()) &&
                    targetBillEntryRow.containsProperty(fieldEntry.getValue().getLeft())) {
                try {
                    Object value = detail.get(fieldEntry.getKey());
                    // Objects and collections are copied as they are, and a null type also means
                    // the value is copied without conversion.
                    if (fieldEntry.getValue().getRight() == null
                            || value instanceof DynamicObject
                            || value instanceof DynamicObjectCollection) {
                        targetBillEntryRow.set(fieldEntry.getValue().getLeft(), detail.get(fieldEntry.getKey()));
                    } else { // datatype for ext field
                        targetBillEntryRow.set(fieldEntry.getValue().getLeft(),
                                DataType.convertValue(fieldEntry.getValue().getRight(), value));
                    }
                } catch (Exception e) {
                    logger.info("fieldEntry:{}", fieldEntry);
                    logger.error(e);
                }
            }

        }
    }
}
