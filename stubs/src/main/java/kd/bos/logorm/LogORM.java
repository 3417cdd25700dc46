// Stand-in for the host platform: LogORM (the ORM of the log entities; here they are kept in the in-memory store like other entities).
package kd.bos.logorm;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class LogORM {
    public static LogORM create() {
        return new LogORM();
    }

    /** Stores the log rows; their ids. */
    public long[] insert(List<DynamicObject> logs) {
        DynamicObject[] saved = SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
        long[] ids = new long[saved.length];
        for (int i = 0; i < saved.length; i++) {
            ids[i] = saved[i].getLong("id");
        }
        return ids;
    }

    /** The log rows (of the log entity's type, to be updated) from offset on, at most limit of them (all when limit is not positive). */
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, int limit,
            int offset) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(entityName, selectFields, filters);
        DynamicObjectCollection page = new DynamicObjectCollection(host.DataStore.type(entityName), null);
        for (int i = Math.max(offset, 0); i < rows.length && (limit <= 0 || page.size() < limit); i++) {
            page.add(rows[i]);
        }
        return page;
    }

    /** Stores the changed log rows; how many. */
    public int update(List<DynamicObject> logs) {
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
        return logs.size();
    }
}
