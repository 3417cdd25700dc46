/*
 * Finds enabled finance org records of org type "1" with a non-zero org id. One method returns
 * their org ids and the other returns a filter on those ids. Each method runs the same
 * bd_finorginfo query on its own.
 */
package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class IfmHelper {

    /**
     * A null query result yields the shared immutable empty list, so callers must not add to it.
     */
    public static List<Long> getSettleCenterOrgIds(){
        QFilter scQF = new QFilter("finorgtype.type", "=", "1");
        scQF.and(new QFilter("org.id", "!=", 0));
        scQF.and(new QFilter("enable", "=", "1"));
        DynamicObjectCollection finorgs = QueryServiceHelper.query("bd_finorginfo", "org.id", scQF.toArray());
        if(finorgs != null) {
            List<Long> orgIds = new ArrayList<>(finorgs.size());
            finorgs.stream().forEach(o->orgIds.add(o.getLong("org.id")));
            return orgIds;
        }
        return Collections.EMPTY_LIST;
    }

    public static QFilter getSettleCenterOrgQFilter(){
        QFilter scQF = new QFilter("finorgtype.type", "=", "1");
        scQF.and(new QFilter("org.id", "!=", 0));
        scQF.and(new QFilter("enable", "=", "1"));
        DynamicObjectCollection finorgs = QueryServiceHelper.query("bd_finorginfo", "org.id", scQF.toArray());
        // This fallback filter is returned unchanged only when the query result is null. Otherwise
        // it is replaced by an id-in filter over the found org ids, which may be an empty list.
        QFilter orgQF = new QFilter("1", "=", 2);
        if(finorgs != null) {
            List<Long> orgIds = new ArrayList<>(finorgs.size());
            finorgs.forEach(o->orgIds.add(o.getLong("org.id")));
            orgQF = new QFilter("id", "in", orgIds);
        }
        return orgQF;
    }
}
