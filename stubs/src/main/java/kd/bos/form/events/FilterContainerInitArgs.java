// Stand-in for the host platform: FilterContainerInitArgs, a list's filter panel is being set up: its columns can still be changed.
package kd.bos.form.events;

import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs {
    private final FilterContainerInitEvent filterContainerInitEvent;

    public FilterContainerInitArgs(FilterContainerInitEvent filterContainerInitEvent) {
        this.filterContainerInitEvent = filterContainerInitEvent;
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return filterContainerInitEvent;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return filterContainerInitEvent.getCommonFilterColumns();
    }

    public List<FilterColumn> getFastFilterColumns() {
        return filterContainerInitEvent.getFastFilterColumns();
    }

    /** The common or fast filter column of that field, else null. */
    public FilterColumn getFilterColumn(String fieldName) {
        for (FilterColumn column : getCommonFilterColumns()) {
            if (fieldName.equals(column.getFieldName())) {
                return column;
            }
        }
        for (FilterColumn column : getFastFilterColumns()) {
            if (fieldName.equals(column.getFieldName())) {
                return column;
            }
        }
        return null;
    }
}
