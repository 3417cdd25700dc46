// Stand-in for the host platform: ListSelectedRowCollection, the selected rows of a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    private static final long serialVersionUID = 1L;

    public ListSelectedRowCollection() {
    }

    public ListSelectedRowCollection(Collection<ListSelectedRow> rows) {
        super(rows);
    }

    /** The bills' primary keys, each once, in row order. */
    public Object[] getPrimaryKeyValues() {
        Set<Object> pks = new LinkedHashSet<>();
        for (ListSelectedRow row : this) {
            if (row.getPrimaryKeyValue() != null) {
                pks.add(row.getPrimaryKeyValue());
            }
        }
        return pks.toArray();
    }

    /** The entry rows' primary keys, in row order. */
    public Object[] getEntryPrimaryKeyValues() {
        Set<Object> pks = new LinkedHashSet<>();
        for (ListSelectedRow row : this) {
            if (row.getEntryPrimaryKeyValue() != null) {
                pks.add(row.getEntryPrimaryKeyValue());
            }
        }
        return pks.toArray();
    }
}
