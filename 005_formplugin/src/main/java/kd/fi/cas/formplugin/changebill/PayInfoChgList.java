/*
 * Runs the list of payment information change bills (cas_paychgbill). setFilter limits rows by the
 * user's organisation permissions, a caller-supplied filter and the launching app.
 * beforeDoOperation turns "deliver" into a modal dialog on one checked bill, and blocks save or
 * submit when a selected bill has no changed payment information. The deliver dialog reports back
 * through closedCallBack under KEY_CHANGECHG_CALLBACK. Hyperlink clicks open the source bill or
 * the linked bill, and beforeShowBill picks the bill form by change type and source type.
 */
package kd.fi.cas.formplugin.changebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.cas.enums.ChgTypeEnum;
import kd.fi.cas.enums.SBillTypeEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.PayInfoChgHelper;
import kd.fi.cas.util.EmptyUtil;

public class PayInfoChgList extends AbstractListPlugin implements HyperLinkClickListener {
	/**
	 * 支付信息变更转交界面关闭回调标识
	 */
	private static final String KEY_CHANGECHG_CALLBACK = "KEY_CHANGECHG_CALLBACK";

	private static Log logger = LogFactory.getLog(PayInfoChgList.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registering here is what routes clicks on the list's hyperlink cells to
		// billListHyperLinkClick.
		BillList billlistap = this.getControl("billlistap");
		billlistap.addHyperClickListener(this);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 从tr应用打开时，隐藏tblconfirm按钮。
		String curAppId = this.getView().getFormShowParameter().getAppId();
        // Only the app id "tr" hides the button; a null or any other app id leaves it visible.
        if (curAppId != null && curAppId.equals("tr")) {
            this.getView().setVisible(false, "tblconfirm");
        }
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		// The current user's id drives both the permission lookup and the applicant and alterer
		// conditions below.
		Long userPK = Long.valueOf(RequestContext.get().getUserId());
		List<QFilter> filterList = new ArrayList<QFilter>();//公共过滤条件
		HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getUserHasPermOrgs(userPK, false);
		// Users with permission on all organisations get no ownership condition and see every bill
		// that the other filters allow.
		if (!hasPermOrgResult.hasAllOrgPerm()) {
			List<Long> hasPermOrgIds = hasPermOrgResult.getHasPermOrgs();
			// A user without full permission sees bills they applied for or altered; when their
			// permitted organisation list is empty, only those bills remain visible.
			QFilter filter = new QFilter("applyuser", QCP.equals, userPK).or(new QFilter("alterationuser", QCP.equals, userPK));//申请人，修改人
			logger.info("hasPermOrgIds: {}", hasPermOrgIds);
			// With permitted organisations present, an org condition is OR-ed in, which widens
			// visibility to every bill of those organisations.
			if (EmptyUtil.isNoEmpty(hasPermOrgIds)) {
				QFilter orgFilter = new QFilter("org", QCP.in,hasPermOrgIds);
				filter.or(orgFilter);
			}
			filterList.add(filter);
		}
		// The caller may pass a serialized QFilter in the custom parameter "qFilterStr"; it is
		// rebuilt and added as one more entry in the list.
		String qFilterStr = (String) this.getView().getFormShowParameter().getCustomParam("qFilterStr");
		if (StringUtils.isNotEmpty(qFilterStr)) {
	        QFilter qFilter = QFilter.fromSerializedString(qFilterStr);
	        filterList.add(qFilter);
		}
		String appId = (String) this.getView().getFormShowParameter().getCustomParam("appid");
		// cas and fs exclude SPAN bills, fca shows only SPAN and TRANSFER_SAME bills, and any
		// other or missing app id adds no bill type condition.
		if (Objects.equals(appId,"cas")||Objects.equals(appId,"fs")){
			filterList.add(new QFilter("sbilltype",QCP.not_equals,SBillTypeEnum.SPAN.getValue()));
		}else if (Objects.equals(appId,"fca")){
			List<String> list = Arrays.asList(SBillTypeEnum.SPAN.getValue(), SBillTypeEnum.TRANSFER_SAME.getValue());
			filterList.add(new QFilter("sbilltype",QCP.in,list));
		}
		e.setCustomQFilters(filterList);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate) args.getSource();
		String key = op.getOperateKey();
		BillList list = (BillList) this.getView().getControl("billlistap");
		ListSelectedRowCollection lstCollection = list.getSelectedRows();
		// 转交：校验所选单据后弹出转交界面
		if ("deliver".equals(key)) {
			// Cancelling first means the default deliver operation never runs, including on every
			// early return below; the dialog replaces it.
			args.cancel = true;
			// Exactly one selected row is required, so zero or several rows only show a tip.
			if (CasHelper.getSelectedRowSize(lstCollection) != 1) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择单条数据转交。", "PayInfoChgList_0", "fi-cas-formplugin", new Object[0]));
				return;
			}
			Object id = lstCollection.get(0).getPrimaryKeyValue();
			DynamicObject paychgbill = BusinessDataServiceHelper.loadSingle(id, "cas_paychgbill",
					"id,chgtype,billstatus,sourcebillid,sourcetype");
			// Only bills in status "A" pass this check.
			if (!"A".equals(paychgbill.get("billstatus"))) {
				this.getView().showTipNotification(ResManager.loadKDString("只能转交暂存的收款信息变更数据。", "PayInfoChgList_2", "fi-cas-formplugin", new Object[0]));
				return;
			}
			// Only RECCHG change bills can be delivered; this check and the status check show the
			// same text under different resource keys.
			if (!ChgTypeEnum.RECCHG.getValue().equals(paychgbill.getString("chgtype"))) {
				this.getView().showTipNotification(ResManager.loadKDString("只能转交暂存的收款信息变更数据。", "PayInfoChgList_1", "fi-cas-formplugin", new Object[0]));
				return;
			}
			// 展示form
			FormShowParameter showParameter = new FormShowParameter();
			// 不显示标题
			showParameter.setShowTitle(false);
			StyleCss css = new StyleCss();
			css.setWidth("700");
			css.setHeight("400");
			showParameter.getOpenStyle().setInlineStyleCss(css);
			// The dialog receives the bill id plus its source bill id and type, and the callback
			// key brings the result back to closedCallBack.
			showParameter.setCustomParam("id", id);
			showParameter.setCustomParam("sourceId", paychgbill.getLong("sourcebillid"));
			showParameter.setCustomParam("sourceType", paychgbill.getString("sourcetype"));
			showParameter.setFormId("cas_paychgdeliver");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setStatus(OperationStatus.ADDNEW);
			showParameter.setCloseCallBack(new CloseCallBack(this, KEY_CHANGECHG_CALLBACK));
			this.getView().showForm(showParameter);
		} else if ("save".equals(key) || "submit".equals(key)) {
			// Every selected bill is loaded with its full entity type, so PayInfoChgHelper can
			// compare its payment fields.
			Object[] ids = lstCollection.getPrimaryKeyValues();
			DynamicObject[] paychgbills = BusinessDataServiceHelper.load(ids,
					MetadataServiceHelper.getDataEntityType("cas_paychgbill"));
			StringBuilder errorMsg = new StringBuilder();
			for (DynamicObject paychgbill : paychgbills) {
				boolean ischange = PayInfoChgHelper.payInfoChanged(paychgbill);
				// Each unchanged bill adds one line with its bill number; for example, unchanged
				// bills B1 and B2 produce two lines in a single message.
				if(!ischange){
					errorMsg.append(String.format(ResManager.loadKDString("%s ：支付信息无变更，请重新填写。", "PayInfoChgList_4", "fi-cas-formplugin", new Object[0]), paychgbill.getString("billno"))).append("\n");
				}
			}
			// The operation is cancelled only when the message is non-empty; if every bill has
			// changes, save or submit goes ahead.
			if(EmptyUtil.isNotEmpty(errorMsg.toString())) {
				args.setCancel(true);
				this.getView().showTipNotification(errorMsg.toString());
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		// Only the deliver dialog's callback is handled here. The list refreshes whatever the
		// dialog returned.
		if (KEY_CHANGECHG_CALLBACK.equals(e.getActionId())) {
			// 刷新列表
			// 某张单转交确认成功消息提示
			this.getView().invokeOperation("refresh");
			Map<String, Object> data = (Map<String, Object>) e.getReturnData();
			// The success notice shows for 4000 ms, and only when the returned map carries a
			// messageId.
			if (null != data && null != data.get("messageId")) {
				this.getView().showSuccessNotification(ResManager.loadKDString("转交成功", "PayInfoChgList_3", "fi-cas-formplugin", new Object[0]), 4000);
			}
		}
	}

	/**
	 * Left empty: list hyperlinks arrive through billListHyperLinkClick instead.
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
	}

	// 超链接点击事件回调
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs evt) {
		// 获取点击行id
		BillList list = this.getView().getControl("billlistap");
		// The focused row's bill is loaded before the clicked field is checked, so this happens
		// for every hyperlink column.
		Object id = list.getFocusRowPkId();
		DynamicObject paychgbill = BusinessDataServiceHelper.loadSingle(id, "cas_paychgbill",
				"id,chgtype,billstatus,sourcebillid,sourcetype,billscode");
		String key = evt.getFieldName();
		if ("sourcebillno".equals(key)) {
			// For the source bill number, the default open is cancelled, and the bill with
			// sourcebillid is looked up under the entity named by sourcetype.
			evt.setCancel(true);
			QFilter billno = new QFilter("id", QCP.equals, paychgbill.get("sourcebillid"));
			String billType = paychgbill.getString("sourcetype");
			DynamicObject[] ids = BusinessDataServiceHelper.load(billType, "id", new QFilter[] { billno });
			// An empty result means the source bill no longer exists, so a tip is shown and
			// nothing opens.
			if (ids.length < 1) {
				this.getView().showTipNotification(ResManager.loadKDString("此付款单数据未找到，请检查该付款单是否被删除。", "ClaimNoticeEditPlugin_2_1", "fi-cas-formplugin", new Object[0]));
			} else {
				BillShowParameter showParameter = new BillShowParameter();
				showParameter.setFormId(billType);
				showParameter.setPkId(paychgbill.get("sourcebillid"));
				showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				this.getView().showForm(showParameter);
			}
		}else if("billscode".equals(key)){
			// A billscode click needs two lookups: the source bill's sourcebilltype names the
			// linked bill's entity, and billscode is matched against that entity's bill number.
			evt.setCancel(true);
			QFilter billno = new QFilter("id", QCP.equals, paychgbill.get("sourcebillid"));
			String billType = paychgbill.getString("sourcetype");
			DynamicObject paymentBill = BusinessDataServiceHelper.loadSingleFromCache(billType, "id,sourcebilltype", new QFilter[] { billno });
			if (paymentBill == null) {
				this.getView().showTipNotification(ResManager.loadKDString("此付款单数据未找到，请检查该付款单是否被删除。", "ClaimNoticeEditPlugin_2_1", "fi-cas-formplugin", new Object[0]));
			} else {
				String sourceType = paymentBill.getString("sourcebilltype");
				String sourceNumber = paychgbill.getString("billscode");
				// The linked bill is found by its bill number, not by id, and its id is then used
				// to open it.
				DynamicObject sourceBill = BusinessDataServiceHelper.loadSingleFromCache(sourceType, "id", new QFilter[] { new QFilter("billno", QCP.equals, sourceNumber) });
				if(sourceBill == null){
					this.getView().showTipNotification(ResManager.loadKDString("此关联单据未找到，请检查该关联单据是否被删除。", "ClaimNoticeEditPlugin_56", "fi-cas-formplugin", new Object[0]));
				}else{
					BillShowParameter showParameter = new BillShowParameter();
					showParameter.setFormId(sourceType);
					showParameter.setPkId(sourceBill.getLong("id"));
					showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					this.getView().showForm(showParameter);
				}
			}
		}
	}

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		// The form is picked this way: RECCHG with source cas_payapplybill opens
		// cas_paychgbill_payapply, other RECCHG bills open cas_paychgbill_recchg, and any other
		// change type opens cas_paychgbill_paychg.
		Long id = (Long) e.getParameter().getPkId();
		DynamicObject paychgbill = BusinessDataServiceHelper.loadSingle(id, "cas_paychgbill", "id,chgtype,sourcetype");
		if (ChgTypeEnum.RECCHG.getValue().equals(paychgbill.getString("chgtype"))) {
			if(paychgbill.getString("sourcetype").equals("cas_payapplybill")){
				e.getParameter().setFormId("cas_paychgbill_payapply");
			}else{
				e.getParameter().setFormId("cas_paychgbill_recchg");
			}
		} else {
			e.getParameter().setFormId("cas_paychgbill_paychg");
		}
		// The superclass runs after the form id has been replaced, so it sees the chosen form.
		super.beforeShowBill(e);
	}
}
