/*
 * Applies refund or renote results, and their cancellations, to payment application bills.
 * writeBack loads the payment bills named in the parameter. It also loads the application bills
 * named by each refund entry's first source. For each entry it updates the matching cas_payinfo
 * row's refunded and remaining amounts and its flags. When the bill has refundandrepay set, it
 * adds or removes a copied row for repayment. It then recomputes the row's pay status and runs the
 * inherited header, notice and part-pay steps. Every loaded application bill is saved in one batch
 * at the end.
 */
package kd.fi.cas.business.writeback.payapply.service;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.base.WriteBackParam;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.PayStatusEnum;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.refund.RefundEntryInfo;
import kd.fi.cas.refund.RefundPayBillInfo;
import kd.fi.cas.refund.RefundRenoteOrCancelParam;
import kd.fi.cas.refund.SourceBillInfo;
import kd.fi.cas.util.EmptyUtil;

/**
 * <p>
 * 退票或退款回写付款申请单核心逻辑
 *
 */
public class RefundWriteBackPayApplyService extends AbstractPayWriteBackPayApplyService {

    private static final Log LOGGER = LogFactory.getLog(RefundWriteBackPayApplyService.class);

    /**
     * Same object the constructor receives, kept under its refund type; its getRecId value is
     * stamped onto copied rows and later used to find them again.
     */
    private RefundRenoteOrCancelParam param;

    private String operate;

    /**
     * The parameter must be a RefundRenoteOrCancelParam, or the cast in the next statement throws
     * ClassCastException; operate decides which branch of writeBack runs.
     */
    public RefundWriteBackPayApplyService(WriteBackParam param){
        this.operate = param.getOperate();
        this.param = (RefundRenoteOrCancelParam)param;
    }

    @Override
    public void writeBack() {
        List<RefundPayBillInfo> refundPayInfoList = param.getRefundPayInfos();
        LOGGER.info("[writeBack]本次退票/退款反写付款申请单入参：{}", SerializationUtils.toJsonString(param));
        // Duplicate target ids collapse in the set, so each payment bill is loaded once.
        Set<Long> payIdSet = refundPayInfoList.stream().map(RefundPayBillInfo::getTargetPk).collect(Collectors.toSet());
        QFilter filter = new QFilter("id", "in", payIdSet.toArray());
        // Only id and billstatus are loaded; billstatus is used only in log messages below.
        DynamicObject[] payBills = BusinessDataServiceHelper.load("cas_paybill", "id,billstatus", filter.toArray());
        Map<Long, DynamicObject> payIdAndDataMap = Arrays.stream(payBills).collect(Collectors.toMap(o -> o.getLong("id"), Function.identity()));

        Set<Long> ids = new HashSet<>(16);
        // Collects the first source pk of each entry that has sources, the same element the loop
        // reads, so the map below holds every application bill the loop can look up.
        refundPayInfoList.forEach(refundPayBillInfo -> ids.addAll(refundPayBillInfo.getEntryInfos().stream().filter(e -> EmptyUtil.isNoEmpty(e.getSourceInfos())).map(e -> e.getSourceInfos().get(0).getSourcePk()).collect(Collectors.toSet())));
        // Full bills are loaded, with their cas_payinfo rows, because those rows are edited and
        // saved at the end.
        DynamicObject[] payApplyBills = BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType("cas_payapplybill"));
        Map<Long, DynamicObject> payApplyIdAndDataMap = Arrays.stream(payApplyBills).collect(Collectors.toMap(o -> o.getLong("id"), Function.identity()));
        for (RefundPayBillInfo refundPayBillInfo: refundPayInfoList) {
            Long payId = refundPayBillInfo.getTargetPk();
            DynamicObject payBill = payIdAndDataMap.get(payId);
            // A payment bill that could not be loaded skips all of its entries, with no error
            // raised.
            if (EmptyUtil.isEmpty(payBill)) {
                LOGGER.info("[writeBack]退票/退款，查询付款单信息失败，付款单id：{}", payId);
                continue;
            }
            String payStatus = payBill.getString("billstatus");
            LOGGER.info("[writeBack]退票/退款，开始处理付款单分录，付款单id：{}，付款状态：{}", payId, payStatus);
            List<RefundEntryInfo> entryInfoList = refundPayBillInfo.getEntryInfos();
            for (RefundEntryInfo entryInfo: entryInfoList) {
                List<SourceBillInfo> sourceInfoList = entryInfo.getSourceInfos();
                if (EmptyUtil.isEmpty(sourceInfoList)) {// 没有源单
                    LOGGER.info("[writeBack]退票/退款，源单信息集合为空，付款单id：{}，付款状态：{}", payId, payStatus);
                    continue;
                }
                LOGGER.info("[writeBack]退票/退款，付款单源单（付款申请单）数量：{}", sourceInfoList.size());
                SourceBillInfo sourceBillInfo = sourceInfoList.get(0);// 只取第一个
                DynamicObject payApplyBill = payApplyIdAndDataMap.get(sourceBillInfo.getSourcePk());
                if (EmptyUtil.isEmpty(payApplyBill)) {// 源单不存在
                    continue;
                }
                Set<Long> sourceEntryIdSet = sourceBillInfo.getSourceEntryPks();
                if (EmptyUtil.isEmpty(sourceEntryIdSet)) {
                    continue;
                }
                // Only one source entry id is used; if the set holds several, which one comes
                // first depends on the set's iteration order.
                Long sourceEntryId = sourceEntryIdSet.iterator().next();
                LOGGER.info("[writeBack]退票/退款，付款申请单分录id：{}", sourceEntryId);
                DynamicObjectCollection payInfoEntries = payApplyBill.getDynamicObjectCollection("cas_payinfo");
                // Finds the application row whose id equals the source entry id; if none matches,
                // the entry is skipped and nothing is changed.
                Optional<DynamicObject> payApplyEntryOptional = payInfoEntries.stream().filter(e -> sourceEntryId.equals(e.get("id"))).findFirst();
                if (!payApplyEntryOptional.isPresent()) {
                    LOGGER.info("[writeBack]退票/退款，付款明细分录不存在，付款申请单分录id：{}", sourceEntryId);
                    continue;// 付款明细分录不存在
                }
                DynamicObject currentEntry = payApplyEntryOptional.get();
                // 本次退款金额
                BigDecimal refundAmt = entryInfo.getRefundAmt();
                // 本次剩余可退金额
                BigDecimal entryRemainRefundAmt = entryInfo.getEntryRemainRefundAmt();
                LOGGER.info("[writeBack]退票/退款，本次退款金额：{}，分录已退款金额(加上本次退款金额)：{}，本次剩余可退金额：{}", refundAmt, entryInfo.getEntryRefundedAmt(), entryRemainRefundAmt);

                // 退票金额
                BigDecimal refundAmount = currentEntry.getBigDecimal("entry_refundamount");
                if (refundAmount == null) {
                    refundAmount = BigDecimal.ZERO;
                }
                // The same add and subtract run for every operation, so the sign of refundAmt sets
                // the direction. Example: refunded 0, remaining 100, refundAmt 30 gives refunded
                // 30 and remaining 70. Several entries that point at the same row add up, because
                // they share the one loaded object.
                refundAmount = refundAmount.add(refundAmt);
                // 剩余退票金额
                BigDecimal remainRefundAmount = currentEntry.getBigDecimal("entry_remainrfamount");
                if (remainRefundAmount == null) {
                    remainRefundAmount = BigDecimal.ZERO;
                }
                remainRefundAmount = remainRefundAmount.subtract(refundAmt);
                currentEntry.set("entry_refundamount", refundAmount);
                currentEntry.set("entry_remainrfamount", remainRefundAmount);

                boolean refundAndRePay = payApplyBill.getBoolean("refundandrepay");
                // 退票/退款
                if (StringUtils.equals(WriteBackOperateEnum.REFUND.getValue(), operate)
                        || StringUtils.equals(WriteBackOperateEnum.RENOTE.getValue(), operate)) {
                    // 退款重新支付，生成一笔新的付款明细
                    if (refundAndRePay) {
                        // Appends a row for paying the refunded amount again; see copyNewEntry.
                        copyNewEntry(payInfoEntries, currentEntry, refundAmt);
                    }

                    // 标记退款标记
                    if (StringUtils.equals(WriteBackOperateEnum.REFUND.getValue(), operate)) {
                        // REFUND sets entry_refund and RENOTE sets entry_backbill; the other flag
                        // is left as it was.
                        currentEntry.set("entry_refund", true);
                    } else {
                        currentEntry.set("entry_backbill", true);
                    }
                    currentEntry.set("entry_statusexplain", entryInfo.getReason());// 原因
                } else if (StringUtils.equals(WriteBackOperateEnum.CANCELREFUND.getValue(), operate)
                        || StringUtils.equals(WriteBackOperateEnum.CANCELRENOTE.getValue(), operate)) {// 取消退票/退款
                    // 退款并重新支付时，删除本次收款单对应生成的复制行
                    if (refundAndRePay) {
                       // Removes only the copy made for this row by the current receipt bill.
                       deleteEntryRow(payInfoEntries, currentEntry);
                    }
                    // After the removal, copies made by other receipt bills may still point at
                    // this row. The flag stays true while any remain, and is cleared when none do
                    // or refundandrepay is off.
                    boolean rela = refundAndRePay && payInfoEntries.stream().anyMatch(e -> currentEntry.getPkValue().equals(e.getLong("entry_relaentryid")));// 是否仍有关联的复制行
                    if (StringUtils.equals(WriteBackOperateEnum.CANCELREFUND.getValue(), operate)) {
                        currentEntry.set("entry_refund", rela);
                    } else {
                        currentEntry.set("entry_backbill", rela);
                    }
                    // The reason written during refund or renote is cleared on cancel.
                    currentEntry.set("entry_statusexplain", null);
                }
                // 设置付款申请单分录付款状态
                setPayApplyInfoEntryPayStatus(currentEntry);
                // 设置付款申请单付款状态
                setHeadStatus(payApplyBill);
                // 消息通知
                try {
                    // A failed notice is logged and swallowed, so it cannot stop the part-pay step
                    // or the final save.
                    msgNotice(payApplyBill);
                } catch (Exception e) {
                    LOGGER.error("消息通知失败", e);
                }
                // 设置部分付款
                setPartPay(payApplyBill);
            }

        }

        // 保存需要退款的付款申请单
        Collection<DynamicObject> payApplyBillList = payApplyIdAndDataMap.values();
        // Saves every loaded application bill, including ones whose entries were all skipped, in
        // one call after all payment bills are processed.
        if (EmptyUtil.isNoEmpty(payApplyBillList)) {
            SaveServiceHelper.save(payApplyBillList.toArray(new DynamicObject[0]));
        }

    }

    /**
     * 退票/退款处理付款申请单分录支付信息
     *
     */
    private void setPayApplyInfoEntryPayStatus(DynamicObject currentEntry) {
        // 已付金额小于应付金额则为付款中，否则为已付款
        BigDecimal payeeAmount = currentEntry.getBigDecimal("entry_payeeamount");
        // A missing amount counts as zero, so a row with neither amount set compares equal and
        // becomes PAYMENTSUCCESS.
        payeeAmount = EmptyUtil.isNoEmpty(payeeAmount) ? payeeAmount : BigDecimal.ZERO;
        BigDecimal paidAmount = currentEntry.getBigDecimal("entry_paidamount");
        paidAmount = EmptyUtil.isNoEmpty(paidAmount) ? paidAmount : BigDecimal.ZERO;
        // Example: payee 100, paid 70 gives PAYING; paid 100 or more gives PAYMENTSUCCESS. Only
        // the row's stored amounts are read, not the refund amount.
        if (paidAmount.compareTo(payeeAmount) < 0) {
            currentEntry.set("entry_paystatus", PayStatusEnum.PAYING.getValue());
        } else {
            currentEntry.set("entry_paystatus", PayStatusEnum.PAYMENTSUCCESS.getValue());
        }
    }

    /**
     * 退款重新支付，生成一笔新的付款明细
     *
     */

    private void copyNewEntry(DynamicObjectCollection payInfoEntries, DynamicObject sourceEntry, BigDecimal refundAmt) {
        // The new row goes into the same collection the caller saves with the bill; the caller
        // loops over refund entries, not over this collection.
        DynamicObject newEntryData = payInfoEntries.addNew();
        // Every property listed for cas_payinfo is copied first; the statements that follow then
        // override the fields a fresh unpaid row must not inherit.
        Set<String> entryProperties = EntityPropertyHelper.getEntryPropertys("cas_payapplybill", "cas_payinfo");
        for (String entryProperty : entryProperties) {
            newEntryData.set(entryProperty, sourceEntry.get(entryProperty));
        }
        // Clearing the id lets the save treat the copy as a new row, not as a second reference to
        // the source row.
        newEntryData.set("id", null);
        newEntryData.set("entry_paystatus", PayStatusEnum.NOTPAYING.getValue());
        newEntryData.set("entry_paydate", null);
        newEntryData.set("entry_paybillno", null);
        newEntryData.set("entry_statusexplain", null);
        newEntryData.set("entry_settletnumber", null);
        // 绝对值
        refundAmt = refundAmt.abs();
        newEntryData.set("entry_payamount", refundAmt);
        newEntryData.set("entry_payeeamount", refundAmt);
        newEntryData.set("entry_paidamount", BigDecimal.ZERO);
        newEntryData.set("entry_lockedamount", BigDecimal.ZERO);
        newEntryData.set("entry_refundamount", BigDecimal.ZERO);
        newEntryData.set("entry_remainrfamount", BigDecimal.ZERO);
        newEntryData.set("entry_refund", false);
        newEntryData.set("entry_backbill", false);
        newEntryData.set("entry_invalid", false);
        // These two links are what deleteEntryRow and the rela check in writeBack match on, so
        // both must be set for a cancel to find this copy.
        newEntryData.set("entry_relaentryid", sourceEntry.getPkValue());
        newEntryData.set("entry_relarecbillid", param.getRecId());
    }

    /**
     * 删除由当前分录和本次收款单生成的复制行
     *
     */
    private void deleteEntryRow(DynamicObjectCollection payInfoEntries, DynamicObject currentEntry) {
        // A row must match both the source row and the current receipt bill, so copies made for
        // the same row by other receipt bills are kept.
        payInfoEntries.removeIf(e->currentEntry.getPkValue().equals(e.getLong("entry_relaentryid")) && param.getRecId().equals(e.getLong("entry_relarecbillid")));
    }

}
