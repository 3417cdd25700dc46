/*
 * Pushes a separate payment bill for each schedule record and amount type, without merging, and
 * appends the bills to the context's fund and bill lists. Records are grouped by source bill ID
 * and processed per source bill in the given order.
 */
package kd.fi.cas.business.paysche.push.action;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.business.paysche.bean.PaySchePayInfo;
import kd.fi.cas.business.paysche.push.PushContext;

/**
 * 逐条排程下推，每条排程生成单独的付款单
 */
public class SinglePushAction extends PushAction {
    private PushContext context;
    private List<DynamicObject> sourceBills;

    public SinglePushAction(PushContext context, List<DynamicObject> sourceBills) {
        this.context = context;
        this.sourceBills = sourceBills;
    }

    @Override
    public void doExecute() {
        Map<Long, List<PaySchePayInfo>> sourceBillIdGroupedInfo = context.getPayInfoList().stream().collect(Collectors.groupingBy(PaySchePayInfo::getSourceBillId));

        for (DynamicObject sourceBill : sourceBills) {
            List<PaySchePayInfo> payInfoList = sourceBillIdGroupedInfo.get(sourceBill.getLong("id"));
            // A record with both amounts yields two pushed bills from the same source entry, one
            // in each list. List order follows record order, and the link step's queue matching
            // depends on that order.
            for (PaySchePayInfo payScheInfo : payInfoList) {
                if (payScheInfo.hasFundAmt()) {
                    DynamicObject payBill = doPush(sourceBill, payScheInfo.getSourceEntryId());
                    context.getFundPayBillList().add(payBill);
                }
                if (payScheInfo.hasBillAmt()) {
                    DynamicObject payBill = doPush(sourceBill, payScheInfo.getSourceEntryId());
                    context.getBillPayBillList().add(payBill);
                }
            }
        }
    }
}
