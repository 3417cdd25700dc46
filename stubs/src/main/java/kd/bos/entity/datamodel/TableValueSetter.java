// Stand-in for the host platform: TableValueSetter, the values of several entry rows given column by column or row by row, for batchCreateNewEntryRow.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
    private final Map<String, List<Object>> columns = new LinkedHashMap<>();

    public TableValueSetter(String... fields) {
        for (String field : fields) {
            addField(field);
        }
    }

    /** Declares a column; the values given are appended to it. */
    public TableValueSetter addField(String field, Object... values) {
        List<Object> column = columns.get(field);
        if (column == null) {
            column = new ArrayList<>();
            columns.put(field, column);
        }
        column.addAll(Arrays.asList(values));
        return this;
    }

    /** Appends one row: its values go to the declared columns in order. */
    public void addRow(Object... values) {
        int i = 0;
        for (List<Object> column : columns.values()) {
            column.add(i < values.length ? values[i] : null);
            i++;
        }
    }

    public List<String> getFields() {
        return new ArrayList<>(columns.keySet());
    }

    public int getCount() {
        int n = 0;
        for (List<Object> column : columns.values()) {
            n = Math.max(n, column.size());
        }
        return n;
    }

    public Object get(String field, int row) {
        List<Object> column = columns.get(field);
        return column == null || row >= column.size() ? null : column.get(row);
    }
}
