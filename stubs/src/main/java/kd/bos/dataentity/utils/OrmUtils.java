// Stand-in for the host platform: OrmUtils, helpers to copy data entities (here a copy of the values and entry rows).
package kd.bos.dataentity.utils;

public class OrmUtils {
    /**
     * A copy of a data entity: its own values and entry rows are copied, referenced objects are
     * shared. With clearPrimaryKey the copy and its rows have no pk ("id"), so saving stores them
     * as new rows.
     */
    public static Object clone(kd.bos.dataentity.entity.DynamicObject source,
            kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, boolean onlyDbProperty, boolean clearPrimaryKey) {
        // onlyDbProperty is ignored here, so all values are copied; the platform then copies only
        // database properties.
        kd.bos.dataentity.entity.DynamicObject copy = new kd.bos.dataentity.entity.DynamicObject(type);
        copyValues(source, copy, clearPrimaryKey);
        return copy;
    }

    private static void copyValues(kd.bos.dataentity.entity.DynamicObject source, kd.bos.dataentity.entity.DynamicObject copy, boolean clearPrimaryKey) {
        for (java.util.Map.Entry<String, Object> value : new java.util.ArrayList<>(source.getValues().entrySet())) {
            if (clearPrimaryKey && "id".equals(value.getKey())) {
                continue;
            }
            if (value.getValue() instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
                kd.bos.dataentity.entity.DynamicObjectCollection rows = copy.getDynamicObjectCollection(value.getKey());
                for (kd.bos.dataentity.entity.DynamicObject row : (kd.bos.dataentity.entity.DynamicObjectCollection) value.getValue()) {
                    copyValues(row, rows.addNew(), clearPrimaryKey);
                }
            } else {
                copy.set(value.getKey(), value.getValue());
            }
        }
    }
}
