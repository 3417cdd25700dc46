/*
 * Finds settlement records that refer to given bills and reads ids from them. A bill can be
 * referred to as the record's mainbillid or as billid on one of its entry rows, so the lookups
 * come in Main and Asst pairs that callers merge. Every query ends in getSettleRecords or
 * existsSettleRecords. These first add the sharding org condition from ArApHelper and then load or
 * test records of the given settlement entity. The getViewSettle overloads combine all of this for
 * payment and receipt bills.
 */
package kd.fi.cas.arap;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ArApSettleRecordCheck {

    /**
     * Returns an empty set for null or empty billIds and for any billType other than cas_paybill
     * or cas_recbill. appointField is read from records matched by mainbillid, and
     * asstAppointField from records matched by entry billid.
     */
    public static Set<Long> getViewSettle(List<Long> billIds, String billType, String appointField, String asstAppointField){
        Set<Long> settleRecordIds = new HashSet<>(0);
        if (billIds == null || billIds.size() == 0){
            return settleRecordIds;
        }
        //未核销条件
        QFilter unwrittenOffFilter = new QFilter("iswrittenoff", "=", "0");
        unwrittenOffFilter.and("entry.e_hadwrittenoff", "=", "0");
        //部分核销/完全核销 条件
        QFilter writtenOffFilter = new QFilter("iswrittenoff", "=", "1");
        writtenOffFilter.and("entry.e_hadwrittenoff", "=", "1");
        // Four queries run per bill type, covering main and entry matches under each write-off
        // filter. All results go into one set, so a record found by several of them appears once.
        if ("cas_paybill".equals(billType)){
            //未核销
            //主表
            Set<Long> nomainSettleIds = ArApSettleRecordCheck.getSettleIdsByMain("ap_settlerecord"
                    ,billType,billIds.toArray(),unwrittenOffFilter,appointField);
            //分录
            Set<Long> noasstSettleIds = ArApSettleRecordCheck.getSettleIdsByAsst("ap_settlerecord",billType,billIds.toArray(),unwrittenOffFilter,asstAppointField);
            settleRecordIds.addAll(nomainSettleIds);
            settleRecordIds.addAll(noasstSettleIds);
            //部分核销/完全核销
            //主表
            Set<Long> yemainSettleIds = ArApSettleRecordCheck.getSettleIdsByMain("ap_settlerecord"
                    ,billType,billIds.toArray(),writtenOffFilter,appointField);
            //分录
            Set<Long> yeasstSettleIds = ArApSettleRecordCheck.getSettleIdsByAsst("ap_settlerecord",billType,billIds.toArray(),writtenOffFilter,asstAppointField);
            settleRecordIds.addAll(yemainSettleIds);
            settleRecordIds.addAll(yeasstSettleIds);
        }else if ("cas_recbill".equals(billType)){
            //未核销
            //主表
            Set<Long> nomainSettleIds = ArApSettleRecordCheck.getSettleIdsByMain("ar_settlerecord"
                    ,billType,billIds.toArray(),unwrittenOffFilter,appointField);
            //分录
            Set<Long> noasstSettleIds = ArApSettleRecordCheck.getSettleIdsByAsst("ar_settlerecord",billType,billIds.toArray(),unwrittenOffFilter,asstAppointField);
            settleRecordIds.addAll(nomainSettleIds);
            settleRecordIds.addAll(noasstSettleIds);
            //部分核销/完全核销
            //主表
            Set<Long> yemainSettleIds = ArApSettleRecordCheck.getSettleIdsByMain("ar_settlerecord"
                    ,billType,billIds.toArray(),writtenOffFilter,appointField);
            //分录
            Set<Long> yeasstSettleIds = ArApSettleRecordCheck.getSettleIdsByAsst("ar_settlerecord",billType,billIds.toArray(),writtenOffFilter,asstAppointField);
            settleRecordIds.addAll(yemainSettleIds);
            settleRecordIds.addAll(yeasstSettleIds);
        }
        return settleRecordIds;
    }

    /**
     * Only a non-zero Long is looked up; null, 0, or an id of another type such as Integer yields
     * an empty set.
     */
    public static Set<Long> getViewSettle(Object billId, String billType){
        Set<Long> settleRecordIds = new HashSet<>(0);
        if (billId == null){
            return settleRecordIds;
        }
        if (billId instanceof Long && (long) billId != 0L) {
            settleRecordIds  = getViewSettle(Collections.singletonList((Long)billId),billType);
        }
        return settleRecordIds;
    }

    /**
     * 该单据结算
     */
    public static Set<Long> getViewSettle(DynamicObject bill) {
        Set<Long> settleRecordIds = new HashSet<>(0);
        // The primary key must be a Long for these casts. The entity's own name is used as
        // billType, so only cas_paybill and cas_recbill bills can return ids.
        if (bill != null && (long) bill.getPkValue() != 0L) {
            settleRecordIds = getViewSettle((Long) bill.getPkValue(), bill.getDataEntityType().getName());
        }
        return settleRecordIds;
    }

    /**
     * Reads the record id for both the header match and the entry match.
     */
    public static Set<Long> getViewSettle(List<Long> billIds, String billType) {
        return getViewSettle(billIds,billType, "id","id");
    }

    /**
     * 判断是否存在结算信息，以源单单据ID作为入参。
     */
    public static boolean isExistsSettlesByMain(String settleRecordEntity, String entityKey, Object[] ids, QFilter otherFilter) {
        // Matches on the record header's mainbillid; the Asst form below matches on entry rows'
        // billid instead.
        QFilter filter = new QFilter("mainbillid", "in", ids);
        filter.and(otherFilter);
        return existsSettleRecords(settleRecordEntity,entityKey,ids,filter);
    }

    /**
     * 判断是否存在结算信息，以源单单据ID作为入参。
     */
    public static boolean isExistsSettlesByAsst(String settleRecordEntity, String entityKey, Object[] ids, QFilter otherFilter) {
        QFilter filter = new QFilter("entry.billid", "in", ids);
        filter.and(otherFilter);
        return existsSettleRecords(settleRecordEntity,entityKey,ids,filter);
    }

    /**
     * 获取结算信息，以源单单据ID作为入参。
     */
    public static Set<Long> getSettleIdsByMain(String settleRecordEntity, String entityKey, Object[] ids) {
        // Defaults: no extra filter, and the record id as the field returned.
        return getSettleIdsByMain(settleRecordEntity,entityKey, ids, null);
    }
    /**
     * 获取结算信息，以源单单据ID作为入参。
     */
    public static Set<Long> getSettleIdsByAsst(String settleRecordEntity, String entityKey, Object[] ids) {
        return getSettleIdsByAsst(settleRecordEntity,entityKey, ids, null,"id");
    }

    /**
     * 获取结算信息，以源单单据ID作为入参。
     *
     * @param otherFilter filter 其他过滤条件
     */
    public static Set<Long> getSettleIdsByMain(String settleRecordEntity, String entityKey, Object[] ids, QFilter otherFilter) {
        return getSettleIdsByMain(settleRecordEntity,entityKey,ids, otherFilter,"id");
    }

    /**
     * 获取结算信息，以源单单据ID作为入参。
     *
     * @param otherFilter filter 其他过滤条件
     */
    public static Set<Long> getSettleIdsByMain(String settleRecordEntity, String entityKey, Object[] ids, QFilter otherFilter, String appointField) {
        // The extra filter is optional here; when given, it is and-ed to the mainbillid condition.
        QFilter filter = new QFilter("mainbillid", "in", ids);
        if (otherFilter != null){
            filter.and(otherFilter);
        }
        DynamicObject[] settleBills = getSettleRecords(settleRecordEntity,appointField,entityKey,ids,filter);
        // Each loaded record contributes the Long value of appointField. Collecting into a set
        // drops repeats, so two records with the same value give one id.
        return Arrays.stream(settleBills).map(bill -> bill.getLong(appointField)).collect(Collectors.toSet());
    }

    /**
     * 获取结算信息，以源单单据ID作为入参。
     *
     * @param otherFilter filter 其他过滤条件
     */
    public static Set<Long> getSettleIdsByAsst(String settleRecordEntity, String entityKey, Object[] ids, QFilter otherFilter,String appointField) {
        QFilter filter = new QFilter("entry.billid", "in", ids);
        if (otherFilter != null){
            filter.and(otherFilter);
        }
        DynamicObject[] settleBills = getSettleRecords(settleRecordEntity,appointField,entityKey,ids,filter);
        return Arrays.stream(settleBills).map(bill -> bill.getLong(appointField)).collect(Collectors.toSet());
    }

    /**
     * 获取结算对象
     */
    public static DynamicObject[] getSettleRecords(String settleRecordEntity,String selector, String entityKey, Object[] ids, QFilter filter) {
        // The org condition is added before filter becomes an array, so it takes part in the load,
        // and only the selector field is requested.
        ArApHelper.addOrgFilter(entityKey,ids,filter);
        DynamicObject[] bills = BusinessDataServiceHelper.load(settleRecordEntity, selector,
                filter.toArray());
        return bills;
    }
    /**
     * 判断该结算对象是否存在
     */
    public static boolean existsSettleRecords(String settleRecordEntity, String entityKey, Object[] ids, QFilter filter) {
        // Same org step as getSettleRecords, then only tests whether any record matches.
        ArApHelper.addOrgFilter(entityKey,ids,filter);
        return QueryServiceHelper.exists(settleRecordEntity,filter.toArray());
    }

    /**
     * Returns the mainbillid of each matching record as a list with one entry per record, so a
     * bill with two records appears twice. cancelCheckSettle collapses this in a set.
     */
    public static List<Long> getBillIdsByMain(String settleRecordEntity, String entityKey, Object[] ids, QFilter otherFilter) {
        QFilter filter = new QFilter("mainbillid", "in", ids);
        filter.and(otherFilter);
        String selector = "mainbillid";
        DynamicObject[] settleBills = getSettleRecords(settleRecordEntity,selector,entityKey,ids,filter);
        return Arrays.stream(settleBills).map(bill -> bill.getLong(selector)).collect(Collectors.toList());
    }

    public static List<Long> getBillIdsByAsst(String settleRecordEntity, String entityKey, Object[] ids, QFilter otherFilter) {
        QFilter filter = new QFilter("entry.billid", "in", ids);
        filter.and(otherFilter);
        // The entry field is selected, so bill ids are read from the entry collection rows rather
        // than from the record itself.
        String selector = "entry.billid";
        DynamicObject[] settleBills = getSettleRecords(settleRecordEntity,selector,entityKey,ids,filter);
        List<Long> asstBillIds = new LinkedList<>();
        // A null or empty result gives an empty list. Otherwise, every loaded entry row of every
        // matched record adds its billid.
        if (settleBills != null && settleBills.length > 0){
            for (DynamicObject record : settleBills) {
                DynamicObjectCollection entry = record.getDynamicObjectCollection("entry");
                for (DynamicObject row : entry){
                    asstBillIds.add(row.getLong("billid"));
                }
            }
        }
        return asstBillIds;
    }
}
