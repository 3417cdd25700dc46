/*
 * Reads bill status by id through QueryServiceHelper. It can check one bill against a
 * BillStatusEnum value, map ids to their billstatus strings, or reduce a set of ids to those in a
 * given status. Each method runs one query and keeps no state.
 */
package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;

public class BillStatusHelper {

    /**
     * 验证数据状态是否正确
     */
    public static Boolean isRightStatus(String entityName, Long id, BillStatusEnum status) {
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("id", "=", id));
        qFilters.add(new QFilter("billstatus", "=", status.getValue()));
        // True only when a row with this id has exactly this status.
        return QueryServiceHelper.exists(entityName, qFilters.toArray(new QFilter[0]));
    }

    /**
     * 根据id批量返回status
     * @return id,status
     */
    public static Map<Long, String> batchIdToStatus(String entityName, List<Long> ids) {
        QFilter qFilterId = new QFilter("id", "in", ids);
        DynamicObjectCollection objects = QueryServiceHelper.query(entityName, "id,billstatus", new QFilter[]{qFilterId});
        // Ids with no row are left out of the map. Collectors.toMap throws on a null billstatus or
        // a repeated id.
        Map<Long, String> idToStatus = objects.stream()
                .collect(Collectors.toMap(o -> o.getLong("id"), o -> o.getString("billstatus")));
        return idToStatus;
    }
    /**
     * 验证数据状态
     *          将满足状态的数据id返回
     */
    @Deprecated
    public static List<Object> isRightStatusBatch(String entityName, Set<Object> ids, BillStatusEnum status) {
        QFilter qFilter = new QFilter("id", "in", ids);
        // and() adds the status condition to qFilter itself, so toArray carries both conditions.
        qFilter.and("billstatus", "=", status.getValue());
        DynamicObjectCollection dt = QueryServiceHelper.query(entityName, "id", qFilter.toArray());
        // Returns ids as read from the rows; ids that are missing or in another status are
        // dropped.
        return dt.stream().map(s -> s.get("id")).collect(Collectors.toList());
    }

    /**
     * 根据id批量返回满足状态的Id
     * @return 满足Status的Id
     */
    public static Set<Object> getRightStatusBatch(String entityName, Set<Long> ids, BillStatusEnum status) {
        QFilter qFilter = new QFilter("id", "in", ids);
        qFilter.and("billstatus", "=", status.getValue());
        DynamicObjectCollection dt = QueryServiceHelper.query(entityName, "id", qFilter.toArray());
        // Runs the same query as isRightStatusBatch but collects the ids into a Set.
        return dt.stream().map(s -> s.get("id")).collect(Collectors.toSet());
    }

}
