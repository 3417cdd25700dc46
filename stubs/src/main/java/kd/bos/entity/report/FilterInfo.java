// Stand-in for the host platform: FilterInfo, the filter of a report query: its conditions by field, read with typed getters.
package kd.bos.entity.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class FilterInfo {
    private final List<FilterItemInfo> filterItems = new ArrayList<>();
    private final Map<String, QFilter> commFilters = new HashMap<>();
    private Map<String, List<Object>> otherEntryFilter = new HashMap<>();

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    public FilterItemInfo getFilterItem(String propName) {
        for (FilterItemInfo item : filterItems) {
            if (item.getPropName().equals(propName)) {
                return item;
            }
        }
        return null;
    }

    /** Sets the condition of the field (replacing one it had). */
    public void addFilterItem(String propName, Object value) {
        FilterItemInfo item = getFilterItem(propName);
        if (item == null) {
            filterItems.add(new FilterItemInfo(propName, value));
        } else {
            item.setValue(value);
        }
    }

    public Object getValue(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? null : item.getValue();
    }

    public String getString(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? null : item.getString();
    }

    public boolean getBoolean(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item != null && item.getBoolean();
    }

    public int getInt(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? 0 : item.getInt();
    }

    public long getLong(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? 0L : item.getLong();
    }

    public BigDecimal getBigDecimal(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? BigDecimal.ZERO : item.getBigDecimal();
    }

    public Date getDate(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? null : item.getDate();
    }

    public DynamicObject getDynamicObject(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? null : item.getDynamicObject();
    }

    public DynamicObjectCollection getDynamicObjectCollection(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? null : item.getDynamicObjectCollection();
    }

    /** The condition of the report's common filter panel on the entity; null when none was given. */
    public QFilter getCommFilter(String entity) {
        return commFilters.get(entity);
    }

    public void setCommFilter(String entity, QFilter filter) {
        commFilters.put(entity, filter);
    }

    public Map<String, List<Object>> getOtherEntryFilter() {
        return otherEntryFilter;
    }

    public void setOtherEntryFilter(Map<String, List<Object>> otherEntryFilter) {
        this.otherEntryFilter = otherEntryFilter;
    }

    @Override
    public String toString() {
        return filterItems.toString();
    }
}
