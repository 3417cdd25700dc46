// Stand-in for the host platform: EntryGrid, the grid of an entry; records selection, locked rows and row colours.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.HyperLinkClickListener;

/**
 * Records selection, locked rows, row colours and column properties in memory; selection and focus
 * live in the grid state inherited from AbstractGrid.
 */
public class EntryGrid extends AbstractGrid {

    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final List<EntryGridBindDataListener> dataBindListeners = new ArrayList<>();
    private final List<Control> items = new ArrayList<>();
    private final List<kd.bos.form.field.FieldEdit> fieldEdits = new ArrayList<>();
    private final Set<Integer> lockedRows = new HashSet<>();
    private final Map<Integer, String> rowBackcolors = new HashMap<>();
    private final Map<String, Object> columnProperties = new HashMap<>();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperClickListeners;
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        dataBindListeners.add(listener);
    }

    public List<EntryGridBindDataListener> getDataBindListeners() {
        return dataBindListeners;
    }

    public int[] getSelectRows() {
        return getEntryState().getSelectedRows();
    }

    public void selectRows(int[] rows, int focusRow) {
        getEntryState().setSelectedRows(rows);
        getEntryState().setFocusRow(focusRow);
    }

    /**
     * Only the focus row is stored; this stub ignores the field key.
     */
    public void focusCell(int row, String fieldKey) {
        getEntryState().setFocusRow(row);
    }

    public List<Control> getItems() {
        return items;
    }

    public List<kd.bos.form.field.FieldEdit> getFieldEdits() {
        return fieldEdits;
    }

    /**
     * This stub ignores its arguments and hides nothing.
     */
    public void hideOperateItems(String operateKey, int row, List<String> items) {
    }

    public void setRowLock(boolean lock, int[] rows) {
        for (int row : rows) {
            if (lock) {
                lockedRows.add(row);
            } else {
                lockedRows.remove(row);
            }
        }
    }

    public boolean isRowLocked(int row) {
        return lockedRows.contains(row);
    }

    /** Sets a property (e.g. "header") of a column. */
    public void setColumnProperty(String fieldKey, String property, Object value) {
        columnProperties.put(fieldKey + "." + property, value);
    }

    public Object getColumnProperty(String fieldKey, String property) {
        return columnProperties.get(fieldKey + "." + property);
    }

    public void setRowBackcolor(String color, int[] rows) {
        for (int row : rows) {
            rowBackcolors.put(row, color);
        }
    }
}
