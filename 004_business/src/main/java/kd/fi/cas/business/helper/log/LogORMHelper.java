/*
 * Static pass-throughs to LogORM: each call creates a new LogORM, then inserts log rows and
 * returns their generated ids, runs a paged query, or updates rows and returns the count.
 */
package kd.fi.cas.business.helper.log;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;

public class LogORMHelper {
    public static long[] insertLog(List<DynamicObject> logList) {
        LogORM logORM = LogORM.create();
        return logORM.insert(logList);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, int limit, int offset) {
        LogORM logORM = LogORM.create();
        return logORM.query(entityName, selectFields, filters, limit, offset);
    }

    public static int updateLog(List<DynamicObject> logList) {
        LogORM logORM = LogORM.create();
        return logORM.update(logList);
    }
}
