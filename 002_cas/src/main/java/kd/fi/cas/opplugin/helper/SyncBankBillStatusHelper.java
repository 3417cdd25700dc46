/*
 * Keeps only the entities whose id is the sourcebillid of some row of the given entity where the
 * given state property equals "TS" and billstatus equals "C". Ids are mapped to their entities,
 * one query fetches the matching rows, and entities whose id is not among the returned
 * sourcebillid values are dropped.
 */
package kd.fi.cas.opplugin.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SyncBankBillStatusHelper {

    /**
     * 根据发放状态为 TS 的银行付款单，过滤存在的付款单
     * @param dataEntities 过滤前的付款单数据集合
     * @param bankBillEntityName 银行付款单实体名称
     * @param bankPayStateProp 银行付款单上发放状态属性名称
     * @return 过滤后的付款单集合
     */
    public static List<ExtendedDataEntity> filterByBankBill(List<ExtendedDataEntity> dataEntities,
                                                            String bankBillEntityName,
                                                            String bankPayStateProp) {
        // A null or empty input is returned as is, without a query.
        if (dataEntities == null || dataEntities.isEmpty()) {
            return dataEntities;
        }
        // 付款单ID->数据包实体
        Map<Long, ExtendedDataEntity> billIdEntityMap = dataEntities.stream()
                .collect(Collectors.toMap(data -> data.getDataEntity().getLong("id"), Function.identity()));
        // 银行付款单：来源单据ID in 当前付款单集合ID 且 发放状态为TS 且 单据状态为C
        QFilter beiBillQfilter = new QFilter("sourcebillid", "in", billIdEntityMap.keySet())
                .and(bankPayStateProp, "=", "TS")
                .and("billstatus", "=", "C");
        // The query selects id and sourcebillid; only sourcebillid is read afterwards.
        DynamicObjectCollection bankBills = QueryServiceHelper.query(bankBillEntityName, "id, sourcebillid",
                beiBillQfilter.toArray());
        Set<Long> existsPayBillIdSet = bankBills.stream().map(o -> o.getLong("sourcebillid")).collect(Collectors.toSet());
        // 过滤不满足条件的付款单
        billIdEntityMap.entrySet().removeIf(entry -> !existsPayBillIdSet.contains(entry.getKey()));
        return new ArrayList<>(billIdEntityMap.values());
    }
}
