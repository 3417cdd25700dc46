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

    protected AbstractListView(FormShowParameter formShowParameter, IDataModel model) {
        super(formShowParameter, model);
    }

    /** The list's bill entity. */
    public String getEntityTypeId() {
        return getEntityId();
    }

    public String getBillFormId() {
        return getEntityId();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** The rows the user selected. */
    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows;
    }

    public List<Long> getSelectedMainOrgIds() {
        List<Long> ids = new ArrayList<>();
        for (ListSelectedRow row : selectedRows) {
            ids.add(row.getMainOrgId());
        }
        return ids;
    }
}
