package kd.fi.cas.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.CustomPrintDataObjectArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cas.business.helper.PayBillHepler;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.PaymentTypeEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.formplugin.common.CasBillEdit;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.PaymentBillPluginHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 付款单新增
 */
public class PaymentBillEdit extends CasBillEdit implements ClickListener, RowClickEventListener, SignCallbackLisenter {

	private void setEntrance() {
		DynamicObject billType = (DynamicObject) this.getModel().getValue("billtype");
		if (billType == null) {
			return;
		}
		Long billTypeId = billType.getLong("id");
		// Expense and other payment bills both map to OTR; an id not listed here leaves entrance
		// unchanged.
		if (BillTypeConstants.PAYBILL_PUR.equals(billTypeId)) {
			this.getModel().setValue("entrance", PaymentTypeEnum.AP.name());
		} else if (BillTypeConstants.PAYBILL_EXP.equals(billTypeId)) {
			this.getModel().setValue("entrance", PaymentTypeEnum.OTR.name());
		} else if (BillTypeConstants.PAYBILL_OTR.equals(billTypeId)) {
			this.getModel().setValue("entrance", PaymentTypeEnum.OTR.name());
		} else if (BillTypeConstants.PAYBILL_SYN.equals(billTypeId)) {
			this.getModel().setValue("entrance", PaymentTypeEnum.SYN.name());
		} else if (BillTypeConstants.PAYBILL_CASH.equals(billTypeId)) {
			this.getModel().setValue("entrance", PaymentTypeEnum.CASH.name());
		} else if (BillTypeConstants.PAYBILL_SPAN.equals(billTypeId)) {
			this.getModel().setValue("entrance", PaymentTypeEnum.SPAN.name());
		} else if (BillTypeConstants.PAYBILL_DCEP.equals(billTypeId)) {
			this.getModel().setValue("entrance", PaymentTypeEnum.DCEP.name());
		}
	}

	@Override
	public void customPrintDataObject(CustomPrintDataObjectArgs e) {
		super.customPrintDataObject(e);
		String entityKey = e.getDataSourceName();
		if ("cas_paybill".equals(entityKey)) {
			List<DynamicObject> dataEntities = new ArrayList<>();
			DynamicObject dataEntity = this.getModel().getDataEntity();
			DynamicObject baseCurrency = (DynamicObject) this.getModel().getValue("basecurrency");
			// For printing, the reference and code values are replaced with display names. This
			// writes into the form's own data entity.
			if (baseCurrency != null) {
				dataEntity.set("basecurrency", baseCurrency.getString("name"));
			}
			// An empty payee type is left as it is.
			if (dataEntity.getString("payeetype") != null && dataEntity.getString("payeetype").length() > 0) {
				dataEntity.set("payeetype", AsstActTypeEnum.getName(dataEntity.getString("payeetype")));
			}

			dataEntities.add(dataEntity);
			e.setDataEntities(dataEntities);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		ChangeData[] changeData = e.getChangeSet();
		Object newValue = changeData[0].getNewValue();
		Object oldValue = changeData[0].getOldValue();
		int iRow = changeData[0].getRowIndex();
		// This compares references, so only the same object or two nulls are skipped; equal but
		// distinct values still run the handlers.
		if (newValue == oldValue) {
			return;
		}
		switch (key) {
		case "paymenttype":
			paymentTypeChanged((DynamicObject) newValue);
			fillPayeeType(true);
			break;
		case "bizdate":
			exratedateChanged(newValue);
			break;
		case "exratetable":
			currencyF7Changed(false);
			setRecInfo("dpexratetable", newValue, Boolean.FALSE);
			break;
		case "exratedate":
			currencyF7Changed(false);
			setRecInfo("dpexratedate", newValue, Boolean.FALSE);
			break;
		case "payeetype":
			payeeTypeChanged((String) newValue, true);
			break;
		case "org":
			fillPayeeType(true);
			setOpenOrg();
			showBalance();
			showRBalance();
			resetExrateTableWhenSwitchOrg(newValue);
			clearSettledNum();
			break;
		case "payee":
			clearSettledNum();
			break;
		case "payeracctbank":
			payerAcctBankF7Changed(newValue);
			isOnlinebankVisibility();
			break;
		case "payeracctcash":
			payerAcctCashChanged((DynamicObject) newValue);
			break;
		case "currency":
			currencyF7Changed(true);
			setRecInfo("dpcurrency", newValue, Boolean.TRUE);
			setExratetableVisibility();
			break;
		case "exchangerate":
		case "agreedquotation":
		case "payquotation":
		case "dppayquotation":
			calculateAmt();
			break;
		case "settletype":
			settleTypeChanged(newValue);
			settletNumber((DynamicObject) newValue);
			isClearSettleType((DynamicObject) oldValue, (DynamicObject) newValue);
			if (isClearFeeSettleType()){
				this.setValue("fee", null);
			}
			setLCopenBtnShow((DynamicObject) newValue);
			setEnableEntrustOrg((DynamicObject) newValue);
			break;
		// There is no break here, so a settlement number change also falls through to the toolbar
		// refresh under "billstatus".
		case "settletnumber":
			settletNumberChg(oldValue, newValue);
		case "billstatus":
			PaymentBillPluginHelper.fillToolBar(this, this.getModel(), this.getView());
			break;
		case "e_payableamt":
			entries_payableAmtChanged((BigDecimal) newValue, oldValue, iRow);
			break;
		case "e_discountamt":
			entries_discountAmtChanged((BigDecimal) newValue, oldValue, iRow);
			break;
		case "entrustorg":
			entrustorgChange(newValue);
			break;
		case "paymentchannel":
			paymentchannelChange();
			break;
		case "e_refundamt":
			refundChange((BigDecimal) newValue,(BigDecimal) oldValue,iRow);
			break;
		case "crosstrantype":
			DynamicObject crossTranTypeObj = (DynamicObject)this.getModel().getValue("crosstrantype");
			if (crossTranTypeObj != null){
				DynamicObject crossTransType = BusinessDataServiceHelper.loadSingle(crossTranTypeObj.getPkValue(),"bei_crosstrantype");
				DynamicObjectCollection dynamicObjectCollection = crossTransType.getDynamicObjectCollection("entry");
				isCrossTranTypeHide(dynamicObjectCollection);
				for (DynamicObject dyobj:dynamicObjectCollection){
					String settleMethod = ResManager.loadKDString("清算方式", "PaymentBillEdit_27", "fi-cas-formplugin", new Object[0]);
					// The entry is matched on the localized label text, so it depends on the
					// current language resource.
					if (kd.bos.dataentity.utils.StringUtils.equals(settleMethod,dyobj.getString("fieldname"))
							&& kd.bos.dataentity.utils.StringUtils.isNotEmpty(dyobj.getString("defaultvalue"))){
						this.getModel().setValue("settlementmethod",dyobj.getString("defaultvalue"));
					}
				}
			}
			break;
		case "applyid":
			DynamicObject applyDo = (DynamicObject)newValue;
			if (applyDo != null){
				String name = applyDo.getString("name");
				String phone = applyDo.getString("phone");
				// applyname is set in init so that it raises no change event; batchUpdateView then
				// refreshes it on screen.
				this.getModel().beginInit();
				this.getModel().setValue("applyname",name);
				this.getModel().endInit();
				if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(phone)){
					this.getModel().setValue("applyphone",phone);
				}
				batchUpdateView("applyname");
			}
			break;
		case "payerbank":
			setCrossPayValue();
			break;
		case "payeeacctbank":
			showRBalance();
			break;
		case "multipaymenttype":
			dealMultiPayMentType(newValue);
			fillPayeeType(true);
			break;
		case "e_paymenttype":
			delaSettOrg(newValue,iRow);
			dealFoundFlowItem(newValue,iRow);
			break;
		case "iscrosspay":
			if (newValue != null && (!(Boolean)newValue)){
				this.setValue("recaddress",null);
				break;
			}
			if (newValue != null && ((Boolean)newValue)){
				Long payeeId = (Long)this.getValue("payee");
				if (EmptyUtil.isNoEmpty(payeeId) && EmptyUtil.isEmpty(this.getValue("recaddress"))){
					setDefaultAddress(payeeId);
				}
			}
			break;
		case "actpayamt": 
			DynamicObject billtype = getDynamicObject("billtype");
			List<Object> objects = Arrays.asList(BillTypeConstants.PAYBILL_SYN, BillTypeConstants.PAYBILL_CASH,
					BillTypeConstants.PAYBILL_DCEP, BillTypeConstants.PAYBILL_SPAN);
			// Only these bill types copy the actual payment amount into the first detail row;
			// other bill types leave the entries alone.
			if (billtype != null && objects.contains(billtype.getPkValue())) {
				DynamicObjectCollection entries = this.getModel().getEntryEntity("entry");
				if (EmptyUtil.isNoEmpty(entries) && entries.size() > 0) {
					BigDecimal localPayAmt = calcLocalAmt((BigDecimal) newValue);
					
					// Writes inside beginInit/endInit raise no change events, so the row and
					// header amounts are set without their own handlers running.
					this.getModel().beginInit();
					this.getModel().setValue("e_actamt", newValue, 0);
					this.getModel().setValue("e_payablelocamt", localPayAmt, 0);
					this.getModel().setValue("e_localamt", localPayAmt, 0);
					this.getModel().setValue("localamt", localPayAmt);
					this.getModel().endInit();
					
					// This is set outside init so that the e_payableamt handler runs and the
					// dependent row amounts are recalculated.
					this.getModel().setValue("e_payableamt", newValue, 0);
					// The values written during init are not refreshed on screen by themselves, so
					// each field is updated explicitly.
					this.getView().updateView("e_payableamt", 0);
					this.getView().updateView("e_actamt", 0);
					this.getView().updateView("e_payablelocamt", 0);
					this.getView().updateView("e_localamt", 0);
					this.getView().updateView("localamt");
				}
			}
			break;
		}
	}

	private BigDecimal calcLocalAmt(BigDecimal actPayAmt) {
		DynamicObject basecurrency = this.getDynamicObject("basecurrency");
		BigDecimal exchangeRate = (BigDecimal)this.getModel().getValue("exchangerate");
		String quotation = this.getString("payquotation");

		// If there is no base currency, 10 decimal places are kept; otherwise the currency's
		// amtprecision is used, e.g. 2 rounds the result to two decimals.
		int round = 10;
		if (basecurrency != null) {
			round = basecurrency.getInt("amtprecision");
		}
		return QuotationHelper.callToCurrency(actPayAmt, exchangeRate, quotation, round);
	}

	private void dealFoundFlowItem(Object newValue, int iRow) {
		DynamicObject e_paymenttype = (DynamicObject)newValue;
		if (EmptyUtil.isEmpty(e_paymenttype)){
			this.setValue("e_fundflowitem",null,iRow);
		}else {
			DynamicObject fundflowitem = e_paymenttype.getDynamicObject("fundflowitem");
			// If the new type has no fund flow item, the row's existing item is kept.
			if (EmptyUtil.isNoEmpty(fundflowitem)){
				this.setValue("e_fundflowitem",fundflowitem.getPkValue(),iRow);
			}
		}
	}

	private void delaSettOrg(Object newValue,int iRow) {
		if (isLockSettleOrg()){
			return;
		}
		DynamicObject e_paymenttype = (DynamicObject)newValue;
		if (EmptyUtil.isEmpty(e_paymenttype)){
			this.setValue("settleorg",null,iRow);
		}else {
			Object openOrg = this.getModel().getValue("openorg");
			if (openOrg != null){
				DynamicObject accountOrg = (DynamicObject)openOrg;
				// The settlement org is filled only for part-payment types and never overwrites an
				// existing row value.
				if (e_paymenttype.getBoolean("ispartpayment") && CasHelper.isEmpty(this.getModel().getValue("settleorg", iRow))) {
					this.setValue("settleorg", accountOrg.getPkValue(), iRow);
				}
			}
		}
	}

	private void dealMultiPayMentType(Object newValue) {
		// Turning the option off with typed rows only asks for confirmation, and the header type
		// is not cleared here. Without typed rows, or with no rows at all, it is cleared at once.
		boolean multipaymenttype = (boolean)newValue;
		boolean ishave = false;
		if(multipaymenttype == false){
			int count = this.getModel().getEntryRowCount("entry");
			if (count == 0){
				this.getModel().setValue("paymenttype",null);
				return;
			}
			for (int i = 0; i < count; i++) {
				DynamicObject e_paymenttype = (DynamicObject)this.getModel().getValue("e_paymenttype", i);
				if (EmptyUtil.isNoEmpty(e_paymenttype)){
					ishave = true;
					break;
				}
			}
			if (ishave){
				this.getView().showConfirm(ResManager.loadKDString("关闭多付款类型将自动清空付款明细付款类型，请确认是否继续？", "PaymentBillEdit_31", "fi-cas-formplugin", new Object[0]),
						MessageBoxOptions.OKCancel, new ConfirmCallBackListener("clearPaymentTypeConfirm", this));
			}else {
				this.getModel().setValue("paymenttype",null);
			}
		}else {
			// Turning the option on uses the first enabled default payment type of this business
			// type, or null if there is none.
			QFilter qFilter = new QFilter("biztype", "=", "110");
			qFilter.and("default", "=", (char)49);
			qFilter.and("enable", "=", "1");
			DynamicObject[] payMentBillTypes = BusinessDataServiceHelper.load(
					"cas_paymentbilltype",
					"id,name,number,ispartpayment,biztype",
					qFilter.toArray()
			);
			if (EmptyUtil.isEmpty(payMentBillTypes)){
				this.getModel().setValue("paymenttype",null);
			}else {
				this.getModel().setValue("paymenttype", payMentBillTypes[0]);
			}
		}
	}

	/**
	 * Every enabled cross-transaction field whose id is not in the given entries is hidden by its
	 * number used as a control key. Nothing here shows a field again.
	 */
	private void isCrossTranTypeHide(DynamicObjectCollection dyobj){
		QFilter qFilter = new QFilter("enable", "=", '1');
		DynamicObject[] crossTransType = BusinessDataServiceHelper.load("bei_crosstranfield",
				"id,number",new QFilter[] {qFilter});
		Set<Long> number =(Set)dyobj.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
		Arrays.stream(crossTransType).forEach(e->{
			if (!number.contains(e.getLong("id"))){
				this.getView().setVisible(Boolean.FALSE,new String[]{e.getString("number")});
			}
		});
	}

	private void isClearSettleType(DynamicObject oldValue, DynamicObject newValue) {
		String settletnumber = (String) this.getModel().getValue("settletnumber");
		// Leaving credit settlement clears the number and the source linkage. It also deletes the
		// link rows and all detail rows, and flags this in the page cache.
		if (settleTypeChg(settletnumber, SettleMentTypeEnum.CREDIT.getValue(), oldValue, newValue)) {
			this.getPageCache().put("isClearCreditSettletNumber", "true");
			this.getModel().setValue("settletnumber", null);
			this.getModel().setValue("sourcebilltype", null);
			this.getModel().setValue("sourcebillid", null);
			this.getModel().setValue("sourcetype", "CAS");
			this.getModel().deleteEntryData("billhead_lk");
			this.getModel().deleteEntryData("entry");
		}
		if (settleTypeChg(settletnumber, SettleMentTypeEnum.CREDITOPEN.getValue(), oldValue, newValue)) {
			// Leaving letter-of-credit opening keeps the old number in the page cache before the
			// field is cleared.
			this.getPageCache().put("srcLcNoHaveValueClear", settletnumber);
			this.getModel().setValue("settletnumber", null);
		}
	}

	/**
	 * 结算号有值，且结算方式从指定结算类型切换为其他类型（或清空）时返回true
	 */
	private boolean settleTypeChg(String needClearValue, String pageOldValue, DynamicObject oldValue,
			DynamicObject newValue) {
		return EmptyUtil.isNoEmpty(needClearValue) && Objects.nonNull(oldValue)
				&& pageOldValue.equals(oldValue.getString("settlementtype")) && (Objects.nonNull(newValue)
				&& !pageOldValue.equals(newValue.getString("settlementtype")) || Objects.isNull(newValue));
	}

	private void settletNumber(DynamicObject newValue) {
		if (Objects.isNull(newValue)) {
			return;
		}
		Object settlementType = newValue.get("settlementtype");
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (Objects.nonNull(org)) {
			// 根据票据系统参数决定显示结算号还是票据
			String appId = AppMetadataCache.getAppInfo("cdm").getId();
			boolean visible = false;
			// Business and bank types use the draft parameter; the other two types each read their
			// own parameter, and any other type keeps visible false.
			if (!Objects.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue())
					&& !Objects.equals(settlementType, SettleMentTypeEnum.BANK.getValue())) {
				if (Objects.equals(settlementType, SettleMentTypeEnum.PROMISSORY.getValue())) {
					visible = (Boolean) SystemParamServiceHelper.getAppParameter(appId, "08", (Long) org.getPkValue(),
							"ischeck");
				} else if (Objects.equals(settlementType, SettleMentTypeEnum.CHECK.getValue())) {
					visible = (Boolean) SystemParamServiceHelper.getAppParameter(appId, "08", (Long) org.getPkValue(),
							"ispromissorynote");
				}
			} else {
				visible = (Boolean) SystemParamServiceHelper.getAppParameter(appId, "08", (Long) org.getPkValue(),
						"isdraft");
			}
			// The settlement number and draft bill fields are always shown opposite to each other.
			this.getView().setVisible(!visible, new String[]{"settletnumber"});
			this.getView().setVisible(visible, new String[]{"draftbill"});
		}
		String settlenumber = this.getString("settletnumber");
		// The type and number are locked only for credit or letter-of-credit settlement with a
		// number, on a bill sourced from a payment application.
		if ((PayBillHepler.isCreditSettlement(newValue)
				|| PayBillHepler.isLCSettlement(newValue, SettleMentTypeEnum.CREDITOPEN)) && settlenumber != null
				&& settlenumber.trim().length() > 0 && "cas_payapplybill".equals(this.getString("sourcebilltype"))) {
			this.getView().setEnable(Boolean.valueOf(false), new String[]{"settletype", "settletnumber"});
		}
	}

	private void refundChange(BigDecimal newValue, BigDecimal oldValue, int iRow) {
		IBillModel model = (IBillModel) this.getModel();
		BigDecimal e_actamt = (BigDecimal) model.getValue("e_actamt", iRow);
		// Zero passes without a message. A negative amount, or one above the row's actual payment
		// amount, is reverted to the old value.
		if (BigDecimal.ZERO.compareTo(newValue) != 0) {
			if (BigDecimal.ZERO.compareTo(newValue) > 0) {
				model.setValue("e_refundamt", oldValue, iRow);
				this.getView().showTipNotification(ResManager.loadKDString("退款金额不能为0或者小于0。",
						"PaymentBillEdit_21", "fi-cas-formplugin", new Object[0]));
			} else if (e_actamt.compareTo(newValue) < 0) {
				model.setValue("e_refundamt", oldValue, iRow);
				this.getView().showTipNotification(ResManager.loadKDString("退款金额不得超过付款金额。",
						"PaymentBillEdit_20", "fi-cas-formplugin", new Object[0]));
			}
		}
	}

	private void paymentchannelChange() {
		// The fee is cleared before the visibility and payee updates for this channel.
		if (isBeiBePay()) {
			this.setValue("fee", null);
		}
		isOnlinebankVisibility();
		ctrBeInfoVisibility();
		changePayeeValue();
	}

	private void entrustorgChange(Object newValue) {
		// Choosing an entrusting org clears the settlement type; clearing the org restores the
		// default settlement type.
		if (null != newValue) {
			this.getModel().setValue("settletype", null);
			return;
		}
		DynamicObject defaultSettleType = BaseDataHelper.getDefaultSettleType();
		this.setValue("settletype", defaultSettleType);
	}

}
