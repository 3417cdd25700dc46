/*
 * Drives the payment bill list page: it narrows the list by where the page was opened from, shows
 * or hides toolbar buttons, and screens toolbar clicks and operations before they run. Checks that
 * need an answer from the user cancel the running operation, open a confirm box or dialog, and
 * then resume the work from confirmCallBack or closedCallBack, often by invoking the operation
 * again with an extra option value. The page cache carries shared state between handlers: addNew
 * stores paymentType and formId for beforeShowBill to read, and filterContainerInit and
 * filterContainerSearchClick store the selected org ids that fillToolBar reads. afterDoOperation
 * chains follow-ups such as submit after beforesubmit, the chargeback form and the payment result
 * tips, and it refreshes the list.
 */
package kd.fi.cas.formplugin;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.IEntityOperate;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.SignCallbackEvent;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cas.arap.ArApCasPluginHelper;
import kd.fi.cas.business.errorcode.PaymentErrorCode;
import kd.fi.cas.business.helper.ManualMatchHelper;
import kd.fi.cas.business.helper.PayBillHepler;
import kd.fi.cas.business.opservice.impl.PaymentPayImpl;
import kd.fi.cas.business.service.WriteBackServiceImpl;
import kd.fi.cas.business.writeback.PaymentDisposeConsumer;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.OperateTypeEnum;
import kd.fi.cas.enums.PaymentTypeEnum;
import kd.fi.cas.enums.PriorityEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.enums.SysParamCs1046Enum;
import kd.fi.cas.formplugin.common.AbstractCasBillListPlugin;
import kd.fi.cas.formplugin.helper.InitCheckPluginHelper;
import kd.fi.cas.formplugin.helper.PluginHelper;
import kd.fi.cas.formplugin.helper.WarningMsgHelper;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CasPluginHelper;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.helper.PayBillCrossHelper;
import kd.fi.cas.helper.PayBillListPlugnHelper;
import kd.fi.cas.helper.PaymentBillPluginHelper;
import kd.fi.cas.helper.PluginSignHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.helper.VoucherBookHelper;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 付款单列表插件
 *
 */
public class PaymentBillList extends AbstractCasBillListPlugin implements SignCallbackLisenter {
	/**
	 * Close callback id of the change-mode dialog. openChangeChg passes the same text as a
	 * literal, and closedCallBack forwards it, like every action id, to the two helper callbacks.
	 */
	private static final String KEY_CHANGECHG_CALLBACK = "KEY_CHANGECHG_CALLBACK";

	/**
	 * Toolbar item key that itemClick sends to viewDiagram.
	 */
	private static final String BAR_VIEWDIAGRAM = "barviewdiagram";

	/**
	 * Action id of the chargeback form opened by chargeBack. afterDoOperation also hands this id
	 * straight to the helper close handling for chargebacknoreason, without opening the form.
	 */
	private static final String KEY_CALLBACK_CHARGEBACK = "CALLBACK_CHARGEBACK";
	/**
	 * Serves both as the confirm callback id for voiding and as the operation option name. When
	 * the option is present, beforeDoOperation lets invalid run without asking again.
	 */
	private static final String KEY_CANCELLATION = "cancellation";
	/**
	 * Confirm id for deleting bills generated from receipt bills. A Yes answer re-invokes delete
	 * with delrecpay set to "1".
	 */
	private static final String CONFIRM_DEL_CALLBACK = "CONFIRM_DEL_CALLBACK";

	/**
	 * Close callback id shared by the pay-rate, pay-date and diff-pay dialogs that the pay
	 * pre-check opens.
	 */
	private static final String KEY_DIFFPAY_CALLBACK = "KEY_DIFFPAY_CALLBACK";
	private static final String KEY_CLOSECALLBACK_CHARGEBACK = "CALLBACK_SELECTDRAFT";
	/**
	 * Operation key whose completion opens batch entry in afterDoOperation.
	 */
	private static final String BAR_BATCH_INPUT = "batchinput";
	/**
	 * Saved by filterContainerInit so that filterContainerSearchClick can run it again after the
	 * main-org selection changes. It stays null until filterContainerInit has run once.
	 */
	private FilterContainerInitArgs initArgs;
	private static Log logger = LogFactory.getLog(PaymentBillList.class);

	/**
	 * Keys for which beforeItemClick first rejects selections that hold history integration bills.
	 * Entries may be toolbar item keys or operation keys.
	 */
	List<String> INTEGRATE_VALIDATE_KEYS = Arrays.asList("tblcancelpay", "paypushandsave", "cancelentrustpay",
			"cancelmark", "baritemap2", "deletevoucher", "previewvoucher", "exportfiles", "syncbankbillstatus",
			"syncreceiptstatus");

	/**
	 * The five settlement type values for which trackdown sets botp_track_edit_status on the
	 * operation option.
	 */
	private Set<String> settleTypes = Stream
			.of(SettleMentTypeEnum.PROMISSORY.getValue(), SettleMentTypeEnum.CHECK.getValue(),
					SettleMentTypeEnum.DRAFT.getValue(), SettleMentTypeEnum.BUSINESS.getValue(),
					SettleMentTypeEnum.BANK.getValue())
			.collect(Collectors.toSet());

	@Override
	public void setFilter(SetFilterEvent e) {
		// The base filter is applied first. The branches below only add to e's filter list, except
		// that the control center path also drops the main-org filter's nested conditions.
		super.setFilter(e);
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		String parentFormId = listShowParameter.getParentFormId();
		Object isFromTrack = listShowParameter.getCustomParams().getOrDefault("isFromTrack", null);
		boolean isFromControlCenter = CasPluginHelper.isFromControlCenter(getView());
		// Lists opened from the control center index get a status filter built from the "status"
		// custom param in place of the nested main-org conditions. A null main-org filter is left
		// alone.
		if (isFromControlCenter && "fca_control_index".equals(parentFormId)) {
			if (e.getMainOrgQFilter() != null) {
				e.getMainOrgQFilter().clearNests();
			}
			e.getQFilters().add(PayBillListPlugnHelper.getFcaFilter((String) listShowParameter.getCustomParam("status")));
		} else {
			// Lists opened from one of the three home pages get an app-scoped filter for the bill
			// form and the "appid" param. A missing isFromTrack, or one that trims to empty,
			// counts as not coming from tracking.
			if (("cas_apphome_grid".equals(parentFormId) || "fca_apphome".equals(parentFormId)
					|| "fs_apphome".equals(parentFormId)) && (null == isFromTrack || isFromTrack.toString().trim().equals(""))) {
				e.getQFilters().add(PayBillListPlugnHelper.getListFilter(listShowParameter.getBillFormId(), (String) listShowParameter.getCustomParam("appid")));
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Applies only to lists opened from the control center. Every status hides tblnew,
		// tblcopy, barinfochg, baritemap2 and tblprint. The save status also hides tblcheck and
		// tblpay, the submit status hides tblsubmit and tblpay, and any other value hides
		// tblsubmit and tblcheck.
		if (CasPluginHelper.isFromControlCenter(getView())) {
			String status = (String) getView().getFormShowParameter().getCustomParam("status");
			if (BillStatusEnum.SAVE.getValue().equals(status)) {
				getView().setVisible(false, new String[] { "tblnew", "tblcheck", "tblcopy", "tblpay", "barinfochg", "baritemap2",
						"tblprint" });
			} else if (BillStatusEnum.SUBMIT.getValue().equals(status)) {
				getView().setVisible(false, new String[] { "tblnew", "tblsubmit", "tblcopy", "tblpay", "barinfochg", "baritemap2",
						"tblprint" });
			} else {
				getView().setVisible(false, new String[] { "tblnew", "tblsubmit", "tblcopy", "tblcheck", "barinfochg", "baritemap2",
						"tblprint" });
			}
		}
	}

	/**
	 * Runs before a toolbar click becomes an operation, and setting cancel on evt stops it. The
	 * checks run in order: history integration bills, receipt-generated bills on delete,
	 * bank-enterprise commit signing, and scheduling state for voucher preview or generation. A
	 * cancel from an earlier check does not skip the later ones.
	 */
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String opKey = evt.getOperationKey();
		BillList billList = getControl("billlistap");
		ListSelectedRowCollection selectRows = billList.getSelectedRows();
		String itemKey = evt.getItemKey();
		// Matching on either key lets the list hold toolbar item keys such as tblcancelpay next to
		// operation keys.
		if (INTEGRATE_VALIDATE_KEYS.contains(opKey) || INTEGRATE_VALIDATE_KEYS.contains(itemKey)) {
			integrateValidate(evt, selectRows);
		}

		if ("delete".equals(opKey) && selectRows.size() > 0) {
			Set<Object> selectRowsPks = selectRows.parallelStream().map(row -> row.getPrimaryKeyValue())
					.collect(Collectors.toSet());
			// Picks the selected bills whose source is cas_recbill and whose hotaccount is not
			// "2". Only these bills need the extra confirmation before delete.
			QFilter[] delFilters = new QFilter[] { new QFilter("id", QCP.in, selectRowsPks),
					new QFilter("hotaccount", QCP.not_equals, "2"),
					new QFilter("sourcebilltype", QCP.equals, "cas_recbill") };
			DynamicObject[] paybills = BusinessDataServiceHelper.load("cas_paybill", "billno", delFilters);
			if (EmptyUtil.isNoEmpty(paybills)) {
				// The delete is cancelled here. confirmCallBack re-invokes it with delrecpay = "1"
				// on Yes. For example, bills P1 and P2 appear in the prompt as "P1、P2".
				evt.setCancel(true);
				String billnoStr = Arrays.stream(paybills).parallel().map(d -> d.getString("billno")).collect(Collectors.joining("、"));
				getView().showConfirm(String.format(ResManager.loadKDString("%s付款单由内部收付协同业务自动生成，是否确认删除？", "PaymentBillEdit_23", "fi-cas-formplugin"), billnoStr), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(CONFIRM_DEL_CALLBACK, this));
			}
		}

		if ("commitbe".equals(opKey) && selectRows.size() > 0) {
			Object[] selectedRowPks = getSelectedRows().getPrimaryKeyValues();
			// When isNonBeiChannel reports true for the selection, the click stops before any
			// signing starts.
			if (PayBillHepler.isNonBeiChannel(selectedRowPks, getView())) {
				evt.setCancel(true);
				return;
			}

			// Starts signing for the selected bills. The result comes back through signCallback,
			// which passes the same trailing true to signCallBack.
			PluginSignHelper.signOperate(evt, this, selectedRowPks, getView(), "cas_paybill", true);
		}

		if (("previewvoucher".equals(opKey) || "generatevoucher".equals(opKey)) && selectRows.size() > 0) {
			List<Object> selectDataIds = Arrays.stream(selectRows.getPrimaryKeyValues()).collect(Collectors.toList());
			// The merge function keeps the first row when two selected rows share a primary key.
			// Without it, toMap would throw on the duplicate.
			Map<Object, ListSelectedRow> selectedRowMap = selectRows.stream().collect(Collectors.toMap(k -> k.getPrimaryKeyValue(),
				v -> v, (o1, o2) -> o1));
			Set<ListSelectedRow> removeData = new HashSet<>(16);
			String error = ResManager.loadKDString("%1$s：待排程的付款单不能进行此操作。", "PaymentBillList_49", "fi-cas-formplugin");
			// true only when every selected bill is waiting for scheduling. In that case the error
			// dialog has already been shown.
			boolean result = checkScheduleBack(selectDataIds, removeData, selectedRowMap, error);
			if (result) {
				evt.setCancel(true);
				return;
			}

			// When only some bills are waiting, their rows leave the selection and the list
			// refreshes, so the operation goes on with the rest. For example, 3 selected with 1
			// waiting leaves 2.
			if (!removeData.isEmpty()) {
				//移除验证过的选中数据
				selectRows.removeAll(removeData);
				billList.refresh();
			}
		}
	}

	/**
	 * Item点击事件
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		// Lower-casing with the ENGLISH locale keeps the match the same whatever the server's
		// default locale is.
		switch (key.toLowerCase(Locale.ENGLISH)) {
		// Each new-bill button records a payment type and a target form before invoking new. AP,
		// ER and OTR share cas_paybill, while SYN, CASH, DCEP and SPAN each have their own form.
		case "tblnew4ap":
			addNew(PaymentTypeEnum.AP, "cas_paybill");
			break;
		case "tblnew4er":
			addNew(PaymentTypeEnum.ER, "cas_paybill");
			break;
		case "tblnew4otr":
			addNew(PaymentTypeEnum.OTR, "cas_paybill");
			break;
		case "tblnew4syn":
			addNew(PaymentTypeEnum.SYN, "cas_paybill_synonym");
			break;
		case "tblnew4cash":
			addNew(PaymentTypeEnum.CASH, "cas_paybill_cash");
			break;
		case "tblnew4dcep":
			addNew(PaymentTypeEnum.DCEP, "cas_paybill_dcep");
			break;
		case "tblbeforesubmit":
			beforeSubmit();
			break;
		case BAR_VIEWDIAGRAM:
			viewDiagram();
			break;
		case "viewsettle":
			ArApCasPluginHelper.viewSettleForPay((BillList) this.getControl("billlistap"), this.getView());
			break;
		case "tblcancelpay":
			cancelPay();
			break;
		case "tblnewspan":
			addNew(PaymentTypeEnum.SPAN, "cas_paybill_spanmainpart");
			break;
		// tbloffset gets no list-side handling here.
		case "tbloffset":
			break;
		default:
			break;
		}
	}

	/**
	 * Called from afterDoOperation once supplecontract succeeds. It needs exactly one selected
	 * row, and the opName reaches the contract form as the op_supplecontract custom param.
	 */
	private void openEditView(String opName) {
		BillList billList = (BillList)this.getView().getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		Object[] selectedRowPks = selectedRows.getPrimaryKeyValues();
		if (selectedRowPks.length != 1) {
			this.getView().showErrorNotification(ResManager.loadKDString("请先选中要操作的行。", "PaymentBillList_22", "fi-cas-formplugin"));
		} else {
			ListSelectedRow currentSelectedRowInfo = selectedRows.get(0);
			String billStatus = currentSelectedRowInfo.getBillStatus();
			// The contract form opens only for statuses other than RENOTE, CHARGEBANK, REFUND,
			// DEAD and SAVE. Any of those five gets the status error instead.
			if (!BillStatusEnum.RENOTE.getValue().equals(billStatus) && !BillStatusEnum.CHARGEBANK.getValue().equals(billStatus) && !BillStatusEnum.REFUND.getValue().equals(billStatus) && !BillStatusEnum.DEAD.getValue().equals(billStatus) && !BillStatusEnum.SAVE.getValue().equals(billStatus)) {
				Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();
				DynamicObject paybillDO = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "cas_paybill", "paymenttype");
				DynamicObject paymenttype = paybillDO.getDynamicObject("paymenttype");
				// Only payment types with ispartpayment set may open the contract form.
				boolean ispartpayment = paymenttype.getBoolean("ispartpayment");
				if (!ispartpayment) {
					this.getView().showErrorNotification(ResManager.loadKDString("此单据付款类型未参与应付结算，无法进行此操作。", "PaymentBillList_24", "fi-cas-formplugin"));
				} else {
					BillShowParameter showParameter = new BillShowParameter();
					showParameter.setCustomParam("op_supplecontract", opName);
					showParameter.setPkId(primaryKeyValue);
					showParameter.setCaption(ResManager.loadKDString("付款单", "PaymentBillList_25", "fi-cas-formplugin"));
					showParameter.setFormId("cas_paybill_contract");
					showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					this.getView().showForm(showParameter);
				}
			} else {
				this.getView().showErrorNotification(ResManager.loadKDString("单据状态不符合，不能进行此操作。", "PaymentBillList_23", "fi-cas-formplugin"));
			}

		}
	}
	/**
	 * Opens cas_changemodeselection as a 700 by 400 modal for the first selected bill. paypushchg
	 * passes payAction with cas_paychgbill_paychg, and recpushchg passes recAction with
	 * cas_paychgbill_recchg.
	 */
	private void openChangeChg(String sourceType, String sourceAction, String openView) {
		FormShowParameter showParameter = new FormShowParameter();
		BillList billList = (BillList)this.getView().getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		// Only the first selected row is used, and its primary key is cast to Long.
		Long sourceId = (Long)selectedRows.get(0).getPrimaryKeyValue();
		StyleCss css = new StyleCss();
		css.setWidth("700");
		css.setHeight("400");
		showParameter.getOpenStyle().setInlineStyleCss(css);
		showParameter.setCustomParam("sourceId", sourceId);
		showParameter.setCustomParam("sourceType", sourceType);
		showParameter.setCustomParam("sourceAction", sourceAction);
		showParameter.setCustomParam("openView", openView);
		showParameter.setFormId("cas_changemodeselection");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setStatus(OperationStatus.ADDNEW);
		showParameter.setCloseCallBack(new CloseCallBack(this, "KEY_CHANGECHG_CALLBACK"));
		this.getView().showForm(showParameter);
	}
	/**
	 * 新增
	 * 
	 * @param paymentType
	 */
	private void addNew(PaymentTypeEnum paymentType, String formId) {
		// beforeShowBill reads these two cache entries back when it shows a new bill with no
		// primary key.
		getPageCache().put("paymentType", paymentType.name());
		getPageCache().put("formId", formId);
		getView().invokeOperation("new");
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		// Every action id goes to both helpers in this order. This plugin does no further handling
		// of the returned data itself.
		PayBillListPlugnHelper.closeCallBack(e.getActionId(), getView(), e.getReturnData());
		PayBillHepler.closedCallBack(e.getActionId(), getView(), e.getReturnData());
	}

	/**
	 * 提交前校验
	 */
	private void beforeSubmit() {
		// Triggers only the beforesubmit check. afterDoOperation then invokes the real submit
		// based on that check's result.
		BillList billList = (BillList) getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		if (selectedRows.size() <= 0) {
			getView().showTipNotification(
					ResManager.loadKDString("请选择要执行的数据。", "PaymentBillList_0", "fi-cas-formplugin"));
		} else {
			getView().invokeOperation("beforesubmit");
		}
	}

	/**
	 * 查看流程图
	 */
	private void viewDiagram() {
		BillList billList = getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		Object[] selectedRowPks = selectedRows.getPrimaryKeyValues();
		// Needs exactly one selected row, because the flowchart form takes a single billId as a
		// client param.
		if (selectedRowPks.length != 1) {
			getView().showTipNotification(
					ResManager.loadKDString("请选择要执行的数据。", "PaymentBillList_0", "fi-cas-formplugin"));
		} else {
			ListSelectedRow selectedRow = selectedRows.get(0);
			Long billId = (Long) selectedRow.getPrimaryKeyValue();
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("wf_viewflowchart");
			showParameter.setClientParam("billId", billId);
			showParameter.getOpenStyle().setShowType(ShowType.NewWindow);
			getView().showForm(showParameter);
		}
	}

	/**
	 * 操作前置
	 * 
	 * @param args
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// The selection data below is built for every operation. It holds the selected ids, a
		// primary-key-to-row map where the first row wins on duplicates, and an empty removal set
		// that checkScheduleBack fills with the rows of bills waiting for scheduling.
		AbstractOperate op = (AbstractOperate) args.getSource();
		String key = op.getOperateKey();

		BillList bills = (BillList) getView().getControl("billlistap");
		ListSelectedRowCollection selectedData = bills.getSelectedRows();
		List<Object> selectDataIds = Arrays.stream(selectedData.getPrimaryKeyValues()).collect(Collectors.toList());
		Map<Object, ListSelectedRow> selectedRowMap = selectedData.stream().collect(Collectors.toMap(k -> k.getPrimaryKeyValue(),
				v -> v, (o1, o2) -> o1));
		Set<ListSelectedRow> removeData = new HashSet<>(16);
		String error = ResManager.loadKDString("%1$s：待排程的付款单不能进行此操作。", "PaymentBillList_49", "fi-cas-formplugin");

		if ("trackdown".equals(key)) {
			//获取操作参数
			BillList list = (BillList) getView().getControl("billlistap");
			ListSelectedRowCollection idList = list.getSelectedRows();
			// trackdown needs at least one row. Only the first selected bill's settlement type
			// decides whether the tracked bills may be edited.
			if (idList.size() < 1) {
				args.setCancel(true);
				getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ReceivingBillList_0", "fi-cas-formplugin"));
				return;
			}
			DynamicObject info = BusinessDataServiceHelper.loadSingle(idList.get(0).getPrimaryKeyValue(), "cas_paybill", "id,settletype");
			DynamicObject settleType = info.getDynamicObject("settletype");
			// A null settletype, or a settlement type outside settleTypes, leaves
			// botp_track_edit_status unset.
			if (settleType != null) {
				String settlementtype = settleType.getString("settlementtype");
				if (EmptyUtil.isNoEmpty(settlementtype) && settleTypes.contains(settlementtype)) {
					op.getOption().setVariableValue("botp_track_edit_status","true");
				}
			}
		} else if ("chargeback".equals(key)) {
			FormOperate operate = (FormOperate) args.getSource();
			// Turns strict validation on for the chargeback operation.
			operate.getOption().setVariableValue("strictvalidation", String.valueOf(true));
		} else if ("invalid".equals(key)) {
			// On the first pass the cancellation option is absent, so the operation is cancelled
			// and a confirm box opens. The Yes path in confirmCallBack re-invokes invalid with the
			// option set, so this lookup then succeeds and voiding runs.
			boolean result = op.getOption().tryGetVariableValue(KEY_CANCELLATION, new RefObject<>());
			if (!result) {
				args.cancel = true;
				this.getView().showConfirm(ResManager.loadKDString("作废选中记录后，将无法恢复。是否继续？", "PaymentBillList_9", "fi-cas-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(KEY_CANCELLATION, this));
			}
		} else if ("endorse".equals(key)) {
			beforeDoEndorse(args);
		} else if ("recbook".equals(key)) {
			beforeDoRecBook(args);
		} else if ("beforesubmit".equals(key)) {
			// Marks the pre-check to report warnings. afterDoOperation then splits its validation
			// errors into warnings and plain errors.
			op.getOption().setVariableValue("showwarnmsg", "true");
		}
		else if ("submit".equals(key)) {
			//移除应付金额为空的分录
			BillList billList = (BillList) getControl("billlistap");
			Object[] selectedRowPks = billList.getSelectedRows().getPrimaryKeyValues();
			// Before submit runs, entry rows with an empty e_payableamt are dropped from the
			// selected bills, and only bills that lost a row are saved. For example, a bill with
			// entries of 100 and an empty amount keeps just the first entry, while a bill with all
			// amounts filled is not saved.
			if (selectedRowPks!=null && selectedRowPks.length>0) {
				QFilter qFilter = new QFilter("id", QCP.in, selectedRowPks);
				DynamicObject[] payBills = BusinessDataServiceHelper.load("cas_paybill", "id, entry.e_payableamt", qFilter.toArray());
				List<DynamicObject> updateBills = new ArrayList<>(payBills.length);
				for (DynamicObject payBill : payBills) {
					boolean isRemove = false;
					DynamicObjectCollection collection = payBill.getDynamicObjectCollection("entry");
					// Removing through the iterator keeps the loop valid while rows are dropped
					// from the collection it walks.
					Iterator<DynamicObject> iterator = collection.iterator();
					while (iterator.hasNext()) {
						DynamicObject object = iterator.next();
						if (CasHelper.isEmpty(object.get("e_payableamt"))) {
							iterator.remove();
							isRemove = true;
						}
					}
					if (isRemove) {
						updateBills.add(payBill);
					}
				}

				if (updateBills.size()>0) {
					SaveServiceHelper.save(updateBills.toArray(new DynamicObject[0]));
				}
			}
		} else if ("payschback".equals(key)) {
			// Dry-runs the schedule write-back and may cancel. See beforeDoPaySchBack.
			beforeDoPaySchBack(args, selectDataIds);
		} else if ("matchdetail".equals(key)) {
			//接收待排程的付款单不能进行此操作校验
			boolean result = checkScheduleBack(selectDataIds, removeData, selectedRowMap, error);
			if (result) {
				args.setCancel(true);
				return;
			}
			if (!removeData.isEmpty()) {
				//移除验证过的选中数据
				selectedData.removeAll(removeData);
			}
			ManualMatchHelper.verifySameOrg(selectedData, "cas_paybill", getView(), args);
		} else if ("lcopen".equals(key)) {
			BillList billList = (BillList)this.getView().getControl("billlistap");
			Object[] selectedRowPks = billList.getSelectedRows().getPrimaryKeyValues();
			// Several rows are rejected and zero rows pass unchecked. A single row goes through
			// checkLCOpen, and its message is wrapped with the bill number.
			if (selectedRowPks.length > 1) {
				this.getView().showTipNotification(ResManager.loadKDString("不支持批量选择付款单下推信用证开立，请选择单条数据。", "PaymentBillList_41", "fi-cas-formplugin"));
				args.setCancel(true);
			} else if (selectedRowPks.length == 1) {
				DynamicObject info = BusinessDataServiceHelper.loadSingle(selectedRowPks[0], EntityMetadataCache.getDataEntityType("cas_paybill"));
				String msg = checkLCOpen(info.getDynamicObject("settletype"), info.getString("billstatus"),
						info.getString("settletnumber"));
				if (StringUtils.isNotEmpty(msg)) {
					String errorMsg = String.format(ResManager.loadKDString("付款处理单“%1$s”的%2$s",
							"PaymentBillList_42", "fi-cas-formplugin"),
							info.getString("billno"), msg);

					this.getView().showTipNotification(errorMsg);
					args.setCancel(true);
				}
			}
		} else if ("pay".equals(key)) {
			// The pay pre-check runs in stages, and any stage may cancel and open a dialog whose
			// close callback carries the flow on. The stages are letter of credit selection, then
			// draft selection, then the cs1046-based consistency checks and confirm dialogs. The
			// draft and confirm stages run only while draftids is empty, and the confirm stage
			// also needs an empty payConfirm.
			op.getOption().setVariableValue("isfromview", "true");
			BillList list = (BillList)this.getView().getControl("billlistap");
			ListSelectedRowCollection selectedRows = list.getSelectedRows();
			Set<Object> selectRowsPks = Arrays.stream(selectedRows.getPrimaryKeyValues()).collect(Collectors.toSet());

			String draftIds = op.getOption().getVariableValue("draftids", "");
			String lcBillNo = op.getOption().getVariableValue("lcBillNo", "");
			DynamicObject[] dbDatas = null;
			// Bills are loaded unless both draftids and lcBillNo are set. In that case
			// letterCreditSelect takes its lcBillNo branch and the later stages are skipped
			// because draftids is set, so dbDatas is never read while null.
			if (StringUtils.isEmpty(draftIds) || StringUtils.isEmpty(lcBillNo)) {
				Object[] selectRowsKeyValues = selectedRows.getPrimaryKeyValues();
				dbDatas = BusinessDataServiceHelper.load(selectRowsKeyValues,
						EntityMetadataCache.getDataEntityType("cas_paybill"));
			}

			CloseCallBack lcSelectCloseCallBack = new CloseCallBack(this, "CALLBACK_SELECTCREDIT");
			// true means a credit dialog or tip was shown, so the pay operation stops here.
			boolean cancel = letterCreditSelect(getView(), lcSelectCloseCallBack, lcBillNo, dbDatas);
			if (cancel) {
				args.setCancel(cancel);
				return;
			}

			if (StringUtils.isEmpty(draftIds)) {
				// For one bill, the draft dialog opens only when the org parameter cs122 is on,
				// needSelectedDraft accepts the bill and the bill is audited.
				if (selectRowsPks.size() == 1) {
					DynamicObject dbData = dbDatas[0];
					DynamicObject orgData = (DynamicObject)dbData.get("org");
					Long pkValue = (Long)orgData.getPkValue();
					boolean selectDraftFlag = SystemParameterHelper.getParameterBoolean(pkValue, "cs122");
					if (selectDraftFlag && PaymentBillPluginHelper.needSelectedDraft(dbData)
							&& BillStatusEnum.AUDIT.getValue().equals(dbData.getString("billstatus"))) {
						Set<Long> recSelectDraftProcessDySet = new HashSet(16);
						recSelectDraftProcessDySet.add(dbData.getLong("id"));
						PayBillListPlugnHelper.showSelectDraftForm(new CloseCallBack(this, "CALLBACK_SELECTDRAFT"), this
								.getView(), recSelectDraftProcessDySet);
						args.setCancel(true);
						return;
					}
					// 收款类型认领 且选了多个单据 当其中有一条单据对款单管理要继续处理时 则弹出要继续处理的对款单信息 由人选择是否 取消 或者跳过 继续处理
				} else {
					Set<Long> recSelectDraftProcessDySet = new HashSet(16);
					// For several bills, batchDealRec collects the ids that need a draft. A true
					// result empties the set and carries on without the dialog. Otherwise a
					// non-empty set opens the dialog for exactly those ids.
					boolean isNeedCancel = CasPluginHelper.batchDealRec(recSelectDraftProcessDySet, dbDatas);
					if (isNeedCancel) {
						recSelectDraftProcessDySet.clear();
					} else if (EmptyUtil.isNoEmpty(recSelectDraftProcessDySet) && recSelectDraftProcessDySet.size() > 0) {
						PayBillListPlugnHelper.showSelectDraftForm(new CloseCallBack(this, "CALLBACK_SELECTDRAFT"), this
								.getView(), recSelectDraftProcessDySet);
						args.setCancel(true);
						return;
					}
				}
			}

			if (StringUtils.isEmpty(draftIds)) {
				String payConfirm = op.getOption().getVariableValue("payConfirm", "");
				if (StringUtils.isEmpty(payConfirm)) {
					// An empty selection aborts pay with an exception rather than a tip.
					if (selectedRows.size() <= 0) {
						throw new KDBizException(ResManager.loadKDString("请选择要执行的数据。", "PaymentBillList_0", "fi-cas-formplugin"));
					}
					Object[] pkArray = selectRowsPks.toArray(new Object[0]);
					List<Object> payIdList = Arrays.stream(pkArray).collect(Collectors.toList());

					boolean isForeignCurrency = false;
					Map<Long, Set<String>> cs1047Params = new HashMap<>(10);
					Set<String> cs1047 = new HashSet<>();
					// Ids are loaded in chunks of 1000, so each in-filter holds at most 1000
					// values. For example, 2500 ids load as chunks of 1000, 1000 and 500.
					List<List<Object>> payIdLists = Lists.partition(payIdList, 1000);
					boolean showForm = false;
					for (List<Object> payIds : payIdLists) {
						QFilter pkFilter = new QFilter("id", QCP.in, payIds);
						DynamicObject[] payBills = BusinessDataServiceHelper.load("cas_paybill", "org,sourcebilltype,dpcurrency,basecurrency,isdiffcur", new QFilter[]{pkFilter});
						Set<Long> orgIds = new HashSet<>(10);
						boolean isSameCurrency = true;
						boolean isSameDpCurrency = true;
						boolean isSameParam = true;
						// 0 means no currency has been seen yet in the current chunk. The first
						// bill's ids become the reference, and any later difference clears the
						// matching flag.
						Long preDpCurrencyId = 0L;
						Long preBasecurrencyId = 0L;
						String param = null;
						if (payBills != null && payBills.length > 0) {
							for (DynamicObject payBill : payBills) {
								long orgId = (Long)payBill.getDynamicObject("org").getPkValue();
								Set<String> cs1046 = new HashSet<>(1);
								String sourceBillType = payBill.getString("sourcebilltype");
								// showForm turns true as soon as any bill's source type and org
								// call for a confirm. Below, it decides whether the pay-date or
								// diff-pay dialog may open.
								if (PluginHelper.showConfirm(sourceBillType, orgId)) {
									showForm = true;
								}
								// cs1046 is read once per org per chunk and kept in cs1047Params.
								// The string form from setParamToString must be the same for every
								// org in the chunk. For example, orgs A and B whose settings
								// render differently end in the PaymentBillList_34 error.
								if (!orgIds.contains(orgId)) {
									cs1046 = SystemParameterHelper.getParameterComboxs(orgId, "cs1046");
									String setParamToString = PayBillListPlugnHelper.setParamToString(cs1046);
									if (param == null) {
										param = setParamToString;
									} else if (!param.equals(setParamToString)) {
										isSameParam = false;
									}
									cs1047Params.put(orgId, cs1046);
								} else {
									cs1046 = cs1047Params.get(orgId);
								}
								orgIds.add(orgId);
								// A bill in a different currency cannot be confirmed in a batch
								// when its org's cs1046 holds DIFF. The check applies only when
								// more than one bill is selected.
								if (payBill.getBoolean("isdiffcur") && cs1046.contains(SysParamCs1046Enum.DIFF.getValue()) && selectRowsPks.size() > 1) {
									throw new KDBizException(ResManager.loadKDString("存在异币种需要确认付款的单据，不能批量确认付款。", "PaymentBillList_26", "fi-cas-formplugin"));
								}

								//多个付款单，付款币种一致才能分别确认付款
								Long dpcurrencyId = payBill.getDynamicObject("dpcurrency").getLong("id");
								if (preDpCurrencyId == 0) {
									preDpCurrencyId = dpcurrencyId;
								} else if (!preDpCurrencyId.equals(dpcurrencyId)) {
									isSameDpCurrency = false;
								}

								Long basecurrencyId = payBill.getDynamicObject("basecurrency").getLong("id");
								if (preBasecurrencyId == 0) {
									preBasecurrencyId = basecurrencyId;
								} else if (!preBasecurrencyId.equals(basecurrencyId)) {
									isSameCurrency = false;
								}

								// 本位币和付款币不相同
								if (!basecurrencyId.equals(dpcurrencyId)) {
									isForeignCurrency = true;
								}
							}
						}
						if (!isSameParam) {
							throw new KDBizException(ResManager.loadKDString("所选单据存在多个付款资金组织系统参数“允许确认付款环节更新/补充信息”选项不一致，不能批量确认付款，请重新选择。",
									"PaymentBillList_34", "fi-cas-formplugin"));
						}

						// By this point every org in the chunk has the same settings string, so
						// one org's set stands for all. After the loop, cs1047 holds the last
						// chunk's set.
						cs1047 = cs1047Params.get(orgIds.iterator().next());
						// With FOREIGN enabled, all bills in the chunk must share both the payment
						// currency and the base currency.
						if (cs1047.contains(SysParamCs1046Enum.FOREIGN.getValue()) && (!isSameDpCurrency || !isSameCurrency)) {
							throw new KDBizException(ResManager.loadKDString("开启了系统参数确认付款环节更新外币业务的付款汇率，但所选存在付款币种、业务主币种不一致的单据，不能批量确认付款，请重新选择。",
									"PaymentBillList_35", "fi-cas-formplugin"));
						}
					}

					// For several bills, FOREIGN together with any foreign-currency bill opens the
					// rate dialog seeded from the first selected bill. Otherwise PAYDATE together
					// with showForm opens the pay-date dialog. If neither holds, pay runs without
					// a dialog.
					if (selectRowsPks.size() > 1) {
						if (isForeignCurrency && cs1047.contains(SysParamCs1046Enum.FOREIGN.getValue())) {
							Object pk = selectedRows.get(0).getPrimaryKeyValue();
							DynamicObject payBill = BusinessDataServiceHelper.loadSingle(pk, "cas_paybill");
							PayBillListPlugnHelper.showDiffPayRateForm(new CloseCallBack(this, KEY_DIFFPAY_CALLBACK), this
									.getView(), payBill);
							args.setCancel(true);
						} else if (cs1047.contains(SysParamCs1046Enum.PAYDATE.getValue()) && showForm) {
							PayBillListPlugnHelper.showDiffPayDateForm(new CloseCallBack(this, KEY_DIFFPAY_CALLBACK), this
									.getView());
							args.setCancel(true);
						}
					} else {
						// For one bill, when isShowPayConfirm holds, the bill is validated and the
						// diff-pay dialog opens, unless all drafts are pay drafts, feepay is set
						// or no confirm was asked for. When isShowPayConfirm is false, the bill is
						// only validated and pay goes on.
						Object pk = selectedRows.get(0).getPrimaryKeyValue();
						DynamicObject payBill = BusinessDataServiceHelper.loadSingle(pk, "cas_paybill");
						if (PaymentBillPluginHelper.isShowPayConfirm(payBill, cs1047)) {
							if (DraftHelper.isAllPayDrafBill(payBill.getDynamicObjectCollection("draftbill")) || payBill.getBoolean("feepay") || !showForm) {
								// 全部选择了票据的、单据勾选中免费同名卡交易的 不弹出确认款项选择框
							} else {
								new PaymentPayImpl().validate(payBill);
								PayBillListPlugnHelper.showDiffPayForm(new CloseCallBack(this, KEY_DIFFPAY_CALLBACK), this
										.getView(), payBill);
								args.setCancel(true);
							}
						} else {
							new PaymentPayImpl().validate(payBill);
						}
					}
				}
			}
		} else if ("paypushchg".equals(key) || "recpushchg".equals(key)) {
			//待排程的付款单不能进行此操作校验
			boolean result = checkScheduleBack(selectDataIds, removeData, selectedRowMap, error);
			if (result) {
				args.setCancel(true);
			}
		} else if ("marknoneedmatch".equals(key) || "urgentpay".equals(key) || "cancelurgentpay".equals(key)) {
			//待排程的付款单不能进行此操作校验
			boolean result = checkScheduleBack(selectDataIds, removeData, selectedRowMap, error);
			if (result) {
				args.setCancel(true);
				return;
			}
			if (!removeData.isEmpty()) {
				//移除验证过的选中数据
				selectedData.removeAll(removeData);
			}
		}
	}

	/**
	 * 验证付款申请单排程反写单据状态操作
	 */
	private void beforeDoPaySchBack(BeforeDoOperationEventArgs args, List<Object> selectDataIds) {
		// Dry-runs payschbackwrite with onlyvalidate set and strict validation off, without
		// writing anything.
		OperateOption option = OperateOption.create();
		//仅校验
		option.setVariableValue("onlyvalidate", "true");
		option.setVariableValue("strictvalidation", "false");
		OperationResult opResult = OperationServiceHelper.executeOperate("payschbackwrite",
			"cas_paybill", selectDataIds.toArray(new Object[0]), option);
		// Messages are counted one per message, not per bill. For example, 3 bills with 3 messages
		// cancel the real operation, while 3 bills with 2 messages let it go ahead.
		if (opResult.getAllErrorOrValidateInfo().size() == opResult.getBillCount()) {
			getView().showOperationResult(opResult);
			args.setCancel(true);
		}
	}

	/**
	 * 操作单据开票登记前置处理
	 *
	 * @param args 操作前参数
	 */
	private void beforeDoRecBook(BeforeDoOperationEventArgs args) {
		// Invoice registration needs exactly one row. That bill must be audited, not DEFER
		// priority, in an initialised org with an unfrozen payee, and must use draft settlement.
		// It must also have no draft chosen yet, have the draft parameter on for its org, have no
		// live cdm_payablebill tracked from it, and have a payer account that is neither closed
		// nor internal.
		BillList billList = (BillList) this.getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		if (CasHelper.getSelectedRowSize(selectedRows) != 1) {
			args.setCancel(true);
			this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "ReceivingBillList_10", "fi-cas-formplugin"));
		} else {
			Long primaryKeyValue = (Long) selectedRows.get(0).getPrimaryKeyValue();
			DynamicObject payBill = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "cas_paybill");
			if (!BillStatusEnum.AUDIT.getValue().equals(payBill.getString("billstatus"))) {
				args.setCancel(true);
				getView().showTipNotification(ResManager.loadKDString("只有已审核状态的单据允许开票登记。", "PaymentBillDraftEditPlugin_5",
						"fi-cas-formplugin"));
			} else if (PriorityEnum.DEFER.getValue().equals(payBill.getString("priority"))) {
				args.setCancel(true);
				this.getView().showTipNotification(
						ResManager.loadKDString("单据已冻结，无法进行此操作。", "PaymentBillFreezeValidator_0", "fi-cas-opplugin"));
			} else {
				if (!InitCheckPluginHelper.checkInitForPlugin(this.getView(), payBill.getDynamicObject("org"))) {
					args.setCancel(true);
					return;
				}
				if (PaymentBillPluginHelper.checkPayeeTypeFreeze(Collections.singletonList(payBill))) {
					getView().showTipNotification(new PaymentErrorCode().CANOTDOTHISOP_WHENSUPPLIERFREEZE().getMessage());
					args.setCancel(true);
					return;
				}
				//付款单上是否选择了相关的票据
				if (!DraftHelper.isDraftBill(primaryKeyValue, "cas_paybill")) {
					args.setCancel(true);
					this.getView().showTipNotification(ResManager.loadKDString("开票登记仅适用结算方式类型是承兑汇票、支票或本票的付款单，所选单据不支持开票登记。", "PaymentBillDraftEditPlugin_6",
							"fi-cas-formplugin"));
				} else {
					// A bill that already has draft entries is turned away. If the entries include
					// receivable drafts, the tip asks for endorsement; otherwise it asks for
					// payment confirmation.
					if (isDraftBill(payBill)) {
						//被成功选择的付款单，将不能再次开票，提示(背书或贴现处理后需检查)
						args.setCancel(true);
						if (DraftHelper.isHasRecDrafBill(payBill.getDynamicObjectCollection("draftbill"))) {
							this.getView().showTipNotification(ResManager.loadKDString("付款单已选择相关应收票据，请进行背书处理。", "PaymentBillDraftEditPlugin_7",
									"fi-cas-formplugin"));
						} else {
							this.getView().showTipNotification(ResManager.loadKDString("付款单已选择相关应付票据，请进行确认付款处理。", "PaymentBillDraftEditPlugin_11",
									"fi-cas-formplugin"));
						}
					} else {
						if (!DraftHelper.isParameterDraftOn(primaryKeyValue, "cas_paybill")) {
							args.setCancel(true);
							this.getView().showTipNotification(ResManager.loadKDString("该组织没有启用相应的系统参数，请配置相应的系统参数。", "PaymentBillDraftEditPlugin_4",
									"fi-cas-formplugin"));
						} else {
							// BOTP tracking lists the cdm_payablebill targets of this bill. Any
							// target whose status is not DEAD means registration was already done,
							// while no targets or only dead ones let the check pass.
							Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findTargetBills("cas_paybill", new Long[]{primaryKeyValue});
							HashSet<Long> pkValues = botpMap.get("cdm_payablebill");
							boolean isExistNotDeadFlag = false;
							if (null != pkValues && pkValues.size() > 0) {
								DynamicObject[] payableBills = BusinessDataServiceHelper.load("cdm_payablebill",
										"id,billstatus", new QFilter[]{new QFilter("id", QCP.in, pkValues.toArray())});
								for (DynamicObject payableBill : payableBills) {
									if (!BillStatusEnum.DEAD.getValue().equals(payableBill.getString("billstatus"))) {
										isExistNotDeadFlag = true;
									}
								}
							}
							if (isExistNotDeadFlag) {
								args.setCancel(true);
								this.getView().showTipNotification(ResManager.loadKDString("付款单已进行开票登记。", "PaymentBillDraftEditPlugin_8",
										"fi-cas-formplugin"));
							}
							DynamicObject accountBank = payBill.getDynamicObject("payeracctbank");
							// A closed or internal payer account throws, which aborts the
							// operation with that message instead of showing a tip.
							if (null != accountBank && AccountBankHelper.isClosed(accountBank.getLong("id"))) {
								throw new KDBizException(String.format(ResManager
										.loadKDString("账户%s已销户，无法进行业务处理。", "PaymentErrorCode_47", "fi-cas-business"), accountBank.getString("number")));
							}
							if (accountBank != null && PayBillCrossHelper.isIfmBankAcc(accountBank)) {
									throw new KDBizException(ResManager
											.loadKDString("内部账户，请选择内部结算付款。", "PaymentErrorCode_48", "fi-cas-business"));
							}
						}
					}
				}
			}

			//校验通过单据能否被票据处理单引用
			String msg = WriteBackServiceImpl.getInstance()
					.validate(payBill, WriteBackOperateEnum.RECBOOKVALIDATE, PaymentDisposeConsumer.class, payBill.getString("sourcebilltype"));
			// Reached for the single selected row whenever no early return was taken, including
			// after a tip above has already cancelled args. A non-empty message then aborts with
			// an exception.
			if (EmptyUtil.isNoEmpty(msg)) {
				throw new KDBizException(msg);
			}
		}
	}

	/**
	 * 操作单据背书前置处理
	 *
	 * @param args 操作前参数
	 */
	private void beforeDoEndorse(BeforeDoOperationEventArgs args) {
		BillList list = (BillList) getView().getControl("billlistap");
		ListSelectedRowCollection idList = list.getSelectedRows();
		// Zero rows pass with no checks, more than one row cancels, and one row goes through the
		// checks below.
		int selectedRowSize = CasHelper.getSelectedRowSize(idList);
		if (selectedRowSize > 1) {
			// 仅支持对单张票据进行背书操作
			getView().showTipNotification(ResManager.loadKDString("背书仅支持对单张单据处理，请修改选择范围。", "PaymentBillList_20_1",
					"fi-cas-formplugin"));
			args.cancel = true;
		} else if (selectedRowSize == 1) {
			// 值判断单据背书
			DynamicObject info = BusinessDataServiceHelper.loadSingle(idList.get(0).getPrimaryKeyValue(), "cas_paybill");
			DynamicObject payerAcctBank = info.getDynamicObject("payeracctbank");
			String billStatus = info.getString("billstatus");
			if (!BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
				getView().showTipNotification(ResManager.loadKDString("只有已审核状态的单据允许背书。", "PaymentBillDraftEditPlugin_2",
						"fi-cas-formplugin"));
				args.cancel = true;
				return;
			} else {
				String sourcebilltype = info.getString("sourcebilltype");
				// When the bill came from a draft trade bill of tradetype refund, it may only have
				// payment confirmed, so endorsement stops.
				if ("cdm_drafttradebill".equals(sourcebilltype)) {
					// 拒收退票生成的付款单只能确认付款
					long sourcebillid = info.getLong("sourcebillid");
					DynamicObjectCollection tradeBills = QueryServiceHelper.query("cdm_drafttradebill", "id,tradetype", new QFilter[]{
							new QFilter("id", QCP.equals, sourcebillid),
							new QFilter("tradetype", QCP.equals, "refund")});
					if (EmptyUtil.isNoEmpty(tradeBills) && tradeBills.size() > 0) {
						getView().showTipNotification(ResManager.loadKDString("拒收退票生成的付款处理只能确认付款。", "PaymentBillList_20_2",
								"fi-cas-formplugin"));
						args.cancel = true;
						return;
					}
				}

				if (PriorityEnum.DEFER.getValue().equals(info.getString("priority"))) {
					this.getView().showTipNotification(
							ResManager.loadKDString("单据已冻结，无法进行此操作。", "PaymentBillFreezeValidator_0", "fi-cas-opplugin"));
					args.cancel = true;
					return;
				}

				if (!InitCheckPluginHelper.checkInitForPlugin(this.getView(), info.getDynamicObject("org"))) {
					args.setCancel(true);
					return;
				}
				if (PaymentBillPluginHelper.checkPayeeTypeFreeze(Collections.singletonList(info))) {
					getView().showTipNotification(new PaymentErrorCode().CANOTDOTHISOP_WHENSUPPLIERFREEZE().getMessage());
					args.setCancel(true);
					return;
				}

				DynamicObject settletype = info.getDynamicObject("settletype");
				DynamicObjectCollection draftbills = info.getDynamicObjectCollection("draftbill");
				//付款单上是否选择了票据
				if (settletype == null || draftbills == null
						|| !settletype.getString("settlementtype").equals("5")
						&& !settletype.getString("settlementtype").equals("6")
						|| draftbills.size() == 0) {
					getView().showTipNotification(ResManager.loadKDString("背书仅适应结算方式类型是承兑汇票、支票或本票且结算号选择了库存票据的付款单，你所选单据不支持背书。",
							"PaymentBillDraftEditPlugin_3_1", "fi-cas-formplugin"));
					args.cancel = true;
					return;
				} else {
					//选择的票据是应收票据
					if (!DraftHelper.isHasRecDrafBill(draftbills)) {
						args.setCancel(true);
						this.getView().showTipNotification(ResManager.loadKDString("背书仅适用选择了库存应收票据的付款单，你所选单据不支持背书。", "PaymentBillDraftEditPlugin_10",
								"fi-cas-formplugin"));
						return;
					} else {
						if (!DraftHelper.isParameterDraftOn((Long) idList.get(0).getPrimaryKeyValue(), "cas_paybill")) {
							args.setCancel(true);
							this.getView().showTipNotification(ResManager.loadKDString("该组织没有启用相应的系统参数，请配置相应的系统参数。", "PaymentBillDraftEditPlugin_4",
									"fi-cas-formplugin"));
							return;
						} else {
							if (payerAcctBank != null && PayBillCrossHelper.isIfmBankAcc(payerAcctBank)) {
									throw new KDBizException(ResManager
											.loadKDString("内部账户，请选择内部结算付款。", "PaymentErrorCode_48", "fi-cas-business"));
							}
							//开通电票对接
							if (settletype != null && draftbills != null && draftbills.size() > 0
									&& Arrays.asList("5", "6")
											.contains(settletype.getString("settlementtype"))) {
									// The tmc/cdm EBDraftAllocationService decides the next step.
									// "ING" cancels, sets the status to DRAFTING, saves and
									// refreshes. Any left value other than "S" cancels and shows
									// the right-hand messages joined by line breaks. "S" or a null
									// result lets endorse go on.
									Pair<String, List<String>> result = (Pair<String, List<String>>) DispatchServiceHelper.invokeBizService("tmc", "cdm", "EBDraftAllocationService", "doDraftAllocationService", new Object[]{info});
									if (result != null) {
										if ("ING".equals(result.getLeft())) {
											args.cancel = true;
											info.set("billstatus", BillStatusEnum.DRAFTING.getValue());
											SaveServiceHelper.save(new DynamicObject[]{info});
											getView().showSuccessNotification(BillStatusEnum.DRAFTING.getName());
											getView().invokeOperation("refresh");
										} else if (!"S".equals(result.getLeft())) {
											args.cancel = true;
											getView().showErrorNotification(String.join("\n", result.getRight()));
										}
									}
								}
						}
					}

				}
			}

			//校验通过单据能否被票据处理单引用
			String msg = WriteBackServiceImpl.getInstance()
					.validate(info, WriteBackOperateEnum.ENDORSEVALIDATE, PaymentDisposeConsumer.class, info.getString("sourcebilltype"));
			// Reached for the single row whenever no early return was taken. A non-empty
			// write-back message aborts endorse with an exception.
			if (EmptyUtil.isNoEmpty(msg)) {
				throw new KDBizException(msg);
			}
		}
	}

	/**
	 * 单据的票据选择分录不为空， 或者票据选择不为空
	 */
	private Boolean isDraftBill(DynamicObject payBill) {
		// isEmpty is checked first, so the cast and size call only run on a value that is present.
		if (!CasHelper.isEmpty(payBill.get("draftbill"))
				&& ((DynamicObjectCollection) payBill.get("draftbill")).size() != 0) {
			return Boolean.TRUE;
		} else {
			return Boolean.FALSE;
		}
	}


	/**
	 * 确认框回调执行相关操作
	 *
	 * @param messageBoxClosedEvent
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String id = messageBoxClosedEvent.getCallBackId();
		MessageBoxResult res = messageBoxClosedEvent.getResult();
		// Yes on the voucher warning re-reads the selection and runs the settlement check before
		// cancelpay. This matches the path cancelPay takes when no voucher warning is needed.
		if (StringUtils.equals(id, "CONFIRM_CANCELPAY_CALLBACK")
				&& MessageBoxResult.Yes.equals(res)) {
			BillList billList = (BillList) getView().getControl("billlistap");
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			if (selectedRows.size() > 0) {
				List<Long> paymentBillPks = new LinkedList();
				for (ListSelectedRow selectedRow : selectedRows) {
					paymentBillPks.add((Long) selectedRow.getPrimaryKeyValue());
				}
				QFilter payPidFilter = new QFilter("id", QCP.in, paymentBillPks);
				DynamicObjectCollection payobjs = QueryServiceHelper.query("cas_paybill", "id,billno",
						new QFilter[] { payPidFilter });
				if (!ArApCasPluginHelper.cancelCheckSettleForPay(this, getView(), paymentBillPks, payobjs)) {
					getView().invokeOperation("cancelpay");
				}
			}
		} else if ("CONFIRM_MANUALMATCH".equals(id) && MessageBoxResult.Yes.equals(res)) {
			// Yes on the manual match confirm finishes matching on the org, payer account bank and
			// payment currency fields.
			ManualMatchHelper.confirmBizBillMatchDetail(getView(), "org,payeracctbank,dpcurrency");
		}
		// Yes on the settlement confirm skips further checks and invokes cancelpay straight away.
		if (StringUtils.equals(id, "CONFIRM_CANCELPAY_SETTLE_CALLBACK")
				&& MessageBoxResult.Yes.equals(res)) {
			getView().invokeOperation("cancelpay");
		}
		if (StringUtils.equals(id, KEY_CANCELLATION)
				&& MessageBoxResult.Yes.equals(res)) {
			// The option makes beforeDoOperation let invalid through without asking again.
			OperateOption operateOption = OperateOption.create();
			operateOption.setVariableValue(KEY_CANCELLATION, "yes");
			getView().invokeOperation("invalid", operateOption);
		}
		// Only a Yes answer deletes. No leaves the bills as they are.
		if (id.equals(CONFIRM_DEL_CALLBACK)) {
			OperateOption option = OperateOption.create();
			if (MessageBoxResult.Yes.equals(res)) {
				option.setVariableValue("delrecpay", "1");
				getView().invokeOperation("delete", option);
			}
		} else if (StringUtils.equals(id, "CONFIRM_WARING_MSG")) {
			// The warning helper receives the answer whatever it was, so it can decide whether the
			// held-back operation continues.
			WarningMsgHelper.showWarningMsgConfirmCallBack(getPageCache(), getView(), "cas_paybill", res);
		}
	}

	/**
	 * 操作后置
	 * 
	 * @param e
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		// Follow-ups run by operation key. Next comes the list refresh, where most keys refresh at
		// once and pay, cancelpay, syncbankbillstatus and cancelmatch refresh only on success at
		// the end. Last come the submit chaining and the forms opened after success.
		AbstractOperate op = (AbstractOperate) e.getSource();
		String key = op.getOperateKey();
		OperationResult operationResult = e.getOperationResult();
		if ("pay".equals(key) && operationResult.isSuccess()) {
			showPayTips();
		} else if ("cancelpay".equals(key) && operationResult.isSuccess()) {
		} else if ("unitecommitbe".equals(key) && operationResult.isSuccess()) {
			getView().showSuccessNotification(
					ResManager.loadKDString("合并提交银企成功。", "PaymentBillList_16", "fi-cas-formplugin"));
		} else if (("chargeback".equals(key) || "payschback".equals(key)) && operationResult.isSuccess()) {
			//校验通过的付款申请单
			Map<Object, ListSelectedRow> selectedRowMap = new HashMap<>(16);
			Set<ListSelectedRow> removeData = new HashSet<>(16);
			List<Object> successPkIds = operationResult.getSuccessPkIds();
			String error = ResManager.loadKDString("%1$s：待排程的付款单不允许排程单退单。", "PaymentBillList_48", "fi-cas-formplugin");
			if (checkScheduleBack(successPkIds, removeData, selectedRowMap, error)) {
				return;
			}
			if (!CollectionUtils.isEmpty(successPkIds)) {
				chargeBack(successPkIds, key);
			}
		} else if ("trackdownchgbill".equals(key) && operationResult.isSuccess()) {
			//转单成功后，需自动调出编辑页面
			CasPluginHelper.trackdownChgBill(this.getView());
		} else if ("chargebacknoreason".equals(key)) {
			// Runs whether or not the operation succeeded. It calls the helper's chargeback close
			// handling directly with billid, a fixed reason and operateKey "chargeback", and opens
			// no form.
			String reason = ResManager.loadKDString("自动退单", "PaymentBillList_37", "fi-cas-formplugin");
			List<Object> successPkIds = operationResult.getSuccessPkIds();
			Map<String, Object> data = new HashMap<>(16);
			data.put("billid", successPkIds);
			data.put("reason", reason);
			data.put("operateKey", "chargeback");
			PayBillListPlugnHelper.closeCallBack(KEY_CALLBACK_CHARGEBACK, getView(), data);
		} else if ("viewdrafbill".equals(key)) {
			CasPluginHelper.viewDrafBill(this.getControl("billlistap"), this.getView(), "cas_paybill");
		}

		//列表操作刷新条件
		boolean refreshFlg = !(Arrays.asList("refresh", "exportbylist", "paypushchg", "recpushchg", "modify", "pay", "cancelpay",
				"syncbankbillstatus", "cancelmatch").contains(key));
		if (refreshFlg) {
			((ListView) this.getView()).refresh();
		}
		if ("beforesubmit".equals(key)) {
			// A passing pre-check hides its own message and goes on to the real submit.
			if (operationResult.isSuccess()) {
				operationResult.setShowMessage(Boolean.FALSE);
				getView().invokeOperation("submit");
			} else {
				ValidateResultCollection validateResult = operationResult.getValidateResult();
				List<ValidateResult> validateErrors = validateResult.getValidateErrors();
				if (validateErrors!=null && !validateErrors.isEmpty()) {
					operationResult.setShowMessage(Boolean.FALSE);
					// Errors from all validators are flattened into one list. A single
					// warning-level entry is enough to open the warning dialog, whose answer comes
					// back through CONFIRM_WARING_MSG.
					List<OperateErrorInfo> errorInfos = validateErrors.stream().flatMap(v1 -> v1.getAllErrorInfo().stream()).collect(Collectors.toList());
					boolean containsWarning = errorInfos.stream().anyMatch(error -> error.getLevel() == ErrorLevel.Warning);
					if (containsWarning) {
						WarningMsgHelper.showWarningMsg(errorInfos, operationResult.getBillNos(), getPageCache(), getView(), this);
					} else {
						// With errors only and no warning, the message stays hidden and submit is
						// still invoked.
						operationResult.setShowMessage(Boolean.FALSE);
						getView().invokeOperation("submit");
					}
				}
			}
		} else if ("chargebackwrite".equals(key) && operationResult.isSuccess()) {
			((IEntityOperate) e.getSource()).setCancelRefresh(Boolean.FALSE);
		} else if ("supplecontract".equals(key) && operationResult.isSuccess()) {
			openEditView("supplecontract");
		} else if ("paypushchg".equals(key) && operationResult.isSuccess()) {
			openChangeChg("cas_paybill", "payAction", "cas_paychgbill_paychg");
		} else if ("recpushchg".equals(key) && operationResult.isSuccess()) {
			openChangeChg("cas_paybill", "recAction", "cas_paychgbill_recchg");
		} else if ("urgentpay".equals(key) && operationResult.isSuccess()) {
			List<Object> successPkIds = operationResult.getSuccessPkIds();
			if (!CollectionUtils.isEmpty(successPkIds)) {
				getView().showSuccessNotification(ResManager.loadKDString("加急成功。", "PaymentBillList_38",
						"fi-cas-formplugin"));
			}
		} else if ("cancelurgentpay".equals(key) && operationResult.isSuccess()) {
			List<Object> successPkIds = operationResult.getSuccessPkIds();
			if (!CollectionUtils.isEmpty(successPkIds)) {
				getView().showSuccessNotification(ResManager.loadKDString("取消加急成功。", "PaymentBillList_39",
						"fi-cas-formplugin"));
			}
		} else if ("matchdetail".equals(e.getOperateKey())) {
			BillList list = (BillList) getView().getControl("billlistap");
			ListSelectedRowCollection selectedRows = list.getSelectedRows();
			ManualMatchHelper.bizBillMatchDetail(this.getView(), e, selectedRows, this,
					list.getEntityId(), "org,payeracctbank,dpcurrency");
		} else if (BAR_BATCH_INPUT.equals(key)) {
			IFormView view = this.getView();
			String title = null;
			// Only the cash list gets its own batch entry title. Other lists pass null.
			if (view instanceof ListView && "cas_paybill_cash".equals(((ListView) view).getBillFormId())) {
				title = ResManager.loadKDString("批量录入现金存取", "PaymentBillList_47", "fi-cas-formplugin");
			}
			CasPluginHelper.viewBatchInput(view, "cas_batchpaybill", title);
		}
		if (Arrays.asList("pay", "cancelpay", "syncbankbillstatus", "cancelmatch").contains(key)) {
			// These keys were left out of the refresh above, so they refresh here through the
			// refresh operation, and only on success.
			if (operationResult != null && operationResult.isSuccess()) {
				this.getView().invokeOperation("refresh");
			}
		}
	}

	/**
	 * 接收待排程的付款单不能进行此操作校验
	 * @param successPkIds 待校验的付款单的id
	 * @param removeSelectData 待排程的付款单选定的数据
	 * @param selectedRowMap 所有选定的数据
	 * @param tipInfo 提示信息
	 * @return 返回是否为待排程状态
	 */
	private boolean checkScheduleBack(List<Object> successPkIds, Set<ListSelectedRow> removeSelectData,
									  Map<Object, ListSelectedRow> selectedRowMap, String tipInfo) {
		// An empty id list returns false without a query.
		if (CollectionUtils.isEmpty(successPkIds)) {
			return false;
		}
		QFilter qFilter = new QFilter("id", QCP.in, successPkIds);
		DynamicObjectCollection payBills = QueryServiceHelper.query("cas_paybill",
			"id, billno, iswaitsche", new QFilter[]{qFilter});
		List<OperateErrorInfo> allErrorInfo = new ArrayList<>(10);
		// count starts at the number of ids and drops by one for each waiting bill. For ids
		// [1,2,3] with bills 1 and 3 waiting, count ends at 1, rows 1 and 3 go to removeSelectData
		// and false is returned. If all three are waiting, count ends at 0 and the dialog lists
		// three messages.
		int count = successPkIds.size();
		for (DynamicObject payBill : payBills) {
			boolean isSchedule = payBill.getBoolean("iswaitsche");
			String billNo = payBill.getString("billno");
			if (isSchedule) {
				OperateErrorInfo errorInfo = new OperateErrorInfo();
				errorInfo.setLevel(ErrorLevel.Error);
				String error = String.format(tipInfo, billNo);
				errorInfo.setMessage(error);
				allErrorInfo.add(errorInfo);

				// Rows are found by the bill id read as a long. A bill missing from selectedRowMap
				// still yields an error message but no row to remove.
				ListSelectedRow listSelectedRow = selectedRowMap.get(payBill.getLong("id"));
				if (listSelectedRow != null) {
					removeSelectData.add(listSelectedRow);
				}
				count--;
			}
		}
		// An id that matches no bill keeps count above zero, so no dialog opens in that case.
		if (count == 0 && !allErrorInfo.isEmpty()) {
			// A failed OperationResult with no successful ids is built so the standard result
			// dialog can list the messages.
			OperationResult ort = new OperationResult();
			ort.setSuccess(false);
			ort.setBillCount(successPkIds.size());
			ort.setSuccessPkIds(new ArrayList<>(10));
			ort.setShowMessage(true);
			ort.setAllErrorInfo(allErrorInfo);
			getView().showOperationResult(ort);
			return true;
		}
		return false;
	}

	/**
	 * 付款成功提示
	 */
	private void showPayTips() {
		// Builds the message shown after a successful pay. A bill gets a warning line only when
		// its payee resolves to an internal org, its business date falls before that org's current
		// period, and that org has cs047 on and cs127 off. Otherwise the plain success message is
		// shown.
		BillList billList = (BillList) getView().getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		if (selectedRows.size() > 0) {
			List<Long> paymentBillPks = new LinkedList();
			for (ListSelectedRow selectedRow : selectedRows) {
				paymentBillPks.add((Long) selectedRow.getPrimaryKeyValue());
			}
			AppParam appParam = new AppParam();
			appParam.setAppId("d2bb1733000000ac");
			QFilter payPidFilter = new QFilter("id", QCP.in, paymentBillPks);
			DynamicObject[] payobjs = BusinessDataServiceHelper.load("cas_paybill", "id,bizdate,payee,billno,payeetype",
					new QFilter[] { payPidFilter });
			// Collects every payee id, whatever the payee type, so app parameters are also loaded
			// for company payees.
			List<Long> orgIds = Arrays.stream(payobjs).map(o -> o.getLong("payee")).collect(Collectors.toList());
			Set<Long> payeeIsSupplierIds = getNeedQueryPayeeId(payobjs, AsstActTypeEnum.SUPPLIER.getValue());
			Set<Long> payeeIsCustomerIds = getNeedQueryPayeeId(payobjs, AsstActTypeEnum.CUSTOMER.getValue());
			// Maps supplier and customer payees to their internal company orgs. Payee types that
			// are not wanted contribute 0 to the id sets.
			Map<Long, Long> supplierMap = CasPluginHelper.getInternalCompanyMap(AsstActTypeEnum.SUPPLIER.getValue(), payeeIsSupplierIds);
			Map<Long, Long> customerMap = CasPluginHelper.getInternalCompanyMap(AsstActTypeEnum.CUSTOMER.getValue(), payeeIsCustomerIds);

			Map<Long, DynamicObject> org_curPeriod = new HashMap<>(10);
			Set<Long> orgIdSet = new HashSet<>(10);
			for (Map.Entry<Long, Long> entry: supplierMap.entrySet()) {
				orgIdSet.add(entry.getValue());
			}
			for (Map.Entry<Long, Long> entry: customerMap.entrySet()) {
				orgIdSet.add(entry.getValue());
			}
			orgIdSet.addAll(orgIds);
			// Loads the parameters of all candidate orgs in one call. The result is keyed by org
			// id as a string, which is why the lookup below uses String.valueOf(payee).
			Map<String,Map<String,Object>> stringMapMap = SystemParamServiceHelper.loadBatchAppParameterByOrgFromCache(appParam,
					new ArrayList<Long>(orgIdSet));
			StringBuilder sb = new StringBuilder();
			for (DynamicObject payBill : payobjs) {
				String payeeType = payBill.getString("payeetype");
				Long payee = payBill.getLong("payee");
				// Supplier and customer payees without an internal company are skipped. A company
				// payee is used as it is, and any other payee type is skipped.
				if (AsstActTypeEnum.SUPPLIER.getValue().equals(payeeType)) {
					Long internalCompany = supplierMap.get(payee);
					if (CasHelper.isEmpty(internalCompany)) {
						continue;
					}
					payee = internalCompany;
				} else if (AsstActTypeEnum.CUSTOMER.getValue().equals(payeeType)) {
					Long internalCompany = customerMap.get(payee);
					if (CasHelper.isEmpty(internalCompany)) {
						continue;
					}
					payee = internalCompany;
				} else if (!AsstActTypeEnum.COMPANY.getValue().equals(payeeType)) {
					continue;
				}

				if (EmptyUtil.isNoEmpty(payee)) {
					Date bizDate = payBill.getDate("bizdate");
					DynamicObject currentPeriod;
					// Each payee org's current period is fetched once and reused for later bills
					// with the same payee.
					if (org_curPeriod.containsKey(payee)) {
						currentPeriod = org_curPeriod.get(payee);
					} else {
						currentPeriod = SystemStatusCtrolHelper.getCurrentPeriod(payee);
						org_curPeriod.put(payee, currentPeriod);
					}

					// Skips bills whose business date is on or after the start of the org's
					// current period, because only earlier dates can hit the closed-period rule. A
					// missing date or period does not skip the bill.
					if (EmptyUtil.isNoEmpty(bizDate) && EmptyUtil.isNoEmpty(currentPeriod) && !bizDate.before(currentPeriod.getDate("begindate"))) {
						continue;
					}
				}

				Map<String,Object> sysParams = stringMapMap.get(String.valueOf(payee));
				if (EmptyUtil.isNoEmpty(sysParams)) {
					Object CS047 = sysParams.get("cs047");
					Object allowObj = sysParams.get("cs127");
					// Both parameters are cast to Boolean. The line is added only when cs047 is
					// true and cs127 is present and false.
					if (EmptyUtil.isNoEmpty(CS047)) {
						boolean isCheck = (Boolean)CS047;
						if (isCheck && EmptyUtil.isNoEmpty(allowObj)) {
							boolean allow = (Boolean)allowObj;
							if (!allow) {
								String billNo = payBill.getString("billno");
								sb.append(
										String.format(ResManager.loadKDString("单据（%s）确认付款成功。因收款方设置不允许新增已结账期间的收款业务，因此收付协同生成收款单失败。\r\n",
												"PaymentBillList_40", "fi-cas-formplugin"), billNo));
							}
						}
					}
				}
			}
			// When any warning line exists, one tip with all lines replaces the success message.
			if (EmptyUtil.isNotEmpty(sb)) {
				this.getView().showTipNotification(sb.toString());
			} else {
				this.getView().showSuccessNotification(
						ResManager.loadKDString("付款成功。", "PaymentBillList_13", "fi-cas-formplugin"));
			}
		}
	}

	/**
	 * 取出收款人类型为指定类型的收款人id，其他类型记为0
	 * @param payobjs 付款单
	 * @param type 收款人类型
	 * @return 收款人id集合
	 */
	private Set<Long> getNeedQueryPayeeId(DynamicObject[] payobjs, String type) {
		Set<Long> payeeIds = new HashSet<>(2);
		// The initial set is replaced by the stream's set. For example, bills with supplier payees
		// 5 and 9 plus one customer bill give {5, 9, 0} for the supplier type.
		payeeIds = Arrays.stream(payobjs).map(o -> {
			String payeeType = o.getString("payeetype");
			if (type.equals(payeeType)) {
				return o.getLong("payee");
			} else {
				return 0L;
			}
		}).collect(Collectors.toSet());
		return payeeIds;
	}

	/**
	 * 过滤器初始化逻辑
	 * 
	 * @param args
	 */
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		// Kept so that filterContainerSearchClick can call this method again.
		this.initArgs = args;
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		Object isFromDraftBill = listShowParameter.getCustomParams().getOrDefault("isFromDraftBill", null);
		String status = (String) listShowParameter.getCustomParam("status");
		String parentFormId = listShowParameter.getParentFormId();
		// Only when no org list is cached yet, the default values of the org.id filter column are
		// cached, and blank entries are dropped first.
		if(null == getCachedOrgList()) {
			for (FilterColumn filterColumn : args.getCommonFilterColumns()) {
				if ("org.id".equals(filterColumn.getFieldName())) {
					//先获取默认过滤好的结果(如果报表工作空间设置页签的默认条件)
					List<Object> defaultValues = filterColumn.getDefaultValues();
					if (null != defaultValues && defaultValues.size() > 0) {
						List<Long> selectedOrgIdList = defaultValues.stream().filter(t -> StringUtils.isNotEmpty(t.toString()))
								.map(item -> Long.valueOf(item.toString())).collect(Collectors.toList());
						cacheSelectedOrgIdList(selectedOrgIdList);
					}
				}
			}
		}
		// Control center index lists and tracking lists clear the org and bizdate defaults.
		// billstatus takes its defaults from the comma-separated status param, so "x,y" becomes
		// two values, and a missing status becomes a single empty value.
		if ((CasPluginHelper.isFromControlCenter(getView()) && "fca_control_index".equals(parentFormId)) || CasPluginHelper.isTrack(
				getView().getFormShowParameter())) {
			for (FilterColumn filterColumn : (args.getCommonFilterColumns())) {
				if ("org.id".equals(filterColumn.getFieldName())) {
					filterColumn.setDefaultValue("");
				}
				if ("billstatus".equals(filterColumn.getFieldName())) {
					if (EmptyUtil.isNoEmpty(status)) {
						List defaultValues = Arrays.asList(status.split(","));
						filterColumn.setDefaultValues(defaultValues);
					} else {
						filterColumn.setDefaultValues(new Object[] { "" });
					}
				}
				if ("bizdate".equals(filterColumn.getFieldName())) {
					filterColumn.setDefaultValue("");
				}
			}
		} else if (EmptyUtil.isNoEmpty(isFromDraftBill) && isFromDraftBill.toString().trim().equals("Y")) {
			CasPluginHelper.getCasQFilter(listShowParameter, args);
		}
		// The recbook and endorse buttons are re-evaluated on every init, including the repeat run
		// after a new search.
		fillToolBar();
	}
	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerSearchClick(args);
		List<Long> selectedOrgIdList = args.getSelectMainOrgIds();
		// An empty selection leaves the cached list unchanged.
		if (selectedOrgIdList.size() > 0) {
			List<Object> object = getCachedOrgList();
			// Lists are compared by their text form, so a cached [1, 2] read back from JSON equals
			// a selected [1, 2]. Only a change re-caches and re-runs the filter init.
			if(null == object || !object.toString().equals(selectedOrgIdList.toString())) {
				cacheSelectedOrgIdList(selectedOrgIdList);
				filterContainerInit(initArgs);
			}
		}
	}

	private void cacheSelectedOrgIdList(List<Long> selectedOrgIdList) {
		if(selectedOrgIdList != null) {
			// The list is stored as JSON under selectedOrgIdList, the key getCachedOrgList reads.
			this.getPageCache().put("selectedOrgIdList", SerializationUtils.toJsonString(selectedOrgIdList));
		} else {
			this.getPageCache().put("selectedOrgIdList", null);
		}
	}
	protected List<Object> getCachedOrgList(){
		// Items come back with whatever element type the JSON parser chose, so callers turn each
		// one into a Long through toString.
		if(this.getPageCache().get("selectedOrgIdList") != null) {
			return (List<Object>)SerializationUtils.fromJsonString(this.getPageCache().get("selectedOrgIdList"), List.class);
		}
		return null;
	}
	//根据背书、票据参数来确定是否显示背书和开票等操作按钮
	private void fillToolBar( ) {
		// Both buttons start hidden. They are shown when no org list is cached, or as soon as one
		// cached org has isdraft, ischeck or ispromissorynote on. For example, orgs A with all
		// three off and B with ischeck on show them once B is checked, while all off keeps them
		// hidden.
		getView().setVisible(false, "recbook", "endorse");
		List<Object> object = getCachedOrgList();
		if (object == null || object.size() == 0) {
			getView().setVisible(true, "recbook", "endorse");
			return ;
		}else {
			List<Long> cachedOrgList = getCachedOrgList().stream().map(item -> Long.valueOf(item.toString()))
					.collect(Collectors.toList());
			for (Long orgId : cachedOrgList) {
				boolean isdraft = SystemParameterHelper.getCdmParameterBoolean(orgId, "isdraft");
				boolean ischeck = SystemParameterHelper.getCdmParameterBoolean(orgId, "ischeck");
				boolean ispromissorynote = SystemParameterHelper.getCdmParameterBoolean(orgId, "ispromissorynote");
				// 只要有一个勾选 就显示

				if (isdraft != false || ischeck != false || ispromissorynote != false) {
					getView().setVisible(true, "recbook", "endorse");
					return;
				}
			}
		}
	}
	/**
	 * 显示单据前置处理
	 * 
	 * @param e
	 */
	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);
		BillShowParameter showParameter = e.getParameter();
		Object billId = showParameter.getPkId();
		BillOperationStatus billStatus = showParameter.getBillStatus();
		OperationStatus operationStatus = showParameter.getStatus();
		// A new bill that already has a primary key is a copy. Its operate param comes from the
		// page cache, or defaults to COPY.
		if (billId != null) {
			if (OperationStatus.ADDNEW.equals(operationStatus)) {
				String operateType = getPageCache().get("operate");
				if (operateType != null) {
					showParameter.getCustomParams().put("operate", operateType);
				} else {
					showParameter.getCustomParams().put("operate", OperateTypeEnum.COPY);
				}
			} else {
				// An existing bill is reopened in the form that fits its bill type: synonym,
				// cross-entity, cash or digital currency. Any other type keeps the default form,
				// and every existing bill gets showConer set.
				DynamicObject info = BusinessDataServiceHelper.loadSingle(billId, "cas_paybill",
						"id, billtype");
				DynamicObject billtype = info.getDynamicObject("billtype");
				if (billtype != null && BillTypeConstants.PAYBILL_SYN.equals(billtype.getPkValue())) {
					showParameter.setFormId("cas_paybill_synonym");
					showParameter.setCaption(ResManager.loadKDString("同名转账","PaymentBillEdit_24","fi-cas-formplugin"));
				}else if (billtype != null && BillTypeConstants.PAYBILL_SPAN.equals(billtype.getPkValue())) {
					showParameter.setFormId("cas_paybill_spanmainpart");
					showParameter.setCaption(ResManager.loadKDString("跨主体调拨","PaymentBillEdit_28","fi-cas-formplugin"));
				}else if (billtype != null && BillTypeConstants.PAYBILL_CASH.equals(billtype.getPkValue())) {
					showParameter.setFormId("cas_paybill_cash");
					showParameter.setCaption(ResManager.loadKDString("现金存取","PaymentBillEdit_25","fi-cas-formplugin"));
				}else if (billtype != null && BillTypeConstants.PAYBILL_DCEP.equals(billtype.getPkValue())) {
					showParameter.setFormId("cas_paybill_dcep");
					showParameter.setCaption(ResManager.loadKDString("数币存取","PaymentBillEdit_32","fi-cas-formplugin"));
				}
				showParameter.setCustomParam("showConer",true);
			}
		} else {
			// A brand-new bill takes the paymentType and formId that addNew stored. A blank formId
			// keeps the default form.
			if (BillOperationStatus.ADDNEW == billStatus) {
				showParameter.getCustomParams().put("paymentType", getPageCache().get("paymentType"));
				String formId=getPageCache().get("formId");

				if(StringUtils.isNotBlank(formId)){
					showParameter.setFormId(formId);
				}
				getView().showForm(showParameter);
			}
		}
	}

	/**
	 * 取消付款
	 */
	private void cancelPay() {
		// Each bill's org supplies the cs116 parameter. Only orgs where it equals 3 have their
		// bills checked for vouchers. Bills with vouchers need confirmation, and the others go
		// through the settlement check before cancelpay.
		BillList billList = (BillList) getView().getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		if (selectedRows.size() <= 0) {
			getView().showTipNotification(
					ResManager.loadKDString("请选择要执行的数据。", "PaymentBillList_0", "fi-cas-formplugin"));
		} else {
			List<Long> paymentBillPks = new LinkedList();
			for (ListSelectedRow selectedRow : selectedRows) {
				paymentBillPks.add((Long)selectedRow.getPrimaryKeyValue());
			}
			QFilter payPidFilter = new QFilter("id", QCP.in, paymentBillPks);
			DynamicObjectCollection payobjs = QueryServiceHelper.query("cas_paybill","id,billno,isvoucher,billstatus,org.id", new QFilter[] {payPidFilter});
			StringBuilder sb = new StringBuilder();
			int flag = 0;
			// 验证数据
			Map<Long, List<DynamicObject>> groupOrg = payobjs.stream().collect(Collectors.groupingBy((o)->o.getLong("org.id")));
			Set<Long> orgIds = groupOrg.keySet();
			Map<String, Object> orgSysMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(orgIds), "cs116");
			for(Map.Entry<Long, List<DynamicObject>> entry: groupOrg.entrySet()) {
				Long orgId = entry.getKey();
				// A missing parameter value counts as 0, which skips the voucher check for that
				// org.
				int CS114 = EmptyUtil.isEmpty(orgSysMap.get(String.valueOf(orgId))) ? 0 :
						Integer.parseInt((String) orgSysMap.get(String.valueOf(orgId)));
				if (3 == CS114) {
					// 拿到有凭证的付款单
					List<DynamicObject> values = entry.getValue();
					Map<Long, String> idBillNoMap = values.stream().collect(Collectors.toMap(s -> s.getLong("id"), v -> v.getString("billno")));
					List<Long> existList = VoucherBookHelper.getVoucherExistIds(idBillNoMap.keySet(), "cas_paybill");
					int size = existList.size();
					// flag adds up the bills with vouchers across all orgs. It decides which
					// confirm box is shown below.
					flag += size;
					if (size > 0) {
						for (Long id : existList) {
							String billno = idBillNoMap.get(id);
							sb.append(String.format(ResManager.loadKDString("(%s)单据已经生成凭证\r\n", "PaymentBillList_17",
									"fi-cas-formplugin"), billno));
						}
					}
				}
			}

			// Exactly one bill shows its own line, without the last character, followed by the
			// question. Two or more bills show the count in the title with the lines as details.
			// For example, 2 bills give a title carrying 2.
			if (flag == 1) {
				this.getView().showConfirm(
						new StringBuilder(sb.substring(0, sb.length() - 1)).append("，").append(ResManager.loadKDString(
								"是否继续取消付款？", "PaymentBillList_18", "fi-cas-formplugin")).toString(),
						MessageBoxOptions.YesNo, ConfirmTypes.Default,
						new ConfirmCallBackListener("CONFIRM_CANCELPAY_CALLBACK", this));
			} else if (flag > 0) {
				this.getView().showConfirm(String.format(
						ResManager.loadKDString("存在%d个已生成凭证的单据，是否继续取消付款？", "PaymentBillList_19", "fi-cas-formplugin"),
						flag), sb.toString(), MessageBoxOptions.YesNo, ConfirmTypes.Default,
						new ConfirmCallBackListener("CONFIRM_CANCELPAY_CALLBACK", this));
			} else {
				// With no voucher bills, cancelpay runs unless the settlement check returns true.
				if (!ArApCasPluginHelper.cancelCheckSettleForPay(this, getView(), paymentBillPks, payobjs)) {
					getView().invokeOperation("cancelpay");
				}
			}
		}
	}

	/**
	 * 退单
	 *
	 * @param billid     单据ID集合
	 * @param operateKey 操作Key，用于退单回调
	 */
	private void chargeBack(List<Object> billid, String operateKey) {
		// Bill ids travel to the non-modal cas_chargeback form as a fastjson string, together with
		// the operate key. The form's close comes back to closedCallBack under
		// KEY_CALLBACK_CHARGEBACK.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("cas_chargeback");
		String json = JSON.toJSONString(billid);
		showParameter.setCustomParam("billid", json);
		showParameter.setCustomParam("operateKey", operateKey);
		showParameter.getOpenStyle().setShowType(ShowType.NonModal);
		showParameter.setCloseCallBack(new CloseCallBack(this, KEY_CALLBACK_CHARGEBACK));
		this.getView().showForm(showParameter);
	}

	/**
	 * Returns null when the bill may open a letter of credit. A wrong settlement type gives its
	 * own message. Otherwise both a status other than "C" and a filled settletNumber give
	 * messages, and when both apply the settlement number message wins because it is assigned
	 * last.
	 */
	public static String checkLCOpen(DynamicObject settleType, String billStatus, String settletNumber) {
		String errorMsg = null;
		if (settleType == null || !SettleMentTypeEnum.CREDITOPEN.getValue().equals(settleType.getString("settlementtype"))) {
			errorMsg = ResManager.loadKDString("结算方式类别不是“信用证开证”，不允许开立信用证。", "PaymentBillList_45", "fi-cas-formplugin");
		} else {
			if (!"C".equals(billStatus)) {
				errorMsg = ResManager.loadKDString("单据状态为“已审核”时才能开立信用证。", "PaymentBillList_43", "fi-cas-formplugin");
			}
			if (StringUtils.isNotBlank(settletNumber)) {
				errorMsg = ResManager.loadKDString("结算号字段选择了信用证开证处理单，不能再开立信用证。", "PaymentBillList_44", "fi-cas-formplugin");
			}
		}

		return errorMsg;
	}

	public static boolean letterCreditSelect(IFormView view, CloseCallBack closeCallBack, String lcBillNo, DynamicObject[] dbDatas) {
		// An empty lcBillNo means no credit has been picked yet, so the bills are checked. A
		// non-empty one is passed on to the view as paySelectLcNo.
		if (StringUtils.isEmpty(lcBillNo)) {
			if (dbDatas.length == 1) {
				DynamicObject dbData = dbDatas[0];
				DynamicObject settleType = dbData.getDynamicObject("settletype");
				String settletNumber = dbData.getString("settletnumber");
				// A single audited bill with credit-opening settlement and a blank settlement
				// number opens the credit selection dialog. true tells the caller to cancel pay.
				if (BillStatusEnum.AUDIT.getValue().equals(dbData.getString("billstatus")) && StringUtils.isBlank(settletNumber) && settleType != null && SettleMentTypeEnum.CREDITOPEN.getValue().equals(settleType.getString("settlementtype"))) {
					PayBillListPlugnHelper.showSelectCreditForm(closeCallBack, view, dbData.getPkValue());
					return true;
				}
			} else {
				// With several bills, any bill that qualifies blocks the batch. Each such bill is
				// listed in a tip asking for one-by-one confirmation.
				List<DynamicObject> lcOpenSettleList = (List)Arrays.stream(dbDatas).filter((dbData) -> {
					DynamicObject settleType = dbData.getDynamicObject("settletype");
					String settletNumber = dbData.getString("settletnumber");
					String billStatus = dbData.getString("billstatus");
					return BillStatusEnum.AUDIT.getValue().equals(billStatus) && StringUtils.isBlank(settletNumber) && settleType != null && SettleMentTypeEnum.CREDITOPEN.getValue().equals(settleType.getString("settlementtype"));
				}).collect(Collectors.toList());
				if (!lcOpenSettleList.isEmpty()) {
					StringBuilder sb = new StringBuilder();
					Iterator<DynamicObject> iterator = lcOpenSettleList.iterator();

					while (iterator.hasNext()) {
						DynamicObject info = iterator.next();
						String billNo = info.getString("billno");
						sb.append(String.format(ResManager.loadKDString("付款处理单（%s）未选择信用证，请逐条确认付款并选择信用证开证单。\r\n", "ReceivingBillList_37", "fi-cas-formplugin"), billNo));
					}

					if (StringUtils.isNotBlank(sb)) {
						view.showTipNotification(sb.toString());
						return true;
					}
				}
			}
		} else {
			view.getFormShowParameter().setCustomParam("paySelectLcNo", lcBillNo);
		}

		return false;
	}

	@Override
	public void signCallback(SignCallbackEvent evt) {
		// Finishes the signing started for commitbe in beforeItemClick, passing the same true
		// flag.
		PluginSignHelper.signCallBack(evt, getView(), true);
	}

	private void integrateValidate(BeforeItemClickEvent evt, ListSelectedRowCollection selectRows) {
		// An empty selection leaves the click alone.
		if (EmptyUtil.isEmpty(selectRows)) {
			return;
		}
		Object[] primaryKeyValues = selectRows.getPrimaryKeyValues();
		// Looks only at selected bills flagged as ishistory "1". Their bill numbers are joined
		// with commas in the tip, and the click is cancelled.
		QFilter historyFilter = new QFilter("id", QCP.in, primaryKeyValues).and("ishistory", QCP.equals, "1");
		DynamicObjectCollection historyRecBills = QueryServiceHelper.query("cas_paybill", "billno", historyFilter.toArray());
		if (EmptyUtil.isNoEmpty(historyRecBills)) {
			//“****，”为历史集成单据，不允许此操作。
			String payBillNoStr = historyRecBills.stream().map(payBill -> payBill.getString("billno")).collect(Collectors.joining(","));
			getView().showTipNotification(String.format(ResManager.loadKDString("%s 为历史集成单据，不允许此操作。", "PaymentBillList_46", "fi-cas-formplugin"), payBillNoStr));
			evt.setCancel(Boolean.TRUE);
		}
	}
}
