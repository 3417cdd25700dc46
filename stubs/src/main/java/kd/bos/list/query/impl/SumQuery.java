// Stand-in for the host platform: SumQuery, the totals of a list's numeric columns over the rows its query finds.
package kd.bos.list.query.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.SummaryResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class SumQuery {

    /** One result for each selected field whose values are numbers, in select order. */
    public static List<SummaryResult> getSummaryResults(QueryBuilder queryBuilder) {
        DynamicObjectCollection rows = QueryServiceHelper.query(queryBuilder.getEntityName(),
                queryBuilder.getSelectFields(), queryBuilder.getFilters());
        Map<String, BigDecimal> sums = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            for (String field : queryBuilder.getSelectFields().split(",")) {
                String key = field.trim();
                Object value = row.get(key);
                if (value instanceof Number) {
                    BigDecimal amount = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
                    sums.merge(key, amount, BigDecimal::add);
                }
            }
        }
        List<SummaryResult> results = new ArrayList<>(sums.size());
        for (Map.Entry<String, BigDecimal> sum : sums.entrySet()) {
            results.add(new SummaryResult(sum.getKey(), sum.getValue()));
        }
        return results;
    }
}
