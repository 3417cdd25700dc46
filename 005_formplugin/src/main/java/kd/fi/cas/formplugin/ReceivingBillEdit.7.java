package kd.fi.cas.formplugin;

import com.alibaba.fastjson.JSON;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.arap.ArApCasPluginHelper;
import kd.fi.cas.arap.ArApSettleRecordCheck;
import kd.fi.cas.business.errorcode.ReceivErrorCode;
import kd.fi.cas.business.helper.RecDraftHelper;
import kd.fi.cas.business.paywarning.RecWarningHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.RecBizTypeEnum;
import kd.fi.cas.formplugin.common.CasBillEdit;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CoreBillSettingHelper;
import kd.fi.cas.helper.PaymentBillPluginHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * This is the edit form plugin for cas_recbill. It handles clicks and entry grid binding events.
 */
public class ReceivingBillEdit extends CasBillEdit implements ClickListener, EntryGridBindDataListener {

	/**
	 * In multi-type mode, both the settle and unsettle core bill type lists are merged. Otherwise
	 * the list is chosen by ispartreceivable, and a missing receiving type selects the unsettle
	 * list.
	 */
	private void setEcorebilltype() {
        List<ComboItem> coreComboItem = new ArrayList<>();
        boolean isPartReceivable = false;
        boolean multireceivingtype = (Boolean)this.getModel().getValue("multireceivingtype");
        if (multireceivingtype) {
            ComboProp property = (ComboProp)EntityMetadataCache.getDataEntityType("cas_recbill").getProperty("settlecorebilltype");
            ComboProp propertyUn = (ComboProp)EntityMetadataCache.getDataEntityType("cas_recbill").getProperty("unsettlecorebilltype");
            this.getCoreComboItem(coreComboItem, property, false);
            this.getCoreComboItem(coreComboItem, propertyUn, true);
        } else {
            DynamicObject recType = this.getDynamicObject("receivingtype");
            isPartReceivable = recType != null && recType.getBoolean("ispartreceivable");
            String selectType = isPartReceivable ? "settlecorebilltype" : "unsettlecorebilltype";
            ComboProp property = (ComboProp)EntityMetadataCache.getDataEntityType("cas_recbill").getProperty(selectType);
            this.getCoreComboItem(coreComboItem, property, false);
        }

        CoreBillSettingHelper.setCoreBillTypeComboItem("cas_recbill", multireceivingtype, isPartReceivable, coreComboItem);
        ComboEdit coreCbo = (ComboEdit)this.getView().getControl("e_corebilltype");
        coreCbo.setComboItems(coreComboItem);
	}

	/**
	 * Items are appended to coreComboItem in metadata order. A null property or an empty item list
	 * adds nothing.
	 */
	private void getCoreComboItem(List<ComboItem> coreComboItem, ComboProp property, boolean isRepeat) {
		if (EmptyUtil.isNoEmpty(property)) {
            List<ValueMapItem> comboItems = property.getComboItems();
            if (EmptyUtil.isNoEmpty(comboItems)) {
                for (ValueMapItem valueMapItem : comboItems) {
                    // 重复添加时跳过履约计划项
                    if (!isRepeat || !"mscon_performplanin".equals(valueMapItem.getValue())) {
                        ComboItem comboItem = new ComboItem(valueMapItem.getName(), valueMapItem.getValue());
                        coreComboItem.add(comboItem);
                    }
                }
            }
        }

	}

	/**
	 * A null table from the helper throws on getLong and also falls into the catch below.
	 */
	private void setDefaultExratetable(Long orgId) {
		/**
		 * 获取汇率表默认值
		 */
		Long exchangeRateTableId = 0L;
		try {
			exchangeRateTableId = SystemStatusCtrolHelper.getExrateTable(orgId).getLong("id");
		} catch (Exception e) {
			// 取不到汇率表时使用0
			exchangeRateTableId = 0L;
		}

		this.getModel().setValue("exratetable", exchangeRateTableId);
	}

	private void setSettleOrg(boolean isBindData) {
		IDataModel model = this.getModel();
		DynamicObject receivingtype = (DynamicObject)this.getValue("receivingtype");
		Object openOrg = model.getValue("openorg");
        if (receivingtype != null) {
            boolean multireceivingtype = (Boolean)this.getModel().getValue("multireceivingtype");
            // The settlement org column is shown in multi-type mode, for part-receivable types, or
            // for the agent-receiving business type. It is hidden when there is no receiving type.
            if (!multireceivingtype && !receivingtype.getBoolean("ispartreceivable")) {
                if (!multireceivingtype) {
                    this.getView().setVisible(false, new String[]{"e_settleorg"});
                }
            } else {
                this.getView().setVisible(true, new String[]{"e_settleorg"});
            }

            if (!multireceivingtype && RecBizTypeEnum.AGENT_RECEIVING.getValue().equals(receivingtype.getString("biztype"))) {
                this.getView().setVisible(true, new String[]{"e_settleorg"});
            }
        } else {
            this.getView().setVisible(false, new String[]{"e_settleorg"});
        }

        Object sourceBillType = model.getValue("sourcebilltype");
        // Bills from ar_finarbill keep their row settlement orgs. Only the column visibility above
        // is applied.
        if ("ar_finarbill".equals(sourceBillType)) {
            return;
        }

        if (openOrg != null) {
            DynamicObject accountOrg = (DynamicObject)openOrg;

            for(int i = 0; i < model.getEntryRowCount("entry"); ++i) {
                // When binding data, only blank settlement orgs are filled from openorg. Otherwise
                // every row is overwritten. A null openorg leaves the rows as they are.
                if (isBindData && CasHelper.isEmpty(model.getValue("e_settleorg", i))) {
                    this.setValue("e_settleorg", accountOrg.getPkValue(), i);
                }

                if (!isBindData) {
                    this.setValue("e_settleorg", accountOrg.getPkValue(), i);
                }
            }
        }

	}

	/**
	 * This only disables the rate when the transaction and base currencies share an id. It never
	 * re-enables the field.
	 */
	protected void setExchangerateEditable() {
		DynamicObject srcCurrency = this.getDynamicObject("currency");
		DynamicObject destCurrency = this.getDynamicObject("basecurrency");
		if (srcCurrency != null && destCurrency != null) {
			if (srcCurrency.getLong("id") == destCurrency.getLong("id")) {
				this.getView().setEnable(Boolean.valueOf(false), new String[] { "exchangerate" });
			}
		}
	}

	/**
	 * Bills created by conversion always lock the currency. For cash, it is editable unless the
	 * cash account is by currency. For bank, it is editable only for multi-currency accounts. With
	 * no account chosen, the currency stays editable.
	 */
	private void setCurrencyEditable() {
		boolean isCurrencyEditable = true;
		if (this.isBotpCreate()) {
			isCurrencyEditable = false;
		} else {
			DynamicObject settleType = this.getDynamicObject("settletype");
			boolean isCash = BaseDataHelper.isSettleTypeCash(settleType);
			if (isCash) {
				DynamicObject accountCash = this.getDynamicObject("accountcash");
				if (accountCash != null) {
					isCurrencyEditable = !accountCash.getBoolean("isbycurrency");
				}
			} else {
				DynamicObject accountBank = this.getDynamicObject("accountbank");
				if (accountBank != null) {
					isCurrencyEditable = accountBank.getBoolean("ismulcurrency");
				}
			}
		}
		this.getView().setEnable(Boolean.valueOf(isCurrencyEditable), new String[] { "currency" });
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String id = messageBoxClosedEvent.getCallBackId();
		MessageBoxResult res = messageBoxClosedEvent.getResult();
		if (StringUtils.equals(id, "CONFIRM_CANCELREC_CALLBACK") && MessageBoxResult.Yes.equals(res)) {
			String billno = (String) this.getModel().getValue("billno");
			// The bill is reloaded by billno for the settlement check, and cancelrec runs only
			// when that check returns false.
			DynamicObject recObj = BusinessDataServiceHelper.loadSingle("cas_recbill", "id,billno",
					new QFilter[] { new QFilter("billno", "=", billno) });
			if (!ArApCasPluginHelper.cancelCheckSettleForRec(this, this.getView(), recObj))
				this.getView().invokeOperation("cancelrec");

		} else if (StringUtils.equals(id, "CONFIRM_CANCELPAY_SETTLE_CALLBACK") && MessageBoxResult.Yes.equals(res)) {
			this.getView().invokeOperation("cancelrec");

		} else if (id.equals("CONFIRM_DEL_CALLBACK")) {
			OperateOption option = OperateOption.create();
			if (MessageBoxResult.Yes.equals(res)) {
				// The delrecpay=1 option is passed only with this confirmation, not with
				// CONFIRM_DELETE_CALLBACK.
				option.setVariableValue("delrecpay", "1");
				this.getView().invokeOperation("delete", option);
			}

		} else if (id.equals("CONFIRM_DELETE_CALLBACK")) {
			if (MessageBoxResult.Yes.equals(res))
				this.getView().invokeOperation("delete");

		} else if ("clearReceivingTypeConfirm".equals(id) && MessageBoxResult.Yes.equals(res)) {
			// Yes clears the header receiving type and the type on every entry row.
			this.getModel().setValue("receivingtype", null);
			for (int i = 0; i < this.getModel().getEntryRowCount("entry"); i++) {
				this.setValue("e_receivingtype", null, i);
			}
		} else if ("clearReceivingTypeConfirm".equals(id) && MessageBoxResult.Cancel.equals(res)) {
			// Cancel turns the multi-type flag back on, so the header and row receiving types are
			// kept.
			this.getModel().setValue("multireceivingtype", true);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Both casts are on the same source. op supplies the option variables and operate supplies
		// the key.
		AbstractOperate op = (AbstractOperate) args.getSource();
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		if ("copyentryrow".equals(operateKey)) {
			EntryGrid entry = (EntryGrid) this.getControl("entry");
			if (entry.getSelectRows().length == 0) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("请先选中要操作的行。", "ReceivingBillEdit_9", "fi-cas-formplugin", new Object[0]));
				return;
			}
		}

		// Track-down is marked to open in edit status only for settlement types found in
		// settleTypes.
		if ("trackdown".equals(operateKey)) {
            DynamicObject settleType = (DynamicObject) this.getModel().getValue("settletype");
            if (settleType != null) {
                String settlementtype = settleType.getString("settlementtype");
                if (EmptyUtil.isNoEmpty(settlementtype) && this.settleTypes.contains(settlementtype)) {
                    op.getOption().setVariableValue("botp_track_edit_status", "true");
                }
            }
        }

		if ("deleteentry".equals(operateKey)) {
			EntryGrid entry = (EntryGrid) this.getControl("entry");
			if (entry.getSelectRows().length == 0) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("请先选中要操作的行。", "ReceivingBillEdit_9", "fi-cas-formplugin", new Object[0]));
				return;
			}
		}

		// Booking aborts with an exception when the bank account is closed, citing the account
		// number.
		if ("recbook".equals(operateKey)) {
			DynamicObject accountBank = this.getDynamicObject("accountbank");
			if (null != accountBank && AccountBankHelper.isClosed(accountBank.getLong("id"))) {
				throw new KDBizException(
						String.format(
								ResManager.loadKDString("账户%s已销户，无法进行业务处理。", "PaymentErrorCode_47",
										"fi-cas-business", new Object[0]),
								accountBank.getString("number")));
			}
		}
        // Confirming receipt reloads billstatus from the database rather than trusting the form,
        // so a saved bill must already be audited there. An unsaved bill, with an empty primary
        // key, skips this check.
        if ("receivingrec".equals(operateKey)) {
            Object recPkValue = this.getModel().getDataEntity().getPkValue();
            if (!CasHelper.isEmpty(recPkValue)) {
                DynamicObject recdb = BusinessDataServiceHelper.loadSingle(recPkValue, "cas_recbill", "id,billstatus");
                String billstatus = recdb.getString("billstatus");
                if (!billstatus.equals(BillStatusEnum.AUDIT.getValue())) {
                    throw new KDBizException((new ReceivErrorCode()).STATUS_CANNOT_REC(), new Object[0]);
                }
            }
            String sourceBillType = (String)this.getValue("sourcebilltype");
            // Bills from the claim center return here, so they skip the draft selection and the
            // settle-record check below.
            if ("cas_claimcenterbill".equals(sourceBillType)) {
                return;
            }

            // A caller that already passed draftids skips the draft lookup.
            String draftIds = op.getOption().getVariableValue("draftids", "");
            // draftIds为空，才去查询。
            if (StringUtils.isEmpty(draftIds)) {
                // 获取收款单关联的草稿票据信息集合
                List<DynamicObject> fillDraft = RecDraftHelper.fillDraft(new Object[]{recPkValue}, false);
                // 如果fillDraft不大于0，则说明单据并未关联草稿票据。
                if (fillDraft == null || fillDraft.size() <= 0) {
                    // The org must be set here, since its primary key is cast to Long and used for
                    // the cs123 lookup.
                    DynamicObject orgData = (DynamicObject)this.getValue("org");
                    Long pkValue = (Long)orgData.getPkValue();
                    // 是否启用选择草稿票据功能。
                    boolean selectDraftFlag = SystemParameterHelper.getParameterBoolean(pkValue, "cs123");
                    DynamicObject data = this.getModel().getDataEntity(true);
                    // 启用选择功能且单据需要选择草稿票据时，打开选择界面。
                    if (selectDraftFlag && PaymentBillPluginHelper.needSelectedDraft(data)) {
                        FormShowParameter showParameter = new FormShowParameter();
                        showParameter.setAppId("cas");
                        showParameter.setFormId("cas_receiver_selectdraft");
                        showParameter.setCustomParam("recBillId", data.getPkValue());
                        showParameter.getOpenStyle().setShowType(ShowType.Modal);
                        showParameter.setCloseCallBack(new CloseCallBack(this, "CALLBACK_SELECTDRAFT"));
                        this.getView().showForm(showParameter);
                        // The current run is cancelled while the modal draft selection form is
                        // open. Its close callback is keyed CALLBACK_SELECTDRAFT.
                        args.setCancel(true);
                    }
                } else {
                    // 将草稿列表json.
                    DynamicObjectCollection draftDataColl = fillDraft.get(0).getDynamicObjectCollection("draftbill");

                    List<Object> draftNoList = (List)draftDataColl.stream().map((o) -> {
                        return o.getDynamicObject("fbasedataid").getPkValue();
                    }).collect(Collectors.toList());
                    // draftids 将选中的关联单据返回，以供后续查询使用。
                    op.getOption().setVariableValue("draftids", JSON.toJSONString(draftNoList));
                    // This return skips the showwarnmsg flag and the settle-record check at the
                    // end of this method.
                    return;
                }
            }
        }

		// The showwarnmsg flag is set only on submit.
		if ("submit".equals(operateKey)) {
			op.getOption().setVariableValue("showwarnmsg", "true");
		}

		// The settle-record lookup runs for every operation, but only unaudit, chargeback, delete
		// and receivingrec are cancelled when it finds records. The message gets an empty string
		// as its prefix.
		boolean settleRecordCheck = ArApSettleRecordCheck.getViewSettle(this.getModel().getDataEntity()).size() > 0;
		if (Arrays.asList(new String[] { "unaudit", "chargeback", "delete", "receivingrec" })
				.contains(operateKey) && settleRecordCheck) {
			this.getView().showErrorNotification(String.format(
					ResManager.loadKDString("%s已存在结算记录。请先反结算后再继续操作。", "PaymentBillList_36", "fi-cas-formplugin", new Object[0]),
					new Object[] { "" }));
			args.setCancel(true);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs arg) {
		super.afterDoOperation(arg);
		String operateKey = arg.getOperateKey();
		OperationResult operationResult = arg.getOperationResult();
		// Warning validation runs only after a successful beforesubmit.
		if ("beforesubmit".equals(operateKey) && operationResult != null && operationResult.isSuccess()) {
			DynamicObject dataEntity = this.getModel().getDataEntity();
			RecWarningHelper.submitValidate(dataEntity, this);
		}
		if ("receivingrec".equals(operateKey) && operationResult != null && operationResult.isSuccess()) {
			// The form is refreshed before the payer lookup, so the values read below come from
			// the reloaded bill.
			this.getView().invokeOperation("refresh", OperateOption.create());

			// 付款方及其类型
			long payer = (Long) getModel().getValue("payer");
			String payerType = (String) getModel().getValue("payertype");
			Object companyId = null;
			boolean showSuccess = Boolean.FALSE;
			if (AsstActTypeEnum.SUPPLIER.getValue().equals(payerType)) { // 供应商
				QFilter filter = new QFilter("id", "in", payer);
				DynamicObject supplierDO = BusinessDataServiceHelper.loadSingle(AsstActTypeEnum.SUPPLIER.getValue(),
						"id,internal_company", filter.toArray());
				if (EmptyUtil.isEmpty(supplierDO)) { // 供应商为空
					showSuccess = Boolean.TRUE;
				} else { // 供应商不为空
					DynamicObject internal_company = supplierDO.getDynamicObject("internal_company");
					if (CasHelper.isEmpty(internal_company)) {// 内部公司为空
						showSuccess = Boolean.TRUE;
					} else {
						companyId = internal_company.getPkValue();
					}
				}
			} else if (AsstActTypeEnum.CUSTOMER.getValue().equals(payerType)) { // 客户
				QFilter filter = new QFilter("id", "in", payer);
				DynamicObject customerDO = BusinessDataServiceHelper.loadSingle(AsstActTypeEnum.CUSTOMER.getValue(),
						"id,internal_company", filter.toArray());
				if (EmptyUtil.isEmpty(customerDO)) {// 客户为空
					showSuccess = Boolean.TRUE;
				} else { // 客户不为空
					DynamicObject internal_company = customerDO.getDynamicObject("internal_company");
					if (CasHelper.isEmpty(internal_company)) {// 内部公司为空
						showSuccess = Boolean.TRUE;
					} else {
						companyId = internal_company.getPkValue();
					}
				}
			} else if (AsstActTypeEnum.COMPANY.getValue().equals(payerType)) {
				companyId = payer;
			} else { // 其他付款方类型直接提示成功
				showSuccess = Boolean.TRUE;
			}

			// This return ends the method, so the button visibility and toolbar updates below do
			// not run for this operation.
			if (showSuccess) {
				this.getView()
						.showSuccessNotification(ResManager.loadKDString("确认收款成功。", "ReceivingBillEdit_38", "fi-cas-formplugin", new Object[0]));
				return;
			} else {
				// This branch is reached only when an internal company was resolved. A
				// company-type payer uses the payer id directly. A success message is shown unless
				// the business date falls before the company's current period, cs048 is on and
				// cs103 forbids closed periods. In that case a tip says the collaborative pay bill
				// was not generated.
				if (EmptyUtil.isNoEmpty(companyId)) {
					Date bizDate = (Date) getModel().getValue("bizdate");
					DynamicObject currentPeriod = SystemStatusCtrolHelper.getCurrentPeriod((Long) companyId);
					if (EmptyUtil.isNoEmpty(bizDate) && EmptyUtil.isNoEmpty(currentPeriod)
							&& bizDate.before(currentPeriod.getDate("begindate"))) {
						Object CS048 = SystemParameterHelper.getCASParamByOrgIds((Long) companyId, "cs048");
						if (EmptyUtil.isNoEmpty(CS048)) {
							boolean isCheck = (Boolean) CS048;
							if (isCheck) {
								Object allowObj = SystemParameterHelper.getCASParamByOrgIds((Long) companyId, "cs103");// 是否允许业务日期为已结账期间的业务日期
								if (EmptyUtil.isNoEmpty(allowObj)) {
									boolean allow = (Boolean) allowObj;
									if (!allow) {
										this.getView().showTipNotification(ResManager.loadKDString(
												"确认收款成功。因付款方设置不允许新增已结账期间的付款业务，因此收付协同生成付款单失败。",
												"ReceivingBillEdit_37", "fi-cas-formplugin", new Object[0]));
									} else {
										this.getView().showSuccessNotification(
												ResManager.loadKDString("确认收款成功。", "ReceivingBillEdit_38", "fi-cas-formplugin", new Object[0]));
									}
								}
							} else {// 不检查已结账期间
								this.getView().showSuccessNotification(
										ResManager.loadKDString("确认收款成功。", "ReceivingBillEdit_38", "fi-cas-formplugin", new Object[0]));
							}
						} else {
							this.getView().showSuccessNotification(
									ResManager.loadKDString("确认收款成功。", "ReceivingBillEdit_38", "fi-cas-formplugin", new Object[0]));
						}
					} else {
						this.getView().showSuccessNotification(
								ResManager.loadKDString("确认收款成功。", "ReceivingBillEdit_38", "fi-cas-formplugin", new Object[0]));
					}
				}
			}
		}

        if ("copyentryrow".equals(operateKey)) {
            this.calculateAmt();
        }

        if ("viewdraftbill".equals(operateKey) && operationResult != null && operationResult.isSuccess()) {
            this.viewDrafBill();
        }

        // The new row is the last one. In single-type mode it takes the header receiving type.
        if ("newentry".equals(operateKey)) {
            boolean multireceivingtype = this.getModel().getDataEntity().getBoolean("multireceivingtype");
            DynamicObject receivingtype = this.getModel().getDataEntity().getDynamicObject("receivingtype");
            if (!multireceivingtype) {
                int index = this.getModel().getEntryRowCount("entry") - 1;
                this.getModel().setValue("e_receivingtype", receivingtype, index);
            }
        }

		// The change payee and change payer buttons are only offered while the bill is in SAVE
		// status, and the source bill type decides which ones are shown.
		if (operationResult != null && operationResult.isSuccess()) {
			String billStatus = (String) this.getModel().getValue("billstatus");
			if (!BillStatusEnum.SAVE.getValue().equals(billStatus)) {
				this.getView().setVisible(false, new String[] { "changepayee", "changepayer" });// 不显示
			} else {
				Object sourceBillType = this.getModel().getValue("sourcebilltype");
				if ("cas_recbill".equals(sourceBillType)) {
					this.getView().setVisible(false, new String[] { "changepayer" });// 不显示
					this.getView().setVisible(true, new String[] { "changepayee" });// 可见按钮
				} else if ("cas_paybill".equals(sourceBillType)) {
					this.getView().setVisible(false, new String[] { "changepayee", "changepayer" });// 不显示
				} else {
					this.getView().setVisible(true, new String[] { "changepayee", "changepayer" });// 可见按钮
				}
				this.setAbleLcArrivalSettletnumber();
			}

            // Receivable amounts are re-controlled only after submit, unsubmit or unaudit.
            if ("submit".equals(operateKey) || "unsubmit".equals(operateKey) || "unaudit".equals(operateKey)) {
                this.controlRecAmt();
            }

			// After save or submit, the receiving type fields and each row's settlement org are
			// redrawn from the model.
			if ("save".equals(operateKey) || "submit".equals(operateKey)) {
				this.getView().updateView("multireceivingtype");
				this.getView().updateView("receivingtype");
                for(int i = 0; i < this.getModel().getEntryRowCount("entry"); ++i) {
                    this.getView().updateView("e_receivingtype", i);
                    this.getView().updateView("e_settleorg", i);
                }
            }

            this.fillToolBar();
		}
	}
}
