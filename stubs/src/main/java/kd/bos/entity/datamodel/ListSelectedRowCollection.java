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

    /** The entry rows' primary keys, one a row in row order: null for a row of a whole bill. */
    public Object[] getEntryPrimaryKeyValues() {
        Object[] pks = new Object[size()];
        for (int i = 0; i < pks.length; i++) {
            pks[i] = get(i).getEntryPrimaryKeyValue();
        }
        return pks;
    }
}
