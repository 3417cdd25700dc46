/*
 * Carries the three inputs of one query: a list of ids, an entity name and a query field string,
 * all set in the constructor. The fields are package-visible, so code in this package can read
 * them directly.
 */
package kd.fi.cas.helper.bean;

import java.util.List;

public class QuerySupplierCustomerField {
    List<Object> ids;
    String entityNameTemp;
    String queryFields;

    public QuerySupplierCustomerField(List<Object> ids, String entityNameTemp, String queryFields) {
        this.ids = ids;
        this.entityNameTemp = entityNameTemp;
        this.queryFields = queryFields;
    }

    public List<Object> getIds() {
        return ids;
    }

    public String getEntityNameTemp() {
        return entityNameTemp;
    }

    public String getQueryFields() {
        return queryFields;
    }
}
