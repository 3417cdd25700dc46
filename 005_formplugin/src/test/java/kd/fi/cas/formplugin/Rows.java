package kd.fi.cas.formplugin;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;

/** Data entities for the tests: an entity's row with the given field values, stored or not. */
public final class Rows {
    private Rows() {
    }

    /**
     * Values alternate field name then value, e.g. of("x", "a", 1, "b", 2). An odd count throws
     * ArrayIndexOutOfBoundsException on the last name.
     */
    public static DynamicObject of(String entity, Object... fieldValues) {
        DynamicObject row = new DynamicObject(DataStore.type(entity));
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return row;
    }

    /**
     * Returns the row that DataStore.put gives back, not the row built here.
     */
    public static DynamicObject stored(String entity, Object... fieldValues) {
        return DataStore.put(entity, of(entity, fieldValues))[0];
    }
}
