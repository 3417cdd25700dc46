package kd.fi.cas.opplugin;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;

/** Bills for the tests: a data entity of an entity with the given field values, stored or not. */
public final class Bills {
    private Bills() {
    }

    /**
     * Arguments alternate field name then value.
     */
    public static DynamicObject of(String entity, Object... fieldValues) {
        DynamicObject bill = new DynamicObject(DataStore.type(entity));
        // An odd number of arguments throws ArrayIndexOutOfBoundsException on the missing value.
        for (int i = 0; i < fieldValues.length; i += 2) {
            bill.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return bill;
    }

    public static DynamicObject stored(String entity, Object... fieldValues) {
        // Returns the first element of what put returns for the single bill stored.
        return DataStore.put(entity, of(entity, fieldValues))[0];
    }
}
