/*
 * Finds settlement (write-off) records of a given entity whose header field mainbillid ("Main"
 * methods) or entry field entry.billid ("Asst" methods) is among the given ids, optionally
 * narrowed by an extra filter. Every query builds a QFilter and passes it to getSettleRecords or
 * existsSettleRecords. Both of those hand entityKey, ids and the filter to ArApHelper.addOrgFilter
 * before querying. Loaded records are then reduced to a set of one field's values, or to a list of
 * main or entry bill ids.
 */
package kd.fi.cas.helper;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.arap.ArApHelper;
import kd.sdk.annotation.SdkDeprecated;

@Deprecated
public class SettleRecordQueryHelperForCas {

    /**
     * 根据主单据ID判断是否存在核销明细
     */
    @SdkDeprecated
    @Deprecated
    public static boolean isExistsSettlesByMain(String settleRecordEntity, String entityKey, Object[] ids, QFilter otherFilter) {
        // Matches records by the header bill id; the Asst variants match on the bill id of any
        // entry row instead.
        QFilter filter = new QFilter("mainbillid", "in", ids);
        filter.and(otherFilter);
        // The ids are passed on again because existsSettleRecords forwards them, with entityKey,
        // to ArApHelper.addOrgFilter.
        return existsSettleRecords(settleRecordEntity, entityKey, ids, filter);
    }

    @Deprecated
    public static boolean isExistsSettlesByAsst(String settleRecordEntity, String entityKey, Object[] ids, QFilter otherFilter) {
        QFilter filter = new QFilter("entry.billid", "in", ids);
        filter.and(otherFilter);
        return existsSettleRecords(settleRecordEntity, entityKey, ids, filter);
    }


    /**
     * 根据主单据ID查询核销明细，返回核销明细ID集合
     */
    @Deprecated
    public static Set<Long> getSettleIdsByMain(String settleRecordEntity, String entityKey, Object[] ids) {
        // A null extra filter and the "id" field give the plain form: the ids of the matching
        // records themselves.
        return getSettleIdsByMain(settleRecordEntity, entityKey, ids, null);
    }

    @Deprecated
    public static Set<Long> getSettleIdsByAsst(String settleRecordEntity, String entityKey, Object[] ids) {
        return getSettleIdsByAsst(settleRecordEntity, entityKey, ids, null, "id");
    }

    /**
     * 根据主单据ID及附加过滤条件查询核销明细，返回核销明细ID集合
     */
    @Deprecated
    public static Set<Long> getSettleIdsByMain(String settleRecordEntity, String entityKey, Object[] ids, QFilter otherFilter) {
        return getSettleIdsByMain(settleRecordEntity, entityKey, ids, otherFilter, "id");
    }

    @Deprecated
    public static Set<Long> getSettleIdsByMain(String settleRecordEntity, String entityKey, Object[] ids, QFilter otherFilter, String appointField) {
        QFilter filter = new QFilter("mainbillid", "in", ids);
        // The extra filter is optional here, so callers may pass null.
        if (otherFilter != null) {
            filter.and(otherFilter);
        }
        // appointField is both the load selector and the field read back, so only that field needs
        // to be loaded; getLong requires it to hold a long-convertible value.
        DynamicObject[] settleBills = getSettleRecords(settleRecordEntity, appointField, entityKey, ids, filter);
        // Collected into a Set, so records sharing the same appointField value yield that value
        // once.
        return Arrays.stream(settleBills).map(bill -> bill.getLong(appointField)).collect(Collectors.toSet());
    }

    @Deprecated
    public static Set<Long> getSettleIdsByAsst(String settleRecordEntity, String entityKey, Object[] ids, QFilter otherFilter) {
        return getSettleIdsByAsst(settleRecordEntity, entityKey, ids, otherFilter, "id");
    }

    @Deprecated
    public static Set<Long> getSettleIdsByAsst(String settleRecordEntity, String entityKey, Object[] ids, QFilter otherFilter, String appointField) {
        QFilter filter = new QFilter("entry.billid", "in", ids);
        if (otherFilter != null) {
            filter.and(otherFilter);
        }
        DynamicObject[] settleBills = getSettleRecords(settleRecordEntity, appointField, entityKey, ids, filter);
        return Arrays.stream(settleBills).map(bill -> bill.getLong(appointField)).collect(Collectors.toSet());
    }


    /**
     * 调用BusinessDataServiceHelper查询核销明细，返回核销明细对象数组
     */
    @Deprecated
    public static DynamicObject[] getSettleRecords(String settleRecordEntity, String selector, String entityKey, Object[] ids, QFilter filter) {
        // Called before filter.toArray(), so the query uses the filter object as it stands after
        // this call.
        ArApHelper.addOrgFilter(entityKey, ids, filter);
        DynamicObject[] bills = BusinessDataServiceHelper.load(settleRecordEntity
                , selector
                , filter.toArray());
        return bills;
    }

    @Deprecated
    public static boolean existsSettleRecords(String settleRecordEntity, String entityKey, Object[] ids, QFilter filter) {
        ArApHelper.addOrgFilter(entityKey, ids, filter);
        // Only tests for a match without loading records, which is cheaper than getSettleRecords
        // when just a yes/no is needed.
        return QueryServiceHelper.exists(settleRecordEntity, filter.toArray());
    }


    /**
     * 根据主单据ID查询核销明细，返回主单据ID集合
     */
    @Deprecated
    public static List<Long> getBillIdsByMain(String settleRecordEntity, String entityKey, Object[] ids, QFilter otherFilter) {
        QFilter filter = new QFilter("mainbillid", "in", ids);
        filter.and(otherFilter);
        DynamicObject[] settleBills = getSettleRecords(settleRecordEntity, "mainbillid", entityKey, ids, filter);
        // A List keeps duplicates and order, giving one value per loaded record; two records on
        // main bill 7 give [7, 7].
        return Arrays.stream(settleBills).map(bill -> bill.getLong("mainbillid")).collect(Collectors.toList());
    }

    @Deprecated
    public static List<Long> getBillIdsByAsst(String settleRecordEntity, String entityKey, Object[] ids, QFilter otherFilter) {
        QFilter filter = new QFilter("entry.billid", "in", ids);
        filter.and(otherFilter);
        // Selecting entry.billid loads the entry rows with their billid, which the loop below
        // reads.
        DynamicObject[] settleBills = getSettleRecords(settleRecordEntity, "entry.billid", entityKey, ids, filter);
        List<Long> asstBillIds = new LinkedList<>();
        // An empty load returns an empty, still modifiable list rather than null.
        if (settleBills == null || settleBills.length <= 0) {
            return asstBillIds;
        }
        // Each entry row of each loaded record adds its billid, in load order and with duplicates
        // kept.
        for (DynamicObject record : settleBills) {
            DynamicObjectCollection entry = record.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                asstBillIds.add(row.getLong("billid"));
            }
        }
        return asstBillIds;
    }

}
