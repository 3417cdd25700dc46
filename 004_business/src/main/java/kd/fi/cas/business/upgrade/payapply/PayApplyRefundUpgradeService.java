/*
 * Copies refund and returned-bill state from payment bills back onto the payment-info entries of
 * payment application bills, as a one-off data upgrade. The upgrade hook calls
 * updatePayApplyPayInfo, which counts application bills and walks them in pages of 5000 by
 * ascending id. For each page it loads the payment bills whose sourcebillid is one of the page's
 * bill ids and maps each payment-bill entry by the application entry id it came from. It then
 * writes refund flags and amounts onto the matched application entries and saves the page, each
 * page in its own transaction.
 */
package kd.fi.cas.business.upgrade.payapply;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.Pair;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.util.EmptyUtil;

public class PayApplyRefundUpgradeService implements IUpgradeService {

    private static final Log LOGGER = LogFactory.getLog(PayApplyRefundUpgradeService.class);


    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The result is set to warning level before any work. Exceptions inside a page are caught
        // in updatePayApplyPayInfo, so only failures outside a page, such as the count query,
        // reach the catch below and mark the run unsuccessful.
        result.setEl("warning");
        try {
            result.setLog(ResManager.loadKDString("开始执行付款申请单分录退款退票历史数据升级。",
                    "PayApplyRefundUpgradeService_1", "fi-cas-business", new Object[]{}));
            //处理历史数据
            updatePayApplyPayInfo();
            result.setLog(ResManager.loadKDString("付款申请单分录退款退票历史数据升级完毕。",
                    "PayApplyRefundUpgradeService_2", "fi-cas-business", new Object[]{}));
        } catch (Exception e) {
            LOGGER.error("[PayApplyRefundUpgradeService]付款申请单分录退款退票历史数据升级异常。", e);
            result.setErrorInfo(e.getMessage());
            result.setSuccess(Boolean.FALSE);
        }
        return result;
    }

    /**
     * Runs all pages in sequence. A failed page is rolled back and logged, and the loop moves on
     * to the next page.
     */
    private static void updatePayApplyPayInfo() {
        String sql = "SELECT COUNT(1) as cnt FROM t_cas_payapplybill";
        DataSet countDataSet = DB.queryDataSet(PayApplyRefundUpgradeService.class.getName() + "_queryPayApplyCount", DBRouteConst.cas, sql);
        // No rows from the count query means there is nothing to page through.
        if (countDataSet == null || !countDataSet.hasNext()) {
            return;
        }
        Row row = countDataSet.next();
        Long count = row.getLong("cnt");
        LOGGER.info("[PayApplyRefundUpgradeService]付款申请单数据升级数量：{}。", count);
        // A zero or missing count skips the loop entirely.
        if (EmptyUtil.isEmpty(count)) {
            return;
        }
        int patchSize = 5000;
        // Rounds the page count up: 12001 bills gives 12001 / 5000 = 2 with remainder 2001, so 3
        // pages.
        int patchCount = (int) (count / patchSize);
        patchCount = count % patchSize == 0 ? patchCount : patchCount + 1;
        LOGGER.info("[PayApplyRefundUpgradeService]付款申请单数据升级，批次数：{}。", patchCount);
        for (int i = 0; i < patchCount; i++) {
            LOGGER.info("[PayApplyRefundUpgradeService]付款申请单数据升级，当前页数：{}。", i + 1);
            // requiresNew gives each page its own transaction, so rolling back one page does not
            // undo pages already saved.
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    Map<Long, Pair<DynamicObject, String>> payApplyEntryIdAndPayPairMap = new HashMap<>(16);
                    // The loop index i and patchSize are passed as the paging arguments, and the
                    // id asc order keeps pages from overlapping between calls.
                    DynamicObject[] payApplyBills = BusinessDataServiceHelper.load("cas_payapplybill", "id,cas_payinfo,cas_payinfo.entry_refundamount,cas_payinfo.entry_remainrfamount,cas_payinfo.entry_backbill,cas_payinfo.entry_paidamount,cas_payinfo.entry_refund", new QFilter[]{}, "id asc", i, patchSize);
                    if (EmptyUtil.isEmpty(payApplyBills)) {
                        // This return leaves the whole method, not just this page, so any later
                        // pages are not processed.
                        return;
                    }
                    LOGGER.info("[PayApplyRefundUpgradeService]付款申请单数据升级， ：{}。", payApplyBills.length);
                    //查询付款单
                    Set<Long> payApplyIdSet = Arrays.stream(payApplyBills).map(payApplyBillItem -> (Long) payApplyBillItem.getLong("id")).collect(Collectors.toSet());
                    QFilter payFilter = new QFilter("sourcebillid", "in", payApplyIdSet);
                    // Payment bills are linked to application bills by header id here; matching
                    // down to the entry happens through e_sourcebillentryid below.
                    DynamicObject[] payBills = BusinessDataServiceHelper.load("cas_paybill", "id,billstatus,entry,entry.e_sourcebillid,entry.e_sourcebillentryid,entry.e_refundamt,entry.e_remainrefundamt", payFilter.toArray());
                    if (EmptyUtil.isNoEmpty(payBills)) {
                        Arrays.stream(payBills).forEach(payBill -> {
                            DynamicObjectCollection payBillEntries = payBill.getDynamicObjectCollection("entry");
                            if (EmptyUtil.isNoEmpty(payBillEntries)) {
                                String payBillStatus = payBill.getString("billstatus");
                                // Payment-bill entries without a source entry id are skipped. If
                                // several entries point at the same application entry, the last
                                // one put into the map wins, together with its bill's status.
                                payBillEntries.stream()
                                        .filter(payBillEntry -> EmptyUtil.isNoEmpty(payBillEntry.getLong("e_sourcebillentryid")))
                                        .forEach(payBillEntry ->
                                                payApplyEntryIdAndPayPairMap.put(payBillEntry.getLong("e_sourcebillentryid"), new Pair(payBillEntry, payBillStatus)));
                            }
                        });
                    }
                    LOGGER.info("[PayApplyRefundUpgradeService]付款申请单数据升级，map大小：{}。", payApplyEntryIdAndPayPairMap.size());
                    //赋值状态和金额
                    for (DynamicObject payApplyBill : payApplyBills) {
                        DynamicObjectCollection entries = payApplyBill.getDynamicObjectCollection("cas_payinfo");
                        if (EmptyUtil.isEmpty(entries)) {
                            continue;
                        }
                        for (DynamicObject entry : entries) {
                            // Application entries with no payment-bill entry pointing at them keep
                            // their current values.
                            Pair<DynamicObject, String> pair = payApplyEntryIdAndPayPairMap.get(entry.getLong("id"));
                            if (pair == null) {
                                continue;
                            }
                            String billStatus = pair.getValue();
                            DynamicObject payEntry = pair.getKey();
                            boolean isRefundOrReNote = StringUtils.equals(billStatus, BillStatusEnum.RENOTE.getValue()) || StringUtils.equals(billStatus, BillStatusEnum.REFUND.getValue());
                            // The two flags are only written for RENOTE or REFUND status, and
                            // exactly one of them is true. For any other status the existing flag
                            // values stay as they are.
                            if (isRefundOrReNote) {
                                entry.set("entry_backbill", StringUtils.equals(billStatus, BillStatusEnum.RENOTE.getValue()));
                                entry.set("entry_refund", StringUtils.equals(billStatus, BillStatusEnum.REFUND.getValue()));
                            }
                            // The refund amount is taken from the payment entry only for refunded
                            // or returned bills; every other matched entry is reset to zero.
                            entry.set("entry_refundamount", isRefundOrReNote ? payEntry.getBigDecimal("e_refundamt") : BigDecimal.ZERO);
                            // The remaining refundable amount is copied for every matched entry,
                            // whatever the payment bill's status.
                            entry.set("entry_remainrfamount", payEntry.getBigDecimal("e_remainrefundamt"));
                        }
                    }
                    // The whole page is saved in one call inside this page's transaction.
                    SaveServiceHelper.save(payApplyBills);
                } catch (Exception ex) {
                    // Marking rollback before the handle closes discards this page's changes, and
                    // the exception is only logged.
                    tx.markRollback();
                    LOGGER.error("批量更新付款申请单分录信息失败。", ex);
                }
            }
        }
    }

}
