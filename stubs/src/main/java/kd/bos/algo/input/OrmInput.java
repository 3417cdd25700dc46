// Stand-in for the host platform: OrmInput (a query on an entity, as an input of Algo.createDataSet).
package kd.bos.algo.input;

import host.Query;
import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;

public class OrmInput {

    private final String entity;
    private final String selectFields;
    private final QFilter[] filters;
    private RowMeta rowMeta;

    /**
     * In this stub the algoKey argument is ignored; no field keeps it.
     */
    public OrmInput(String algoKey, String entity, String selectFields, QFilter[] filters) {
        this.entity = entity;
        this.selectFields = selectFields;
        this.filters = filters;
    }

    public OrmInput(String algoKey, String entity, String selectFields, QFilter[] filters, RowMeta rowMeta) {
        this(algoKey, entity, selectFields, filters);
        this.rowMeta = rowMeta;
    }

    /** The query's rows, typed by the RowMeta given, if any. */
    public DataSet query() {
        DataSet rows = Query.run(entity, selectFields, filters, null, -1).toDataSet();
        if (rowMeta == null) {
            return rows;
        }
        java.util.List<Object[]> typed = new java.util.ArrayList<>();
        for (Object[] values : rows.remainingRows()) {
            Object[] out = new Object[rowMeta.getFieldCount()];
            for (int i = 0; i < out.length && i < values.length; i++) {
                out[i] = kd.bos.algo.DataType.convertValue(rowMeta.getDataType(i), values[i]);
            }
            typed.add(out);
        }
        return new DataSet(rowMeta, typed);
    }
}
