// Stand-in for the host platform: AbstractRow (a DataSet row holding its values in an array beside its RowMeta).
package kd.bos.algo.dataset;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public abstract class AbstractRow implements Row {

    private final RowMeta rowMeta;
    private final Object[] values;

    protected AbstractRow(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public Object[] values() {
        return values;
    }

    /** A copy of the values that later reads of the DataSet do not change. */
    public Object[] persist() {
        return values.clone();
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public Object get(String field) {
        return values[rowMeta.getFieldIndex(field)];
    }

    @Override
    public boolean containsField(String field) {
        return rowMeta.getFieldIndex(field, false) >= 0;
    }

    @Override
    public String getString(String field) {
        return getString(rowMeta.getFieldIndex(field));
    }

    @Override
    public String getString(int index) {
        Object value = values[index];
        return value == null ? null : value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
    }

    @Override
    public Long getLong(String field) {
        return getLong(rowMeta.getFieldIndex(field));
    }

    @Override
    public Long getLong(int index) {
        return (Long) DataType.convertValue(DataType.LongType, values[index]);
    }

    @Override
    public Integer getInteger(String field) {
        return getInteger(rowMeta.getFieldIndex(field));
    }

    @Override
    public Integer getInteger(int index) {
        return (Integer) DataType.convertValue(DataType.IntegerType, values[index]);
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        return getBigDecimal(rowMeta.getFieldIndex(field));
    }

    @Override
    public BigDecimal getBigDecimal(int index) {
        Object value = values[index];
        return value instanceof BigDecimal || value == null ? (BigDecimal) value
                : (BigDecimal) DataType.convertValue(DataType.BigDecimalType, value.toString());
    }

    @Override
    public Boolean getBoolean(String field) {
        return getBoolean(rowMeta.getFieldIndex(field));
    }

    @Override
    public Boolean getBoolean(int index) {
        Object value = values[index];
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return (Boolean) DataType.convertValue(DataType.BooleanType, value);
    }

    @Override
    public Date getDate(String field) {
        return getDate(rowMeta.getFieldIndex(field));
    }

    @Override
    public Date getDate(int index) {
        return (Date) values[index];
    }

    @Override
    public Double getDouble(String field) {
        return (Double) DataType.convertValue(DataType.DoubleType, get(field));
    }

    @Override
    public Timestamp getTimestamp(String field) {
        return (Timestamp) DataType.convertValue(DataType.TimestampType, get(field));
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(values);
    }
}
