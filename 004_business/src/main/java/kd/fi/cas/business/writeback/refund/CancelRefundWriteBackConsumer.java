/*
 * Builds the cancel-refund write-back parameter for one receipt id over a fixed list of payment
 * bills, and caches it after the first build. For each bill, it sums the bill's entry amounts, its
 * entry refund amounts and the refund rows tied to this receipt. From these it derives the
 * already-refunded and remaining amounts. It then builds entry-level refund info for only the
 * entries that receipt refunded, along with their source rows from the bill-tracking service.
 * initInvokeParams wraps the bill keys in a WriteBackTask and returns the single parameter that
 * getInvokeParams builds.
 */
package kd.fi.cas.business.writeback.refund;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.business.writeback.task.WriteBackTask;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.refund.RefundEntryInfo;
import kd.fi.cas.refund.RefundPayBillInfo;
import kd.fi.cas.refund.RefundRenoteOrCancelParam;

public class CancelRefundWriteBackConsumer extends RefundWriteBackConsumer {
    private final Long revId;
    private final List<DynamicObject> bills;
    /**
     * Holds the built parameter array once getInvokeParams has run, so each later call reuses it
     * whatever task is passed.
     */
    private Object[] invokeParam;

    public CancelRefundWriteBackConsumer(Long revId, List<DynamicObject> bills) {
        this.revId = revId;
        this.bills = bills;
    }

    /**
     * Returns element 0, the only element getInvokeParams creates; if the cache is already filled,
     * the entity and operation arguments here have no effect.
     */
    public RefundRenoteOrCancelParam initInvokeParams(String entityKey, String sourceEntity, WriteBackOperateEnum operate) {
        WriteBackTask task = new WriteBackTask();
        task.setBillPks(bills.stream().map(b -> (Long) b.getPkValue()).toArray(Long[]::new));
        task.setEntityKey(entityKey);
        task.setSourceEntityKey(sourceEntity);
        task.setOperation(operate);
        task.setConsumer(this.getClass());
        return (RefundRenoteOrCancelParam) getInvokeParams(task)[0];
    }

    @Override
    protected Object[] getInvokeParams(WriteBackTask task) {
        // The cached array is returned as is, even when the task's entity key or operation differs
        // from the first call.
        if (invokeParam != null) {
            return invokeParam;
        }
        RefundRenoteOrCancelParam writeBackParam = new RefundRenoteOrCancelParam();
        writeBackParam.setRecId(revId);
        writeBackParam.setOperate(task.getOperation().getValue());
        List<RefundPayBillInfo> refundPayInfos = new ArrayList<>(bills.size());
        writeBackParam.setRefundPayInfos(refundPayInfos);
        Function<DynamicObject, BigDecimal> amtFun;
        // Payment bills read the payable amount directly; any other entity key is treated as
        // storing an encoded amount that must be decoded first.
        if ("cas_paybill".equals(task.getEntityKey())) {
            amtFun = (payBillEntry) -> payBillEntry.getBigDecimal("e_payableamt");
        } else {
            amtFun = (agentBillEntry) -> {
                String encryptAmt = agentBillEntry.getString("e_encryptamount");
                return AgentPayBillHelper.decodeAmount(encryptAmt);
            };
        }

        Function<DynamicObject, String> settletNumberFun = getSettletNumberFun(task.getEntityKey());
        for (DynamicObject bill : bills) {
            RefundPayBillInfo refundPayBillInfo = new RefundPayBillInfo();
            refundPayInfos.add(refundPayBillInfo);
            refundPayBillInfo.setTargetPk((Long) bill.getPkValue());
            refundPayBillInfo.setTargetBillType(task.getEntityKey());
            DynamicObjectCollection entryList = bill.getDynamicObjectCollection("entry");
            // Keeps only refund rows whose receipt id matches this consumer's, so amounts from
            // other receipts stay counted as refunded.
            List<DynamicObject> refundRevList = bill.getDynamicObjectCollection("refundrevlist")
                    .stream()
                    .filter(d -> revId.equals(d.getLong("revid")))
                    .collect(Collectors.toList());

            BigDecimal totalReAmt = refundRevList.stream().map(r -> r.getBigDecimal("refundamt")).reduce(BigDecimal.ZERO,BigDecimal::add);
            BigDecimal amtSum = entryList.stream().map(amtFun).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal eRefundAmtSum = entryList.stream().map(ent -> ent.getBigDecimal("e_refundamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
            // Example: entry refunds summing to 300, with 100 of it from this receipt, give 200
            // already refunded; if entry amounts sum to 1000, the remaining refundable amount is
            // 800.
            BigDecimal totalRefundedAmt = eRefundAmtSum.subtract(totalReAmt);
            // 总已退款金额（不含本次撤销）
            refundPayBillInfo.setTotalRefundedAmt(totalRefundedAmt);
            // 单据总剩余可退款金额
            refundPayBillInfo.setTotalRemainRefundAmt(amtSum.subtract(totalRefundedAmt));
            // 结算单号
            refundPayBillInfo.setSettletnumber(settletNumberFun.apply(bill));
            // 异币种支付
            refundPayBillInfo.setDifferPay(bill.getBoolean("isdiffcur"));

            // Keyed by the paid entry id; two matching rows with the same entry id make
            // Collectors.toMap throw an IllegalStateException.
            Map<Long, BigDecimal> entryIdWithRefundAmt = refundRevList.stream()
                    .collect(Collectors.toMap(r -> r.getLong("pentryid"), r -> r.getBigDecimal("refundamt")));


            // Restricts entry info to entries this receipt refunded; entries with no matching
            // refund row are skipped.
            List<DynamicObject> refundEntryList = entryList.stream().filter(e -> entryIdWithRefundAmt.containsKey((Long) e.getPkValue()))
                    .collect(Collectors.toList());

            // Looks up source rows for just the selected entries of this single bill, so each
            // entry's info can be linked to its upstream row.
            List<BFRow> sourceBotpList = BFTrackerServiceHelper.loadSourceRowIds(task.getEntityKey(),
                    "entry",
                    new Long[]{(Long) bill.getPkValue()},
                    refundEntryList.stream().map(r -> (Long)r.getPkValue()).toArray(Long[]::new),
                    null);
            List<RefundEntryInfo> entryInfoList = new ArrayList<>(refundEntryList.size());
            for (DynamicObject refundEntry : refundEntryList) {
                RefundEntryInfo entryInfo = bulidRefundEntryInfo(bill, refundEntry, sourceBotpList, entryIdWithRefundAmt, true);
                entryInfoList.add(entryInfo);
            }
            refundPayBillInfo.setEntryInfos(entryInfoList);
        }
        // Stores the result in the cache before returning, so repeat calls skip the remote lookups
        // and rebuilding.
        return invokeParam = new Object[]{writeBackParam};
    }
}
