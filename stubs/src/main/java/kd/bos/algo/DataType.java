// Stand-in for the host platform: DataType (the type of a DataSet column).
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

public class DataType {

    public static final DataType StringType = new DataType("String", String.class);
    public static final DataType BigDecimalType = new DataType("BigDecimal", BigDecimal.class);
    public static final DataType LongType = new DataType("Long", Long.class);
    public static final DataType IntegerType = new DataType("Integer", Integer.class);
    public static final DataType DoubleType = new DataType("Double", Double.class);
    public static final DataType BooleanType = new DataType("Boolean", Boolean.class);
    public static final DataType DateType = new DataType("Date", Date.class);
    public static final DataType TimestampType = new DataType("Timestamp", Timestamp.class);
    public static final DataType AnyType = new DataType("Any", Object.class);

    private final String name;
    private final Class<?> javaType;

    private DataType(String name, Class<?> javaType) {
        this.name = name;
        this.javaType = javaType;
    }

    public String getName() {
        return name;
    }

    /** The type of the column that holds values of this class. */
    public static DataType of(Class<?> type) {
        if (type == null) {
            return AnyType;
        }
        for (DataType dataType : new DataType[] {StringType, BigDecimalType, LongType, IntegerType, DoubleType,
                BooleanType, TimestampType, DateType}) {
            if (dataType.javaType.isAssignableFrom(type)) {
                return dataType;
            }
        }
        if (type == Short.class || type == Byte.class) {
            return IntegerType;
        }
        if (type == Float.class) {
            return DoubleType;
        }
        return AnyType;
    }

    /** What a column of this type holds for a value the database never set: 0 for numbers, false for booleans, else null. */
    public Object defaultValue() {
        return isNumber() || this == BooleanType ? convertValue(this, 0) : null;
    }

    public boolean isNumber() {
        return Number.class.isAssignableFrom(javaType);
    }

    /** The value as this type holds it. */
    public static Object convertValue(DataType type, Object value) {
        if (value == null || type == null || type.javaType.isInstance(value)) {
            return value;
        }
        if (type.isNumber()) {
            if (!(value instanceof Number) && value.toString().trim().isEmpty()) {
                return null;
            }
            BigDecimal number = value instanceof Boolean ? ((Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO)
                    : new BigDecimal(value.toString().trim());
            if (type == LongType) {
                return number.longValue();
            }
            if (type == IntegerType) {
                return number.intValue();
            }
            if (type == DoubleType) {
                return number.doubleValue();
            }
            return number;
        }
        if (type == StringType) {
            return value.toString();
        }
        if (type == BooleanType) {
            return "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
        }
        if (type == TimestampType && value instanceof Date) {
            return new Timestamp(((Date) value).getTime());
        }
        if (!(value instanceof Number)) {
            return value;
        }
        return type == DateType || type == TimestampType ? null : value;
    }

    @Override
    public String toString() {
        return name;
    }
}
