// Stand-in for the host platform: CollectionField, the rows of an entry in a print data row.
package kd.bos.print.core.data.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.print.core.data.DataRowSet;

public class CollectionField extends Field {
    public CollectionField() {
        super(new ArrayList<DataRowSet>());
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<DataRowSet> getValue() {
        return (List<DataRowSet>) super.getValue();
    }
}
