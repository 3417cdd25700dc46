package kd.fi.cas.formplugin;

import com.alibaba.fastjson.JSON;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.fi.cas.arap.ArApCasPluginHelper;
import kd.fi.cas.business.helper.PayBillHepler;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import kd.fi.cas.formplugin.common.CasBillEdit;
import kd.fi.cas.formplugin.helper.InitCheckPluginHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.BookDateHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PaymentBillPluginHelper;
import kd.fi.cas.helper.PluginSignHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.EmptyUtil;

public class PaymentBillEdit extends CasBillEdit implements ClickListener, RowClickEventListener, SignCallbackLisenter {

	private static Log logger = LogFactory.getLog(PaymentBillEdit.class);

	/**
	 * Opens the modal payer-change dialog. The result comes back through closedCallBack under the
	 * action id "changepayer", so the two ids must stay the same.
	 */
	private void changePayerPage() {
		DynamicObject settleType = this.getDynamicObject("settletype");
		Object sourceBillType = this.getModel().getValue("sourcebilltype");
		Object sourceBillNumber = this.getModel().getValue("sourcebillnumber");
		Object sourceBillId = this.getModel().getValue("sourcebillid");
		Map<String, Object> payerInfo = new HashMap();
		payerInfo.put("cash", BaseDataHelper.isSettleTypeCash(settleType));
		payerInfo.put("virtual", BaseDataHelper.isSettleTypeVirtual(settleType));
		payerInfo.put("sourceBillType", sourceBillType);
		payerInfo.put("sourceBillNumber", sourceBillNumber);
		payerInfo.put("sourceBillId", sourceBillId);

		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("cas_changepayer");
		parameter.getCustomParams().putAll(payerInfo);
		parameter.setCloseCallBack(new CloseCallBack(this, "changepayer"));
		getView().showForm(parameter);
	}

	/**
	 * Applies the payer dialog's result to the bill. The result must contain a non-null "org",
	 * because its primary key is read before any comparison.
	 */
	private void changePayerValue(Map<String, Object> returnMap) {
		boolean isChangeCur = false;
		IBillModel model = (IBillModel) getModel();

		DynamicObject newOrg = (DynamicObject) returnMap.get("org");
		DynamicObject oldOrg = (DynamicObject) model.getValue("org");

		// The base currency of the new org is looked up before the comparison, because it is also
		// used for the currency reset further down.
		DynamicObject cur = OrgHelper.getBaseCurrency((Long) newOrg.getPkValue());
		// Changing the org clears the draft bill and recomputes the book date. The org is set
		// first, so getPk("org") already reads the new org.
		if (!CasHelper.isEquals(newOrg, oldOrg)) {
			setValue("org", newOrg);
			setValue("basecurrency", cur);
			setValue("draftbill", null);
			isChangeCur = true;
			BookDateHelper.setBookDate(getPk("org"), getModel(), getView());
		}

		DynamicObject newAcctCash = (DynamicObject) returnMap.get("payeracctcash");
		DynamicObject oldAcctCash = (DynamicObject) model.getValue("payeracctcash");
		// A changed payer account cancels the pending currency reset. The bill currency then
		// follows the new org's base currency only when the org changed and neither payer account
		// changed.
		if (!CasHelper.isEquals(newAcctCash, oldAcctCash)) {
			setValue("payeracctcash", newAcctCash);
			isChangeCur = false;
		}

		DynamicObject newAcctBank = (DynamicObject) returnMap.get("payeracctbank");
		DynamicObject oldAcctBank = (DynamicObject) model.getValue("payeracctbank");
		if (!CasHelper.isEquals(newAcctBank, oldAcctBank)) {
			logger.info("closedCallBack changepayer new_acctbank:{}", newAcctBank);
			setValue("payeracctbank", newAcctBank);
			isChangeCur = false;
		}

		DynamicObject newBank = (DynamicObject) returnMap.get("payerbank");
		DynamicObject oldBank = (DynamicObject) model.getValue("payerbank");
		if (!CasHelper.isEquals(newBank, oldBank)) {
			setValue("payerbank", newBank);
		}

		// Runs before the currency is set, so it sees the new org and accounts.
		setPayerInfo4Lb();

		if (isChangeCur) {
			setValue("currency", cur);
		}
		String uniformsocialcreditcode = newOrg.getString("uniformsocialcreditcode");
		if (StringUtils.isNotBlank(uniformsocialcreditcode)) {
			setValue("uniformsocialcreditcode", uniformsocialcreditcode);
		}
		String payerNumber = newOrg.getString("number");
		if (StringUtils.isNotBlank(payerNumber)) {
			setValue("payernumber", payerNumber);
		}

		// Copied every time, even when the dialog returns null for it.
		setValue("openorg", returnMap.get("openorg"));
		String businessType = (String) getValue("businesstype");
		if (PayBusinessTypeEnum.WALLETUP.getValue().equals(businessType)) {
			setValue("institutioncode", returnMap.get("institutioncode"));
			setValue("institutionname", returnMap.get("institutionname"));
		}
		// Runs last, once org, accounts and bank are all in place.
		settleOrg(true);
	}

	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);

		//付款人修改回调
		if ("changepayer".equals(e.getActionId())) {
			// Null return data means the dialog was closed without confirming, and the bill stays
			// unchanged.
			Map<String, Object> resultMap = (Map) e.getReturnData();
			if (resultMap != null) {
				logger.info("closedCallBack changepayer resultMap:{}", resultMap);
				//更新付款人相关信息
				changePayerValue(resultMap);
			}
		}
		else if ("addpayee".equals(e.getActionId())) {
			Map<String, Object> resultMap = (Map) e.getReturnData();
			if (resultMap != null) {
				addPayeeValue(resultMap);
				setCrossPayValue();
			}
		}
		else if ("beforesubmit".equals(e.getActionId())) {
			String confirm = (String) e.getReturnData();
			// Only the literal "ok" re-invokes the operation; any other reply leaves the bill
			// unsubmitted.
			if (confirm != null && confirm.equals("ok")) {
				getView().invokeOperation("submit");
			}
		}
		else if ("beforesubmitnew".equals(e.getActionId())) {
			String confirm = (String) e.getReturnData();
			if (confirm != null && confirm.equals("ok")) {
				getView().invokeOperation("submitandnew");
			}
		} else if (StringUtils.equals(e.getActionId(), "KEY_DIFFPAY_CALLBACK")) {
			Map<String, Object> data = (Map) (e.getReturnData());
			OperateOption option = OperateOption.create();
			if (data != null) {
				// Entries with null values are skipped, and every other value is passed on as its
				// string form.
				for (Map.Entry<String, Object> entry : data.entrySet()) {
					if (entry.getValue() != null) {
						option.setVariableValue(entry.getKey(), entry.getValue().toString());
					}
				}
				// Set after copying the dialog values, so it overrides a dialog key of the same
				// name.
				option.setVariableValue("payConfirm", "1");
				this.getView().invokeOperation("pay", option);
			} else {
				// With no dialog data the pay is not retried and the view is only refreshed.
				this.getView().invokeOperation("refresh", option);
			}
		} else if (StringUtils.equals(e.getActionId(), "CALLBACK_SELECTDRAFT")) {
			Object draftIdList = e.getReturnData();

			if (draftIdList != null) {
				Map<String, Object> data = (Map) (draftIdList);
				Object draftBillIdList = data.get("draftBillIdList");
				OperateOption option = OperateOption.create();
				// The draft ids are passed as one JSON string because option variables hold
				// strings.
				option.setVariableValue("draftids", JSON.toJSONString(draftBillIdList));
				this.getView().invokeOperation("pay", option);
			}
		} else if (StringUtils.equals(e.getActionId(), "settletnumber")) {
			ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
			if (EmptyUtil.isNoEmpty(rows)) {
				// Existing entry rows are removed first, so the drawn rows replace them instead of
				// being appended.
				this.getModel().deleteEntryData("entry");
				CasBotpHelper.doDraw(this.getView(), "lc_arrival", this.getModel().getDataEntityType().getName(), rows);
			}

		} else if (StringUtils.equals(e.getActionId(), "creditopen_settletnumber")) {
			ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
			if (EmptyUtil.isNoEmpty(rows)) {
				// Only the first selected row is used.
				Object pKValue = rows.getPrimaryKeyValues()[0];
				DynamicObject lcInfo = QueryServiceHelper.queryOne("lc_lettercredit", "id,billno,creditno", new QFilter[] { new QFilter("id", "=", pKValue) });
				this.getModel().setValue("settletnumber", lcInfo.getString("billno"));
			}

		} else if (StringUtils.equals(e.getActionId(), "CALLBACK_SELECTCREDIT")) {

			PayBillHepler.closedCallBack(e.getActionId(), this.getView(), e.getReturnData());

		}

		// These run after every callback, including action ids not handled above.
		PaymentBillPluginHelper.isSchePayEditable(this, getModel());
		DynamicObject org = this.getDynamicObject("org");
		InitCheckPluginHelper.checkInitForPlugin(getView(), org, new String[] { "bar_save", "bar_submit" });
	}

	/**
	 * Cancels or guards toolbar operations before they run.
	 */
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String opKey = evt.getOperationKey();
		if ("delete".equals(opKey)) {
			// Bills sourced from cas_recbill are not deleted directly. The delete is cancelled and
			// a yes/no confirm is shown, answered under CONFIRM_DEL_CALLBACK.
			if ("cas_recbill".equals(this.getString("sourcebilltype"))) {
				evt.setCancel(true);
				String billno = this.getString("billno");
				this.getView().showConfirm(
						String.format(ResManager.loadKDString("%s付款单由内部收付协同业务自动生成，是否确认删除？", "PaymentBillEdit_23", "fi-cas-formplugin", new Object[0]), billno),
						MessageBoxOptions.YesNo, ConfirmTypes.Default,
						new ConfirmCallBackListener("CONFIRM_DEL_CALLBACK", this));
			}
		} else if ("pay".equals(opKey)) {
			DynamicObject dataEntity = this.getModel().getDataEntity();
			long orgDynId = dataEntity.getDynamicObject("org").getLong("id");
			boolean selectDraftFlag = SystemParameterHelper.getParameterBoolean(orgDynId, "cs122");
			String settleTypeKey = DraftHelper.getKey(dataEntity.get("settletype"));
			logger.info("selectDraftFlag is:" + selectDraftFlag + ",key:" + settleTypeKey);
			boolean isdraft = SystemParameterHelper.getCdmParameterBoolean(orgDynId, "isdraft");
			boolean ischeck = SystemParameterHelper.getCdmParameterBoolean(orgDynId, "ischeck");
			boolean ispromissorynote = SystemParameterHelper.getCdmParameterBoolean(orgDynId, "ispromissorynote");
			// With no settle type key, pay goes ahead without the check below.
			if (CasHelper.isEmpty(settleTypeKey)) {
				return;
			}
			// For each draft-like settle type, pay is blocked when that type's cdm parameter is on
			// for the org and cs122 is off.
			switch (settleTypeKey) {
			case "isdraft":
				if (isdraft && !selectDraftFlag) {
					String typeName = ResManager.loadKDString("汇票", "DraftHelper_4", "fi-cas-common", new Object[0]);
					cancelAndWarn(evt, dataEntity, typeName);
				}
				break;
			case "ischeck":
				if (ischeck && !selectDraftFlag) {
					String typeName = ResManager.loadKDString("支票", "DraftHelper_5", "fi-cas-common", new Object[0]);
					cancelAndWarn(evt, dataEntity, typeName);
				}
				break;
			case "ispromissorynote":
				if (ispromissorynote && !selectDraftFlag) {
					String typeName = ResManager.loadKDString("本票", "DraftHelper_6", "fi-cas-common", new Object[0]);
					cancelAndWarn(evt, dataEntity, typeName);
				}
				break;
			default:
				break;
			}
		}
		if ("commitbe".equals(opKey)) {
			// Signing happens only when this check returns false; otherwise commitbe is cancelled.
			if (PayBillHepler.isNonBeiChannel(new DynamicObject[] { getModel().getDataEntity() }, getView())) {
				evt.setCancel(true);
				return;
			}
			PluginSignHelper.signOperate(evt, this, new Object[] { this.getModel().getDataEntity().getPkValue() },
					this.getView(), "cas_paybill", false);
		}
		if ("lcopen".equals(opKey)) {
			String msg = PaymentBillList.checkLCOpen(this.getDynamicObject("settletype"),
					(String) this.getString("billstatus"), (String) this.getString("settletnumber"));
			if (StringUtils.isNotEmpty(msg)) {
				this.getView().showTipNotification(msg);
				evt.setCancel(true);
			}
		}
	}

	/**
	 * Cancels the pay and shows which bill and settle type category blocked it.
	 */
	private void cancelAndWarn(BeforeItemClickEvent evt, DynamicObject dataEntity, String typeName) {
		String msg = String.format(ResManager.loadKDString("%1$s :结算方式类别为%2$s的付款单不支持确认付款", "DraftHelper_7_1", "fi-cas-common", new Object[0]), dataEntity.getString("billno"), typeName);
		evt.setCancel(true);
		this.getView().showTipNotification(msg);
	}

	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);

		// Lowercased, so the case labels must be written in lowercase.
		String key = evt.getItemKey().toLowerCase();

		switch (key) {
		case "bar_beforesubmit":
			this.getView().invokeOperation("beforesubmit");
			break;
		case "bar_cancelpay":
			cancelPay();
			break;
		case "viewsettle":
			ArApCasPluginHelper.viewSettlePay((Long) this.getModel().getDataEntity().getPkValue(), this.getView());
			break;
		case "bar_save":
			batchUpdateView("feeactbank", "feecurrency");
		default:
			break;
		}
	}

	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		// Deleting a row changes the totals, so the amounts are recalculated.
		calculateAmt();
	}

	/**
	 * Fills defaults and sets control state after the bill is bound to the form.
	 */
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		DynamicObject org = this.getDynamicObject("org");
		InitCheckPluginHelper.checkInitForPlugin(getView(), org, new String[] { "bar_save", "bar_submit" });
		DynamicObject paymentBill = this.getModel().getDataEntity();
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Object showConer = customParams.get("showConer");
		List<IApprovalRecordGroup> workflowlist = WorkflowServiceHelper
				.getAllApprovalRecord(paymentBill.getPkValue().toString());

		fillterEntryPaymentType();// 付款方式单据类型过滤

		// The right approval panel is hidden unless approval records exist and the "showConer"
		// parameter was passed.
		if (CollectionUtils.isEmpty(workflowlist) || CasHelper.isEmpty(showConer)) {
			SplitContainer control = (SplitContainer) this.getControl("splitcontainerap");
			control.hidePanel(SplitDirection.right, true);
			control.setCollapse("splitpanelap1", true);
		}
		setCrossPayValue();
		Long orgId = getPk("org");
		if (isBotpNew()) {
			// A bill pushed without an org cannot be saved or submitted. Binding stops here, so
			// none of the later defaults are applied.
			if (orgId == null) {
				this.getView().setEnable(Boolean.valueOf(false),
						new String[] { "bar_save", "bar_submit", "bar_beforesubmit" });
				this.getView().showErrorNotification(ResManager.loadKDString("请在上游单据维护付款组织来源，然后推送付款单。", "PaymentBillEdit_7", "fi-cas-formplugin", new Object[0]));
				return;
			}

			DynamicObject cur = OrgHelper.getBaseCurrency(orgId);
			// An org without a base currency puts the form into view status, hides the remaining
			// operations, and stops binding.
			if (cur == null) {
				this.getView().setEnable(Boolean.valueOf(false),
						new String[] { "bar_save", "bar_submit", "bar_beforesubmit" });
				this.getView().setVisible(Boolean.valueOf(false), new String[] { "bar_refund_save", "bar_submitandnew",
						"bar_del", "bar_audit", "bar_unaudit", "bar_pay", "bar_cancelpay", "bar_commitbe",
						"genvoucher", "deletevoucher", "copyentryrow" });
				this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
				this.getView().showErrorNotification(SystemStatusCtrolHelper
						.notFinishInitSetMsg(CasHelper.getLocalValue(this.getDynamicObject("org"), "name")));
				return;
			}
			// setValueIfAbsent keeps values the upstream bill already filled.
			setValueIfAbsent("basecurrency", cur);

			DynamicObject payeracctbank = getDynamicObject("payeracctbank");
			if (payeracctbank != null) {
				setValueIfAbsent("payerbank", payeracctbank.getDynamicObject("bank"));
				setValueIfAbsent("openorg", payeracctbank.getDynamicObject("openorg"));
			}

			setNetBankAcctVisible();

			// The page cache flag fills the fund flow item only once per page. The flag is set
			// only when a payment type exists, so the fill is retried on a later binding if none
			// is present yet.
			String initFundflowitem = (String) getPageCache().get("init_fundflowitem");
			if (!Boolean.parseBoolean(initFundflowitem)) {
				DynamicObject paymentType = paymentBill.getDynamicObject("paymenttype");
				if (paymentType != null) {
					fillFundflowItem(false);
					getPageCache().put("init_fundflowitem", "true");
				}
			}
		}

		// A default exchange rate table is set only when none is present.
		if (null == getDynamicObject("exratetable")) {
			setDefaultExratetable(orgId);
		}

		setPayerInfo4Lb();
		changePayeeValue();
		ctrChangeLableVisible();
		setCurrencyEditable();
		ctrBeInfoVisibility();
		setExchangerateEditable();
		ctrRefundInfoVisibility();

		DynamicObject accountBank = getDynamicObject("payeracctbank");
		setPaymentChannelValue(accountBank, Boolean.FALSE);
		setDiffCurInfo();
		setCountryValue();
		isDiffCurVisibility();
		isOnlinebankVisibility();

		setPayerAndPayeeInfo(orgId);
		DynamicObject settleType = (DynamicObject) getModel().getValue("settletype");
		if (Objects.nonNull(settleType)) {
			settletNumber(settleType);
		} else {
			this.getView().setVisible(Boolean.FALSE, "draftbill");
		}

		PaymentBillPluginHelper.fillToolBar(this, getModel(), getView());
		showBalance();
		showRBalance();
		setLCopenBtnShow(paymentBill.getDynamicObject("settletype"));

		if (getModel().getValue("entrance") == null) {
			setEntrance();
		}
		// Bills drawn from lc_arrival keep their entrust org fixed.
		if ("lc_arrival".equals(this.getString("sourcebilltype")))
			this.getView().setEnable(Boolean.valueOf(false), new String[] { "entrustorg" });
		setEnableEntrustOrg(null);
		// A missing book date is computed for the org. An existing one is kept, and only the
		// minimum selectable date is set.
		Date bookDate = (Date) getModel().getValue("bookdate");
		if (bookDate == null) {
			BookDateHelper.setBookDate(getPk("org"), getModel(), getView());
		} else {
			BookDateHelper.setMiniDate(getPk("org"), getView(), false);
		}
		// Must stay after every setValue above, so defaults filled during binding do not mark the
		// bill as modified.
		getModel().setDataChanged(false);
		enableTransAmount();
	}

}
