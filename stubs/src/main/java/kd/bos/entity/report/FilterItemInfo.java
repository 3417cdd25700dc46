// Stand-in for the host platform: FilterItemInfo, one condition of a report's filter: a field and its value.
package kd.bos.entity.report;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class FilterItemInfo {
    private String propName;
    private Object value;

    public FilterItemInfo(String propName, Object value) {
        this.propName = propName;
        this.value = value;
    }

    public String getPropName() {
        return propName;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getString() {
        return value == null ? null : value.toString();
    }

    public boolean getBoolean() {
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
    }

    public int getInt() {
        return value instanceof Number ? ((Number) value).intValue() : value == null || value.toString().isEmpty() ? 0 : Integer.parseInt(value.toString());
    }

    public long getLong() {
        if (value instanceof DynamicObject) {
            return Long.parseLong(((DynamicObject) value).getPkValue().toString());
        }
        return value instanceof Number ? ((Number) value).longValue() : value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString());
    }

    public BigDecimal getBigDecimal() {
        return value instanceof BigDecimal ? (BigDecimal) value : value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    public Date getDate() {
        return (Date) value;
    }

    public DynamicObject getDynamicObject() {
        return (DynamicObject) value;
    }

    public DynamicObjectCollection getDynamicObjectCollection() {
        // an item that was not set answers null, as the platform's does
        return value instanceof DynamicObjectCollection ? (DynamicObjectCollection) value : value == null ? null : new DynamicObjectCollection();
    }

    @Override
    public String toString() {
        return propName + "=" + value;
    }
}
