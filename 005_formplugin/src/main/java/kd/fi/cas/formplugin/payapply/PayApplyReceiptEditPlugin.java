/*
 * For a payment application open in the bill form, finds the payment bills listed in its payment
 * info lines and hands them to PayApplyHelper.payApplyReceipt. That call also gets their
 * transaction detail ids in a fixed order and the operation result. "receipt" gathers numbers from
 * every payment info row; "receiptentry" uses only the focused row. Both split the comma-joined
 * number field and load cas_paybill by number. They convert the bill ids to Long, ask
 * HandLinkBillHelper for each bill's detail ids and order those ids by bill order.
 */
package kd.fi.cas.formplugin.payapply;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.opservice.helper.HandLinkBillHelper;
import kd.fi.cas.helper.PayApplyHelper;

public class PayApplyReceiptEditPlugin extends AbstractBillPlugIn {
    private static Log logger = LogFactory.getLog(PayApplyReceiptEditPlugin.class);

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        DynamicObject dataEntity = getModel().getDataEntity();
        // The payment info entries are read up front but are used only by the "receipt" branch.
        DynamicObjectCollection payInfoEntries = dataEntity.getDynamicObjectCollection("cas_payinfo");
        switch (operateKey) {
            case "receipt":
                receipt(payInfoEntries, operationResult);
                break;
            case "receiptentry":
                receiptentry(operationResult);
                break;
            default:
                break;
        }
    }

    /**
     * Gathers payment bill numbers from all payment info rows; rows whose number field is null are
     * skipped.
     */
    private void receipt(DynamicObjectCollection payInfoEntries, OperationResult operationResult) {
        List<String> payBillno = new ArrayList<>(5);
        List<Object> payBillIds = new ArrayList<>(5);
        for (DynamicObject payInfo : payInfoEntries) {
            String billNoStr = payInfo.getString("entry_paybillno");
            if (billNoStr != null) {
                // A field such as "P1,P2" adds two numbers, so one row can point to several
                // payment bills.
                payBillno.addAll(Arrays.asList(billNoStr.split(",")));
            }
        }
        QFilter qfilter = new QFilter("billno", "in", payBillno);
        DynamicObject[] payBills = BusinessDataServiceHelper.load("cas_paybill",
                "id,bankcheckflag,bankcheckflag_tag", new QFilter[]{qfilter});
        for (DynamicObject payBill : payBills) {
            payBillIds.add(payBill.getPkValue());
        }
        // Primary keys are turned into Long through their string form, as HandLinkBillHelper
        // expects Long ids.
        List<Long> pkList = payBillIds.stream().map((v) -> {
            return Long.valueOf(v.toString());
        }).collect(Collectors.toList());
        // bizBillToDetails maps each payment bill id to its detail ids, and
        // sortDetailIdsByBizBillIds flattens them following pkList order.
        Map<Long, List<Long>> bizBillToDetails = HandLinkBillHelper.showBotpRtansDetails(pkList, "cas_paybill");
        List<Long> sortDetailIds = HandLinkBillHelper.sortDetailIdsByBizBillIds(pkList, bizBillToDetails);
        // The LinkedHashSet drops repeated detail ids but keeps the first order in which they
        // appear.
        PayApplyHelper.payApplyReceipt(payBills, new LinkedHashSet(sortDetailIds), operationResult, this.getView(), payBillIds.toArray());
    }

    private void receiptentry(OperationResult operationResult) {
        // Only the focused payment info row is used here, unlike the "receipt" branch.
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("cas_payinfo");
        String payBillNoStr = (String)this.getModel().getValue("entry_paybillno", entryCurrentRowIndex);
        // The payment bill number field may hold several numbers separated by commas, e.g. "P1,P2"
        // gives two filter values; a null value shows the "no linked receipt" tip.
        if (payBillNoStr == null) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无关联的电子回单。", "ClaimNoticeReceiptEditPlugin_0", "fi-cas-formplugin", new Object[0]));
            return;
        }
        List<String> payBillNoList = Arrays.asList(payBillNoStr.split(","));
        QFilter billNoFilter = new QFilter("billno", "in", payBillNoList);
        DynamicObject[] payBillArr = BusinessDataServiceHelper.load("cas_paybill",
                "id,bankcheckflag,bankcheckflag_tag", new QFilter[]{billNoFilter});
        // A null or empty load result means no bill matched the numbers, and the same tip as for a
        // null field is shown.
        if (payBillArr != null && payBillArr.length != 0) {
            Object[] payBillIds = Arrays.stream(payBillArr).map((o) -> {
                return o.getPkValue();
            }).toArray();
            List<Long> pkList = Arrays.stream(payBillIds).map((v) -> {
                return Long.valueOf(v.toString());
            }).collect(Collectors.toList());
            Map<Long, List<Long>> bizBillToDetails = HandLinkBillHelper.showBotpRtansDetails(pkList, "cas_paybill");
            List<Long> sortDetailIds = HandLinkBillHelper.sortDetailIdsByBizBillIds(pkList, bizBillToDetails);
            PayApplyHelper.payApplyReceipt(payBillArr, new LinkedHashSet(sortDetailIds), operationResult, this.getView(), payBillIds);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("暂无关联的电子回单。", "ClaimNoticeReceiptEditPlugin_0", "fi-cas-formplugin", new Object[0]));
        }

    }
}
