// Stand-in for the host platform: SearchClickEvent, the search button of a filter panel was pressed: the values and filters chosen.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.filter.FilterModel;
import kd.bos.orm.query.QFilter;

public class SearchClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, List<Map<String, List<Object>>>> filterValues = new HashMap<>();
    private final FilterParameter filterParameter = new FilterParameter();
    private final List<QFilter> fastQFilters = new ArrayList<>();
    private final FilterModel filterModel = new FilterModel();

    public SearchClickEvent(Object source) {
        super(source);
    }

    /** The values chosen, by kind ("customfilter", "schemefilter" ...), one map a condition. */
    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public List<QFilter> getFastQFilters() {
        return fastQFilters;
    }

    public FilterModel getFilterModel() {
        return filterModel;
    }
}
