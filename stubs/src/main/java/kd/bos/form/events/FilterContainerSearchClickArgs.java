// Stand-in for the host platform: FilterContainerSearchClickArgs, the search of a list's filter panel was pressed.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.SearchClickEvent;

public class FilterContainerSearchClickArgs {
    private final SearchClickEvent searchClickEvent;
    private Map<String, List<Object>> currentCommonFilter = new HashMap<>();

    public FilterContainerSearchClickArgs(SearchClickEvent searchClickEvent) {
        this.searchClickEvent = searchClickEvent;
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }

    /** The common filter just changed: "FieldName" and "Value" lists. */
    public Map<String, List<Object>> getCurrentCommonFilter() {
        return currentCommonFilter;
    }

    public void setCurrentCommonFilter(Map<String, List<Object>> currentCommonFilter) {
        this.currentCommonFilter = currentCommonFilter;
    }

    public List<Long> getSelectMainOrgIds() {
        return searchClickEvent == null ? new ArrayList<>() : searchClickEvent.getFilterModel().getSelectedMainOrgIds();
    }
}
