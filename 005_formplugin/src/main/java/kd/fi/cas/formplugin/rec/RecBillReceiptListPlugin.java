/*
 * Does the same as the bill-form receipt handler, but from the list: after a successful receipt
 * operation it collects the primary keys of the selected rows. It fetches linked transaction
 * detail ids and receipt ids for those keys, then opens cas_multitag in a new main tab with them
 * as JSON parameters. It shows an error when no details and no receipt ids are found.
 */
package kd.fi.cas.formplugin.rec;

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
import kd.fi.cas.business.opservice.helper.HandLinkBillHelper;
import kd.fi.cas.util.EmptyUtil;

public class RecBillReceiptListPlugin extends AbstractListPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        final OperationResult operationResult = args.getOperationResult();
        if(operationResult != null && operationResult.isSuccess() && "receipt".equals(operateKey)){
            BillList billList = (BillList)this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // Each primary key is cast to Long. With no rows selected the list stays empty and is
            // still passed to the helpers.
            List<Long>  pkList = new ArrayList<>(selectedRows.size());
            if (!selectedRows.isEmpty()) {
                for (ListSelectedRow row : selectedRows) {
                    pkList.add((Long)row.getPrimaryKeyValue());
                }
            }

            Map<Long, List<Long>> bizBillToDetails = HandLinkBillHelper.showBotpRtansDetails(pkList,"cas_recbill");
            List<Long> sortDetailIds = HandLinkBillHelper.sortDetailIdsByBizBillIds(pkList,bizBillToDetails);

            List<Object> receiptIds = HandLinkBillHelper.getReceiptIdsByInvokeBeiService("cas_recbill", pkList);

            // The error appears only when both lookups come back empty; otherwise the form opens
            // with whichever ids exist.
            if (sortDetailIds.isEmpty() && !EmptyUtil.isNoEmpty(receiptIds)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("暂无关联的电子回单。", "PayBillViewReceiptOp_0", "fi-cas-opplugin", new Object[0]));
            } else {

                FormShowParameter para = new FormShowParameter();
                para.setFormId("cas_multitag");
                String appId = this.getView().getFormShowParameter().getAppId();
                // 先变更电子回单权限标识
                if (appId != null && "cas".equals(appId)) {
                    appId = "cbei";
                } else {
                    appId = "bei";
                }
                para.getCustomParams().put("checkRightAppId", appId);
                // A parameter is set only when its list is non-empty.
                if(!EmptyUtil.isEmpty(receiptIds)) {
                    para.setCustomParam("sortreceiptids", JSON.toJSONString(receiptIds));
                }
                if (sortDetailIds.size() > 0 ) {
                    para.setCustomParam("detailIds", JSON.toJSONString(sortDetailIds));
                }
                para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(para);

            }


        }
    }


}
