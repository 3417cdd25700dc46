/*
 * Pushes one payment bill per schedule record and amount type, then merges the bills that share a
 * batch sequence number into one bill per batch and amount type. Records are grouped by source
 * bill ID and walked per source bill in the given list. Each fund amount and each bill amount
 * triggers its own push, narrowed to the record's source entry. Before merging, every pushed bill
 * is checked for head-level links, and any such link ends the run with an error. The merged bills
 * go into the context's fund and bill maps keyed by batch number, and the run fails if both maps
 * end up empty.
 */
package kd.fi.cas.business.paysche.push.action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.cas.business.paysche.bean.PaySchePayInfo;
import kd.fi.cas.business.paysche.push.PushContext;

/**
 * 分录下推并合单
 */
public class MultiPushAndCombineAction extends PushAction {
    /**
     * Shared push state whose record list is read and whose fund and bill maps receive the merged
     * bills.
     */
    private PushContext context;
    /**
     * Source bills to push from; each is matched to its records by its "id" value.
     */
    private List<DynamicObject> sourceBillList;

    public MultiPushAndCombineAction(PushContext context, List<DynamicObject> sourceBillList) {
        this.context = context;
        this.sourceBillList = sourceBillList;
    }

    @Override
    public void doExecute() {
        // Batch number to pushed bills, kept separately for bill amounts and fund amounts so the
        // two kinds are never merged together.
        Map<String, List<DynamicObject>> billPayBillMap = new HashMap<>(16);
        Map<String, List<DynamicObject>> fundPayBillMap = new HashMap<>(16);

        Map<Long, List<PaySchePayInfo>> sourceBillIdGroupedInfo = context.getPayInfoList().stream().collect(Collectors.groupingBy(PaySchePayInfo::getSourceBillId));

        for (DynamicObject sourceBill : sourceBillList) {
            List<PaySchePayInfo> payInfoList = sourceBillIdGroupedInfo.get(sourceBill.getLong("id"));

            // Records keep their original list order inside each group, so bills join a batch in
            // that order and the first one added becomes the merge target.
            for (int i = 0; i < payInfoList.size(); i++) {
                PaySchePayInfo payInfo = payInfoList.get(i);
                String batchNo = payInfo.getBatchSeqNo();
                String sourceEntryId = payInfo.getSourceEntryId();
                if (payInfo.hasFundAmt()) {
                    DynamicObject fundPay = doPush(sourceBill, sourceEntryId);

                    List<DynamicObject> fundPayBillList = fundPayBillMap.get(batchNo);

                    if (fundPayBillList == null) {
                        fundPayBillList = new ArrayList<>(10);
                        fundPayBillMap.put(batchNo, fundPayBillList);
                    }

                    fundPayBillList.add(fundPay);
                }

                if (payInfo.hasBillAmt()) {
                    // A record with both amounts is pushed twice from the same source entry, which
                    // gives two separate bills, one in each map.
                    DynamicObject billPay = doPush(sourceBill, sourceEntryId);

                    List<DynamicObject> billPayBillList = billPayBillMap.get(batchNo);

                    if (billPayBillList == null) {
                        billPayBillList = new ArrayList<>(10);
                        billPayBillMap.put(batchNo, billPayBillList);
                    }

                    billPayBillList.add(billPay);
                }
            }
        }

        // Validation runs before any merge, so a rejected bill stops the action before the context
        // is changed.
        validateTargetPayBill(fundPayBillMap);
        validateTargetPayBill(billPayBillMap);

        if (!fundPayBillMap.isEmpty()) {
            for (Map.Entry<String, List<DynamicObject>> fundPayBills : fundPayBillMap.entrySet()) {
                List<DynamicObject> fundPayBillList = fundPayBills.getValue();
                String batchNo = fundPayBills.getKey();

                if (fundPayBillList.size() > 0) {
                    DynamicObject fundPay = combine(fundPayBillList);
                    context.getFundPayBills().put(batchNo, fundPay);
                }
            }
        }

        if (!billPayBillMap.isEmpty()) {
            for (Map.Entry<String, List<DynamicObject>> billPayBills : billPayBillMap.entrySet()) {
                List<DynamicObject> billPayBillList = billPayBills.getValue();
                String batchNo = billPayBills.getKey();

                if (billPayBillList.size() > 0) {
                    DynamicObject billPay = combine(billPayBillList);
                    context.getBillPayBills().put(batchNo, billPay);
                }
            }
        }

        // Checked against the context maps, so the error fires only when neither kind holds a
        // merged bill.
        if (context.getFundPayBills().size() == 0 && context.getBillPayBills().size() == 0) {
            throw new KDBizException(ResManager.loadKDString("下推失败", "MultiPushAndCombineAction_01", "fi-cas-business", new Object[0]));
        }
    }


    /**
     * Throws on the first pushed bill whose "billhead_lk" collection has rows, naming its
     * "sourcebilltype" and "sourcebillid" in the message; a null or empty collection passes.
     */
    private void validateTargetPayBill(Map<String, List<DynamicObject>> payBillMap) {
        for (Map.Entry<String, List<DynamicObject>> payBills : payBillMap.entrySet()) {
            List<DynamicObject> payBillList = payBills.getValue();
            for (DynamicObject payBill : payBillList) {
                Long sourceBillId = payBill.getLong("sourcebillid");
                String sourceBillType = payBill.getString("sourcebilltype");
                DynamicObjectCollection targetRows = payBill.getDynamicObjectCollection("billhead_lk");
                if (targetRows != null && targetRows.size() > 0) {
                    //付款失败，因为合并付款的排程单对应的业务源单[类型：%1$s，ID：%2$s]非分录下推。
                    String errMsg = ResManager.loadKDString("付款失败，因为合并付款的排程单对应的业务源单[类型：%1$s，ID：%2$s]非分录下推。", "MultiPushAndCombineAction_02",
                            "fi-cas-business", new Object[]{});
                    throw new KDBizException(String.format(errMsg, sourceBillType, String.valueOf(sourceBillId)));
                }
            }
        }
    }

    /**
     * Merges in place: the first bill keeps its head and gains every entry of the later bills, so
     * bills with 2, 1 and 3 entries leave the first bill with 6. Callers pass only non-empty
     * lists.
     */
    private DynamicObject combine(List<DynamicObject> payBillList) {
        DynamicObject headBill = payBillList.get(0);

        DynamicObjectCollection entryList = headBill.getDynamicObjectCollection("entry");

        for (int i = 1; i < payBillList.size(); i++) {
            DynamicObject targetBill = payBillList.get(i);
            entryList.addAll(targetBill.getDynamicObjectCollection("entry"));
        }

        return headBill;
    }

}
