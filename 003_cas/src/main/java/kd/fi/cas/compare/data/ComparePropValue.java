/*
 * Mutable holder of one row id, one property name and one value.
 */
package kd.fi.cas.compare.data;

import java.util.Objects;

/**
 * 比对属性值：某数据行(id)上某属性(propName)的值(data)。
 * 相等性只取属性名与行id，值可在集合中被改写。
 */
public class ComparePropValue {
    private Object id;
    private String propName;
    private Object data;

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public String getPropName() {
        return propName;
    }

    public void setPropName(String propName) {
        this.propName = propName;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ComparePropValue)) {
            return false;
        }
        ComparePropValue that = (ComparePropValue) o;
        // Because data is left out of equals and hashCode, a set keeps one entry per row and
        // property, and changing data does not move the entry. Changing id or propName while the
        // object sits in a hash set would make it unreachable by lookup.
        return Objects.equals(propName, that.propName) && Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(propName, id);
    }

    @Override
    public String toString() {
        // Printed as name[id]=data, for example amount[7]=100.
        return propName + "[" + id + "]=" + data;
    }
}
