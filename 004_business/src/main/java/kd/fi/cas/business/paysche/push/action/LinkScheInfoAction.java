/*
 * Pairs each entry of the pushed payment bills with the schedule record it came from, and appends
 * the resulting link records to the shared context. Schedule records are first queued in two maps.
 * One map is keyed by source bill ID and the other by source entry ID, and each key is prefixed by
 * amount type. Every payment bill in the context's fund and bill maps and lists is then walked
 * entry by entry, and each entry takes the next queued record for its key. Queues are first-in
 * first-out, so the nth entry matching a key gets the nth record queued under it.
 */
package kd.fi.cas.business.paysche.push.action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.cas.business.paysche.bean.PaySchePayInfo;
import kd.fi.cas.business.paysche.bean.PushLinkInfo;
import kd.fi.cas.business.paysche.push.PushContext;
import kd.fi.cas.util.StringUtils;

/**
 * 建立排程与付款单之间的关联
 */
public class LinkScheInfoAction extends AbstractActionChain {
    /**
     * Shared push state that supplies the schedule records and pushed payment bills and collects
     * the produced links.
     */
    private PushContext context;
    /**
     * The prefixes keep fund-amount and bill-amount keys apart, so a record carrying both amounts
     * with source bill 100 is queued under both "fund_100" and "bill_100".
     */
    private static final String PREFIX_BILL = "bill_";
    private static final String PREFIX_FUND = "fund_";

    public LinkScheInfoAction(PushContext context) {
        this.context = context;
    }

    @Override
    public void doExecute() {

        Map<String, Queue<PaySchePayInfo>> headMap = new HashMap<>(context.getPayInfoList().size());

        Map<String, Queue<PaySchePayInfo>> entryMap = new HashMap<>(context.getPayInfoList().size());

        for (PaySchePayInfo payInfo : context.getPayInfoList()) {
            if (payInfo.hasFundAmt()) {
                // Each record goes into both maps, and polling it from one map does not remove it
                // from the other.
                mappingPayInfo(payInfo, PREFIX_FUND + payInfo.getSourceBillId(), headMap);
                mappingPayInfo(payInfo, PREFIX_FUND + payInfo.getSourceEntryId(), entryMap);
            }
            if (payInfo.hasBillAmt()) {
                mappingPayInfo(payInfo, PREFIX_BILL + payInfo.getSourceBillId(), headMap);
                mappingPayInfo(payInfo, PREFIX_BILL + payInfo.getSourceEntryId(), entryMap);
            }
        }

        Map<String, DynamicObject> fundPayBills = context.getFundPayBills();

        // Fund bills are linked before bill-amount bills, and bills held in the maps before those
        // in the lists; this order decides which queued record each entry takes.
        if (!fundPayBills.isEmpty()) {
            for (Map.Entry<String, DynamicObject> fundPayBill : fundPayBills.entrySet()) {
                List<PushLinkInfo> linkList = generateLinkInfo(fundPayBill.getValue(), PREFIX_FUND, headMap, entryMap);
                context.getLinkInfoList().addAll(linkList);
            }
        }

        List<DynamicObject> fundPayBillList = context.getFundPayBillList();

        if (fundPayBillList.size() > 0) {
            for (DynamicObject funPay : fundPayBillList) {
                List<PushLinkInfo> linkList = generateLinkInfo(funPay, PREFIX_FUND, headMap, entryMap);
                context.getLinkInfoList().addAll(linkList);
            }
        }

        Map<String, DynamicObject> billPayBills = context.getBillPayBills();

        if (!billPayBills.isEmpty()) {
            for (Map.Entry<String, DynamicObject> billPayBill : billPayBills.entrySet()) {
                List<PushLinkInfo> linkList = generateLinkInfo(billPayBill.getValue(), PREFIX_BILL, headMap, entryMap);
                context.getLinkInfoList().addAll(linkList);
            }
        }

        List<DynamicObject> billPayBillList = context.getBillPayBillList();

        for (DynamicObject billPayBill : billPayBillList) {
            List<PushLinkInfo> linkList = generateLinkInfo(billPayBill, PREFIX_BILL, headMap, entryMap);
            context.getLinkInfoList().addAll(linkList);
        }
    }

    /**
     * Appends to the queue for the key, creating an empty linked queue on first use, so records
     * keep their list order.
     */
    private void mappingPayInfo(PaySchePayInfo payInfo, String key, Map<String, Queue<PaySchePayInfo>> map) {
        Queue<PaySchePayInfo> entryQueue = map.computeIfAbsent(key, o -> new LinkedList<>());
        entryQueue.add(payInfo);
    }

    /**
     * Builds at most one link per entry of the given bill, using the bill's primary key cast to
     * Long and the entry's "id"; entries with no queued record left are skipped.
     */
    private List<PushLinkInfo> generateLinkInfo(DynamicObject payBill, String prefix, Map<String, Queue<PaySchePayInfo>> headMap, Map<String, Queue<PaySchePayInfo>> entryMap) {
        List<PushLinkInfo> linkList = new ArrayList<>();
        DynamicObjectCollection entryList = payBill.getDynamicObjectCollection("entry");
        for (DynamicObject entry : entryList) {
            String sourceEntryId = entry.getString("e_sourcebillentryid");
            Long sourceBillId = entry.getLong("e_sourcebillid");

            boolean entryIdIsNull = StringUtils.isEmpty(sourceEntryId) || sourceEntryId.equals("0");

            PaySchePayInfo payScheInfo;

            // 无源单分录ID时按源单ID匹配，否则按源单分录ID匹配
            if (entryIdIsNull) {
                // For example, an entry with e_sourcebillentryid "0" and e_sourcebillid 100, under
                // prefix "fund_", polls the head queue "fund_100".
                payScheInfo = headMap.get(prefix + sourceBillId).poll();
            } else {
                payScheInfo = entryMap.get(prefix + sourceEntryId).poll();
            }

            // The poll returns null once the queue is drained, so a third entry for a key with
            // only two queued records gets no link.
            if (payScheInfo == null) {
                continue;
            }

            PushLinkInfo linkInfo = new PushLinkInfo();
            linkInfo.setPayBillId((Long) payBill.getPkValue());
            linkInfo.setPayBillEntryId(entry.getLong("id"));
            linkInfo.setPayScheId(payScheInfo.getScheId());

            linkList.add(linkInfo);
        }
        return linkList;
    }

}
