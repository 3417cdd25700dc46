/*
 * Removes the conditions on given properties from a list of query filters, changing the list and
 * its filters in place. A top-level filter without nested conditions is dropped when its property
 * is in the set. A filter with nested conditions is always kept, and modifyFilter rebuilds it
 * instead: a removed head becomes an always-true condition, and the surviving nested conditions
 * are added back.
 */
package kd.fi.cas.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilter.QFilterNest;

public class QFilterHelper {
    private static final Log logger = LogFactory.getLog(QFilterHelper.class);

    public static void removeFilter(List<QFilter> qFilters, Set<String> removePropSet) {
        if (qFilters == null || qFilters.isEmpty() || removePropSet == null || removePropSet.isEmpty()) {
            return;
        }

        // removeFilter adds only a log of the resulting list; both methods return at once on a
        // null or empty list or property set.
        removeAndModifyFilter(qFilters, removePropSet);
        logger.info("QFilterHelper.removeFilter result:{}",qFilters.toString());
    }

    public static void removeAndModifyFilter(List<QFilter> qFilters, Set<String> removePropSet) {
        if (qFilters == null || qFilters.isEmpty() || removePropSet == null || removePropSet.isEmpty()) {
            return;
        }

        // Removals are collected and applied after the loop, because removing from the list while
        // iterating it would throw ConcurrentModificationException for standard lists.
        Set<QFilter> removeQFilters = new HashSet<>(16);
        for (QFilter qFilter : qFilters) {
            String property = qFilter.getProperty();
            List<QFilterNest> nests = qFilter.getNests(false);
            if (nests.size() > 0) {
                // A filter with nests stays in the list even if every one of its conditions is on
                // a removed property; it then reduces to "1 = 1".
                modifyFilter(removePropSet, qFilter, property, nests);
            } else {
                if (removePropSet.contains(property)) {
                    removeQFilters.add(qFilter);
                }
            }
        }

        if (removeQFilters.size() > 0) {
            qFilters.removeAll(removeQFilters);
        }
    }

    /**
     * A removed head property is replaced by the always-true condition "1 = 1", so the nested
     * conditions keep a valid root. Nested conditions whose property is removed are skipped. The
     * one after a removed head, or after a skipped nest on the head's own property, is joined with
     * AND whatever its original operator was.
     */
    private static void modifyFilter(Set<String> removePropSet, QFilter qFilter, String property, List<QFilterNest> nests) {
        if (removePropSet.contains(property)) {
            qFilter.__setProperty("1");
            qFilter.__setCP("=");
            qFilter.__setValue(1);
        }
        // The surviving conditions are re-added through and/or in their original order.
        qFilter.clearNests();
        boolean writeAdd = removePropSet.contains(property);
        for (QFilterNest qFilterNest : nests) {
            String op = qFilterNest.getOp();
            QFilter nestFilter = qFilterNest.getFilter();
            String proper = nestFilter.getProperty();
            String cp = nestFilter.getCP();
            Object value = nestFilter.getValue();
            if (removePropSet.contains(proper)) {
                // Example with set {a}: "a=1 OR b=2 OR c=3" becomes "1=1 AND b=2 OR c=3". With set
                // {b}, the nest b=2 is skipped and c=3 keeps its OR, so the skipped nest's
                // operator is lost.
                if (property.equals(proper)) {
                    writeAdd = true;
                }
            } else {
                if (writeAdd) {
                    op = "AND";
                    writeAdd = false;
                }
                // A nest whose operator is neither "AND" nor "OR" is not added back.
                if ("AND".equals(op)) {
                    qFilter.and(proper, cp, value);
                } else if ("OR".equals(op)) {
                    qFilter.or(proper, cp, value);
                }
            }
        }
    }

}
