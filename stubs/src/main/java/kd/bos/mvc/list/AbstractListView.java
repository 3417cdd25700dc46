// Stand-in for the host platform: AbstractListView, the view of a list form: the plain host view (host.FormView) with the selected rows.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import host.FormView;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.list.IListView;

public abstract class AbstractListView extends FormView implements IListView {
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final List<kd.bos.orm.query.QFilter> listFilters = new ArrayList<>();
    private String listOrderBy;

    protected AbstractListView(FormShowParameter formShowParameter, IDataModel model) {
        super(formShowParameter, model);
    }

    /** The list's bill entity. */
    public String getEntityTypeId() {
        return getEntityId();
    }

    public String getBillFormId() {
        // a list form shows the bills of the form its show parameter names
        String billFormId = getFormShowParameter() instanceof kd.bos.list.ListShowParameter
                ? ((kd.bos.list.ListShowParameter) getFormShowParameter()).getBillFormId() : null;
        return billFormId != null ? billFormId : getEntityId();
    }

    /** The filters of the rows the list loaded (what its plug-ins set in setFilter). */
    public List<kd.bos.orm.query.QFilter> getListFilters() {
        return listFilters;
    }

    /** The order of the rows the list loads (what its plug-ins set in setFilter), or null. */
    public String getListOrderBy() {
        return listOrderBy;
    }

    public void setListOrderBy(String listOrderBy) {
        this.listOrderBy = listOrderBy;
    }

    public ListSelectedRowCollection getSelectedRows() {
        // the rows selected in the form's list control are the list's
        Object list = selectedRows.isEmpty() ? getControl("billlistap") : null;
        return list instanceof kd.bos.list.BillList ? ((kd.bos.list.BillList) list).getSelectedRows() : selectedRows;
    }

    /** The rows the user selected. */
    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows;
    }

    /** Refreshes the list: its page is loaded again (host.Lifecycle.loadList), as its refresh button does. */
    @Override
    public void refresh() {
        super.refresh();
        host.Lifecycle.loadList(this);
    }

    public List<Long> getSelectedMainOrgIds() {
        List<Long> ids = new ArrayList<>();
        for (ListSelectedRow row : selectedRows) {
            ids.add(row.getMainOrgId());
        }
        return ids;
    }
}
