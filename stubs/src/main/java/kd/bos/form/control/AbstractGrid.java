// Stand-in for the host platform: AbstractGrid, a grid control; keeps its row click listeners and selection.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEventListener;

public class AbstractGrid extends Control {

    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final GridState entryState = new GridState();

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    public GridState getEntryState() {
        return entryState;
    }

    /** The selected rows and the focused row of a grid. */
    public static class GridState {
        private int[] selectedRows = new int[0];
        private int focusRow = -1;

        public int[] getSelectedRows() {
            return selectedRows;
        }

        public void setSelectedRows(int[] selectedRows) {
            this.selectedRows = selectedRows;
        }

        public int getFocusRow() {
            return focusRow;
        }

        public void setFocusRow(int focusRow) {
            this.focusRow = focusRow;
        }
    }
}
