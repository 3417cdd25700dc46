// Stand-in for the host platform: FilterContainer, the filter panel of a list: its list control, listeners and the values chosen.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.list.BillList;

public class FilterContainer extends Control {
    private String billFormId;
    private BillList context;
    private final List<AfterBindDataListener> afterBindDataListeners = new ArrayList<>();
    private final List<Consumer<SearchClickEvent>> searchClickListeners = new ArrayList<>();
    private final Map<String, List<Object>> filterValues = new LinkedHashMap<>();

    /** The values the user chose in the panel, by field ("bizdate": first and last day, "org.id": the orgs ...). */
    public Map<String, List<Object>> getFilterValues() {
        return filterValues;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /** The list control the panel filters. */
    public BillList getContext() {
        return context;
    }

    public void setContext(BillList context) {
        this.context = context;
    }

    public void addAfterBindDataListener(AfterBindDataListener listener) {
        afterBindDataListeners.add(listener);
    }

    public List<AfterBindDataListener> getAfterBindDataListeners() {
        return afterBindDataListeners;
    }

    public void addSearchClickListener(Consumer<SearchClickEvent> listener) {
        searchClickListeners.add(listener);
    }

    public List<Consumer<SearchClickEvent>> getSearchClickListeners() {
        return searchClickListeners;
    }
}
