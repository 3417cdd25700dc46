/*
 * After a successful receipt operation on the opened receipt bill, looks up the bill's linked
 * transaction detail ids and receipt ids through HandLinkBillHelper. It then opens the
 * cas_multitag form in a new main tab with those ids passed as JSON custom parameters. When both
 * lists are empty it shows an error instead. A private helper can append bank receipt numbers from
 * a tmc service for direct-connect accounts that have query authority.
 */
package kd.fi.cas.formplugin.rec;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.opservice.helper.HandLinkBillHelper;
import kd.fi.cas.util.EmptyUtil;

public class RecBillReceiptEditPlugin extends AbstractBillPlugIn {


	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		final OperationResult operationResult = args.getOperationResult();
		if(operationResult != null && operationResult.isSuccess() && "receipt".equals(operateKey)){
			// The lookups run for a one-element list holding only the current bill's id.
			List<Long>  pkList = Collections.singletonList((Long)this.getModel().getDataEntity().getLong("id"));
			// 转化所有的交易明细
			Map<Long, List<Long>> bizBillToDetails = HandLinkBillHelper.showBotpRtansDetails(pkList,"cas_recbill");
			List<Long> sortDetailIds = HandLinkBillHelper.sortDetailIdsByBizBillIds(pkList,bizBillToDetails);

			List<Object> receiptIds = HandLinkBillHelper.getReceiptIdsByInvokeBeiService("cas_recbill", pkList);
			// The error appears only when both the detail ids and the receipt ids are empty;
			// either one alone is enough to open the form.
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
				// Each list is passed only when non-empty, so the opened form may receive just one
				// of the two parameters.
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

	/**
	 * Adds to and returns the caller's list; it adds nothing when the bank account is unset, not
	 * found, not finorgtype "1", or has authquerpt false.
	 */
	private List<String> getBankReceipts(List<String> receiptNos) {
		DynamicObject accountBankDy = (DynamicObject)this.getModel().getValue("accountbank");
		if(accountBankDy != null){
			accountBankDy = QueryServiceHelper.queryOne("am_accountbank",
					"id, finorgtype, authquerpt",new QFilter[]{new QFilter("id", "=", accountBankDy.getPkValue())});
			if(accountBankDy != null){
				String finorgType = accountBankDy.getString("finorgtype");
				Boolean authQuerpt = accountBankDy.getBoolean("authquerpt");
				//直连才能去查询银行接口
				if("1".equalsIgnoreCase(finorgType) && authQuerpt){
					Set<Long> ids = new HashSet<>();
					long id = (long)this.getModel().getValue("id");
					ids.add(id);
					// The service receives a set holding just this bill's id plus Boolean.FALSE,
					// and a non-null result is taken as a set of receipt numbers.
					Object result = DispatchServiceHelper.invokeBizService("tmc","ifm",
							"queryBankReceiptService", "getBankReceipts", new Object[]{ids,Boolean.FALSE});
					if(result != null){
						Set<String> bankReceipts = (Set<String>)result;
						receiptNos.addAll(bankReceipts);
					}
				}
			}
		}
		return receiptNos;
	}
}
