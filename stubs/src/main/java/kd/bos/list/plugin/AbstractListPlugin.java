// Stand-in for the host platform: AbstractListPlugin, the base of a bill list's plug-in: the form events and the list's own (filter, rows, columns, hyperlinks).
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;

public abstract class AbstractListPlugin extends AbstractFormPlugin implements kd.bos.list.events.ListRowClickListener {
    public void setFilter(SetFilterEvent e) {
    }

    public void filterColumnSetFilter(SetFilterEvent e) {
    }

    public void filterContainerInit(FilterContainerInitArgs e) {
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs e) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs e) {
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs e) {
    }

    public void createListColumns(BeforeCreateListColumnsArgs e) {
    }

    public void listRowClick(ListRowClickEvent e) {
    }

    public void listRowDoubleClick(ListRowClickEvent e) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs e) {
    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }

    public void packageData(PackageDataEvent e) {
    }

    /** The rows selected in the list: the list view's, else those of its list control "billlistap". */
    public kd.bos.entity.datamodel.ListSelectedRowCollection getSelectedRows() {
        if (getView() instanceof kd.bos.list.IListView) {
            return ((kd.bos.list.IListView) getView()).getSelectedRows();
        }
        kd.bos.list.BillList list = getControl("billlistap");
        return list == null ? new kd.bos.entity.datamodel.ListSelectedRowCollection() : list.getSelectedRows();
    }
}
