// Stand-in for the host platform: ListDataProvider, gives a list's rows page by page: a query of the list's entity with its fields, filters and order on the store (base data fields as their stored rows).
package kd.bos.mvc.list;

import kd.bos.list.query.impl.SumQuery;
import kd.bos.entity.list.SummaryResult;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.EntityMetadataCache;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider {

    private String entityName;
    private String selectFields = "id";
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    /** Rows start .. start + limit of the list. */
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection page = new DynamicObjectCollection();
        if (entityName == null) {
            return page;
        }
        DynamicObjectCollection all = QueryServiceHelper.query(entityName, selectFields, qFilters.toArray(new QFilter[0]), orderBy);
        for (int i = Math.max(start, 0); i < all.size() && i < start + limit; i++) {
            page.add(storedRows(all.get(i)));
        }
        return page;
    }

    /** A list row holds its base data fields as their stored rows, as a loaded bill holds them. */
    private kd.bos.dataentity.entity.DynamicObject storedRows(kd.bos.dataentity.entity.DynamicObject row) {
        Object pk = row.getValues().get("id");
        kd.bos.dataentity.entity.DynamicObject stored = pk == null ? null : host.DataStore.byId(entityName, pk);
        for (String field : stored == null ? new ArrayList<String>() : new ArrayList<>(row.getValues().keySet())) {
            Object value = stored.getValues().get(field);
            if (value instanceof kd.bos.dataentity.entity.DynamicObject) {
                row.set(field, value);
            }
        }
        return row;
    }

    private List<ListField> listFields = new ArrayList<>();

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public MainEntityType getEntityType() {
        return entityName == null ? null : EntityMetadataCache.getDataEntityType(entityName);
    }

    public List<ListField> getListFields() {
        return listFields;
    }

    public void setListFields(List<ListField> listFields) {
        this.listFields = listFields;
    }

    public QueryBuilder getQueryBuilder() {
        QueryBuilder queryBuilder = new QueryBuilder();
        queryBuilder.setEntityName(entityName);
        queryBuilder.setSelectFields(selectFields);
        queryBuilder.setFilters(qFilters.toArray(new QFilter[0]));
        queryBuilder.setOrderBy(orderBy);
        return queryBuilder;
    }

    public List<SummaryResult> getSummaryResults() {
        return SumQuery.getSummaryResults(getQueryBuilder());
    }
}
