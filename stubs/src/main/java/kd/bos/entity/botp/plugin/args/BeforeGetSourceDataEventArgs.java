// Stand-in for the host platform: BeforeGetSourceDataEventArgs, the source rows selected and the filters of the source query about to run.
package kd.bos.entity.botp.plugin.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;

public class BeforeGetSourceDataEventArgs {

    private final List<ListSelectedRow> selectedRows;
    private final List<QFilter> qFilters = new ArrayList<>();

    public BeforeGetSourceDataEventArgs(List<ListSelectedRow> selectedRows) {
        this.selectedRows = selectedRows;
    }

    public List<ListSelectedRow> getSelectedRows() {
        return selectedRows;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
