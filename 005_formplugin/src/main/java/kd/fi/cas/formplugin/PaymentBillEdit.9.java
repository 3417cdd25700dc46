package kd.fi.cas.formplugin;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.fi.cas.arap.ArApCasPluginHelper;
import kd.fi.cas.business.errorcode.CasErrorCode;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.PaymentTypeEnum;
import kd.fi.cas.formplugin.common.CasBillEdit;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CountryHelper;
import kd.fi.cas.helper.PayBillListPlugnHelper;
import kd.fi.cas.helper.PaymentBillPluginHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 付款单编辑插件
 */
public class PaymentBillEdit extends CasBillEdit implements ClickListener, RowClickEventListener, SignCallbackLisenter {

	private static Log logger = LogFactory.getLog(PaymentBillEdit.class);
	private Long orgId;

	private void cancelPay() {
        String billno = (String) this.getModel().getValue("billno");
        DynamicObject payObj = BusinessDataServiceHelper
            .loadSingle("cas_paybill", "id,billno,isvoucher,billstatus,org", new QFilter[]{new QFilter("billno", "=", billno)});
        String billstatus = payObj.getString("billstatus");
        // Only a bill whose status is "D" goes through the voucher and settlement checks below;
        // any other status invokes cancelpay straight away.
        if (!billstatus.equals("D")) {
            this.getView().invokeOperation("cancelpay");
        } else {
            Object org = this.getModel().getValue("org");
            if (org == null) {
                return;
            }
            int CS116 = SystemParameterHelper.getParameterInteger(((DynamicObject) org).getLong("id"), "cs116");
            boolean isv = payObj.getBoolean("isvoucher");
            // A cs116 value of 3 together with an existing voucher asks the user first; a Yes
            // answer continues in confirmCallBack under CONFIRM_CANCELPAY_CALLBACK.
            if (3 == CS116 && isv) {
                this.getView().showConfirm(String
                    .format(ResManager.loadKDString("(%s)单据已经生成凭证，是否继续取消付款？", "PaymentBillEdit_15", "fi-cas-formplugin", new Object[0]), billno),
                    MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_CANCELPAY_CALLBACK", this));
            } else {
                // cancelpay is invoked here only when the settlement check returns false; on true
                // the helper has handled the case itself.
                if (!ArApCasPluginHelper.cancelCheckSettleForPay(this, this.getView(), payObj)) {
                    this.getView().invokeOperation("cancelpay");
                }

            }
        }
    }
	/**
	 * 操作完成后的处理
	 * 
	 * @param arg 操作事件参数
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void afterDoOperation(AfterDoOperationEventArgs arg) {
		super.afterDoOperation(arg);
		AbstractOperate op = (AbstractOperate) arg.getSource();
		OperationResult operationResult = arg.getOperationResult();
		String key = op.getOperateKey();
		if ("copyentryrow".equals(key)) {
			EntryGrid entry = this.getControl("entry");
			int[] rows = entry.getSelectRows();
			// With no selected rows this returns early, so the save/submit refresh, toolbar
			// filling and label control at the end of the method are skipped too.
			if (rows.length == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选中要操作的行。", "PaymentBillEdit_12", "fi-cas-formplugin", new Object[0]));
				return;
			}
			// 复制分录行并计算合计金额
			calculateAmt();
		} else if ("beforesubmit".equals(key) || "beforesubmitnew".equals(key)) {
            // Only "beforesubmit" runs this block; "beforesubmitnew" matches the outer test but
            // does nothing here.
            if ("beforesubmit".equals(key)) {
                IDataModel model = this.getModel();
                DynamicObject entrustorg = (DynamicObject) model.getValue("entrustorg");
                DynamicObject org = (DynamicObject) model.getValue("org");
                // When the entrusting org differs from the org, the payer account, its bank, the
                // two bank labels and the settlement type are cleared.
                if (CasHelper.isNotEmpty(entrustorg) && CasHelper.isNotEmpty(org)
                        && !org.get("id").equals(entrustorg.get("id"))) {
                    model.setValue("payeracctbank", null);
                    // 去掉银行账号对应的【付款银行】
                    model.setValue("payerbank", null);
                    Label label = this.getControl("payerbanknumv");
                    label.setText("");
                    Label label1 = this.getControl("payerbanknamev");
                    label1.setText("");
                    //去掉结算方式
                    model.setValue("settletype", null);
                }
                DynamicObject payerBank = (DynamicObject) this.getDynamicObject("payerbank");
                DynamicObject payeeBank = (DynamicObject) this.getDynamicObject("payeebank");
                if (payerBank != null && payerBank.containsProperty("country") && payeeBank != null
                        && payeeBank.containsProperty("country")) {
                    DynamicObject payCountry = payerBank.getDynamicObject("country");
                    DynamicObject recCountry = payeeBank.getDynamicObject("country");
                    if (org != null) {
                        long orgId = (long) org.getPkValue();
                        boolean autoOpenCrossPay = SystemParameterHelper.getParameterBoolean(orgId, "autoopencrosspay");
                        // 后台参数是否自动开启跨境付款为true，并且（付款或收款银行不是中国）
                        if (autoOpenCrossPay && (payCountry != null && !CountryHelper.isChina(payCountry) || (recCountry != null && !CountryHelper.isChina(recCountry)))) {
                            this.setValue("iscrosspay", Boolean.TRUE);
                        }
                    }

                }

				// Submit runs only when the save reported at least one successful primary key.
				if (arg.getOperationResult().isSuccess()) {
				    // 保存成功执行按钮提交
				    List<Object> pks = arg.getOperationResult().getSuccessPkIds();
				    if (!EmptyUtil.isEmpty(pks)) {
				        this.getView().invokeOperation("submit");
	                }
				}
            }
		} else if ("newentry".equals(key)) {
			// 新增分录行时若不是多付款方式，则为新增行默认付款方式
			settleOrg(false);
			boolean multipaymenttype = this.getModel().getDataEntity().getBoolean("multipaymenttype");
			DynamicObject paymenttype = (DynamicObject) (this.getModel().getDataEntity().getDynamicObject("paymenttype"));
			if (!multipaymenttype) {
				// The row just added is the last one, e.g. with 3 rows the default payment type
				// goes to index 2.
				int index = this.getModel().getEntryRowCount("entry") - 1;
				this.getModel().setValue("e_paymenttype", paymenttype, index);
			}
		} else if ("refundsave".equals(key)) {
			if (arg.getOperationResult().isSuccess()) {
				IFormView parentView = this.getView().getParentView();
				parentView.close();
				getView().sendFormAction(parentView);
				// Returning here skips the shared refresh steps at the end of the method, since
				// the parent view is already closed.
				return;
			}
		} else if ("delete".equals(key)) {
			if (arg.getOperationResult().isSuccess()) {
				IFormView view = this.getView();
				view.close();
				getView().sendFormAction(view);

			}
		} else if ("pay".equals(key) || "cancelpay".equals(key)) {
			String message = arg.getOperationResult().getMessage();
			if (!arg.getOperationResult().isSuccess()) {
				// On failure the status is rolled back (pay to AUDIT, cancelpay to PAY), except
				// when the failure message is the voucher-not-checked error.
				if (!new CasErrorCode().VOUCHER_NOT_CHECK().getMessage().equals(message)) {
					getModel().setValue("billstatus", "pay".equals(key)? BillStatusEnum.AUDIT.getValue() : BillStatusEnum.PAY.getValue()); // 恢复单据状态
				}
			}
			// 判断是否多币别
			if ("pay".equals(key) && (Boolean) this.getValue("isdiffcur")) {
				// 更新框架上的实付金额、实付原币、本位币应付金额、汇兑损益、单据状态 、本单汇率、结算汇率、实付本币
				batchUpdateView("dpamt", "agreedrate", "dplocalamt", "lossamt", "billstatus", "exchangerate",
						"dpexchangerate", "localamt", "paydate", "feeactbank", "feecurrency", "singlestream", "fee");
				for (int i = 0; i < getModel().getEntryRowCount("entry"); i++) {
					getView().updateView("e_payablelocamt", i);
					getView().updateView("e_discountlocamt", i);
					getView().updateView("e_localamt", i);
				}
			}
			// 更新票据控件
			batchUpdateView("draftbill");
			if (arg.getOperationResult().isSuccess()) {
				getView().invokeOperation("refresh", OperateOption.create()); // 刷新页面
			}
			// 如果是付款操作成功后，
			if ("pay".equals(key) && arg.getOperationResult().isSuccess()) {
				long payee = (long) this.getModel().getValue("payee");
				Object companyId = null;

				// 根据收款类型，获取对应对象的【内部公司】字段。
				String payeetype = (String) this.getModel().getValue("payeetype");
				boolean showSuccess = Boolean.FALSE;
				// Supplier and customer payees resolve their internal company; an org payee is
				// itself the company; any other type, or a payee with no internal company, just
				// shows success.
				switch (payeetype){
					case "bd_supplier":
					case "bd_customer":
						QFilter filter = new QFilter("id", "in", payee);
						DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(payeetype, "id,internal_company", filter.toArray());
						if (CasHelper.isEmpty(obj) || CasHelper.isEmpty(obj.getDynamicObject("internal_company"))) {
							logger.info(payeetype + "：非内部客商");
							showSuccess = Boolean.TRUE;
						} else {
							companyId = obj.getDynamicObject("internal_company").getPkValue();
						}
						break;
					case "bos_org":
						companyId = payee;
						break;
					default:
						logger.info("====无逻辑分支。");
						showSuccess = Boolean.TRUE;
				}

				if (showSuccess) {
					this.getView().showSuccessNotification(ResManager.loadKDString("付款成功。", "PaymentBillList_13", "fi-cas-formplugin", new Object[0]));
					return;
				} else{
					// 若内部公司有期间、或者生成收款单有权限。则显示【付款成功】否则显示付款成功。因监控期间状态导致，【内部公司】生成【收款单】失败。
					if (EmptyUtil.isNoEmpty(companyId)) {
						Date bizDate = (Date) this.getModel().getValue("bizdate");
						DynamicObject currentPeriod = SystemStatusCtrolHelper.getCurrentPeriod((Long) companyId);
						// The receiving company's parameters are read only when the business date
						// falls before the start of that company's current period.
						if (EmptyUtil.isNoEmpty(bizDate) && EmptyUtil.isNoEmpty(currentPeriod) && bizDate.before(currentPeriod.getDate("begindate"))) {
							Object allowObj = SystemParameterHelper.getCASParamByOrgIds((Long) companyId, "cs127");
							Object CS047 = SystemParameterHelper.getCASParamByOrgIds((Long) companyId, "cs047");
							logger.info("CS047：{}", CS047);
							if (EmptyUtil.isNoEmpty(CS047)) {
								boolean isCheck = (boolean) CS047;
								// A tip replaces the success message only when cs047 is true and
								// cs127 is false.
								if (isCheck) {
									if (EmptyUtil.isNoEmpty(allowObj)) {
										boolean allow = (boolean) allowObj;
										if (!allow) {
											// 收款方公司【CS127】为否时，使用轻提示
											this.getView().showTipNotification(ResManager.loadKDString("确认付款成功。因收款方设置不允许新增已结账期间的收款业务，因此收付协同生成收款单失败。", "PaymentBillEdit_33",
													"fi-cas-formplugin", new Object[0]));
										} else {
											logger.info("CS127：{}", allowObj);
											this.getView().showSuccessNotification(ResManager.loadKDString("付款成功。", "PaymentBillList_13", "fi-cas-formplugin", new Object[0]));
										}

									}

								} else {
									this.getView().showSuccessNotification(ResManager.loadKDString("付款成功。", "PaymentBillList_13", "fi-cas-formplugin", new Object[0]));
								}
							} else {
								this.getView().showSuccessNotification(ResManager.loadKDString("付款成功。", "PaymentBillList_13", "fi-cas-formplugin", new Object[0]));
							}

						} else {
							logger.info("currentPeriod：{}",currentPeriod);
							this.getView().showSuccessNotification(ResManager.loadKDString("付款成功。", "PaymentBillList_13", "fi-cas-formplugin", new Object[0]));
						}
					}
				}
			}
		} else if ("chargebacknoreason".equals(key)) {
			String reason = ResManager.loadKDString("自动退单", "PaymentBillList_37", "fi-cas-formplugin", new Object[0]);
			List<Object> successPkIds = operationResult.getSuccessPkIds();
			// 16 is only the initial capacity; the map holds three entries.
			Map<String, Object> data = new HashMap<>(16);
			data.put("billid", successPkIds);
			data.put("reason", reason);
			data.put("operateKey", "chargeback");
			PayBillListPlugnHelper.closeCallBack("CALLBACK_CHARGEBACK", getView(), data);
		}
		if (Arrays.asList("save", "submit").contains(key) && arg.getOperationResult().isSuccess()) {
			batchUpdateView("entrustorg", "totalpayamt", "multipaymenttype", "paymenttype");
			for (int i = 0; i < this.getModel().getEntryRowCount("entry"); i++) {
				getView().updateView("e_lockAmt", i);
				getView().updateView("e_unlockAmt", i);
				getView().updateView("e_paymenttype", i);
			}
			// 如果操作成功重新设置可选单据分录是否已填值标识
			getPageCache().remove("srcLcNoHaveValueClear");
			getPageCache().remove("isClearCreditSettletNumber");
			// 设置到单时根据条件是否可变
			setAbleLcArrivalSettletnumber();
		}
		if ("unaudit".equals(key)) {
			getView().invokeOperation("refresh", OperateOption.create());
		}
		// This runs after every operation; the toolbar is filled only while the bill has no
		// approval records.
		DynamicObject paymentBill = this.getModel().getDataEntity();
		List<IApprovalRecordGroup> workflowlist = WorkflowServiceHelper
				.getAllApprovalRecord(paymentBill.getPkValue().toString());
		if (CollectionUtils.isEmpty(workflowlist)) {
			PaymentBillPluginHelper.fillToolBar(this, this.getModel(), getView());
		}

		// 控制标签变更
		ctrChangeLableVisible();

		// 控制计划付款编辑
		PaymentBillPluginHelper.isSchePayEditable(this, this.getModel());

	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String id = messageBoxClosedEvent.getCallBackId();
		MessageBoxResult res = messageBoxClosedEvent.getResult();
		// Same settlement check as cancelPay, run after the user agreed to cancel despite the
		// voucher; the bill is reloaded by its number.
		if (id.equals("CONFIRM_CANCELPAY_CALLBACK") && MessageBoxResult.Yes.equals(res)) {
			String billno = (String) this.getModel().getValue("billno");
			DynamicObject payObj = BusinessDataServiceHelper
					.loadSingle("cas_paybill", "id,billno", new QFilter[]{new QFilter("billno", "=", billno)});
			if (!ArApCasPluginHelper.cancelCheckSettleForPay(this, this.getView(), payObj)) {
				this.getView().invokeOperation("cancelpay");
			}
		}
		if (id.equals("CONFIRM_CANCELPAY_SETTLE_CALLBACK") && MessageBoxResult.Yes.equals(res)) {
			this.getView().invokeOperation("cancelpay");
		}

		// 删除时请求服务端判断
		if (id.equals("CONFIRM_DEL_CALLBACK")) {
			OperateOption option = OperateOption.create();
			if (MessageBoxResult.Yes.equals(res)) {
				// OperateOption添加参数delrecpay = 1 标识删除收付协同的收款单
				option.setVariableValue("delrecpay", "1");
				this.getView().invokeOperation("delete", option);
			}
		}
		if ("clearPaymentTypeConfirm".equals(id) && MessageBoxResult.Yes.equals(res)) {
			// 确认清空支付方式，进行下面清空付款方式操作
			this.getModel().setValue("paymenttype", null);
			for (int i = 0; i < this.getModel().getEntryRowCount("entry"); i++) {
				this.setValue("e_paymenttype", null, i);
			}
		}
		// Cancel puts the multiple payment type box back, since the user kept the existing payment
		// types.
		if ("clearPaymentTypeConfirm".equals(id) && MessageBoxResult.Cancel.equals(res)) {
			// 未清空支付方式，恢复勾选上的多付款方式
			this.setValue("multipaymenttype", true);
		}

	}

	/**
	 * 按付款类型清理或补充分录字段
	 */
	private void storeFields() {
		IBillModel model = (IBillModel) this.getModel();
		String entrance = (String) model.getValue("entrance");
		// For the OTR entrance with a payment type that is not partial payment, discount, core
		// bill, lock and settlement fields are emptied on every row.
		if (PaymentTypeEnum.OTR.name().equals(entrance)) {
			DynamicObject paymentType = (DynamicObject) model.getValue("paymenttype");
			if (paymentType != null && !paymentType.getBoolean("ispartpayment")) {
				int count = model.getEntryRowCount("entry");
				for (int i = 0; i < count; i++) {
					this.setValue("e_discountamt", null, i);
					this.setValue("e_discountlocamt", null, i);
					this.setValue("e_corebilltype", null, i);
					this.setValue("e_corebillno", null, i);
					this.setValue("e_corebillentryseq", null, i);
					this.setValue("e_lockamt", null, i);
					this.setValue("e_unlockamt", null, i);
					this.setValue("e_settledamt", null, i);
					this.setValue("e_unsettledamt", null, i);
				}
			}
		} else if (PaymentTypeEnum.SYN.name().equals(entrance) || PaymentTypeEnum.CASH.name().equals(entrance)
				|| PaymentTypeEnum.SPAN.name().equals(entrance) || PaymentTypeEnum.DCEP.name().equals(entrance)) {
			String sourceBillType = (String) this.getModel().getValue("sourcebilltype");
			// A bill with a source bill type, or one the tracker links to upstream bills, keeps
			// its rows as they are.
			if (EmptyUtil.isNoEmpty(sourceBillType)) {
				return;
			}
			Long id = (Long) this.getModel().getValue("id");
			if (EmptyUtil.isNoEmpty(id)) {
				// 有上游单据时不处理
				Map<Long, List<BFRow>> sourceBills = BFTrackerServiceHelper.findDirtSourceBills("cas_paybill",
						new Long[]{id});
				if (sourceBills != null && sourceBills.size() > 0) {
					return;
				}
			}
			int count = model.getEntryRowCount("entry");
			// With no rows a new entry is added first, so row 0 exists for the two values below.
			if (count < 1) {
				this.getView().updateView("entry");
				this.getView().invokeOperation("newentry");
			}
			// Only row 0 receives the actual paid amount and the fund flow item.
			this.setValue("e_payableamt", this.getBigDecimal("actpayamt"), 0);
			this.setValue("e_fundflowitem", this.getValue("fundflowitem"), 0);
		}
	}

	@Override
    public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		 try {
			 BillShowParameter billShowParameter = (BillShowParameter)this.getView().getFormShowParameter();
			 String billStatus = (String)this.getModel().getValue("billstatus");
			 // The unsaved-changes prompt stays on only for a bill in SAVE status opened for
			 // editing; it is also turned off while waiting for a schedule result.
			 if (!BillStatusEnum.SAVE.getValue().equals(billStatus) || billShowParameter.getStatus() == OperationStatus.VIEW) {
                 e.setCheckDataChange(false);
			 }
			 //是否等待排程结果
			 boolean isWaitSche = (boolean)this.getModel().getValue("iswaitsche");
			 if (isWaitSche) {
                 e.setCheckDataChange(false);
			 }
		 } catch (Exception e1) {

		 }
	}

    /**
     * 付款方账户字段
     */
    @Override
    protected String recPayAccount() {
        return "payeracctbank";
    }
}
