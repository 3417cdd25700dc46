// Stand-in for the host platform: FilterColumnSetFilterEvent, a filter column of a list asks for its filter: the values chosen in the common filters.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterColumnSetFilterEvent extends SetFilterEvent {
    private static final long serialVersionUID = 1L;
    private final Map<String, List<Object>> commonFilterValues = new HashMap<>();

    public FilterColumnSetFilterEvent(Object source) {
        super(source);
    }

    /** The values chosen for the field in the common filters, empty when none. */
    public List<Object> getCommonFilterValue(String fieldName) {
        List<Object> values = commonFilterValues.get(fieldName);
        return values == null ? new ArrayList<>() : values;
    }

    public void setCommonFilterValue(String fieldName, List<Object> values) {
        commonFilterValues.put(fieldName, values);
    }
}
