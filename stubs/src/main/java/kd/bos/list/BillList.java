// Stand-in for the host platform: BillList, the list control of a list form: its entity, model, filter, order, selected rows and listeners.
package kd.bos.list;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.EntityMetadataCache;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.events.ListRowSelectAllEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

/**
 * Keeps a list control's entity, filter, order and selected rows in memory. The clear-selection
 * and select-all listeners are called directly, while the other listeners are only stored. refresh
 * counts each call and drops the selection only after setClearSelection(true). It then hands one
 * SetFilterEvent to a copy of the set-filter listeners and keeps their plain and custom filters.
 * The lazily created model counts the entity's stored rows that match those filters and the list's
 * own filter, giving 0 without an entity. The focused pk falls back to the last selected row.
 */
public class BillList extends Control {

    private String entityId;
    private QFilter filter;
    private String orderBy;
    private Object focusRowPkId;
    private boolean clearSelection;
    private int refreshCount;
    private IListModel listModel;
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private FilterParameter filterParameter = new FilterParameter();
    private FilterParameter queryFilterParameter = new FilterParameter();
    private final FilterParameter clientQueryFilterParameter = new FilterParameter();
    private final Set<String> cachedListFields = new LinkedHashSet<>();
    /** The filters that the set-filter listeners gave when the page was last loaded. */
    private final List<QFilter> pageFilters = new ArrayList<>();
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final List<ListRowClickListener> listRowClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final List<CreateListColumnsListener> createListColumnsListeners = new ArrayList<>();
    private final List<Consumer<PackageDataEvent>> packageDataListeners = new ArrayList<>();
    private final List<Consumer<EventObject>> clearSelectionListeners = new ArrayList<>();
    private final List<Consumer<ListRowSelectAllEvent>> selectAllListeners = new ArrayList<>();

    public String getEntityId() {
        return entityId;
    }

    /** The form of the bills the list shows: its entity. */
    public String getBillFormId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** What a user's selection gives: the rows the list holds as selected. */
    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedRows.isEmpty() ? null : selectedRows.get(selectedRows.size() - 1);
    }

    public Object getFocusRowPkId() {
        if (focusRowPkId == null && !selectedRows.isEmpty()) {
            return getCurrentSelectedRowInfo().getPrimaryKeyValue();
        }
        return focusRowPkId;
    }

    public void focusCell(Integer row, String fieldKey) {
        if (row != null && row >= 0 && row < selectedRows.size()) {
            focusRowPkId = selectedRows.get(row).getPrimaryKeyValue();
        }
    }

    public void clearSelection() {
        selectedRows = new ListSelectedRowCollection();
        for (Consumer<EventObject> listener : clearSelectionListeners) {
            listener.accept(new EventObject(this));
        }
    }

    public void setClearSelection(boolean clearSelection) {
        this.clearSelection = clearSelection;
    }

    /** Selects every row: there is no client here, so the selection stays as it is; select-all listeners are told. */
    public void selectAllRows() {
        for (Consumer<ListRowSelectAllEvent> listener : selectAllListeners) {
            listener.accept(new ListRowSelectAllEvent(this));
        }
    }

    /**
     * Loads the list's page again: its set-filter listeners hear setFilter (the list as the source), and the page
     * shows the stored rows that the list's own filter and theirs let through.
     */
    public void refresh() {
        refreshCount++;
        if (clearSelection) {
            selectedRows = new ListSelectedRowCollection();
        }
        kd.bos.form.events.SetFilterEvent event = new kd.bos.form.events.SetFilterEvent(this);
        for (SetFilterListener listener : new ArrayList<>(setFilterListeners)) {
            listener.setFilter(event);
        }
        pageFilters.clear();
        pageFilters.addAll(event.getQFilters());
        pageFilters.addAll(event.getCustomQFilters());
    }

    public void refreshData() {
        refresh();
    }

    public int getRefreshCount() {
        return refreshCount;
    }

    /** The list's model: the one set, else a plain one of the list's entity (created on first get). */
    public IListModel getListModel() {
        if (listModel == null) {
            listModel = new ListModel();
        }
        return listModel;
    }

    public void setListModel(IListModel listModel) {
        this.listModel = listModel;
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public FilterParameter getQueryFilterParameter() {
        return queryFilterParameter;
    }

    public void setQueryFilterParameter(FilterParameter queryFilterParameter) {
        this.queryFilterParameter = queryFilterParameter;
    }

    public FilterParameter getClientQueryFilterParameter() {
        return clientQueryFilterParameter;
    }

    public Set<String> getCachedListFields() {
        return cachedListFields;
    }

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public List<SetFilterListener> getSetFilterListeners() {
        return setFilterListeners;
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        listRowClickListeners.add(listener);
    }

    public List<ListRowClickListener> getListRowClickListeners() {
        return listRowClickListeners;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperClickListeners;
    }

    public void addCreateListColumnsListener(CreateListColumnsListener listener) {
        createListColumnsListeners.add(listener);
    }

    public void addPackageDataListener(Consumer<PackageDataEvent> listener) {
        packageDataListeners.add(listener);
    }

    public List<Consumer<PackageDataEvent>> getPackageDataListeners() {
        return packageDataListeners;
    }

    public void addClearSelectionListener(Consumer<EventObject> listener) {
        clearSelectionListeners.add(listener);
    }

    public void addListRowSelectAllListeners(Consumer<ListRowSelectAllEvent> listener) {
        selectAllListeners.add(listener);
    }

    public MainEntityType getEntityType() {
        return entityId == null ? null : EntityMetadataCache.getDataEntityType(entityId);
    }

    /** A list's plain model: its entity, the provider of its rows, and the count of the stored rows its filter passes. */
    private class ListModel implements IListModel {
        private ListDataProvider provider;

        public MainEntityType getDataEntityType() {
            return getEntityType();
        }

        public ListDataProvider getProvider() {
            return provider;
        }

        public void setProvider(ListDataProvider provider) {
            this.provider = provider;
        }

        public int getDataCount() {
            List<QFilter> filters = new ArrayList<>(pageFilters);
            if (filter != null) {
                filters.add(filter);
            }
            return entityId == null ? 0 : host.DataStore.find(entityId, filters.toArray(new QFilter[0])).size();
        }
    }
}
