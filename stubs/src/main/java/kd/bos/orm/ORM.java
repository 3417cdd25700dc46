// Stand-in for the host platform: ORM (queries and new objects on the in-memory store).
package kd.bos.orm;

import host.DataStore;
import host.Query;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(DataStore.type(entity));
    }

    public long genLongId(String entity) {
        return DataStore.newId();
    }

    public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entity, selectFields, filters, null);
    }

    public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return Query.run(entity, selectFields, filters, orderBy, -1).toDataSet();
    }

    /** With a WithDistinctable, repeated rows are given once. */
    public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int top,
            kd.bos.orm.query.WithDistinctable distinct) {
        DataSet rows = Query.run(entity, selectFields, filters, orderBy, top).toDataSet();
        return distinct == null ? rows : rows.distinct();
    }

    public DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return Query.run(entity, selectFields, filters, orderBy, -1).toCollection();
    }

    public DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    /** The DataSet's rows as plain DynamicObjects keyed by column. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        DynamicObjectType type = new DynamicObjectType("plain");
        for (String name : dataSet.getRowMeta().getFieldNames()) {
            type.registerProperty(name, Object.class, null, false);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        String[] names = dataSet.getRowMeta().getFieldNames();
        for (Row row : dataSet) {
            DynamicObject plain = new DynamicObject(type);
            for (int i = 0; i < names.length; i++) {
                plain.getValues().put(names[i], row.get(i));
            }
            rows.add(plain);
        }
        return rows;
    }
}
