/*
 * Runs the same receipt lookup from the transfer application list instead of the edit form. After
 * the receipt operation it loads each selected transfer application in full and collects payment
 * bill numbers from their entry rows. It then loads the matching cas_paybill records, turns their
 * ids into ordered transaction detail ids and passes everything to PayApplyHelper.payApplyReceipt.
 * Missing numbers or bills stop it with a KDBizException. setFilter only delegates to the base
 * class.
 */
package kd.fi.cas.formplugin.transferapply;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.opservice.helper.HandLinkBillHelper;
import kd.fi.cas.helper.PayApplyHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * @Description:转账申请单列表电子回单查询的插件
 */
public class TransferApplyReceiptListPlugin extends AbstractListPlugin {

    private static Log logger = LogFactory.getLog(TransferApplyReceiptListPlugin.class);

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        switch (operateKey) {
            case "receipt":
                // The selection is read from the list control keyed billlistap rather than from
                // the operation arguments.
                BillList billList = (BillList) this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                List<String> payBillno = new ArrayList<>(8);
                for (ListSelectedRow listRow : selectedRows) {
                    Object primaryKeyValue = listRow.getPrimaryKeyValue();
                    // Loads one full bill per selected row, because the entry rows are needed;
                    // selecting many rows means as many separate loads.
                    DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "cas_transferapply");
                    DynamicObjectCollection dynamicObjectCollection = loadSingle.getDynamicObjectCollection("cas_transferapply_entry");
                    for (DynamicObject obj : dynamicObjectCollection) {
                        if (EmptyUtil.isNoEmpty(obj.getString("e_paybillno"))) {
                            payBillno.add(obj.getString("e_paybillno"));
                        }
                    }

                }
                // Thrown when none of the selected bills has a pushed payment bill, before any
                // payment bill query.
                if (payBillno.size() == 0) {
                    throw new KDBizException(
                            new ErrorCode("cas.COMMON", ResManager.loadKDString("下游付款单未关联电子回单。", "PayApplyBillReceiptOp_0", "fi-cas-opplugin", new Object[0])));
                }
                QFilter qfilter = new QFilter("billno", "in", payBillno);
                DynamicObject[] payBills = BusinessDataServiceHelper.load("cas_paybill",
                        "id,bankcheckflag,bankcheckflag_tag", new QFilter[]{qfilter});
                // Numbers can sit on entry rows yet match no stored payment bill; that case is
                // reported with the same message.
                if (payBills == null || payBills.length == 0) {
                    throw new KDBizException(
                            new ErrorCode("cas.COMMON", ResManager.loadKDString("下游付款单未关联电子回单。", "PayApplyBillReceiptOp_0", "fi-cas-opplugin", new Object[0])));
                }
                List<Object> payBillIds = new ArrayList<>(payBills.length);
                for (DynamicObject obj : payBills) {
                    payBillIds.add(obj.getPkValue());
                }
                // Keys go through their string form, so they must be numeric; the order of pkList
                // then drives the order of the sorted detail ids.
                List<Long> pkList = payBillIds.stream().map(v -> Long.valueOf(v.toString())).collect(Collectors.toList());
                Map<Long, List<Long>> bizBillToDetails = HandLinkBillHelper.showBotpRtansDetails(pkList, "cas_paybill");
                List<Long> sortDetailIds = HandLinkBillHelper.sortDetailIdsByBizBillIds(pkList, bizBillToDetails);
                // Logs the ordered detail ids before they are wrapped in a LinkedHashSet, which
                // keeps that order and drops repeats.
                logger.info("交易明细ID:{}", sortDetailIds);
                PayApplyHelper.payApplyReceipt(payBills, new LinkedHashSet<>(sortDetailIds), operationResult, this.getView(),
                        payBillIds.toArray());
                break;
            default:
                break;
        }
    }

}
