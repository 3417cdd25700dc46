// Stand-in for the host platform: BeforeBuildRowConditionEventArgs, a push is about to build the condition of the rows chosen.
package kd.bos.entity.botp.plugin.args;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;

public class BeforeBuildRowConditionEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private List<ListSelectedRow> selectedRows = new ArrayList<>();

    public BeforeBuildRowConditionEventArgs(Object source) {
        super(source);
    }

    public List<ListSelectedRow> getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(List<ListSelectedRow> selectedRows) {
        this.selectedRows = selectedRows;
    }
}
