/*
 * Handles the receipt operation on the payment bill list. After a successful operation it gathers
 * the primary keys of the selected rows and looks up their linked detail ids and receipt ids
 * through HandLinkBillHelper. It then opens cas_multitag in a new main tab with those ids, or
 * shows a tip when both lookups are empty. It follows the same steps as the single-bill form
 * plugin but works on the list selection.
 */
package kd.fi.cas.formplugin.pay;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.opservice.helper.HandLinkBillHelper;
import kd.fi.cas.util.EmptyUtil;

//付款单---查看回单
public class PayBillReceiptListPlugin extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(PayBillReceiptListPlugin.class);

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // Here the success check comes first, so a failed or null result runs no lookups and shows
        // nothing at all.
        if (operationResult != null && operationResult.isSuccess() && "receipt".equals(operateKey)) {
            //1.从基础界面查询
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            List<Long> pkList = new ArrayList<>(selectedRows.size());
            // With no selection pkList stays empty but is still passed to the helpers. Each
            // primary key is cast to Long.
            if (!selectedRows.isEmpty()) {
                for (final ListSelectedRow row : selectedRows) {
                    pkList.add((Long) row.getPrimaryKeyValue());
                }
            }
            Map<Long, List<Long>> bizBillToDetails = HandLinkBillHelper.showBotpRtansDetails(pkList, "cas_paybill");
            List<Long> sortDetailIds = HandLinkBillHelper.sortDetailIdsByBizBillIds(pkList, bizBillToDetails);
            List<Object> receiptIds = HandLinkBillHelper.getReceiptIdsByInvokeBeiService("cas_paybill",pkList);
            // The tip appears only when both lookups are empty; either one being non-empty opens
            // the form.
            if(sortDetailIds.isEmpty()&&!EmptyUtil.isNoEmpty(receiptIds)){
                getView().showTipNotification(ResManager.loadKDString("暂无关联的电子回单。", "PayBillViewReceiptOp_0", "fi-cas-opplugin"));
            }else {
                // 设置界面参数
                FormShowParameter para = new FormShowParameter();
                // 显示电子回单
                para.setFormId("cas_multitag");
                //区分应用
                String appId = getView().getFormShowParameter().getAppId();
                // checkRightAppId is cbei under the cas app and bei for any other app id,
                // including null.
                if ("cas".equals(appId)) {
                    appId = "cbei";
                }else {
                    appId = "bei";
                }
                para.getCustomParams().put("checkRightAppId", appId);
                if (!EmptyUtil.isEmpty(receiptIds)) {
                    para.setCustomParam("sortreceiptids", JSON.toJSONString(receiptIds));
                }
                if(!sortDetailIds.isEmpty()) {
                    para.setCustomParam("detailIds", JSON.toJSONString(sortDetailIds));
                }
                para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(para);
            }
        }
    }
}
