/*
 * Prepares payment bill entries for settlement against payables and receivables, and starts the
 * push operations that follow. The lock methods copy each entry's payable amount into the locked
 * amount and set the unlocked amount to zero. On the payable paths they also set the unsettled
 * amount to payable minus settled. Which bills qualify depends on the source bill type, and for
 * ap_payapply sources on the payment application's own source type, which is looked up by query.
 * The lock methods only change entries in memory and do not save them. The push methods read
 * system parameter cs088 for each business org, then run paypusharandsave on cas_paybill or
 * genotherarbill on cas_agentpaybill for the bills it enables.
 */
package kd.fi.cas.business.arap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;

public class ArApPaymentHelper {

    /**
     * 锁定金额
     *
     * @param bills         源单
     * @param srcBillType   源单标识
     */
    public static void lockEntryAmt(List<DynamicObject> bills, String srcBillType) {
        // Any type other than ar_finarbill, including null, takes the payable branch, which also
        // sets the unsettled amount.
        if("ar_finarbill".equals(srcBillType)){
            lockEntryAmtForArBill(bills);
        }else {
            lockEntryAmtForApBill(bills);
        }
    }

    private static void lockEntryAmtForArBill(List<DynamicObject> bills){
        for (DynamicObject info : bills) {
            DynamicObjectCollection entryColl = info.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entryColl) {
                // The whole payable amount becomes locked, so the unlocked remainder is zero.
                entry.set("e_lockAmt", entry.getBigDecimal("e_payableAmt"));
                entry.set("e_unlockAmt", BigDecimal.ZERO);
            }
        }
    }

    private static void lockEntryAmtForApBill(List<DynamicObject> bills){
        for (DynamicObject info : bills) {
            DynamicObjectCollection entryColl = info.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entryColl) {
                entry.set("e_lockAmt", entry.getBigDecimal("e_payableAmt"));
                entry.set("e_unlockAmt", BigDecimal.ZERO);
                // Example: a payable of 1000 with 300 already settled gives an unsettled amount of
                // 700.
                entry.set("e_unsettledamt", entry.getBigDecimal("e_payableAmt").subtract(entry.getBigDecimal("e_settledamt")));
            }
        }
    }

    /**
     * 锁定金额
     * @param sourceBillType  源单标识
     * @param bills 源单
     */
    public static void lockEntryAmt(String sourceBillType, List<DynamicObject> bills) {
        // Only bills pushed from ap_payapply are handled; bills with any other source type are
        // returned unchanged.
        if (!"ap_payapply".equals(sourceBillType)) {
            return;
        }
        // Gathers the application ids from every entry of every bill into one set, dropping empty
        // ids, so a single query covers all bills.
        Set<Long> allSourceIds = bills.stream().flatMap(b -> b.getDynamicObjectCollection("entry").stream()).
                map(e -> e.getLong("e_sourcebillid")).filter(EmptyUtil::isNoEmpty).collect(Collectors.toSet());

        // Keeps only the applications whose own source type is ap_finapbill or ar_finarbill.
        Set<Long> needLockAmtSourceIds = getNeedLockAmtSourceIds(sourceBillType, allSourceIds);
        if (needLockAmtSourceIds.isEmpty()) {
            return;
        }

        for (DynamicObject payBill : bills) {
            DynamicObjectCollection entryList = payBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entryList) {
                // Entries that point at other applications keep their amounts, so one bill can end
                // up with both locked and unlocked entries.
                if (needLockAmtSourceIds.contains(entry.getLong("e_sourcebillid"))) {
                    entry.set("e_lockamt", entry.getBigDecimal("e_payableamt"));
                    entry.set("e_unlockamt", BigDecimal.ZERO);
                    entry.set("e_unsettledamt", entry.getBigDecimal("e_payableamt").subtract(entry.getBigDecimal("e_settledamt")));
                }
            }
        }
    }

    public static boolean isLockSettleOrg(String sourceBillType) {
        return "ap_finapbill".equals(sourceBillType) || "ar_finarbill".equals(sourceBillType) || "ap_payapply".equals(sourceBillType);
    }

    public static void calSettlAmt(DynamicObject targetBill) {
        String sourceBillType = targetBill.getString("sourcebilltype");
        // A direct AR or AP source short-circuits before isNeedLockAmt, so the database lookup
        // runs only for other source types.
        if ("ar_finarbill".equals(sourceBillType) || "ap_finapbill".equals(sourceBillType)
                || isNeedLockAmt(sourceBillType, targetBill.getLong("sourcebillid"))) {
            calSettlAmtForApBill(targetBill);
        }
    }

    private static void calSettlAmtForApBill(DynamicObject targetBill){
        DynamicObjectCollection entryColl = targetBill.getDynamicObjectCollection("entry");
        for (DynamicObject entry : entryColl) {
            entry.set("e_lockAmt", entry.getBigDecimal("e_payableAmt"));
            entry.set("e_unlockAmt", BigDecimal.ZERO);
            entry.set("e_unsettledamt", entry.getBigDecimal("e_payableAmt").subtract(entry.getBigDecimal("e_settledamt")));
        }
    }

    /**
     * Single-bill counterpart of getNeedLockAmtSourceIds: it loads the application by id and
     * returns false when the type is not ap_payapply, when no row is found, or when the
     * application's source is neither ap_finapbill nor ar_finarbill.
     */
    public static boolean isNeedLockAmt(String sourceBillType, Long sourceBillId) {
        if ("ap_payapply".equals(sourceBillType)) {
            DynamicObject[] applys = BusinessDataServiceHelper.load("ap_payapply","id,sourcebilltype",new QFilter[]{new QFilter("id","=",sourceBillId)});
            if (applys != null && applys.length > 0 && ("ap_finapbill".equals(applys[0].getString("sourcebilltype")) || "ar_finarbill".equals(applys[0].getString("sourcebilltype")))) {
                return true;
            }
        }
        return false;
    }

    public static Set<Long> getNeedLockAmtSourceIds(String sourceBillType, Set<Long> sourceBillIds) {
        // Returned empty, with no query, for any source type other than ap_payapply or for an
        // empty id set.
        Set<Long> ids = new HashSet(0);
        if ("ap_payapply".equals(sourceBillType) && EmptyUtil.isNoEmpty(sourceBillIds)) {
            QFilter[] qFilters = {new QFilter("id", "in", sourceBillIds)};
            DynamicObjectCollection apAppBills = QueryServiceHelper.query("ap_payapply", "id,sourcebilltype", qFilters);
            if (EmptyUtil.isNoEmpty(apAppBills)) {
                // Example: application 1 sourced from ap_finapbill and application 2 sourced from
                // another type yield the set {1}.
                ids = apAppBills.parallelStream().filter(d ->"ap_finapbill".equals(d.getString("sourcebilltype")) || "ar_finarbill".equals(d.getString("sourcebilltype"))).map(d -> d.getLong("id")).collect(Collectors.toSet());
            }
        }
        return ids;
    }

    /**
     * 付款单按组织参数下推生成单据并保存
     * @param paybills 付款单
     */
    public static void batchPushAp(DynamicObject[] paybills) {
        List<DynamicObject> pushBills = new ArrayList<>();
        // Bills whose org object or org id is empty are skipped here, so cs088 is read only for
        // orgs that are set.
        Set orgIds = Arrays.stream(paybills)
                .filter(d -> CasHelper.isNotEmpty(d.getDynamicObject("org")) && CasHelper.isNotEmpty(d.getDynamicObject("org").getLong("id")))
                .map(d -> d.getDynamicObject("org").getLong("id")).collect(Collectors.toSet());//业务组织ID
        if(orgIds.isEmpty()){
            return;
        }
        // The parameter map is keyed by org id as a String, so orgId below is read with getString.
        Map<String, Object> pushMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList(orgIds), "cs088");
        for (DynamicObject paybill : paybills) {
            long sourceId = paybill.getLong("sourcebillid");
            String orgId = paybill.getDynamicObject("org") == null ? null : paybill.getDynamicObject("org").getString("id");//业务组织ID
            DynamicObject applyOrg= paybill.getDynamicObject("applyorg");
            // A bill without an org is never pushed; otherwise the stored cs088 value for its org
            // decides.
            boolean isPush = !EmptyUtil.isEmpty(orgId) &&  (boolean) pushMap.get(orgId);
            // A bill is pushed only when it has a source id, its source type is cas_paybill, it
            // has an apply org and cs088 is on for its org.
            if (CasHelper.isNotEmpty(sourceId) && isPush && "cas_paybill".equals(paybill.get("sourcebilltype")) && CasHelper.isNotEmpty(applyOrg)) {
                pushBills.add(paybill);
            }
        }
        if (pushBills.size() > 0) {
            // All qualifying bills go in one batch call; no call is made when none qualify.
            OperateServiceHelper.execOperate("paypusharandsave", "cas_paybill", pushBills.toArray(new DynamicObject[0]), OperateOption.create());
        }
    }

    /**
     * 委托代理付款单生成其他应收单
     * @param agentPayBillDts 委托代理付款单
     */
    public static void batchPushApOfAgent(DynamicObject[] agentPayBillDts) {
        Set<Long> orgIds = Arrays.stream(agentPayBillDts).parallel().filter(d -> CasHelper.isNotEmpty(d.getDynamicObject("org")) && CasHelper.isNotEmpty(d.getDynamicObject("org").getLong("id")))
                .map(d -> d.getDynamicObject("org").getLong("id")).collect(Collectors.toSet());//业务组织ID
        if(orgIds.isEmpty()){
            return;
        }
        Map<String, Object> pushMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList(orgIds), "cs088");
        //委托代理付款单委托方式为推单时，生成其他应收单
        List<DynamicObject> pushBills = new ArrayList();
        for (DynamicObject paybill : agentPayBillDts) {
            // The delegation check comes first, so cs088 decides only among bills that pass
            // isDelegPush.
            if (AgentPayBillHelper.isDelegPush(paybill)) {
                String orgId = paybill.getDynamicObject("org") == null ? null : paybill.getDynamicObject("org").getString("id");//业务组织ID
                boolean isPush = EmptyUtil.isEmpty(orgId) ? false : (boolean) pushMap.get(orgId);
                if (isPush) {
                    pushBills.add(paybill);
                }
            }
        }
        if (pushBills.size() > 0) {
            // The enabled agent bills are passed to genotherarbill on cas_agentpaybill in one
            // batch.
            OperateServiceHelper.execOperate("genotherarbill", "cas_agentpaybill", pushBills.toArray(new DynamicObject[0]), OperateOption.create());
        }
    }
}
