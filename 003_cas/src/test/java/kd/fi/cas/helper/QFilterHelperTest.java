/*
 * Checks that QFilterHelper.removeFilter, when the head condition of a filter uses a removed
 * property, still keeps the condition joined to it by or. Two in-memory pay bills are matched
 * against the result with Filters.matches.
 */
package kd.fi.cas.helper;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.DataStore;
import host.Filters;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

class QFilterHelperTest {

    @Test
    void removingTheHeadPropertyLeavesOnlyTheConditionJoinedByOr() {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("bizdate", ">=", "2020-01-01").or("billno", "=", "B-1"));
        // Removing "bizdate" drops the head of "bizdate >= 2020-01-01 or billno = B-1" and leaves
        // "billno = B-1".
        QFilterHelper.removeFilter(filters, Collections.singleton("bizdate"));

        DynamicObject kept = new DynamicObject(DataStore.type("cas_paybill"));
        kept.set("billno", "B-1");
        DynamicObject other = new DynamicObject(DataStore.type("cas_paybill"));
        other.set("billno", "B-2");
        assertTrue(Filters.matches(kept, filters.toArray(new QFilter[0])));
        // B-2 must fail, which shows the remaining filter is neither empty nor always true.
        assertFalse(Filters.matches(other, filters.toArray(new QFilter[0])));
    }
}
