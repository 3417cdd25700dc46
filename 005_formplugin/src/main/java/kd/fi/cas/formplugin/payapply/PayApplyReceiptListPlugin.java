/*
 * Handles the "receipt" operation on the payment application list. It reads the selected
 * applications and loads the payment bill numbers from their payment info lines. It then loads
 * those payment bills and maps each application id to its payment bill ids. The payment bill ids
 * are ordered by the order of the selected applications, and detail ids are ordered by payment
 * bill. Both, with the operation result, are passed to PayApplyHelper.payApplyReceipt.
 */
package kd.fi.cas.formplugin.payapply;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.opservice.helper.HandLinkBillHelper;
import kd.fi.cas.helper.PayApplyHelper;

/**
 * @Description 生成单据的电子回单
 */
public class PayApplyReceiptListPlugin extends AbstractListPlugin {

    private static Log logger = LogFactory.getLog(PayApplyReceiptListPlugin.class);

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        switch (operateKey) {
            case "receipt":
                BillList billList = this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                // Selected primary keys are cast straight to Long, so the list's key values must
                // already be Long.
                List<Long> payApplyIds = selectedRows.stream().map((v) -> {
                    return (Long) v.getPrimaryKeyValue();
                }).collect(Collectors.toList());
                DynamicObject[] applyBills = BusinessDataServiceHelper.load("cas_payapplybill",
                        "id,cas_payinfo.entry_paybillno", new QFilter[]{new QFilter("id", "in", payApplyIds)});

                // Each application id maps to the number values of its payment info rows, one per
                // row. Each value is used whole, without splitting on commas.
                Map<Long, List<String>> applyToPayMap = Arrays.stream(applyBills).collect(Collectors.toMap((v) -> {
                    return v.getLong("id");
                }, (v) -> {
                    return v.getDynamicObjectCollection("cas_payinfo").stream().map((o) -> {
                        return o.getString("entry_paybillno");
                    }).collect(Collectors.toList());
                }));
                List<String> payBillno = applyToPayMap.values().stream().filter(Objects::nonNull)
                        .flatMap(Collection::stream).collect(Collectors.toList());
                // Bills are loaded by number across all selected applications at once, so a bill
                // listed by several applications is loaded once.
                QFilter qfilter = new QFilter("billno", "in", payBillno);
                DynamicObject[] payBills = BusinessDataServiceHelper.load("cas_paybill", "id,billno", new QFilter[]{qfilter});
                // For each application, the loaded bills whose number it lists are gathered in
                // payBills order, so a shared bill appears under every application that lists it.
                Map<Long, List<Long>> applyToPayIdMap = new HashMap<>(applyToPayMap.size());
                for (Map.Entry<Long, List<String>> entry : applyToPayMap.entrySet()) {
                    Long applyId = entry.getKey();
                    List<String> payBillNos = entry.getValue();
                    List<Long> payBillIds = new ArrayList<>(payBillNos.size());
                    for (DynamicObject payBill : payBills) {
                        if (payBillNos.contains(payBill.getString("billno"))) {
                            payBillIds.add((Long) payBill.getLong("id"));
                        }
                    }
                    applyToPayIdMap.put(applyId, payBillIds);
                }
                // The first sort turns the application-to-bill map into a list of payment bill ids
                // in the order the applications were selected; the second does the same for
                // bill-to-detail ids.
                List<Long> pkList = HandLinkBillHelper.sortDetailIdsByBizBillIds(payApplyIds, applyToPayIdMap);
                Map<Long, List<Long>> bizBillToDetails = HandLinkBillHelper.showBotpRtansDetails(pkList, "cas_paybill");
                List<Long> sortDetailIds = HandLinkBillHelper.sortDetailIdsByBizBillIds(pkList, bizBillToDetails);
                logger.info("交易明细ID:{}", sortDetailIds);
                // pkList, the ordered payment bill ids, is passed as the id argument rather than
                // the order of payBills.
                PayApplyHelper.payApplyReceipt(payBills, new LinkedHashSet(sortDetailIds), operationResult, this.getView(), pkList);
                break;
            default:
                break;
        }
    }
}
