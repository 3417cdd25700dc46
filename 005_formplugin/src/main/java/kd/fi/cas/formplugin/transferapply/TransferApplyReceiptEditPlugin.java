/*
 * Opens electronic bank receipts for the payment bills pushed from a transfer application, once
 * the edit form's receipt operations finish. The receipt operation gathers payment bill numbers
 * from every entry row, while receiptentry uses only the current entry row. Either way the
 * matching cas_paybill records are loaded by bill number and their ids are mapped to transaction
 * detail ids through HandLinkBillHelper. The ordered ids, the bills and the operation result then
 * go to PayApplyHelper.payApplyReceipt with the view. A missing number or no matching bill throws
 * a KDBizException.
 */
package kd.fi.cas.formplugin.transferapply;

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
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.opservice.helper.HandLinkBillHelper;
import kd.fi.cas.helper.PayApplyHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * @Description:转账申请单电子回单查询的插件
 */
public class TransferApplyReceiptEditPlugin extends AbstractBillPlugIn{

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // Read before the switch for every operation key, though only the two receipt cases use
        // these values.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        List<String> payBillno = new ArrayList<>();
        List<Object> payBillIds = new ArrayList<>();
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("cas_transferapply_entry");
        switch (operateKey) {
            case "receipt":
                for (DynamicObject obj : dynamicObjectCollection) {
                    // Rows without a pushed payment bill number are skipped; duplicate numbers do
                    // no harm because they only feed the in filter below.
                    if (EmptyUtil.isNoEmpty(obj.getString("e_paybillno"))) {
                        payBillno.add(obj.getString("e_paybillno"));
                    }
                }
                // Raised when no entry row carries a number, so no payment bill query is made.
                if (payBillno.size() == 0) {
                    throw new KDBizException(
                            new ErrorCode("cas.COMMON", ResManager.loadKDString("下游付款单未关联电子回单。", "PayApplyBillReceiptOp_0", "fi-cas-opplugin", new Object[0])));
                }
                QFilter qfilter = new QFilter("billno", "in", payBillno);
                DynamicObject[] payBills = BusinessDataServiceHelper.load("cas_paybill", "id,bankcheckflag,bankcheckflag_tag",
                        new QFilter[]{qfilter});
                if (payBills != null && payBills.length != 0) {
                    for (DynamicObject obj : payBills) {
                        payBillIds.add(obj.getPkValue());
                    }
                    // Converts each key through its string form, which requires numeric primary
                    // keys; a non-numeric key would throw NumberFormatException.
                    List<Long> pkList = payBillIds.stream().map(v -> Long.valueOf(v.toString())).collect(Collectors.toList());
                    Map<Long, List<Long>> bizBillToDetails = HandLinkBillHelper.showBotpRtansDetails(pkList, "cas_paybill");
                    // Detail ids follow the order of pkList; the LinkedHashSet built below drops
                    // repeated ids while keeping that order.
                    List<Long> sortDetailIds = HandLinkBillHelper.sortDetailIdsByBizBillIds(pkList, bizBillToDetails);
                    PayApplyHelper.payApplyReceipt(payBills, new LinkedHashSet<>(sortDetailIds), operationResult, this.getView(), payBillIds.toArray());
                } else {
                    throw new KDBizException(
                            new ErrorCode("cas.COMMON", ResManager.loadKDString("下游付款单未关联电子回单。", "PayApplyBillReceiptOp_0", "fi-cas-opplugin", new Object[0])));
                }
                break;
            case "receiptentry":
                // Only the focused entry row is used, so the user must select the row whose
                // receipt is wanted.
                final int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("cas_transferapply_entry");
                if (EmptyUtil.isEmpty(this.getModel().getValue("e_paybillno", entryCurrentRowIndex))) {
                    throw new KDBizException(
                            new ErrorCode("cas.COMMON", ResManager.loadKDString("下游付款单未关联电子回单。", "PayApplyBillReceiptOp_0", "fi-cas-opplugin", new Object[0])));
                }
                String currentPayBillno = (String) this.getModel().getValue("e_paybillno", entryCurrentRowIndex);
                QFilter currentBillnoFilter = new QFilter("billno", "=", currentPayBillno);
                DynamicObject[] currentPayBills = BusinessDataServiceHelper.load("cas_paybill", "id,bankcheckflag,bankcheckflag_tag",
                        new QFilter[]{currentBillnoFilter});
                if (currentPayBills != null && currentPayBills.length != 0) {
                    // Here ids come straight from the id field rather than through string
                    // conversion as in the receipt case.
                    List<Long> pkList = Arrays.stream(currentPayBills).map(v -> v.getLong("id")).collect(Collectors.toList());
                    Map<Long, List<Long>> bizBillToDetails = HandLinkBillHelper.showBotpRtansDetails(pkList, "cas_paybill");
                    List<Long> sortDetailIds = HandLinkBillHelper.sortDetailIdsByBizBillIds(pkList, bizBillToDetails);
                    // All loaded bills are passed, but the id array holds only the first bill's
                    // key.
                    PayApplyHelper.payApplyReceipt(currentPayBills, new LinkedHashSet<>(sortDetailIds), operationResult, this.getView(), new Object[]{currentPayBills[0].getPkValue()});
                } else {
                    throw new KDBizException(
                            new ErrorCode("cas.COMMON", ResManager.loadKDString("下游付款单未关联电子回单。", "PayApplyBillReceiptOp_0", "fi-cas-opplugin", new Object[0])));
                }
                break;
            default:
                break;
        }
    }
}
