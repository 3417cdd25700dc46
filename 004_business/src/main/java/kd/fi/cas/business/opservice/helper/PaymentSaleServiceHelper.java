/*
 * Sends the amounts of payment bill rows back to purchase orders and purchase contracts as
 * distributed-transaction tasks. convertPur skips bills whose hotaccount is "2", sorts each row
 * into an order list or a contract list, and builds one detail map per row with getDetailMap.
 * register then hands each non-empty list to the scmc cloud: the order list goes to the pm app's
 * PurWbService with method wbPOAmount, and the contract list to the conm app's PurConmService with
 * wbPurContAmount.
 */
package kd.fi.cas.business.opservice.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.context.DtxContext;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.fi.cas.helper.CasHelper;

/**
 * 采购付款回写帮助类：付款/取消付款时回写采购订单和采购合同的已付金额，做法同收款的 RecSaleServiceHelper
 */
public class PaymentSaleServiceHelper {

    /**
     * @param infos 付款单
     * @param isPay 是否为付款（否则为取消付款）
     */
    public static void convertPur(DynamicObject[] infos, boolean isPay) {
        List<Map<String, Object>> purMapList = new ArrayList<>();
        List<Map<String, Object>> contractMapList = new ArrayList<>();
        for (DynamicObject info : infos) {
            // 虚拟单据不做处理
            if ("2".equals(info.getString("hotaccount"))) {
                continue;
            }
            String sourceBillType = info.getString("sourcebilltype");
            DynamicObjectCollection entries = info.getDynamicObjectCollection("entry");
            for (int i = 0; i < entries.size(); i++) {
                DynamicObject entry = entries.get(i);
                String coreBillType = entry.getString("e_corebilltype");
                // The order test comes first, so a bill whose sourcebilltype is pm_purorderbill
                // sends every row to the order list, even a row whose core type is
                // conm_purcontract; rows that match neither test are skipped.
                if ("pm_purorderbill".equals(sourceBillType) || "pm_purorderbill".equals(coreBillType)) {
                    // entrySeq is the 1-based row position, so the first row is sent as 1.
                    purMapList.add(getDetailMap(info, entry, isPay, i + 1));
                } else if ("conm_purcontract".equals(coreBillType)) {
                    Map<String, Object> contractMap = getDetailMap(info, entry, isPay, i + 1);
                    // Contract maps add the contract id and contract row id to the common detail
                    // fields.
                    contractMap.put("contractID", entry.getLong("conbillid"));
                    contractMap.put("contractEntryID", entry.getLong("conbillentryid"));
                    contractMapList.add(contractMap);
                }
            }
        }
        register(purMapList, "wbPOAmount", "pay_wbpoamount", "pm", "PurWbService");
        register(contractMapList, "wbPurContAmount", "pay_wbconamount", "conm", "PurConmService");
    }

    private static void register(List<Map<String, Object>> list, String method, String txName, String app, String service) {
        if (list.isEmpty()) {
            return;
        }
        CommonParam param = new CommonParam();
        param.put("method", method);
        param.put("list", list);
        ECSession dtxSession = (ECSession) DtxContext.getDtxSession();
        // With no active session, one is begun on the cas route under txName before the task is
        // registered; otherwise the task joins the session already there.
        if (null == dtxSession) {
            //没有分布式事务会话时，手动开启
            ECGlobalSession.begin(txName, DBRoute.of("cas"), true);
        }
        ECGlobalSession.register("scmc", app, service, param, null, "");
    }

    private static Map<String, Object> getDetailMap(DynamicObject info, DynamicObject entry, boolean isPay, int entrySeq) {
        Map<String, Object> detail = new HashMap<>(24);
        detail.put("asstactID", info.getLong("payee"));
        DynamicObject currency = info.getDynamicObject("currency");
        detail.put("currencyId", currency != null ? currency.getPkValue() : 0L);
        DynamicObject settleType = info.getDynamicObject("settletype");
        detail.put("settleTypeId", settleType != null ? settleType.getPkValue() : 0L);
        detail.put("payDate", info.getDate("paydate"));
        detail.put("operate", isPay ? "pay" : "cancelpay");
        detail.put("entityNumber", info.getDynamicObjectType().getName());
        detail.put("pkId", info.getPkValue());
        detail.put("payBillNo", info.getString("billno"));
        // Each map gets a fresh global id, so paying and then cancelling the same row send
        // different keys.
        detail.put("uniquekey", DB.genGlobalLongId());
        detail.put("payMainBillEntity", entry.getString("e_corebilltype"));
        String coreBillId = entry.getString("e_corebillid");
        // The core bill id is held as text: an empty value gives 0, and anything else must parse
        // as a long or a NumberFormatException is thrown.
        detail.put("payMainBillID", CasHelper.isNotEmpty(coreBillId) ? Long.parseLong(coreBillId) : 0L);
        detail.put("payMainBillEntryID", entry.getLong("e_corebillentryid"));
        detail.put("payMainBillNo", entry.getString("e_corebillno"));
        detail.put("accessType", "PAY");
        // For example, an e_actamt of 100.00 is sent as 100.00 on pay and as -100.00 on cancelpay.
        BigDecimal amount = entry.getBigDecimal("e_actamt");
        // 取消付款时金额取反
        detail.put("amount", isPay ? amount : amount.negate());
        detail.put("entryPkId", entry.getPkValue());
        detail.put("entrySeq", entrySeq);
        return detail;
    }
}
