/*
 * After a successful receipt operation in the edit view of one exchange bill, collects that bill's
 * linked detail ids and receipt ids and opens the cas_multitag form in a new main tab. The steps
 * match the list plugin's receipt handling but cover only the current data entity.
 */
package kd.fi.cas.formplugin.exchangebill;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.fi.cas.business.opservice.helper.HandLinkBillHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 兑换单查看全局收款单信息编辑插件
 *
 */
public class ExchangeBillReceiptEditPlugin extends AbstractListPlugin {

	/**
	 * 操作执行后
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		OperationResult operationResult = args.getOperationResult();
		if (operationResult != null && operationResult.isSuccess() && "receipt".equals(operateKey)) {
			// The current bill's id is the only key, so the helpers work on a one-element list.
			List<Long> pkList = Collections.singletonList(this.getModel().getDataEntity().getLong("id"));
			Map<Long, List<Long>> bizBillToDetails = HandLinkBillHelper.showBotpRtansDetails(pkList, "cas_exchangebill");
            List<Long> sortDetailIds = HandLinkBillHelper.sortDetailIdsByBizBillIds(pkList, bizBillToDetails);
			List<Object> receiptIds = HandLinkBillHelper.getReceiptIdsByInvokeBeiService("cas_exchangebill", pkList);
			// Nothing opens when both id lists are empty.
			if(!sortDetailIds.isEmpty() ||  EmptyUtil.isNoEmpty(receiptIds)) {
				FormShowParameter para = new FormShowParameter();
				para.setFormId("cas_multitag");
				String appId = this.getView().getFormShowParameter().getAppId();
				// A null or non-cas app id falls through to bei; only cas maps to cbei.
				if (appId != null && "cas".equals(appId)) {
					appId = "cbei";
				}else {
					appId = ("bei");
				}
				para.getCustomParams().put("checkRightAppId",appId);
				if(!EmptyUtil.isEmpty(receiptIds)) {
					para.setCustomParam("sortreceiptids",JSON.toJSONString(receiptIds));
				}
				if (sortDetailIds.size() > 0) {
					para.setCustomParam("detailIds",JSON.toJSONString(sortDetailIds));
				}
				para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				this.getView().showForm(para);
			}
		}
	}

}
