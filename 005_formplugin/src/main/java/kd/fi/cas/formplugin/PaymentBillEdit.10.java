package kd.fi.cas.formplugin;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.SignCallbackEvent;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.arap.ArApPaymentHelper;
import kd.fi.cas.business.opservice.impl.PaymentPayImpl;
import kd.fi.cas.enums.AsstActTypeAddressEnum;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.FeePayerEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.formplugin.common.CasBillEdit;
import kd.fi.cas.formplugin.helper.PluginHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CasPluginHelper;
import kd.fi.cas.helper.CountryHelper;
import kd.fi.cas.helper.PaymentBillPluginHelper;
import kd.fi.cas.helper.PluginSignHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

public class PaymentBillEdit extends CasBillEdit implements ClickListener, RowClickEventListener, SignCallbackLisenter {

	private Long orgId;

	/**
	 * 按开户组织为部分付款类型的分录行设置结算组织
	 */
	private void settleOrg(boolean isOrg) {

		// 查看是否符合锁结算组织态条件，如果符合锁定，不符合执行后续
		if (isLockSettleOrg()) {
			return;
		}
		Object openOrg = this.getModel().getValue("openorg");
		if (openOrg != null) {
			DynamicObject accountOrg = (DynamicObject) openOrg;
			for (int i = 0; i < this.getModel().getEntryRowCount("entry"); i++) {
				DynamicObject e_paymenttype = (DynamicObject) this.getModel().getValue("e_paymenttype", i);
				if (EmptyUtil.isNoEmpty(e_paymenttype)) {
					boolean ispartpayment = e_paymenttype.getBoolean("ispartpayment");
					if (ispartpayment) {
						// With isOrg true, every part-payment row is overwritten with the opening
						// org. Otherwise only rows with no settlement org are filled.
						if (isOrg
								|| CasHelper.isEmpty(this.getModel().getValue("settleorg", i))) {
							this.setValue("settleorg", accountOrg.getPkValue(), i);
						}
					}
				}
			}
		}
	}

	private boolean isHwControl() {
		// Only the presence of the key counts. Its value is ignored.
		return getPageCache().getAll().containsKey("isHwControl");
	}

	private void setRecInfo(String key, Object value, Boolean isCheckDiff) {
		if (isCheckDiff) {
			Boolean isDiffCur = (Boolean) this.getModel().getValue("isdiffcur");
			// With isCheckDiff set, the write happens only while isdiffcur is off.
			if (!isDiffCur) {
				getModel().setValue(key, value);
			}
		} else {
			getModel().setValue(key, value);
		}
	}

	/**
	 * 设置异币种信息
	 */
	private void setDiffCurInfo() {
		Boolean isDiffCur = (Boolean) this.getModel().getValue("isdiffcur");
		// Defaults are filled only when isdiffcur is off, and only into empty fields, so
		// user-entered values are kept.
		if (isDiffCur) {
			return;
		}
		this.setValueIfAbsent("dpcurrency", getModel().getValue("currency"));
		this.setValueIfAbsent("dpamt", getModel().getValue("actpayamt"));

		// The fee bank and fee currency are defaulted only when the fee payer is not REC.
		if (!FeePayerEnum.REC.getValue().equals(this.getString("feepayer"))) {
			this.setValueIfAbsent("feeactbank", getModel().getValue("payeracctbank"));
			this.setValueIfAbsent("feecurrency", getModel().getValue("currency"));
		}
	}

	private void setExratetableVisibility() {

		Long currencyId = this.getPk("currency");
		Long dpCurrencyId = this.getPk("dpcurrency");
		Long basecurrencyId = getPk("basecurrency");

		// Exchange rate fields show when either the bill currency or the payment currency differs
		// from the base currency. When both currencies are empty they stay hidden.
		if ((currencyId != null && !currencyId.equals(basecurrencyId))
				|| (dpCurrencyId != null && !dpCurrencyId.equals(basecurrencyId))) {
			this.getView().setVisible(true, "exratetable");
			this.getView().setVisible(true, "exratedate");
		} else {
			this.getView().setVisible(false, "exratetable");
			this.getView().setVisible(false, "exratedate");
		}
	}

	private void setSettleTypeValue(DynamicObject payerAcctBank) {
		if (payerAcctBank != null) {
			DynamicObjectCollection settlementypes = payerAcctBank.getDynamicObjectCollection("settlementtype");
			if (settlementypes != null && settlementypes.size() > 0) {
				Set<Long> idSet = new HashSet<>();
				for (DynamicObject settlementype : settlementypes) {
					idSet.add(((DynamicObject) settlementype.get("fbasedataid")).getLong("id"));
				}
				DynamicObject settleType = this.getDynamicObject("settletype");

				// 现金结算方式不自动带出
				if (idSet.size() == 1) {
					DynamicObject settletype = BusinessDataServiceHelper.loadSingleFromCache(idSet.iterator().next(),
							"bd_settlementtype", "id,settlementtype");
					if (!BaseDataHelper.isSettleTypeCash(settletype)) {
						this.setValue("settletype", idSet.iterator().next());
					}
				} else if (settleType != null && !idSet.contains((Long) settleType.getPkValue())) {
					this.setValue("settletype", null);
				}
			}
		}
	}

	private void setCrossPayValue() {
		// 是否跨国支付，国外国内由付款银行、收款银行上的国别来判断
		this.getView().setEnable(Boolean.valueOf(true), "iscrosspay");
		DynamicObject payerBank = this.getDynamicObject("payerbank");
		DynamicObject payCountry = payerBank != null ? payerBank.getDynamicObject("country") : null;
		DynamicObject payeeBank = this.getDynamicObject("payeebank");
		DynamicObject recCountry = payeeBank != null ? payeeBank.getDynamicObject("country") : null;
		DynamicObject org = this.getDynamicObject("org");
		if (org != null) {
			long orgId = ((Long) org.getPkValue()).longValue();
			// 参数设置某个组织是否启动跨国支付
			boolean autoOpenCrossPay = SystemParameterHelper.getParameterBoolean(orgId, "autoopencrosspay");
			if (autoOpenCrossPay) {
				// If either bank is in a country other than China, cross-border payment is forced
				// on and locked. If both are domestic or unknown, it is set off but left editable.
				// When the parameter is off, the value is not touched.
				if ((payCountry != null && !CountryHelper.isChina(payCountry))
						|| (recCountry != null && !CountryHelper.isChina(recCountry))) {
					this.setValue("iscrosspay", Boolean.TRUE);
					this.getView().setEnable(Boolean.FALSE, "iscrosspay");
				} else {
					this.setValue("iscrosspay", Boolean.FALSE);
				}
			}
		}
	}

	private void isDiffCurVisibility() {
		DynamicObject settleType = this.getDynamicObject("settletype");
		if (CasHelper.isNotEmpty(settleType) && BaseDataHelper.isSettleTypeCash(settleType)) {
			// Cash settlement forces isdiffcur off and hides the field.
			this.setValue("isdiffcur", "0");
			this.getView().setVisible(false, "isdiffcur");
		} else {
			this.getView().setVisible(true, "isdiffcur");
		}
	}

	private void setCountryValue() {
		DynamicObject payerBank = this.getDynamicObject("payerbank");
		if (payerBank != null) {
			// An existing country is kept. It is filled only when empty.
			this.setValueIfAbsent("paycountry", payerBank.getDynamicObject("country"));
		}
	}

	private void pay(BeforeDoOperationEventArgs evt) {
		// This needs org to be set on the bill.
		long orgId = ((Long) getDynamicObject("org").getPkValue()).longValue();
		Set<String> cs1046 = SystemParameterHelper.getParameterComboxs(orgId, "cs1046");

		// 支付前校验
		DynamicObject payBill = this.getModel().getDataEntity();
		// Validation runs before any dialog opens.
		new PaymentPayImpl().validate(payBill);
		// 判断是否弹出付款确认窗口
		if (PaymentBillPluginHelper.isShowPayConfirm(payBill, cs1046)) {
			String sourceBillType = payBill.getString("sourcebilltype");
			// 判断当前单据是否弹出差异化窗口 true 弹出 false 不弹
			if (!PluginHelper.showConfirm(sourceBillType, orgId)) {
				return;
			}
			FormShowParameter para = new FormShowParameter();
			para.setFormId("cas_paybill_diffpay");
			para.setCloseCallBack(new CloseCallBack(this, "KEY_DIFFPAY_CALLBACK"));
			para.getOpenStyle().setShowType(ShowType.Modal);
			DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType("cas_paybill_diffpay")
					.getProperties();
			// Only properties present on both forms are passed. Base data values are reduced to
			// their primary key, so the dialog receives ids rather than objects.
			Map<String, Object> customParams = new HashMap<String, Object>(properties.size());
			for (IDataEntityProperty property : properties) {
				String propName = property.getName();
				if (this.getModel().getProperty(propName) != null) {
					Object value = this.getValue(propName);
					if (value instanceof DynamicObject) {
						customParams.put(propName, ((DynamicObject) value).getPkValue());
					} else {
						customParams.put(propName, value);
					}
				}
			}
			para.setCustomParams(customParams);
			para.setCustomParam("payamount", payBill.getBigDecimal("actpayamt"));
			para.setCustomParam("payamt", payBill.getBigDecimal("dpamt"));
			para.setCustomParam("matchFlag", payBill.getString("matchflag"));
			para.setCustomParam("sourcebilltype", payBill.getString("sourcebilltype"));
			para.setCustomParam("payBillId", payBill.getString("id"));
			String selectLcNo = (String)this.getView().getFormShowParameter().getCustomParam("paySelectLcNo");
			para.setCustomParam("paySelectLcNo", selectLcNo); // 传递选中的信用证号码
			this.getView().showForm(para);
			// 停止原先流程
			evt.setCancel(true);
		}
	}

	/**
	 * 按过滤条件带出默认付款类型
	 */
	private void setPaymentType(QFilter qFilter) {
		// This adds the enable condition to the caller's filter object itself, so the caller's
		// filter keeps it after this call.
		qFilter.and("enable", "=", "1");
		Map<Object, DynamicObject> paymentTypes = BusinessDataServiceHelper.loadFromCache("cas_paymentbilltype",
				"id,default,predata", qFilter.toArray(), "default desc,predata desc");
		if (EmptyUtil.isNoEmpty(paymentTypes)) {
			Iterator<Map.Entry<Object, DynamicObject>> iterator = paymentTypes.entrySet().iterator();
			// Only the first entry is used, so this relies on the returned map keeping the
			// "default desc, predata desc" order, which puts the default type first and preset
			// data next.
			if (iterator.hasNext()) {
				this.setValue("paymenttype", iterator.next().getValue());
			}
			// This runs only when at least one type was found, and it overwrites the fund flow
			// item on every row whose payment type has one.
			fillFundflowItem(true);
		} else {
			this.setValue("paymenttype", null);
		}
	}

	/**
	 * 单据新增行事件，向收付明细行写入默认数据，如源单单据Id及源单分录Id
	 */
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		EntryProp entryProp = e.getEntryProp();
		String entryName = entryProp.getName();
		boolean multipaymenttype = (Boolean) this.getModel().getValue("multipaymenttype");
		DynamicObject paymenttype = (DynamicObject) this.getModel().getValue("paymenttype");// 收付款类型
		if ("entry".equals(entryName)) {
			RowDataEntity[] rows = e.getRowDataEntities();
			if (rows.length > 0) {
				for (RowDataEntity row : rows) {
					int rowIndex = row.getRowIndex();// 获取新增分录行索引
					// 新增的收付分行予以默认赋值
					this.getModel().setValue("e_sourcebillid", this.getValue("sourcebillid"), rowIndex);
					this.getModel().setValue("e_sourcebillentryid", this.getValue("sourceentryid"), rowIndex);
					// With a single payment type, each new row copies the header payment type.
					// Otherwise rows keep their own.
					if (!multipaymenttype) {
						this.getModel().setValue("e_paymenttype", paymenttype, rowIndex);
					}
				}
			}
		}
	}

	/**
	 * 设置是否显示网银账户
	 */
	private void isOnlinebankVisibility() {
		String paymentchannel = (String) this.getValue("paymentchannel");
		// The net bank account shows only when a payment channel is chosen and the payer account
		// has online banking.
		if (paymentchannel != null && CasPluginHelper.isExistOnlineNetBank((DynamicObject) this.getValue("payeracctbank"))) {
			this.getView().setVisible(true, new String[]{"netbankacct"});
		} else {
			this.getView().setVisible(false, new String[]{"netbankacct"});
		}
	}

	public String getPayeeOrPayerInfoNumber(Object payeeOrPayer, Object payeeOrPayerType) {

		String payeenumber = "";
		String entityNameTemp = "";
		String addressPropName = "";
		if (AsstActTypeEnum.SUPPLIER.getValue().equals(payeeOrPayerType)) {
			entityNameTemp = AsstActTypeEnum.SUPPLIER.getValue();
			addressPropName = "supplieraddress";
		}
		if (AsstActTypeEnum.CUSTOMER.getValue().equals(payeeOrPayerType)) {
			entityNameTemp = AsstActTypeEnum.CUSTOMER.getValue();
			addressPropName = "customeraddress";
		}
		// This returns "" when the type is neither supplier nor customer, the id is empty, or no
		// record is found.
		if (!CasHelper.isEmpty(entityNameTemp) && !CasHelper.isEmpty(payeeOrPayer)) {
			DynamicObject supplierCustDO = BusinessDataServiceHelper.loadSingleFromCache(payeeOrPayer, entityNameTemp,
					"number,"
					+ "entry_bank.isdefault_bank,entry_bank.bankaccount,entry_bank.bank,entry_bank.accountname,"
							+ "entry_address."+addressPropName);
			if (!CasHelper.isEmpty(supplierCustDO)) {
				payeenumber = supplierCustDO.getString("number");
			}
		}
		return payeenumber;
	}

	public String getUserOrOrgNumber(Object id, Object type) {
		String entityNameTemp = "";
		String payeenumber = "";
		if (AsstActTypeEnum.EMPLOYEE.getValue().equals(type) || AsstActTypeEnum.COMPANY.getValue().equals(type)) {
			entityNameTemp = (String) type;
		}
		// Only the employee and company types are looked up. Any other type gives "".
		if (!CasHelper.isEmpty(entityNameTemp) && !CasHelper.isEmpty(id)) {
			DynamicObject userOrgDO = BusinessDataServiceHelper.loadSingleFromCache(id, entityNameTemp, "number");
			if (!CasHelper.isEmpty(userOrgDO)) {
				payeenumber = userOrgDO.getString("number");
			}
		}
		return payeenumber;
	}

	/**
	 * 回填付款分录带出资金流向项目
	 * @param isCover 是否强制覆盖
	 */
	private void fillFundflowItem(boolean isCover) {
		for (int i = 0; i < this.getModel().getEntryRowCount("entry"); i++) {
			DynamicObject e_paymenttype = (DynamicObject) this.getModel().getValue("e_paymenttype", i);
			if (EmptyUtil.isEmpty(e_paymenttype)) {
				continue;
			}
			DynamicObject fundflowitem = e_paymenttype.getDynamicObject("fundflowitem");
			if (EmptyUtil.isEmpty(fundflowitem)) {
				continue;
			}
			if (isCover) {
				// isCover true overwrites existing items. False fills only empty rows.
				this.setValue("e_fundflowitem", fundflowitem.getPkValue(), i);
			} else {
				this.setValueIfAbsent("e_fundflowitem", fundflowitem.getPkValue(), i);
			}

		}
	}

	private boolean isLockSettleOrg() {
		String sourceBillType = this.getString("sourcebilltype");
		// A purchase order source always locks, whatever the helper returns.
		if ("pm_purorderbill".equals(sourceBillType)) {
			return true;
		}
		return ArApPaymentHelper.isLockSettleOrg(sourceBillType);
	}

	private boolean isClearFeeSettleType() {
		DynamicObject settleType = (DynamicObject) this.getModel().getValue("settletype");
		// A missing settlement type counts as clearing, the same as bank, business or check.
		if (settleType == null) {
			return true;
		}
		String settlementType = settleType.getString("settlementtype");
		return Objects.equals(settlementType, SettleMentTypeEnum.BANK.getValue())
				|| Objects.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue())
				|| Objects.equals(settlementType, SettleMentTypeEnum.CHECK.getValue());
	}

	/**
     * 判断收款方信息是否存在
     */
	private boolean hasPayeeInfo(){
		// A missing payee becomes 0 rather than null, so the id check below always gets a Long.
		Long payeeId = Long.parseLong(getValue("payee") == null ? "0" :
				getValue("payee").toString());
		String payeeType = this.getString("payeetype");
		// For the OTHER payee type the payee id is not consulted. A payee name or a bank number is
		// enough.
		if(AsstActTypeEnum.OTHER.getValue().equals(payeeType)){
			return kd.bos.dataentity.utils.StringUtils.isNotBlank(getValue("payeename")) ||
					kd.bos.dataentity.utils.StringUtils.isNotBlank(getValue("payeebanknum"));
		}
		return (CasHelper.isNotEmpty(payeeType) && CasHelper.isNotEmpty(payeeId));
	}

    /**
     * 签字回调
     */
    @Override
    public void signCallback(SignCallbackEvent evt) {
        PluginSignHelper.signCallBack(evt, getView(), false);
    }


	/**
	 * 用来更新单据的主组织切换为其他组织时，更新汇率表
	 * @param newValue 新的主组织
	 */
	private void resetExrateTableWhenSwitchOrg(Object newValue) {
		if(EmptyUtil.isNoEmpty(newValue)) {
			DynamicObject org = (DynamicObject) newValue;
			long orgId = org.getLong("id");
			// An org id of 0 leaves the exchange rate table unchanged.
			if(EmptyUtil.isNoEmpty(orgId)) {
				long exchangeRateTableId = SystemStatusCtrolHelper.getExrateTable(orgId).getLong("id");
				this.getModel().setValue("exratetable", exchangeRateTableId);
			}
		}
	}

	/**
	 * 设置默认收款地址
	 */
	private void setDefaultAddress(Long payeeId){
        // 设置默认收款地址
        String payeeType = (String) this.getValue("payeetype");
        String address = AsstActTypeAddressEnum.getAddressByAsstActType(payeeType, payeeId);
        this.setValue("recaddress", address);
    }

	/**
	 * 批量刷新界面
	 */
	private void batchUpdateView(String... controlNames) {
		for (String controlName : controlNames) {
			this.getView().updateView(controlName);
		}
	}

    /**
     * 收款银行为空时，按收款银行名称带出已启用、已审核的行名行号档案
     */
    private void setDefaultPayeeBank() {
        IDataModel model = getModel();
        DynamicObject bebank = (DynamicObject) model.getValue("payeebank");
        String payeeBankName = (String) model.getValue("payeebankname");
        if (EmptyUtil.isEmpty(bebank) && EmptyUtil.isNoEmpty(payeeBankName)) {
            // Only an enabled bank record with status C and an exactly matching name is taken. An
            // existing payee bank is never replaced.
            QFilter filter = new QFilter("name", "=", payeeBankName)
                    .and("enable", "=", "1")
                    .and("status", "=", "C");
            DynamicObject bebankNew = BusinessDataServiceHelper.loadSingle("bd_bebank",
                    "id,name,number,union_number,country,provincetxt,citytxt",
                    new QFilter[]{filter});
            if (bebankNew != null) {
                model.setValue("payeebank", bebankNew);
            }
        }
    }

    /**
     * 如果结算方式是信用证，并且结算号非空时，设置结算方式和结算号不可编辑
     */
    private void setAbleLcArrivalSettletnumber(){
        DynamicObject settlementtypeObj = getDynamicObject("settletype");
        if (settlementtypeObj != null && SettleMentTypeEnum.CREDIT.getValue().equals(settlementtypeObj.getString("settlementtype"))
                && EmptyUtil.isNoEmpty(getString("settletnumber"))){
            // This only disables the fields. Nothing here enables them again.
            getView().setEnable(Boolean.valueOf(false), "settletype", "settletnumber");
        }
    }

    /**
     * 清空结算号和票据
     */
    private void clearSettledNum() {
        getModel().setValue("settletnumber", null);
        getModel().setValue("draftbill", null); // 清空汇票号码
    }
}
