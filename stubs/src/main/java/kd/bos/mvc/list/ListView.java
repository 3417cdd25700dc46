// Stand-in for the host platform: ListView, the view of a bill list: the plain host view with its selected rows and a list model over the list's entity.
package kd.bos.mvc.list;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.form.FormShowParameter;

public class ListView extends AbstractListView {
    private final ListModel listModel = new ListModel();

    public ListView(FormShowParameter formShowParameter, IDataModel model) {
        super(formShowParameter, model);
    }

    public IListModel getListModel() {
        return listModel;
    }

    /** The list's model: its entity and the stored rows of it. */
    private class ListModel implements IListModel {
        private ListDataProvider provider;

        public MainEntityType getDataEntityType() {
            return host.DataStore.type(getBillFormId());
        }

        public ListDataProvider getProvider() {
            return provider;
        }

        public void setProvider(ListDataProvider provider) {
            this.provider = provider;
        }

        public int getDataCount() {
            return host.DataStore.rows(getBillFormId()).size();
        }
    }
}
