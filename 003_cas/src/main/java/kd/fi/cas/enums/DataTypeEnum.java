/*
 * Pairs each platform DataType with a fixed integer code and uses that code to convert values into
 * the target type. When conversion fails, it logs the problem and returns null instead of
 * throwing.
 */
package kd.fi.cas.enums;

import java.util.Arrays;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.util.EmptyUtil;

public enum DataTypeEnum {

    BooleanType(DataType.BooleanType, 0),
    StringType(DataType.StringType, 1),
    IntegerType(DataType.IntegerType, 2),
    LongType(DataType.LongType, 3),
    DoubleType(DataType.DoubleType, 4),
    BigDecimalType(DataType.BigDecimalType, 5),
    DateType(DataType.DateType, 6),
    TimestampType(DataType.TimestampType, 7),

    UNKNOWN(null,999);
    private static Log logger = LogFactory.getLog(DataTypeEnum.class);
    private DataType dataType;

    /**
     * This field is separate from Enum.ordinal(). Lookups compare the field, so codes need not
     * follow declaration order, as UNKNOWN's 999 shows.
     */
    private int ordinal;

    DataTypeEnum(DataType dataType, int ordinal) {
        this.dataType = dataType;
        this.ordinal = ordinal;
    }

    /**
     * Scans the constants for the first one whose code matches. With no match it falls back to
     * UNKNOWN, whose DataType is null, so code 42 returns null.
     */
    public static DataType getDataTypeByOrdinal(int ordinal) {
        DataTypeEnum result = Arrays.stream(DataTypeEnum.values()).filter(dataTypeEnum -> dataTypeEnum.ordinal == ordinal).findFirst().orElse(UNKNOWN);
        return result.dataType;
    }

    public static Object convertValue(String tarField, int dataType, Object value) {
        if (!EmptyUtil.isEmpty(value) && DataTypeEnum.getDataTypeByOrdinal(dataType) != null) {
            Object object;
            try {
                // A DynamicObject paired with code 3 is reduced to its id, read as a long, instead
                // of being converted as a whole.
                if (value instanceof DynamicObject && dataType == DataTypeEnum.LongType.ordinal) {
                    object = ((DynamicObject) value).getLong("id");
                } else {
                    object = DataType.convertValue(DataTypeEnum.getDataTypeByOrdinal(dataType), value);
                }
                return object;
            } catch (Exception e) {
                logger.info("扩展字段" + tarField + "值类型转换失败，实际value类型：" + value.getClass().getSimpleName());
            }
        }
        return null;
    }
}
