// Stand-in for the host platform: IListView, a list form on screen: a form view with selected rows and a list model.
package kd.bos.list;

import java.util.List;

import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    ListSelectedRowCollection getSelectedRows();

    /** The main orgs of the selected rows' bills. */
    List<Long> getSelectedMainOrgIds();

    IListModel getListModel();
}
