/*
 * Pairs a property name with its set of values. CompareUnit merges entries that have the same
 * name. Both fields are set only by the constructor.
 */
package kd.fi.cas.compare.data;

import java.util.Set;

/**
 * 比对数据：一个属性在全部数据行上的取值
 */
public class CompareData {
    private String propName;
    private Set<ComparePropValue> propValues;

    public CompareData(String propName, Set<ComparePropValue> propValues) {
        this.propName = propName;
        this.propValues = propValues;
    }

    public String getPropName() {
        return propName;
    }

    public Set<ComparePropValue> getPropValues() {
        return propValues;
    }
}
