/*
 * Reacts to a successful "receipt" operation on the agent-pay list. It gathers the selected bills'
 * primary keys and passes them, with the entity name cas_agentpaybill, to HandLinkBillHelper to
 * get ordered detail ids and receipt ids. When neither list is available it shows a tip. Otherwise
 * it opens the cas_multitag form in a new main tab, passing whichever id lists are non-empty as
 * JSON strings. No state is kept between calls.
 */
package kd.fi.cas.formplugin.agentpay;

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

public class AgentReceiptListPlugin extends AbstractListPlugin {

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		OperationResult operationResult = args.getOperationResult();
		String operateKey = args.getOperateKey();
		//1.回单操作成功后才进行处理
		if(operationResult != null && operationResult.isSuccess() && "receipt".equals(operateKey)) {
			//2.获取单据ids
			BillList billList = (BillList)this.getControl("billlistap");
	        // Selection is read from the billlistap list control after the operation has finished.
	        // Each primary key is cast to Long, so a key of any other type throws
	        // ClassCastException.
	        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
	        List<Long> pkList = new ArrayList(selectedRows.size());
	        if (!selectedRows.isEmpty()) {
	            for(ListSelectedRow row : selectedRows) {
	                pkList.add((Long)row.getPrimaryKeyValue());
	            }
	        }
    	    Map<Long, List<Long>> bizBillToDetails = HandLinkBillHelper.showBotpRtansDetails(pkList, "cas_agentpaybill");

		    List<Long> sortDetailIds = HandLinkBillHelper.sortDetailIdsByBizBillIds(pkList, bizBillToDetails);

		    List<Object> receiptIds = HandLinkBillHelper.getReceiptIdsByInvokeBeiService("cas_agentpaybill", pkList);

		    // The tip appears only when no detail ids came back and receiptIds fails the isNoEmpty
		    // check. A non-empty result from either list opens the form instead.
		    if (sortDetailIds.isEmpty() && !EmptyUtil.isNoEmpty(receiptIds)) {
                this.getView().showTipNotification(ResManager.loadKDString("暂无关联的电子回单。", "PayBillViewReceiptOp_0", "fi-cas-opplugin", new Object[0]));
            }else {
                FormShowParameter para = new FormShowParameter();
                para.setFormId("cas_multitag");
                if(!EmptyUtil.isEmpty(receiptIds)) {
                	para.setCustomParam("sortreceiptids", JSON.toJSONString(receiptIds));
                }
                if(sortDetailIds.size()>0) {
                     para.setCustomParam("detailIds", JSON.toJSONString(sortDetailIds));
                }
                para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(para);
            }
		}
	}
}
