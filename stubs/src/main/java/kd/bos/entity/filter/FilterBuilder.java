// Stand-in for the host platform: FilterBuilder, turns a filter grid's rows into a QFilter (for queries) or a formula script (for FormulaEngine).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final FilterCondition filterCondition;
    private QFilter qFilter;

    /**
     * entityType is ignored here, so field names go into the filter unchecked; the platform
     * resolves them against the entity type.
     */
    public FilterBuilder(MainEntityType entityType, FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    public FilterBuilder(MainEntityType entityType, FilterCondition filterCondition, boolean ignoreUnknownField) {
        this(entityType, filterCondition);
    }

    /** Builds the QFilter of all rows joined with and; no rows give no filter (null). */
    public void buildFilter(boolean ignoreError) {
        qFilter = null;
        for (SimpleFilterRow row : rows()) {
            QFilter f = new QFilter(row.getFieldName(), row.getCompareType(), row.getValue());
            qFilter = qFilter == null ? f : qFilter.and(f);
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    /** The built filter. */
    public FilterObject getFilterObject() {
        return new FilterObject(qFilter);
    }

    /** The user service variables such as the current user are read from: RequestContext's user here. */
    public void setUserService(kd.bos.servicehelper.user.UserService userService) {
    }

    /** The time service dates such as "today" are read from: the machine's clock here. */
    public void setTimeService(kd.bos.service.TimeService timeService) {
    }

    /** One script: the rows as a formula joined with "and", e.g. "amount > 100 and org.number = 'A'"; "" when there are none. */
    public String[] buildFilterScript() {
        List<String> parts = new ArrayList<>();
        for (SimpleFilterRow row : rows()) {
            Object v = row.getValue();
            String value = v instanceof Number || v instanceof Boolean ? String.valueOf(v) : "'" + v + "'";
            parts.add(row.getFieldName() + " " + row.getCompareType() + " " + value);
        }
        return new String[] {String.join(" and ", parts)};
    }

    private List<SimpleFilterRow> rows() {
        return filterCondition == null || filterCondition.getFilterRow() == null ? new ArrayList<>() : filterCondition.getFilterRow();
    }
}
