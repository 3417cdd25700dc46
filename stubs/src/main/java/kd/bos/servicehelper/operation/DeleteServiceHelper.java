// Stand-in for the host platform: DeleteServiceHelper (removes rows from the in-memory store).
package kd.bos.servicehelper.operation;

import host.DataStore;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    /** Removes the rows that meet the filters; gives how many. */
    public static int delete(String entity, QFilter[] filters) {
        return DataStore.delete(entity, filters);
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        DataStore.deleteById(type.getName(), pks);
    }
}
