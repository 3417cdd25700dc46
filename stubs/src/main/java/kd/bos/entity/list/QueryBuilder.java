// Stand-in for the host platform: QueryBuilder, the query behind a list: entity, selected fields, filters and order.
package kd.bos.entity.list;

import kd.bos.orm.query.QFilter;

/**
 * Holds a list query's settings; a new one selects only "id", has an empty filter array and no
 * order.
 */
public class QueryBuilder {
    private String entityName;
    private String selectFields = "id";
    private QFilter[] filters = new QFilter[0];
    private String orderBy;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
