// Stand-in for the host platform: FilterObject, a built filter.
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

public class FilterObject {

    private final QFilter qFilter;

    public FilterObject(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
