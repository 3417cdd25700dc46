/*
 * List plugin for exchange bills (cas_exchangebill). It sets filter defaults, checks and shows
 * manual matching, refreshes the list after exchange and matching operations, and opens a receipt
 * view after the receipt operation. Cancelling an exchange from the toolbar first loads the
 * selected bills and asks for confirmation if any of them already has a voucher. The
 * cancelexchange operation then runs either directly or from confirmCallBack, when the
 * CONFIRM_CANCELPAY_CALLBACK answer is Yes. Manual matching spans three hooks: beforeDoOperation
 * checks that the selection shares one org, afterDoOperation shows the match detail, and
 * confirmCallBack handles CONFIRM_MANUALMATCH.
 */
package kd.fi.cas.formplugin.exchangebill;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.helper.ManualMatchHelper;
import kd.fi.cas.business.opservice.helper.HandLinkBillHelper;
import kd.fi.cas.formplugin.common.AbstractCasBillListPlugin;
import kd.fi.cas.util.EmptyUtil;

/** 
 * 兑换单列表插件
 */
public class ExchangeBillList extends AbstractCasBillListPlugin {
	
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		// When the list is opened with the isTrack parameter true, the org number, bill status and
		// business date common filters get an empty default, so none of the three narrows the list
		// when it opens.
		boolean isTrack = isTrack();
		if (isTrack) {
			List<FilterColumn> list = args.getCommonFilterColumns();
			for (FilterColumn col : list) {
				if ("org.number".equals(col.getFieldName()) || "billstatus".equals(col.getFieldName()) || "bizdate".equals(col.getFieldName())) {
					col.setDefaultValue("");
				}
			}
		}
	}
	
	/**
	 * 操作执行前
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// The source is cast to AbstractOperate, so every operation reaching this hook must come
		// from one; the operate key picks the branch.
		AbstractOperate op = (AbstractOperate) args.getSource();
		String key = op.getOperateKey();
		BillList list = (BillList) this.getView().getControl("billlistap");
		if ("matchdetail".equals(key)) {
		    // 手工匹配时，如果选中多条单据，校验单据是否属于同一个业务组织
		    ManualMatchHelper.verifySameOrg(list.getSelectedRows(), "cas_exchangebill", this.getView(), args);
		}
	}
	
	/**
	 * 操作执行后
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		AbstractOperate op = (AbstractOperate) afterDoOperationEventArgs.getSource();
		OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
		String key = op.getOperateKey();
		// These five operation keys only need the list reloaded, and the refresh runs whatever the
		// operation result, since this branch makes no success check.
		if (Arrays.asList("exchange", "cancelexchange", 
		    "marknoneedmatch", 
		    "cancelmark", 
		    "cancelmatch").contains(key)) {
			this.getView().invokeOperation("refresh");
		} else if (operationResult != null && operationResult.isSuccess() && "receipt".equals(key)) {
			BillList billList = (BillList) this.getControl("billlistap");
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			// Selected primary keys are cast to Long, so the list key must be a Long; with no
			// selection, the empty list is still passed to the helpers.
			List<Long> pkList = new ArrayList<>(selectedRows.size());
			if (!selectedRows.isEmpty()) {
			    for (ListSelectedRow row : selectedRows) {
			        pkList.add((Long)row.getPrimaryKeyValue());
			    }
			}
			// Detail ids linked to each bill are fetched and then flattened into one list ordered
			// by the bill order in pkList; receipt ids come from a separate service call.
			Map<Long, List<Long>> bizBillToDetails = HandLinkBillHelper.showBotpRtansDetails(pkList, "cas_exchangebill");
            List<Long> sortDetailIds = HandLinkBillHelper.sortDetailIdsByBizBillIds(pkList, bizBillToDetails);
			List<Object> receiptIds = HandLinkBillHelper.getReceiptIdsByInvokeBeiService("cas_exchangebill", pkList);
			// The multi-tag form opens only if at least one of the two id lists has entries, and
			// each list is passed as a JSON string parameter only when it is non-empty.
			if (!sortDetailIds.isEmpty() || EmptyUtil.isNoEmpty(receiptIds)) {
				FormShowParameter para = new FormShowParameter();
				para.setFormId("cas_multitag");
				// Opened from the cas app, the check-right app id is cbei; from any other app,
				// including a null app id, it is bei.
				String appId =  ("cas".equals(this.getView().getFormShowParameter().getAppId())? "cbei":"bei");
				para.getCustomParams().put("checkRightAppId",appId);
				if(!EmptyUtil.isEmpty(receiptIds)) {
					para.setCustomParam("sortreceiptids",JSON.toJSONString(receiptIds));
				}
				if (sortDetailIds.size() > 0) {
					para.setCustomParam("detailIds", JSON.toJSONString(sortDetailIds));
				}
				para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				this.getView().showForm(para);
			}
		} else if ("matchdetail".equals(key)) {
		    // 单据详情
            BillList list = (BillList) this.getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            // 校验选中的单据是否属于同一个业务组织、币种、结算账号
            ManualMatchHelper.bizBillMatchDetail(this.getView(), afterDoOperationEventArgs, selectedRows, this, list.getEntityId(),
                "org,buyingaccount,sellingaccount,buyingcurrency,sellingcurrency");
		}
		
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		if ("tblcancelexchange".equalsIgnoreCase(itemKey)){
			cancelExc();
		}
	}
	
	/**
	 * Checks the selected bills for generated vouchers before cancelexchange runs. Example: with
	 * three bills selected and one with isvoucher true, flag is 1 and a one-line confirm names
	 * that bill; with two such bills, flag is 2 and the confirm states the count and lists the
	 * bills as details; with none, the operation runs directly.
	 */
	private void cancelExc() {
		BillList billList = (BillList) this.getView().getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		if (selectedRows.size() <= 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ExchangeBillList_0", "fi-cas-formplugin", new Object[0]));
		} else {
			List<Long> paymentBillPks = new LinkedList<>();
			for (ListSelectedRow selectedRow : selectedRows) {
				paymentBillPks.add((Long) selectedRow.getPrimaryKeyValue());
			}
			QFilter payPidFilter = new QFilter("id", "in", paymentBillPks);
			// Only the fields needed for the voucher check and the message are loaded; selected
			// ids with no stored bill are simply absent from payobjs.
			DynamicObject[] payobjs = BusinessDataServiceHelper.load("cas_exchangebill", "id,billno,isvoucher,billstatus", new QFilter[] { payPidFilter });
			StringBuilder sb = new StringBuilder();
			int flag = 0;
			for (DynamicObject obj : payobjs) {
				if (obj.getBoolean("isvoucher")) {
					flag++;
					String billno = obj.getString("billno");
					sb.append(String.format(
							ResManager.loadKDString("(%s)单据已经生成凭证\r\n", "ExchangeBillList_2", "fi-cas-formplugin", new Object[0]),
							new Object[] { billno }));
				}
			}
			// sb.substring drops the last character of the collected text before it is put into
			// the question.
			if (flag == 1) {
				this.getView().showConfirm(
						String.format(ResManager.loadKDString("%s，是否继续取消兑换？", "ExchangeBillList_3", "fi-cas-formplugin", new Object[0]), new Object[] {
								sb.substring(0, sb.length() - 1)
						}), MessageBoxOptions.YesNo, ConfirmTypes.Default,
						new ConfirmCallBackListener("CONFIRM_CANCELPAY_CALLBACK", this));
			} else if (flag > 0) {
				this.getView().showConfirm(String.format(ResManager.loadKDString("存在%d个已生成凭证的单据，是否继续取消兑换？", "ExchangeBillList_4", "fi-cas-formplugin", new Object[0]),
						new Object[] { flag }), sb.toString(), MessageBoxOptions.YesNo, ConfirmTypes.Default,
						new ConfirmCallBackListener("CONFIRM_CANCELPAY_CALLBACK", this));
			} else {
				this.getView().invokeOperation("cancelexchange");
			}
		}
	}
	

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		// The two callback ids are checked independently, and only a Yes answer triggers their
		// actions; any other answer leaves things unchanged.
		String id = messageBoxClosedEvent.getCallBackId();
		MessageBoxResult res = messageBoxClosedEvent.getResult();
		if (StringUtils.equals(id, "CONFIRM_CANCELPAY_CALLBACK")) {
			if (MessageBoxResult.Yes.equals(res)) {
				this.getView().invokeOperation("cancelexchange");
			}
		}
		if ("CONFIRM_MANUALMATCH".equals(id) && MessageBoxResult.Yes.equals(res)) {
		    ManualMatchHelper.confirmBizBillMatchDetail(this.getView(), "org,buyingaccount,sellingaccount,buyingcurrency,sellingcurrency");
        }
	}
	
	/**
	 * Returns false when the isTrack parameter is absent or empty; otherwise the value is cast to
	 * boolean, so it must be a Boolean when present.
	 */
	public boolean isTrack() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object isTrack = formShowParameter.getCustomParam("isTrack");
		return EmptyUtil.isEmpty(isTrack) ? false : (boolean)isTrack;
	}
}
