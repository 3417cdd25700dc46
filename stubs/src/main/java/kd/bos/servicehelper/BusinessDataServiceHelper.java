// Stand-in for the host platform: BusinessDataServiceHelper (loads data entities from the in-memory store host.DataStore).
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/** Loads give copies of the stored rows, whole (the select list does not trim them). */
public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(DataStore.type(entity));
    }

    /**
     * setDefault and option are ignored here, so no default values are filled in.
     */
    public static DynamicObject newDynamicObject(String entity, boolean setDefault, Object option) {
        return newDynamicObject(entity);
    }

    // ---- load

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return load(entity, selectFields, filters, null, -1);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return load(entity, selectFields, filters, orderBy, -1);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        return DataStore.find(entity, filters, orderBy, top).toArray(new DynamicObject[0]);
    }

    /** One page (pageIndex from 0) of the rows. */
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy, int pageIndex, int pageSize) {
        List<DynamicObject> all = DataStore.find(entity, filters, orderBy, -1);
        int from = Math.min(all.size(), Math.max(0, pageIndex) * pageSize);
        return all.subList(from, Math.min(all.size(), from + pageSize)).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return loadFromCache(pks, type.getName()).values().toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy, boolean cache) {
        return load(entity, selectFields, filters, orderBy, -1);
    }

    // ---- loadSingle: the one row, or null

    public static DynamicObject loadSingle(Object pk, String entity) {
        return DataStore.byId(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectFields) {
        return DataStore.byId(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return DataStore.byId(type.getName(), pk);
    }

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> found = DataStore.find(entity, filters, null, 1);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    // ---- from the cache: the same rows here

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectFields) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectFields, QFilter[] filters) {
        return loadSingle(entity, selectFields, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    /** The rows by pk. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> found = new LinkedHashMap<>();
        if (pks != null) {
            for (Object pk : pks) {
                DynamicObject row = DataStore.byId(entity, pk);
                if (row != null) {
                    found.put(row.getPkValue(), row);
                }
            }
        }
        DataStore.oneObjectPerRow(new java.util.ArrayList<>(found.values()));
        return found;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return loadFromCache(pks, type.getName());
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) {
        return loadFromCache(entity, selectFields, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters, String orderBy) {
        Map<Object, DynamicObject> found = new LinkedHashMap<>();
        for (DynamicObject row : DataStore.find(entity, filters, orderBy, -1)) {
            found.put(row.getPkValue(), row);
        }
        return found;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return loadFromCache(entity, null, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(DynamicObjectType type, QFilter[] filters) {
        return loadFromCache(type.getName(), null, filters, null);
    }

    /** Fills in referenced objects: the stored rows already hold them. */
    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
    }
}
