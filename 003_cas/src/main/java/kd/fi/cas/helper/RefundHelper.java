/*
 * Finds the payment bills and agent-pay (payroll) bills that a receipt bill can be refunded
 * against or redirected (renote) to, and keeps the refund amounts on those bills up to date. Each
 * lookup loads a few header fields of the receipt by id and turns its account bank, org, currency
 * and amounts into QFilter lists. The renote lookups first try the bills stamped with the
 * receipt's refundbatchseqid and fall back to those filters only when that finds nothing. The
 * later helpers work on bills the caller has already loaded: they split a refund amount across
 * entries, recompute remaining and local-currency amounts, copy relation rows, and map payment
 * entries to their payment-application entries. Refunded-bill ids come from the T_CAS_*_REV
 * tables, and rows found only on the bills themselves are copied into those tables on first read.
 */
package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.Pair;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.consts.RefundConstants;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 退款/改派工具类
 *
 */
public class RefundHelper {

    /**
     * Projection used by every cas_paybill query here. It mixes header fields with dp-amount and
     * currency fields, so callers can read both the paid and the settlement-currency amounts from
     * one result.
     */
    private static final String PAYBILL_SELECT_PROPERTIES = "id,billno,payeracctbank.bankaccountnumber,actpayamt," +
            "payee,payeename,payeebanknum,sourcebilltype,description,usage,dpamt,dpcurrency.id,currency.id";

    /**
     * Projection for cas_agentpaybill queries. It holds header fields next to entry.* fields such
     * as the encrypted amount, success and refund flags and the remaining refundable amount, so
     * each result carries per-entry data.
     */
    private static final String AGENTPAYBILL_SELECT_PROPERTIES = "id,billno,payeracctbank.bankaccountnumber,payamount,currency.id," +
            "isencryption,entry.id,entry.payeename,entry.e_encryptamount,entry.payeeacctbank,entry.e_remark," +
            "sourcebilltype,description,entry.e_issuccess,entry.e_isrefund,fee,entry.e_remainrefundamt";

    /**
     * @apiNote 收款单是否为已付款状态
     * @param recbillId 收款单ID
     * @return 是否已付款
     */
    @SdkDeprecated
    public static boolean isPaid(Long recbillId) {
        // The bill matches only when both filters hold, so a receipt id that does not exist also
        // yields false.
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("id", "=", recbillId));
        qFilters.add(new QFilter("billstatus", "=", BillStatusEnum.PAY.getValue()));

        return QueryServiceHelper.exists("cas_recbill", qFilters.toArray(new QFilter[0]));
    }

    /**
     * 收款单是否已退款
     *
     */
    public static boolean isRefund(Long recbillId) {
        // Only receipts whose isrefund flag is "1" match, and a missing id yields false.
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("id", "=", recbillId));
        qFilters.add(new QFilter("isrefund ", "=", "1"));
        return QueryServiceHelper.exists("cas_recbill", qFilters.toArray(new QFilter[0]));
    }

    @Deprecated
    public static DynamicObject[] loadPaymentBillsRenote(Long recbillId) {
        // Same-currency bills come first in the combined array, then cross-currency ones.
        // ArrayUtils.addAll returns a new array and leaves both inputs untouched.
        DynamicObject[] notDifferPayBills = loadPaymentRenoteBills(recbillId, null, false);
        DynamicObject[] differPayBills = loadPaymentRenoteBills(recbillId, null, true);
        return ArrayUtils.addAll(notDifferPayBills, differPayBills);
    }

    @Deprecated
    public static DynamicObject[] loadPaymentBillsRenote(Long recbillId, List<QFilter> lstFilters) {
        DynamicObject[] notDifferPayBills = loadPaymentRenoteBills(recbillId, lstFilters, false);
        DynamicObject[] differPayBills = loadPaymentRenoteBills(recbillId, lstFilters, true);
        return ArrayUtils.addAll(notDifferPayBills, differPayBills);
    }

    public static DynamicObjectCollection loadPaymentBillRenote(Long recbillId, List<QFilter> lstFilters) {
        // The same-currency collection is reused as the result: the cross-currency rows are
        // appended to it in place.
        DynamicObjectCollection notDifferPayBills = loadPaymentRenoteBill(recbillId, lstFilters, false);
        DynamicObjectCollection differPayBills = loadPaymentRenoteBill(recbillId, lstFilters, true);
        notDifferPayBills.addAll(differPayBills);
        return notDifferPayBills;
    }

    @Deprecated
    public static DynamicObject[] loadPaymentRenoteBills(Long recbillId, List<QFilter> lstFilters, boolean isDifferCurrency) {
        // Thin array wrapper over loadPaymentRenoteBill, which does all the querying.
        return loadPaymentRenoteBill(recbillId,lstFilters,isDifferCurrency).toArray(new DynamicObject[0]);
    }

    public static DynamicObjectCollection loadPaymentRenoteBill(Long recbillId, List<QFilter> lstFilters, boolean isDifferCurrency){
        // 查询收款单
        DynamicObject recbill = QueryServiceHelper.queryOne("cas_recbill", "refundbatchseqid,actrecamt,fee,accountbank.id,org.id,currency.id,receivingtype.ispartreceivable", new QFilter("id", "=", recbillId).toArray());
        // 查询上次退款产生的付款单
        DynamicObjectCollection paybills = null;
        List<QFilter> payBillsFilters = new ArrayList<>();
        // recbillId must name an existing receipt, because the queryOne result is used without a
        // null check. The batch lookup uses only batchseqid: it ignores both isDifferCurrency and
        // lstFilters, so the caller's extra filters apply only on the fallback path below.
        if (StringUtils.isNotEmpty(recbill.getString("refundbatchseqid"))) {
            payBillsFilters.add(new QFilter("batchseqid", "=", recbill.get("refundbatchseqid")));
            paybills = QueryServiceHelper.query("cas_paybill", PAYBILL_SELECT_PROPERTIES, payBillsFilters.toArray(new QFilter[0]));
        }
        // 未找到上次退款产生的付款单时按条件查询
        if (null == paybills || paybills.isEmpty()) {
            // Reached when the receipt has no batch id or no bill carries it. For example, a
            // receipt with an empty refundbatchseqid goes straight to the account, org, currency
            // and status filters.
            payBillsFilters = buildPaymentBillQFilters(lstFilters, recbill, isDifferCurrency);
            paybills = QueryServiceHelper.query("cas_paybill", PAYBILL_SELECT_PROPERTIES, payBillsFilters.toArray(new QFilter[0]));
        }
        // May be an empty collection, but not null, because the fallback query always runs when
        // the batch query gave nothing.
        return paybills;
    }

    public static boolean existsPaymentBillsRenote(Long recbillId){
        // Both checks always run, with no short-circuit. Each one reloads the receipt and repeats
        // the batch lookup.
        boolean existsNotDifferPayBill = existsPaymentRenoteBills(recbillId, false);
        boolean existsDifferPayBill = existsPaymentRenoteBills(recbillId, true);
        return existsNotDifferPayBill || existsDifferPayBill;
    }

    /**
     * 判断是否有付款单
     * @param recbillId 单据ID
     * @param isDifferCurrency 是否跨币种
     * @return true存在可退款付款，否则不存在可退款的付款单
     */
    public static boolean existsPaymentRenoteBills(Long recbillId, boolean isDifferCurrency){
        // 查询收款单
        DynamicObject recbill = BusinessDataServiceHelper.loadSingle(recbillId, "cas_recbill", "refundbatchseqid,actrecamt,fee,accountbank.id,org.id,currency.id,receivingtype.ispartreceivable");
        // 查询上次退款产生的付款单
        boolean exists = false;
        List<QFilter> payBillsFilters = new ArrayList<>();
        // The same two-stage order as loadPaymentRenoteBill, but it uses exists queries so no rows
        // are fetched. The batch-id match alone decides the result when it is found.
        if (StringUtils.isNotEmpty(recbill.getString("refundbatchseqid"))) {
            payBillsFilters.add(new QFilter("batchseqid", "=", recbill.get("refundbatchseqid")));
            exists = QueryServiceHelper.exists("cas_paybill", payBillsFilters.toArray(new QFilter[0]));
        }
        // 未找到上次退款产生的付款单时按条件查询
        if (!exists) {
            // No extra filters are passed here, so the existence check can report bills that a
            // filtered load would exclude.
            payBillsFilters = buildPaymentBillQFilters(null, recbill, isDifferCurrency);
            exists = QueryServiceHelper.exists("cas_paybill", payBillsFilters.toArray(new QFilter[0] ));
        }
        return exists;
    }

    /**
     * 构建付款单查询条件
     *
     * @param lstFilters 额外的查询条件
     * @param recbill 收款单据
     * @param isDifferCurrency 是否跨币种
     * @return QFilter列表
     */
    private static List<QFilter> buildPaymentBillQFilters(List<QFilter> lstFilters, DynamicObject recbill, boolean isDifferCurrency) {
        // Caller filters are copied in first and the receipt-derived conditions are appended. The
        // caller's list itself is never modified.
        List<QFilter> payBillsFilters = new ArrayList<>();
        if(lstFilters != null){
            payBillsFilters.addAll(lstFilters);
        }
        // Renote candidates must have been paid from the same bank account that received the
        // money, which the refund filters do not require.
        payBillsFilters.add(new QFilter("payeracctbank", "=", recbill.getLong("accountbank.id")));
        payBillsFilters.add(new QFilter("org.id", "=", recbill.getLong("org.id")));
        // The cross-currency branch matches the settlement currency (dpcurrency), accepts only the
        // PAY status and needs totalrefundedamt = 0. The same-currency branch matches currency,
        // accepts PAY, RENOTE or REFUND and needs isdiffcur = "0".
        if (isDifferCurrency) {
            refundAddDifferFilters(payBillsFilters, recbill);
        } else {
            payBillsFilters.add(new QFilter("currency", "=", recbill.getLong("currency.id")));
            Set<String> statusSet = getCanRefundStatus();
            payBillsFilters.add(new QFilter("billstatus", "in", statusSet));
            payBillsFilters.add(new QFilter("isdiffcur", "=", "0"));
        }
        return payBillsFilters;
    }

    @Deprecated
    public static DynamicObject[] loadAgentPayBillsRenote(Long recbillId) {
        return loadAgentRenotePayBills(recbillId, null);
    }

    @Deprecated
    public static DynamicObject[] loadAgentPayBillsRenote(Long recbillId, List<QFilter> lstFilters) {
        return loadAgentRenotePayBills(recbillId, lstFilters);
    }

    /**
     * 获取收款单可以改派过去的代发工资单
     *
     */
    @Deprecated
    public static DynamicObject[] loadAgentRenotePayBills(Long recbillId, List<QFilter> lstFilters) {
        // Array form of loadAgentRenotePayBill, whose result can be empty but not null.
        return loadAgentRenotePayBill(recbillId, lstFilters).toArray(new DynamicObject[0]);
    }

    public static DynamicObjectCollection loadAgentRenotePayBill(Long recbillId, List<QFilter> lstFilters) {
        // 查询收款单
        DynamicObject recbill = QueryServiceHelper.queryOne("cas_recbill", "refundbatchseqid,accountbank.id,org.id,currency.id", new QFilter("id", "=", recbillId).toArray());
        // 查询上次改派产生的代发工资单
        DynamicObjectCollection agentpaybills = null;
        List<QFilter> agentPayBillsFilters = new ArrayList<QFilter>();
        // Agent bills stamped by an earlier renote batch win over the criteria search, and
        // lstFilters is ignored on this path. A missing receipt id fails here, since the queryOne
        // result is used without a null check.
        if (StringUtils.isNotEmpty(recbill.getString("refundbatchseqid"))) {
            agentPayBillsFilters.add(new QFilter("batchseqid", "=", recbill.get("refundbatchseqid")));
            agentpaybills = QueryServiceHelper.query("cas_agentpaybill", AGENTPAYBILL_SELECT_PROPERTIES, agentPayBillsFilters.toArray(new QFilter[0]));
        }
        // 未找到上次改派产生的代发工资单时按条件查询
        if (null == agentpaybills || agentpaybills.isEmpty()) {
            // The fallback applies the caller's filters plus the account, org, currency and
            // entry-flag conditions.
            agentPayBillsFilters = buildAgentBillQFilters(lstFilters, recbill);
            agentpaybills = QueryServiceHelper.query("cas_agentpaybill", AGENTPAYBILL_SELECT_PROPERTIES, agentPayBillsFilters.toArray(new QFilter[0]));
        }
        return agentpaybills;
    }

    public static boolean existsAgentPayBillsRenote(Long recbillId){
        return existsAgentRenotePayBills(recbillId);
    }

    public static boolean existsAgentRenotePayBills(Long recbillId){
        // 查询收款单
        DynamicObject recbill = BusinessDataServiceHelper.loadSingle(recbillId, "cas_recbill", "refundbatchseqid,accountbank.id,org.id,currency.id");
        // 查询上次改派产生的代发工资单
        boolean exists = false;
        List<QFilter> agentPayBillsFilters = new ArrayList<>();
        // Mirrors loadAgentRenotePayBill with exists queries. The batch hit alone is enough to
        // return true.
        if (StringUtils.isNotEmpty(recbill.getString("refundbatchseqid"))) {
            agentPayBillsFilters.add(new QFilter("batchseqid", "=", recbill.get("refundbatchseqid")));
            exists = QueryServiceHelper.exists("cas_agentpaybill", agentPayBillsFilters.toArray(new QFilter[0]));
        }
        // 未找到上次改派产生的代发工资单时按条件查询
        if (!exists) {
            agentPayBillsFilters = buildAgentBillQFilters(null, recbill);
            exists = QueryServiceHelper.exists("cas_agentpaybill", agentPayBillsFilters.toArray(new QFilter[0]));
        }
        return exists;
    }

    private static List<QFilter> buildAgentBillQFilters(List<QFilter> lstFilters, DynamicObject recbill) {
        // The same layering as buildPaymentBillQFilters, with no cross-currency variant: agent
        // bills must share the receipt's currency.
        List<QFilter> agentPayBillsFilters = new ArrayList<QFilter>();
        if(lstFilters != null){
            agentPayBillsFilters.addAll(lstFilters);
        }
        agentPayBillsFilters.add(new QFilter("payeracctbank", "=", recbill.getLong("accountbank.id")));
        agentPayBillsFilters.add(new QFilter("org.id", "=", recbill.getLong("org.id")));
        agentPayBillsFilters.add(new QFilter("currency", "=", recbill.getLong("currency.id")));
        // Entry-level conditions: at least one entry must have paid successfully (e_issuccess =
        // "1") and not yet been refunded (e_isrefund = "0").
        agentPayBillsFilters.add(new QFilter("entry.e_issuccess", "=", "1"));
        agentPayBillsFilters.add(new QFilter("entry.e_isrefund", "=", "0"));
        return agentPayBillsFilters;
    }



    /**
     * @apiNote 判断收款单是否存在可改派的付款单或代发工资单
     * @param recbillId 收款单ID
     * @return 是否存在
     */
    @SdkDeprecated
    public static boolean isExistPayBills(Long recbillId) {
        // Both existence checks always run. The payment check itself covers both the same-currency
        // and the cross-currency case.
        boolean existsPayBill = existsPaymentBillsRenote(recbillId);
        boolean existsAgentPayBill = existsAgentPayBillsRenote(recbillId);
        return existsPayBill || existsAgentPayBill;
    }

    /**
     * 查询收款单可退款的付款单（含同币种和跨币种）
     *
     * @param recbillId 收款单ID
     * @return 付款单集合
     */
    public static DynamicObject[] loadPaymentBillsRefund(Long recbillId) {
        // Same-currency refundable bills first, then cross-currency ones, in a new combined array.
        DynamicObject[] notDifferPayBills = loadPaymentBills(recbillId, null, false);
        DynamicObject[] differPayBills = loadPaymentBills(recbillId, null, true);
        return ArrayUtils.addAll(notDifferPayBills, differPayBills);
    }

    @SdkDeprecated
    @Deprecated
    public static DynamicObject[] loadPaymentBillsRefund(Long recbillId, List<QFilter> lstFilters) {
        DynamicObject[] notDifferPayBills = loadPaymentBills(recbillId, lstFilters, false);
        DynamicObject[] differPayBills = loadPaymentBills(recbillId, lstFilters, true);
        return ArrayUtils.addAll(notDifferPayBills, differPayBills);
    }

    public static DynamicObjectCollection loadPaymentBillRefund(Long recbillId, List<QFilter> lstFilters){
        // Cross-currency rows are appended into the same-currency collection, which is then
        // returned.
        DynamicObjectCollection notDifferPayBills = loadRefundPaymentBill(recbillId, lstFilters, false);
        DynamicObjectCollection differPayBills = loadRefundPaymentBill(recbillId, lstFilters, true);
        notDifferPayBills.addAll(differPayBills);
        return notDifferPayBills;
    }

    @Deprecated
    public static DynamicObject[] loadPaymentBills(Long recbillId, List<QFilter> lstFilters, boolean isDifferCurrency) {
        return loadRefundPaymentBill(recbillId,lstFilters,isDifferCurrency).toArray(new DynamicObject[0]);
    }

    public static DynamicObjectCollection loadRefundPaymentBill(Long recbillId, List<QFilter> lstFilters, boolean isDifferCurrency){
        // 查询收款单
        DynamicObject recbill = QueryServiceHelper.queryOne("cas_recbill", "actrecamt,fee,currency.id,org.id,receivingtype.ispartreceivable", new QFilter("id", "=", recbillId).toArray());
        // 查询条件支持跨币种
        List<QFilter> payBillsFilters = getPayBillRefundCommonFilters(isDifferCurrency, recbill);
        // 追加额外的过滤条件
        if (lstFilters != null) {
            // Extra filters are appended after the common ones, so they can only narrow the
            // result. Unlike the renote lookup, there is no batch-id shortcut.
            payBillsFilters.addAll(lstFilters);
        }
        // 查询可退款付款单
        DynamicObjectCollection paybills = QueryServiceHelper.query(
                "cas_paybill",
                PAYBILL_SELECT_PROPERTIES,
                payBillsFilters.toArray(new QFilter[0])
        );
        return paybills;
    }

    private static List<QFilter> getPayBillRefundCommonFilters(boolean isDifferCurrency, DynamicObject recbill) {
        // Unlike buildPaymentBillQFilters, no payer bank-account condition is added: any bill in
        // the same org that passes the currency and status rules qualifies.
        List<QFilter> payBillsFilters = new ArrayList<>();
        if (isDifferCurrency) {
            refundAddDifferFilters(payBillsFilters, recbill);
        } else {
            payBillsFilters.add(new QFilter("currency", "=", recbill.getLong("currency.id")));
            Set<String> statusSet = getCanRefundStatus();
            payBillsFilters.add(new QFilter("billstatus", "in", statusSet));
            payBillsFilters.add(new QFilter("isdiffcur", "=", "0"));
        }
        // The org condition is appended after the currency branch, and both branches get it.
        payBillsFilters.add(new QFilter("org.id", "=", recbill.getLong("org.id")));
        return payBillsFilters;
    }

    /**
     * 查询收款单可退款的代发工资单（明细代发成功）
     */
    public static DynamicObject[] loadAgentPayBillsRefund(Long recbillId) {
        return loadAgentPayBills(recbillId, null);
    }

    @SdkDeprecated
    @Deprecated
    public static DynamicObject[] loadAgentPayBillsRefund(Long recbillId, List<QFilter> lstFilters) {
        return loadAgentPayBills(recbillId, lstFilters);
    }

    public static DynamicObject[] loadAgentPayBills(Long recbillId, List<QFilter> lstFilters){

        return loadAgentRefundPayBill(recbillId, lstFilters).toArray(new DynamicObject[0]);

    }

    public static DynamicObjectCollection loadAgentRefundPayBill(Long recbillId,List<QFilter> lstFilters){
        DynamicObjectCollection agentpaybills;
        // Only currency and org are needed for the agent refund filters. A missing receipt fails
        // on the next line's field reads.
        DynamicObject recbill = QueryServiceHelper.queryOne("cas_recbill", "currency.id,org.id", new QFilter("id", "=", recbillId).toArray());
        // The common filter carries no e_isrefund condition. Entries that were already refunded
        // still match as long as some entry succeeded.
        List<QFilter> agentPayBillsFilters = getAgentRefundCommonFilter(recbill);
        if (null != lstFilters) {
            agentPayBillsFilters.addAll(lstFilters);
        }
        agentpaybills = QueryServiceHelper.query("cas_agentpaybill",
                AGENTPAYBILL_SELECT_PROPERTIES, agentPayBillsFilters.toArray(new QFilter[0]));
        return agentpaybills;
    }

    private static List<QFilter> getAgentRefundCommonFilter(DynamicObject recbill) {
        List<QFilter> agentPayBillsFilters = new ArrayList<>();
        agentPayBillsFilters.add(new QFilter("currency", "=", recbill.getLong("currency.id")));
        agentPayBillsFilters.add(new QFilter("org.id", "=", recbill.getLong("org.id")));
        // Requires at least one successfully paid entry. Amounts are not compared here.
        agentPayBillsFilters.add(new QFilter("entry.e_issuccess", "=", "1"));
        return agentPayBillsFilters;
    }

    /**
     *
     * @apiNote 收款单是否有可退款的付款单或代发工资单
     * @param recbillId 收款单ID
     * @return 是否存在
     */
    @SdkDeprecated
    public static boolean isExistPayBillsRefund(Long recbillId) {
        // Loads every field that the payment and agent filter builders read, so one receipt query
        // serves all three checks.
        DynamicObject recbill = QueryServiceHelper.queryOne("cas_recbill", "actrecamt,fee,currency.id,org.id,receivingtype.ispartreceivable",
                new QFilter("id", "=", recbillId).toArray());
        List<QFilter> payBillsFilters = getPayBillRefundCommonFilters(true, recbill);
        List<QFilter> differCurrencyPayBillsFilters = getPayBillRefundCommonFilters(false, recbill);
        List<QFilter> agentRefundCommonFilter = getAgentRefundCommonFilter(recbill);
        // The || chain short-circuits: later queries run only while earlier ones find nothing, and
        // any single match is enough.
        return QueryServiceHelper.exists("cas_paybill", payBillsFilters.toArray(new QFilter[0]))
                || QueryServiceHelper.exists("cas_paybill", differCurrencyPayBillsFilters.toArray(new QFilter[0]))
                || QueryServiceHelper.exists("cas_agentpaybill", agentRefundCommonFilter.toArray(new QFilter[0]));
    }

    @SdkDeprecated
    public static boolean isSettled(Long recbillId) {
        List<QFilter> qFilters = new ArrayList<>();
        // Matches when any entry of the receipt has a settled amount above zero.
        qFilters.add(new QFilter("id", "=", recbillId));
        // 分录已结算金额大于0
        qFilters.add(new QFilter("entry.e_settledamt", ">", BigDecimal.ZERO));
        return QueryServiceHelper.exists("cas_recbill", qFilters.toArray(new QFilter[0]));
    }

    /**
     * 是否存在与收款单收款账户匹配的交易处理单
     *
     * @param recBillId 收款单
     * @return 是否存在
     */
    @SdkDeprecated
    public static boolean isExistTransHandleBillsRefund(long recBillId) {
        // accountbank.id is loaded here because this variant filters on it, unlike the payer-based
        // variant below.
        DynamicObject recBill = BusinessDataServiceHelper.loadSingle(recBillId, "cas_recbill", "payername,actrecamt,fee,receivingtype.ispartreceivable,receivingtype.ispartreceivable,payer,currency.id,inneraccount.company.id,accountbank.id");
        List<QFilter> lstFilters = new ArrayList<>(1);
        // The transaction-handling bill's agent payer account must equal the receipt's receiving
        // bank account.
        lstFilters.add(new QFilter("agentpayeraccount.id", "=", recBill.getLong("accountbank.id")));

        return QueryServiceHelper.exists("ifm_transhandlebill", buildIfmQFilter(recBill, lstFilters).toArray(new QFilter[0]));
    }

    /**
     * 是否存在收款人为收款单付款人的交易处理单
     *
     * @param recBillId 收款单
     * @return 是否存在
     */
    @SdkDeprecated
    public static boolean isExistTransHandleBillsRefundMoney(long recBillId) {
        DynamicObject recBill = BusinessDataServiceHelper.loadSingle(recBillId, "cas_recbill", "payername,actrecamt,fee,receivingtype.ispartreceivable,receivingtype.ispartreceivable,payer,currency.id,inneraccount.company.id");
        List<QFilter> lstFilters = new ArrayList<>(1);
        // The payee must equal the receipt's payer, passed through as the raw value read from the
        // receipt.
        lstFilters.add(new QFilter("payee", "=", recBill.get("payer")));

        return QueryServiceHelper.exists("ifm_transhandlebill", buildIfmQFilter(recBill, lstFilters).toArray(new QFilter[0]));
    }

    public static List<QFilter> buildIfmQFilter(DynamicObject recBill, List<QFilter> lstFilters) {
        List<QFilter> qFilterList = new ArrayList<>();
        // The paid-status code "D" is fixed, while the partial-payment flag must equal the receipt
        // type's partial-receivable flag.
        qFilterList.add(new QFilter("paidstatus", "=", "D"));
        qFilterList.add(new QFilter("paymenttype.ispartpayment", "=", recBill.get("receivingtype.ispartreceivable")));
        qFilterList.add(new QFilter("currency.id", "=", recBill.get("currency.id")));
        qFilterList.add(new QFilter("org.id", "=", recBill.get("inneraccount.company.id")));
        BigDecimal actrecamt = recBill.getBigDecimal("actrecamt");
        BigDecimal fee = recBill.getBigDecimal("fee");
        // 支出金额实际实收金额+手续费
        if (actrecamt != null && fee != null) {
            // The minimum payout is the actual receipt amount plus fee; for example, actrecamt
            // 1000 and fee 5 require actpayamt >= 1005. If either value is null, actrecamt is used
            // as read.
            actrecamt = actrecamt.add(fee);
        }
        // This is a >= comparison, so a handling bill paying more than the receipt still
        // qualifies.
        qFilterList.add(new QFilter("actpayamt", ">=", actrecamt));
        if (lstFilters != null) {
            // Caller filters go last and can only narrow the base conditions.
            qFilterList.addAll(lstFilters);
        }
        return qFilterList;
    }

    /**
     * 按收款单条件查询交易处理单(lstFilters 可以传入过滤条件)
     *
     * @param recBill    收款单
     * @param lstFilters 额外的过滤条件
     * @return 交易处理单
     */
    public static DynamicObjectCollection loadIfmTransHandleBills(DynamicObject recBill, List<QFilter> lstFilters) {
        // The null fourth argument gives no explicit sort order.
        String select = "id,billno,payeracctbank.number,currency.id,actpayamt,payeename,payeebanknum,description,usage," +
                "sourcebilltype";
        return QueryServiceHelper.query("ifm_transhandlebill", select, buildIfmQFilter(recBill, lstFilters).toArray(new QFilter[0]), null);
    }

    /**
     * 获取当前可以退款的状态
     *
     */
    private static Set<String> getCanRefundStatus() {
        // Returns a new mutable set on each call. Refunds and renotes are allowed from the PAY,
        // RENOTE and REFUND statuses, but only for same-currency bills; the cross-currency filters
        // accept only PAY.
        Set<String> statusSet = new HashSet<>(3);
        statusSet.add(BillStatusEnum.PAY.getValue());
        statusSet.add(BillStatusEnum.RENOTE.getValue());
        statusSet.add(BillStatusEnum.REFUND.getValue());
        return statusSet;
    }

    /**
     * 根据退款/改派的收款单信息，获取对应需要退款付款单分录
     * @param paybill 付款单
     * @param reles 退款/改派关联信息
     * @param releWithInfo 是否已有退款/改派分录信息
     * @return Pair<付款单分录, Map<付款单分录ID, 本次退款金额>>
     */
    public static Pair<List<DynamicObject>, Map<Long, BigDecimal>> getRefundEntryAndAmt(DynamicObject paybill, List<DynamicObject> reles, boolean releWithInfo) {
        // Each returned entry id maps to the amount refunded from that entry in this run. Entries
        // with no amount are left out of both the list and the map, except in the cross-currency
        // branch.
        DynamicObjectCollection entryList = paybill.getDynamicObjectCollection("entry");
        // 1. 跨币退款
        if (paybill.getBoolean("isdiffcur")) {
            // Cross-currency bills refund every entry in full at its payable amount, without
            // looking at reles. Duplicate entry ids would make toMap throw an
            // IllegalStateException.
            Map<Long, BigDecimal> entryIdWithRefundAmt = entryList.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getBigDecimal("e_payableamt")));
            return new Pair<>(entryList, entryIdWithRefundAmt);
        }
        Map<Long, BigDecimal> entryIdWithRefundAmt;
        List<DynamicObject> refundEntryList;
        // 2. 无分录信息时按本次退款金额拆分到分录
        if (!releWithInfo) {
            // The list is sized to the entry count so appending never needs to grow it.
            refundEntryList = new ArrayList<>(entryList.size());
            // Dividing by the default 0.75 load factor keeps the map from rehashing; for example,
            // 6 entries give a capacity of 9.
            entryIdWithRefundAmt = new HashMap<>((int) (entryList.size() / 0.75 ) + 1);
            // This sorts the bill's own entry collection in place, ascending by remaining amount,
            // so negative remainders are consumed first. That also changes the entry order on the
            // caller's paybill object.
            entryList.sort(Comparator.comparing(e -> e.getBigDecimal("e_remainrefundamt")));
            // The bill-level amount comes from the first rele whose id equals this bill's pk, or
            // zero if none matches. A zero amount skips the whole loop and returns empty results.
            BigDecimal currentRefundAmt = reles.stream().filter(r -> r.getLong("id") == (Long)paybill.getPkValue())
                    .map(r -> r.getBigDecimal("currentrefundamt")).findFirst().orElse(BigDecimal.ZERO);
            for (DynamicObject entry : entryList) {
                // The loop stops once the amount is fully allocated. Worked example: remaining
                // amounts -20, 30, 50 and a refund of 60 give -20 (the amount becomes 80), then 30
                // (50), then 50 (0).
                if (currentRefundAmt.compareTo(BigDecimal.ZERO) == 0) {
                    break;
                }
                BigDecimal remainRefundAmt = entry.getBigDecimal("e_remainrefundamt");
                // Entries with nothing left to refund are skipped entirely and never appear in the
                // result.
                if (remainRefundAmt.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                // 待退款有负数，本次退款一定要有正数
                if (remainRefundAmt.compareTo(BigDecimal.ZERO) < 0 && currentRefundAmt.compareTo(BigDecimal.ZERO) > 0) {
                    // A negative remainder is taken whole and raises the amount still to allocate,
                    // because subtracting a negative adds it. This branch applies only when the
                    // overall refund is positive.
                    entryIdWithRefundAmt.put((Long)entry.getPkValue(), remainRefundAmt);
                    currentRefundAmt = currentRefundAmt.subtract(remainRefundAmt);
                    refundEntryList.add(entry);
                    continue;
                }
                // 本次退款也可能有负数
                if (remainRefundAmt.abs().compareTo(currentRefundAmt.abs()) <= 0) {
                    // The entry's whole remainder fits, by absolute value, in what is left to
                    // allocate, so it is taken in full. Comparing absolute values also covers
                    // negative refund totals.
                    entryIdWithRefundAmt.put((Long)entry.getPkValue(), remainRefundAmt);
                    currentRefundAmt = currentRefundAmt.subtract(remainRefundAmt);
                } else {
                    // Only part of this entry is used. It absorbs the rest of the amount, and the
                    // next pass breaks out of the loop.
                    entryIdWithRefundAmt.put((Long)entry.getPkValue(), currentRefundAmt);
                    currentRefundAmt = BigDecimal.ZERO;
                }
                refundEntryList.add(entry);
            }
        } else {
            // 3. 按关联信息中的分录取本次退款金额
            entryIdWithRefundAmt = reles.stream().filter(r -> BigDecimal.ZERO.compareTo(r.getBigDecimal("currentrefundamt")) != 0)
                    .collect((Collectors.toMap(r -> r.getLong("entryid"), r -> r.getBigDecimal("currentrefundamt"))));
            // Only bill entries named by a nonzero rele are returned. Two reles with the same
            // entryid would make toMap throw.
            refundEntryList = entryList.stream().filter(e -> entryIdWithRefundAmt.containsKey(e.getLong("id"))).collect(Collectors.toList());
        }
        // Callers get entries and amounts together so they can write per-entry refund values back.
        return new Pair<>(refundEntryList, entryIdWithRefundAmt);
    }

    /**
     * 除本次退款金额外的字段值
     * @param bills 付款单或代发工资单
     * @param entityType 类型
     */
    public static void setSomeRefundAmtFields(DynamicObject[] bills, String entityType) {
        Function<DynamicObject, BigDecimal> amtFun;
        // Any entity name other than cas_paybill is treated as an agent-pay bill.
        if ("cas_paybill".equals(entityType)) {
            amtFun = payBillEntry -> payBillEntry.getBigDecimal("e_payableamt");
        } else {
            // Agent entries that did not pay successfully count as zero payable. Successful ones
            // take their amount from the decoded e_encryptamount.
            amtFun = agentBillEntry -> {
                if (agentBillEntry.getBoolean("e_issuccess")) {
                    return AgentPayBillHelper.decodeAmount(agentBillEntry.getString("e_encryptamount"));
                } else {
                    return BigDecimal.ZERO;
                }
            };
        }
        for (DynamicObject bill : bills) {
            DynamicObjectCollection entryList = bill.getDynamicObjectCollection("entry");
            // Bills without entries are skipped and keep their header totals unchanged.
            if (CollectionUtils.isEmpty(entryList)) {
                continue;
            }
            BigDecimal payableAmtSum = BigDecimal.ZERO;
            BigDecimal totalRefundedAmt = BigDecimal.ZERO;
            for (DynamicObject entry : entryList) {
                BigDecimal ePayableAmt = amtFun.apply(entry);
                BigDecimal refundAmt = entry.getBigDecimal("e_refundamt");
                // Per-entry remainder = payable - refunded; for example, payable 100 with 30
                // refunded leaves 70.
                entry.set("e_remainrefundamt", ePayableAmt.subtract(refundAmt));
                payableAmtSum = payableAmtSum.add(ePayableAmt);
                totalRefundedAmt = totalRefundedAmt.add(refundAmt);
            }
            // Header totals are the sums over all entries, so totalremainrefundamt equals the sum
            // of the entry remainders.
            bill.set("totalrefundedamt", totalRefundedAmt);
            BigDecimal totalRemainRefundAmt = payableAmtSum.subtract(totalRefundedAmt);
            bill.set("totalremainrefundamt", totalRemainRefundAmt);
            // A missing or zero rate falls back to 1, which keeps local amounts equal to the
            // original ones and avoids dividing by zero below.
            BigDecimal exchangeRate = bill.getBigDecimal("exchangerate");
            if (exchangeRate == null || exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
                exchangeRate = BigDecimal.ONE;
            }
            // Quotation "0" multiplies by the rate; any other value divides. For example, 100 at
            // rate 7 gives 700 with "0", and otherwise 14.2857142857.
            if ("0".equals(bill.getString("payquotation"))) {
                bill.set("localrefundedamt", totalRefundedAmt.multiply(exchangeRate));
                bill.set("localremainrefundamt", totalRemainRefundAmt.multiply(exchangeRate));
            } else {
                // Division keeps 10 decimal places and rounds toward zero, so the local amounts
                // can be slightly below the exact quotient.
                bill.set("localrefundedamt", totalRefundedAmt.divide(exchangeRate, 10, RoundingMode.DOWN));
                bill.set("localremainrefundamt", totalRemainRefundAmt.divide(exchangeRate, 10, RoundingMode.DOWN));
            }
        }
    }

    /**
     * 取被退款的付款单
     * @return 付款单/代发工资单
     */
    public static DynamicObject[] queryHadRefundBills(Long revId, String entityName) {
        // Entity names other than the two bill types return an empty array without touching the
        // database.
        if(!("cas_paybill".equals(entityName) || "cas_agentpaybill".equals(entityName))) {
            return new DynamicObject[0];
        }
        String billIdSql;
        if ("cas_paybill".equals(entityName)) {
            billIdSql = "select fid from T_CAS_PAYMENTBILL_REV where frevid = ? group by fid";
        } else {
            billIdSql = "select fid from T_CAS_AGENTPAYBILL_REV where frevid = ? group by fid";
        }
        Set<Long> ids = new HashSet<>();
        // The GROUP BY collapses the one-row-per-entry relation data to distinct bill ids, and
        // try-with-resources closes the DataSet.
        try (DataSet dataSet = DB.queryDataSet("queryBillIds", DBRouteConst.cas, billIdSql, new Object[]{revId})) {
            for (Row row : dataSet) {
                Long payOrAgentId = row.getLong("fid");
                ids.add(payOrAgentId);
            }
        }
        if (ids.isEmpty()) {
            // The fallback reads refund data stored on the bills themselves and also writes it
            // into the relation table. Later calls for the same revId are then answered by the SQL
            // above.
            ids = queryOldBillIds(revId, entityName);
        }
        if (ids.isEmpty()) {
            return new DynamicObject[0];
        }
        // Loads complete bills with the full metadata of the named entity, not just a projection.
        return BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(entityName));
    }

    /**
     * 取被退款的付款单
     * @return 付款单/代发工资单id，顺便把数据迁移到新中间表
     */
    private static Set<Long> queryOldBillIds(Long revId, String entityName) {
        QFilter filter;
        String sql;
        if ("cas_paybill".equals(entityName)) {
            // For payment bills the receipt id sits on the header (refundbillid), and only entries
            // with a nonzero refund amount count.
            filter = new QFilter("refundbillid", "=", revId).and("entry.e_refundamt", "!=", BigDecimal.ZERO);
            sql = "insert into T_CAS_PAYMENTBILL_REV (fid,fentryid,fseq,frevid,fpentryid,frefundamt) values(?,?,?,?,?,?)";
        } else {
            // 查询对应的代发工资单
            filter = new QFilter("entry.refundbillid", "=", revId)
                    .and("entry.e_isrefund", "=", true)
                    .and("entry.e_refundamt", "!=", BigDecimal.ZERO);
            // Agent bills keep refundbillid on each entry and also need e_isrefund true, so the
            // filter works at entry level.
            sql = "insert into T_CAS_AGENTPAYBILL_REV (fid,fentryid,fseq,frevid,fpentryid,frefundamt) values(?,?,?,?,?,?)";
        }
        // Each result row is one matching bill entry, carrying its bill id, entry id and refund
        // amount.
        DynamicObjectCollection billWithEntryList = QueryServiceHelper.query(
                entityName,
                "id,entry.id,entry.e_refundamt",
                filter.toArray()
        );
        if (CollectionUtils.isNotEmpty(billWithEntryList)) {
            List<Object[]> paramList = new ArrayList<>(billWithEntryList.size());
            for (DynamicObject billEntry : billWithEntryList) {
                // Column order follows the insert statement: bill id, a new global id for
                // fentryid, sequence 1, receipt id, the bill's own entry id as fpentryid, and the
                // refund amount.
                Object[] param = new Object[]{
                        billEntry.getLong("id"),
                        DBServiceHelper.genGlobalLongId(),
                        1,
                        revId,
                        billEntry.getLong("entry.id"),
                        billEntry.get("entry.e_refundamt")
                };
                paramList.add(param);
            }
            // One batch insert covers every matching entry. It runs before the ids are returned,
            // so the relation table is filled even if the caller goes no further.
            DB.executeBatch(DBRouteConst.cas, sql, paramList);
            // Returns distinct bill ids, so a bill with several refunded entries appears once.
            return billWithEntryList.stream().map(b -> b.getLong("id")).collect(Collectors.toSet());
        }
        return new HashSet<>(0);
    }

    /**
     * 付款单分录ID与付款申请单分录的映射
     */
    public static Map<Long, DynamicObject> getPayEntryIdAndPayApplyEntryMap(Set<Long> paymentBillIdSet, String releBillType){
        Map<Long,DynamicObject> payEntryIdAndPayApplyEntryMap = new HashMap<>(16);
        // Only payment bills can map to payment-application entries, so any other type gets an
        // empty map.
        if("cas_paybill".equals(releBillType)){
            QFilter qFilter = new QFilter("id", "in", paymentBillIdSet)
                    .and("sourcebilltype", "=", "cas_payapplybill");
            // Only bills generated from cas_payapplybill are loaded, and ids from other sources
            // drop out here.
            DynamicObject[] payBills = BusinessDataServiceHelper.load("cas_paybill", String.join(",", RefundConstants.PAY_BILL_SELECT_FIELDS), qFilter.toArray());
            Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>> pair = getPayBillRelaPayApplyData(payBills);
            // Only the entry-level half of the pair is needed here.
            return pair.getValue();
        }
        return payEntryIdAndPayApplyEntryMap;
    }

    /**
     * 付款单ID与付款申请单的映射
     */
    public static Map<Long, DynamicObject> getPayIdAndPayApplyBillMap(DynamicObject[] payBills){
        Map<Long,DynamicObject> payIdAndPayApplyBillMap = new HashMap<>(16);
        if(EmptyUtil.isNoEmpty(payBills)){
            // Collects the distinct source application ids, so several payment bills from one
            // application load it only once.
            Set<Long> payApplyBillIdSet = Arrays.stream(payBills)
                    .map(pay -> pay.getLong("sourcebillid")).collect(Collectors.toSet());
            if(EmptyUtil.isNoEmpty(payApplyBillIdSet)){
                DynamicObject[] payApplyBills = BusinessDataServiceHelper.load("cas_payapplybill", String.join(",", RefundConstants.PAY_APPLY_BILL_SELECT_FIELDS),
                        new QFilter("id", "in", payApplyBillIdSet).toArray());
                // The merge function keeps the first application per id instead of throwing on
                // duplicates.
                Map<Long, DynamicObject> idAndPayApplyBillMap = Arrays.stream(payApplyBills)
                        .collect(Collectors.toMap(payApply -> payApply.getLong("id"), dy -> dy, (m1, m2) -> m1));
                Arrays.stream(payBills).forEach(pay -> {
                    // Payment bills whose source application was not loaded get no entry in the
                    // map.
                    DynamicObject payApplyBill = idAndPayApplyBillMap.get(pay.getLong("sourcebillid"));
                    if(EmptyUtil.isNoEmpty(payApplyBill)){
                        payIdAndPayApplyBillMap.put(pay.getLong("id"),payApplyBill);
                    }
                });
            }
        }
        return payIdAndPayApplyBillMap;
    }

    /**
     * 付款单与付款申请单、付款单分录与付款申请单分录的映射
     */
    public static Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>> getPayBillRelaPayApplyData(DynamicObject[] payBills){
        Map<Long, DynamicObject> payIdAndPayApplyBillMap = getPayIdAndPayApplyBillMap(payBills);
        Map<Long,DynamicObject> payEntryIdAndPayApplyEntryMap = new HashMap<>(16);
        if(EmptyUtil.isNoEmpty(payBills)){
            // Duplicate payment bill ids keep their first occurrence.
            Map<Long, DynamicObject> idAndPayBillMap = Arrays.stream(payBills).collect(Collectors.toMap(pay -> pay.getLong("id"), dy -> dy, (m1, m2) -> m1));
            for(Map.Entry<Long, DynamicObject> entry : payIdAndPayApplyBillMap.entrySet()){
                DynamicObject payBill = idAndPayBillMap.get(entry.getKey());
                DynamicObject payApplyBill = entry.getValue();
                // Only bills that have an application are visited. Their entries are matched
                // against the application's cas_payinfo entries.
                DynamicObjectCollection payEntries = payBill.getDynamicObjectCollection("entry");
                DynamicObjectCollection payApplyEntries = payApplyBill.getDynamicObjectCollection("cas_payinfo");
                for(DynamicObject payEntry : payEntries){
                    // A linear scan per payment entry matches the application entry whose pk
                    // equals the entry's e_sourcebillentryid, so the cost grows with entries times
                    // application entries.
                    DynamicObject matchPayApplyEntry = payApplyEntries.stream()
                            .filter(patApplyEntry -> patApplyEntry.getPkValue().equals(payEntry.getLong("e_sourcebillentryid")))
                            .findFirst().orElse(null);
                    if(EmptyUtil.isNoEmpty(matchPayApplyEntry)){
                        // The key is the payment entry pk converted through its string form to
                        // long. Unmatched entries are left out.
                        payEntryIdAndPayApplyEntryMap.put(Long.parseLong(payEntry.getPkValue().toString()),matchPayApplyEntry);
                    }
                }
            }
        }
        return new Pair<>(payIdAndPayApplyBillMap,payEntryIdAndPayApplyEntryMap);
    }

    /**
     * 更新委托金额
     *
     * @param bill 付款单/代发工资单
     * @param refundAmt 退款金额
     * @param cancelRefund 是否取消退款/改派
     */
    public static void updateEntrustAmt(DynamicObject bill, BigDecimal refundAmt, boolean cancelRefund) {
        // The agreed rate and quotation come from the passed-in bill, but entrustamt is reloaded
        // below so that the current stored value is used.
        BigDecimal agreedrate = bill.getBigDecimal("agreedrate");
        String agreedquotation = bill.getString("agreedquotation");
        // 查询单据数据
        DynamicObject updateBill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDataEntityType().getName(), "id,entrustamt");
        // A fresh load means the update starts from the saved amount, not from a possibly stale
        // in-memory copy.
        BigDecimal entrustamt = updateBill.getBigDecimal("entrustamt");
        // Converts the refund into the entrust currency using the agreed rate, quotation and the
        // DF_ROUND setting.
        BigDecimal dpRefundAmt = QuotationHelper.callToCurrency(refundAmt, agreedrate, agreedquotation, QuotationHelper.DF_ROUND);
        BigDecimal newEntrustAmt;
        // Cancelling adds the converted refund back and refunding subtracts it; for example, 1000
        // with 200 gives 800, or 1200 on cancel.
        if (cancelRefund) {
            newEntrustAmt = entrustamt.add(dpRefundAmt);
        } else {
            newEntrustAmt = entrustamt.subtract(dpRefundAmt);
        }
        updateBill.set("entrustamt", newEntrustAmt);
        // Saves only the reloaded bill, which holds the id and entrustamt. The in-memory bill
        // passed in keeps its old value.
        SaveServiceHelper.update(updateBill);
    }

    /**
     * 复制关联关系，并将单据id与分录id替换为源单的
     * @param sourceBillId 源单id
     * @param refundEntryList 退款或改派分录
     * @param reles 关联关系集合
     * @param releWithInfo 关联关系是否带分录信息
     * @param entityName 付款单或代发工资单type
     * @return 复制的关联关系
     */
    public static List<DynamicObject> copyReles(Long sourceBillId, List<DynamicObject> refundEntryList, List<DynamicObject> reles,
                                          boolean releWithInfo, String entityName) {
        // Entry pks must be unique, or toMap throws.
        Map<Long, DynamicObject> refundEntryMap = refundEntryList.stream().collect(Collectors.toMap(re -> (Long) re.getPkValue(), re -> re));
        boolean isPayBill = "cas_paybill".equals(entityName);
        List<DynamicObject> copyReles = new ArrayList<>(reles.size());
        for (DynamicObject rele : reles) {
            DynamicObjectType releType = rele.getDynamicObjectType();
            DynamicObject copyRele = new DynamicObject(releType);
            // Copies every JSON-serializable property into a new object of the same type, so edits
            // to the copies leave the original reles untouched.
            for (IDataEntityProperty property : releType.getJsonSerializerProperties()) {
                String name = property.getName();
                copyRele.set(name, rele.get(name));
            }
            // The copy is re-pointed at the source bill id.
            copyRele.set("id", sourceBillId);
            // Only entry-level reles with a nonzero entryid are remapped. That entryid must be in
            // refundEntryList, because the lookup result is used without a null check.
            if (releWithInfo && rele.getLong("entryid") != 0) {
                DynamicObject refundEntry = refundEntryMap.get(rele.getLong("entryid"));
                if (isPayBill) {
                    // Payment entries point to their source entry through e_sourcebillentryid,
                    // while agent entries use sourceentryid.
                    copyRele.set("entryid", refundEntry.getLong("e_sourcebillentryid"));
                } else {
                    copyRele.set("entryid", refundEntry.getLong("sourceentryid"));
                }
            }
            copyReles.add(copyRele);
        }
        return copyReles;
    }

    /**
     * 存在委托源单的单据替换为源单
     * @param bills 付款单或代发工资单
     * @param entrustSourceBills 单据ID与委托源单的映射
     */
    public static List<DynamicObject> replaceEntrustBills(DynamicObject[] bills,
                                                    Map<Long, DynamicObject> entrustSourceBills) {
        List<DynamicObject> writeBackBills = new ArrayList<>(bills.length);
        // The output has the same length and order as the input, with each bill replaced by its
        // entrust source bill when the map has one for its pk.
        for (DynamicObject bill : bills) {
            DynamicObject sourceBill = entrustSourceBills.get((Long) bill.getPkValue());
            if (sourceBill != null) {
                writeBackBills.add(sourceBill);
            } else {
                writeBackBills.add(bill);
            }
        }
        return writeBackBills;
    }

    //过滤出本次退款金额不为0的关联记录
    @SdkDeprecated
    public static DynamicObjectCollection filterNotZeroRelaList(List<DynamicObject> relaList){
        // A null currentrefundamt would throw here, because compareTo is called on it directly.
        return relaList.stream().filter(rela -> rela.getBigDecimal("currentrefundamt").compareTo(BigDecimal.ZERO) != 0)
                .collect(Collectors.toCollection(DynamicObjectCollection::new));
    }

    /**
     * 根据交易明细构造付款单查询条件
     * @param transDetailBill 交易明细
     * @return 查询条件
     */
    public static QFilter buildPayBillFilterByTransBill(DynamicObject transDetailBill) {
        // The payer account must equal the transaction's bank account, and the settlement currency
        // (dpcurrency) must equal the transaction currency.
        QFilter filter = new QFilter("payeracctbank", "=", transDetailBill.getLong("accountbank.id"));
        filter.and("dpcurrency", "=", transDetailBill.get("currency.id"));
        // Credit transactions match dpamt directly and debit transactions match its negation; for
        // example, debit 500 matches dpamt -500. A null debitamount would throw when negated.
        QFilter amtFilter = new QFilter("dpamt", "=", transDetailBill.get("creditamount")).or("dpamt", "=", transDetailBill.getBigDecimal("debitamount").negate());
        filter.and(amtFilter);
        // The cutoff is derived from the day after the transaction's bizdate, so bills dated on
        // the transaction day itself stay eligible.
        Date nextDay = DateUtils.getNextDay(transDetailBill.getDate("bizdate"), 1);
        Date transBillDate = DateUtils.getDataFormat(nextDay, true);
        // Only bills strictly before that cutoff are eligible.
        filter.and("bizdate", "<", transBillDate);
        filter.and("billstatus", "=", BillStatusEnum.PAY.getValue());
        // Only paid bills that have never been refunded can match a bank transaction.
        filter.and("totalrefundedamt", "=", BigDecimal.ZERO);
        return filter;
    }

    /**
     * 根据交易明细构造代发工资单查询条件
     * @param transDetailBill 交易明细
     * @return 查询条件
     */
    public static QFilter buildAgentBillFilterByTransBill(DynamicObject transDetailBill) {
        // Agent bills match the transaction account and plain currency. The amount is not part of
        // the filter and is checked afterwards in filterAgentAmtByTransDetail.
        QFilter filter = new QFilter("payeracctbank", "=", transDetailBill.getLong("accountbank.id"));
        filter.and("currency", "=", transDetailBill.get("currency.id"));
        Date nextDay = DateUtils.getNextDay(transDetailBill.getDate("bizdate"), 1);
        Date transBillDate = DateUtils.getDataFormat(nextDay, true);
        filter.and("bizdate", "<", transBillDate);
        filter.and("billstatus", "=", BillStatusEnum.PAY.getValue());
        // Entries must be successful and must not have been refunded or repaid yet.
        filter.and("entry.e_isrefund", "=", "0");
        filter.and("entry.e_issuccess", "=", "1");
        filter.and("entry.e_isrepaid", "=", "0");
        return filter;
    }

    /**
     * 按交易明细金额筛选代发工资单查询结果
     * @param agentBills 代发工资单
     * @param transDetailBill 交易流水单
     * @return 筛选后代发工资单
     */
    public static List<DynamicObject> filterAgentAmtByTransDetail(List<DynamicObject> agentBills, DynamicObject transDetailBill) {
        // Null or empty input gives a new empty list.
        if (CollectionUtils.isEmpty(agentBills)) {
            return new ArrayList<>(0);
        }
        BigDecimal creditAmount = transDetailBill.getBigDecimal("creditamount");
        BigDecimal debitAmount = transDetailBill.getBigDecimal("debitamount");
        // Amounts are compared with compareTo, so scale does not matter: 100.00 matches 100.
        return agentBills.stream().filter(ag -> {
            // Encrypted bills are compared on the decoded entry amount, and plain bills on
            // entry.e_amount.
            if (ag.getBoolean("isencryption")) {
                BigDecimal amt = AgentPayBillHelper.decodeAmount(ag.getString("entry.e_encryptamount"));
                return amt.compareTo(creditAmount) == 0 || amt.compareTo(debitAmount.negate()) == 0;
            } else {
                BigDecimal amount = ag.getBigDecimal("entry.e_amount");
                return amount.compareTo(creditAmount) == 0 || amount.compareTo(debitAmount.negate()) == 0;
            }
        }).collect(Collectors.toList());
    }

    /**
     * 跨币种退款参数
     */
    private static void refundAddDifferFilters(List<QFilter> payBillsFilters, DynamicObject recbill) {
        // Cross-currency bills are matched on the receipt currency as their settlement currency,
        // which must be paid, and which have no refunds recorded at all.
        payBillsFilters.add(new QFilter("dpcurrency", "=", recbill.getLong("currency.id")));
        payBillsFilters.add(new QFilter("billstatus", "=", BillStatusEnum.PAY.getValue()));
        // 总退款金额 为0的
        payBillsFilters.add(new QFilter("totalrefundedamt", "=", BigDecimal.ZERO));
        // The flag separates these bills from the same-currency query, which uses isdiffcur = "0",
        // so the two result sets do not overlap.
        payBillsFilters.add(new QFilter("isdiffcur", "=", "1"));
    }
}
