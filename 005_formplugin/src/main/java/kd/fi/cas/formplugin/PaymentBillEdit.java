package kd.fi.cas.formplugin;
import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.enums.PaymentTypeEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.formplugin.common.CasBillEdit;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.AccountCashHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CasPluginHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * Edit plugin for the payment bill and its variants: same-name transfer, cash deposit and
 * withdrawal, cross-entity transfer and digital currency. The variant is chosen on open.
 */
public class PaymentBillEdit extends CasBillEdit implements ClickListener, RowClickEventListener, SignCallbackLisenter {
	private String labCurrencySign;
	private int currencyAmtprecision;
	private Format currencyFormat;
	private static final String KEY_DIFFPAY_CALLBACK = "KEY_DIFFPAY_CALLBACK";
	private static final String CONFIRM_DEL_CALLBACK = "CONFIRM_DEL_CALLBACK";
	private static final String KEY_CALLBACK_CHARGEBACK = "CALLBACK_CHARGEBACK";
	private static final String KEY_CLOSECALLBACK_CHARGEBACK = "CALLBACK_SELECTDRAFT";

	/**
	 * 按当前用户格式初始化金额显示格式
	 */
	private void initFormat() {
		// labCurrencySign and currencyAmtprecision must be set before this call, because the user
		// format takes its symbol and minimum fraction digits from them.
		FormatObject fobj = InteServiceHelper.getUserFormat(RequestContext.get().getCurrUserId());
		fobj.getCurrencyFormat().setCurrencySymbols(labCurrencySign);
		fobj.getCurrencyFormat().setMinimumFractionDigits(currencyAmtprecision);
		currencyFormat = FormatFactory.get(FormatTypes.Currency).getFormat(fobj);
	}

	private static Log logger = LogFactory.getLog(PaymentBillEdit.class);
	@SuppressWarnings("unused")
	private Long orgId;
	private boolean isBeConfirmOK = false;
	private Set<String> settleTypes = (Set<String>) Stream.of(
			new String[] { 
				SettleMentTypeEnum.PROMISSORY.getValue(), 
				SettleMentTypeEnum.CHECK.getValue(),
				SettleMentTypeEnum.DRAFT.getValue(), 
				SettleMentTypeEnum.BUSINESS.getValue(),
				SettleMentTypeEnum.BANK
				.getValue() })
			.collect(Collectors.toSet());
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		BillShowParameter showParameter = (BillShowParameter) e.getSource();
		Object pkId = showParameter.getPkId();
		// A null or Long zero key means a new bill, so the variant comes from the requested form
		// id. An existing bill's variant comes from its stored billtype instead. Only a Long zero
		// matches equals(0L).
		if (pkId == null || pkId.equals(0L)) {
			String formId = showParameter.getFormId();
			// 新增时，以表单标识区分
			if ("cas_paybill_synonym".equals(formId)) {
				e.getFormShowParameter().setFormId("cas_paybill_synonym");
				e.getFormShowParameter()
						.setCaption(ResManager.loadKDString("同名转账", "PaymentBillEdit_24", "fi-cas-formplugin", new Object[0]));
			} else if ("cas_paybill_cash".equals(formId)) {
				e.getFormShowParameter().setFormId("cas_paybill_cash");
				e.getFormShowParameter()
						.setCaption(ResManager.loadKDString("现金存取", "PaymentBillEdit_25", "fi-cas-formplugin", new Object[0]));
			} else if ("cas_paybill_spanmainpart".equals(formId)) {
				e.getFormShowParameter().setFormId("cas_paybill_spanmainpart");
				e.getFormShowParameter()
						.setCaption(ResManager.loadKDString("跨主体调拨", "PaymentBillEdit_28", "fi-cas-formplugin", new Object[0]));
			} else if ("cas_paybill_dcep".equals(formId)) {
				e.getFormShowParameter().setFormId("cas_paybill_dcep");
				e.getFormShowParameter()
						.setCaption(ResManager.loadKDString("数币存取", "PaymentBillEdit_32", "fi-cas-formplugin", new Object[0]));
			}
		} else {
			// Only id and billtype are loaded, which is enough to pick the variant. A billtype
			// matching none of the four constants keeps the requested form id and caption.
			DynamicObject info = BusinessDataServiceHelper.loadSingle(pkId, "cas_paybill", "id, billtype");
			DynamicObject billtype = info.getDynamicObject("billtype");
			// 单据打开时，以billtype区分
			if (billtype != null && BillTypeConstants.PAYBILL_SYN.equals(billtype.getPkValue())) {
				e.getFormShowParameter().setFormId("cas_paybill_synonym");
				e.getFormShowParameter()
						.setCaption(ResManager.loadKDString("同名转账", "PaymentBillEdit_24", "fi-cas-formplugin", new Object[0]));
			} else if (billtype != null && BillTypeConstants.PAYBILL_CASH.equals(billtype.getPkValue())) {
				e.getFormShowParameter().setFormId("cas_paybill_cash");
				e.getFormShowParameter()
						.setCaption(ResManager.loadKDString("现金存取", "PaymentBillEdit_25", "fi-cas-formplugin", new Object[0]));
			} else if (billtype != null && BillTypeConstants.PAYBILL_SPAN.equals(billtype.getPkValue())) {
				e.getFormShowParameter()
						.setCaption(ResManager.loadKDString("跨主体调拨", "PaymentBillEdit_28", "fi-cas-formplugin", new Object[0]));
			} else if (billtype != null && BillTypeConstants.PAYBILL_DCEP.equals(billtype.getPkValue())) {
				e.getFormShowParameter().setFormId("cas_paybill_dcep");
				// The extra plugin is added only when an existing digital-currency bill is opened.
				e.getFormShowParameter().addCustPlugin("kd.fi.cas.formplugin.pay.PayBillDcepEdit");
				e.getFormShowParameter()
						.setCaption(ResManager.loadKDString("数币存取", "PaymentBillEdit_32", "fi-cas-formplugin", new Object[0]));
			}
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(new String[] { "changepayer", "changepayee", "addpayeelb1", "addpayeelb2", "settletnumber",
				"applyname" });
		initF7();
	}
	

	private void initF7() {
		fillPaymentType();
		fillEntryPaymentType();
		fillCurrency();
		fillEntrustorg();
		setSettlementTypeFilter();
		// The net-bank account choices are filtered against the payer bank account read when
		// listeners are registered.
		CasPluginHelper.filterNetBankAcct((BasedataEdit) getControl("netbankacct"),
				(DynamicObject) getValue("payeracctbank"));
		expenseItem( );
		
		fillFundFlow();
	}
	 /**
     * 资金流向
     */
    private void fillFundFlow() {
    }
    
	/*
	 * 费用项目过滤
	 */
	 protected void expenseItem( ){
		 BasedataEdit orgCtrl = (BasedataEdit) this.getControl("e_expenseitem");
		 // The lookup runs each time the F7 opens, so the list follows the current expense item
		 // mapping for cas_paybill. If there are no mapping rows, no filter is added and all items
		 // show.
		 orgCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			 ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter(); 
			 DynamicObject[] objects = BusinessDataServiceHelper.load("er_expenseitembill", "id,expenseitem", new QFilter[]{
					 new QFilter("billtype.bill_number.number", "=", "cas_paybill")
			 });
			 if (EmptyUtil.isEmpty(objects)) {
				 return;
			 }
			 List<Object> ids = Arrays.stream(objects).map(o
					 -> o.get("expenseitem.id")).collect(Collectors.toList());
			 QFilter qFilter = new QFilter("id", "in", ids);
			 showParameter.getListFilterParameter().getQFilters().add(qFilter);
		 });
		 
	 }
	@Override
	protected String getControlBankAcctForSettleType() {
		return "payeracctbank";
	}

	private void fillEntrustorg() {
		BasedataEdit currencyF7 = (BasedataEdit) getControl("entrustorg");
		currencyF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			// The entrusting organization list receives orgFuncId "08" as a custom parameter each
			// time it opens.
			showParameter.setCustomParam("orgFuncId", "08");
		});
	}

	private void fillEntryPaymentType() {
		BasedataEdit entryPaymenttypeF7 = (BasedataEdit) getControl("e_paymenttype");
		entryPaymenttypeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			QFilter qFilter = new QFilter("enable", "=", "1");
			// Entry rows never offer biztype 110, because the header filter uses that biztype for
			// multi-type bills.
			qFilter = qFilter.and(new QFilter("biztype", "!=", "110"));
			showParameter.getListFilterParameter().setFilter(qFilter);
		});
	}
	private void fillPaymentType() {
		BasedataEdit paymenttypeF7 = (BasedataEdit) getControl("paymenttype");
		paymenttypeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			String sourceBillType = (String) this.getModel().getValue("sourcebilltype");
			boolean multipaymenttype = (Boolean) this.getModel().getValue("multipaymenttype");
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			QFilter qFilter = new QFilter("enable", "=", "1");
			Object entrance = getModel().getValue("entrance");
			// This branch runs only for a bill that already has a primary key. Its conditions are
			// ANDed with the entrance rules below, so both sets must hold for a type to be listed.
			if (!CasHelper.isEmpty(getModel().getDataEntity().getPkValue())) {
				DynamicObject payemntType = (DynamicObject) this.getModel().getValue("paymenttype");
				String sourceType = (String) getModel().getValue("sourcetype");
				// 付款类型为空或入口为其他时，按来源类型与入口过滤拆分支付
				if (payemntType == null || PaymentTypeEnum.OTR.name().equals(entrance)) {
					if (PaymentTypeEnum.AP.name().equals(sourceType)) {
						qFilter = qFilter.and(new QFilter("ispartpayment", "=", "1"));
					} else if (!(PaymentTypeEnum.AP.name().equals(entrance) || PaymentTypeEnum.OTR.name().equals(entrance))) {
						qFilter = qFilter.and(new QFilter("ispartpayment", "=", "0"));
					}
				} 
				// 已有付款类型时，沿用其拆分支付属性
				else {
					if (PaymentTypeEnum.DCEP.name().equals(entrance)) {
						qFilter = qFilter.and(new QFilter("biztype", "=", "219_S"));
					}else {
						qFilter = qFilter.and(new QFilter("ispartpayment", "=", payemntType.getBoolean("ispartpayment") ? "1" : "0"));
					}
				}
			}
			// Entrance rules: AP allows only part-payment types. DCEP allows only biztype 219_S.
			// OTR adds nothing. Any other non-empty entrance allows only non-part-payment types.
			if (entrance != null && !"".equals(entrance)) {
				if (PaymentTypeEnum.AP.name().equals(entrance)) {
					qFilter = qFilter.and(new QFilter("ispartpayment", "=", "1"));
				} else if (PaymentTypeEnum.DCEP.name().equals(entrance)) {
					qFilter = qFilter.and(new QFilter("biztype", "=", "219_S"));
				} else if (!PaymentTypeEnum.OTR.name().equals(entrance)) {
					qFilter = qFilter.and(new QFilter("ispartpayment", "=", "0"));
				}
			}
			// Purchase order and purchase contract sources are limited to biztype 202 part-payment
			// types.
			if ("pm_purorderbill".equals(sourceBillType) || "conm_purcontract".equals(sourceBillType)) {
				qFilter = qFilter.and(new QFilter("biztype", "=", "202"))
				.and(new QFilter("ispartpayment", "=", "1"));
				qFilter = qFilter.and(new QFilter("ispartpayment", "=", "1"));
			}
			//付款单多种 表头付款类型必须是多种类型
			if (multipaymenttype) {
				qFilter = qFilter.and(new QFilter("biztype", "=", "110"));
			}else {
				qFilter = qFilter.and(new QFilter("biztype", "!=", "110"));
			}
			// When multipaymenttype is on, the filter built so far is replaced as a whole. The
			// entrance, source-type, part-payment and purchase-source conditions above no longer
			// apply, and only enabled types are offered.
			if(multipaymenttype) {
				QFilter multipaymenttypeqFilter = new QFilter("enable", "=", "1");
				multipaymenttypeqFilter.and(new QFilter("biztype","=","110"));
				//付款单多种时，只按多种付款类型过滤
				qFilter = multipaymenttypeqFilter;
			}
			
			
			showParameter.getListFilterParameter().setFilter(qFilter);
		});
	}

	private void fillCurrency() {
		BasedataEdit currencyF7 = (BasedataEdit) getControl("currency");
		currencyF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			QFilter qFilter = new QFilter("enable", "=", "1");
			// With isdiffcur false, currencies are limited to those of the chosen payer account:
			// the cash account for a cash settle type, otherwise the bank account. With no account
			// chosen, all enabled currencies are listed.
			Boolean isDiffCur = (Boolean) this.getValue("isdiffcur");
			if (!isDiffCur) {
				DynamicObject settleType = ((DynamicObject) this.getModel().getValue("settletype"));
				boolean isCash = BaseDataHelper.isSettleTypeCash(settleType);
				if (isCash) {
					DynamicObject accountCash = (DynamicObject) this.getModel().getValue("payeracctcash");
					if (accountCash != null) {
						List<Long> currencys = AccountCashHelper
								.getCurrencys(Collections.singletonList((Long) accountCash.getPkValue()));
						qFilter = qFilter.and(new QFilter("id", "in", currencys));
					}
				} else {
					DynamicObject payerAcctBank = (DynamicObject) this.getModel().getValue("payeracctbank");
					if (payerAcctBank != null) {
						Set<Long> currencys = AccountBankHelper.getCurrencyPks(((Long) payerAcctBank
								.getPkValue()).longValue());
						qFilter = qFilter.and(new QFilter("id", "in", currencys));
					}
				}
			}
			showParameter.getListFilterParameter().setFilter(qFilter);
		});
	}

	/**
	 * 触发生命周期事件
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		setDefaultPaymentChannelValue();
		// Bills created through the web API carry the page cache flag "true" and skip
		// createNewModel.
		if(!"true".equals(getPageCache().get("isFromWebApi"))) {
			createNewModel();
		}
		// 清除业务类型字段
		setValue("businesstype", null);
		getView().setVisible(false, new String[] { "netbankacct" });
		calculateAmt();
		DynamicObject settleType = this.getDynamicObject("settletype");
		// A default payer cash account for the org is set only when the settle type is cash.
		if (BaseDataHelper.isSettleTypeCash(settleType)) {
			setValue("payeracctcash", AccountCashHelper.getDefaultAccountcash(getPk("org"), "payer"));
		}
		setCrossPayValue();
		// The header payment type is copied into every entry row present at this point. Rows added
		// later are not touched here.
		DynamicObject paymenttype = this.getDynamicObject("paymenttype");
		DynamicObjectCollection entrys = this.getModel().getDataEntity().getDynamicObjectCollection("entry");
		for (DynamicObject entry : entrys) {
			entry.set("e_paymenttype", paymenttype);
		}
	}

	private void setDefaultPaymentChannelValue() {
		// The channel list is replaced by the single counter option, so no other channel can be
		// picked on a new bill.
		List<ComboItem> comboItems = new ArrayList<>();
		ComboEdit paymentChannel = (ComboEdit) getControl("paymentchannel");
		ComboItem comboItem = new ComboItem();
		comboItem.setValue(PaymentChannelEnum.COUNTER.getValue());
		comboItem.setCaption(new LocaleString(
				ResManager.loadKDString(PaymentChannelEnum.COUNTER.getName(), "PaymentBillEdit_16", "fi-cas-formplugin", new Object[0])));
		comboItems.add(comboItem);
		paymentChannel.setComboItems(comboItems);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		DynamicObject paymenttype = (DynamicObject) this.getModel().getValue("paymenttype");
		// settleorg is hidden only for a known non-part-payment type. With no payment type it
		// stays visible.
		if (null != paymenttype && !paymenttype.getBoolean("ispartpayment")) {
			getView().setVisible(false, new String[] {"settleorg"});
		}
		settleOrg(false);
		if (isBotpNew()) {
			supplePayeeInfo();
		}
		// Values written during binding, such as the payee bank details, are not counted as user
		// edits.
		getModel().setDataChanged(false);
		String sourcebilltype = (String) getModel().getValue("sourcebilltype");
		String matchflag = (String) getModel().getValue("matchflag");
		// The cache key includes the bill id, so the matched-lock notice shows once per page for
		// each bill.
		String hadTips = (String) getPageCache().get("had_tip_match_" + getModel().getValue("id"));
		String billstatus = (String) getModel().getValue("billstatus");
		if (BillStatusEnum.SAVE.getValue().equals(billstatus) && !"true".equals(hadTips)
				&& !EXCLUDE_SOURCE_TYPES.contains(sourcebilltype) && HAD_MATCH_FLAGS.contains(matchflag)) {
			getView().showErrorNotification(ResManager.loadKDString("当前单据已匹配交易明细，界面字段锁定不可修改，如需维护单据信息请先取消匹配。", "CAS-E-600051", "fi-cas-formplugin",
					new Object[0]));
			getPageCache().put("had_tip_match_" + getModel().getValue("id"), "true");
		}
	}

	private void supplePayeeInfo() {
		Object sourcebilltype = this.getModel().getValue("sourcebilltype");
		// Province and city are filled only for bills with a source bill type and a payee bank.
		if (CasHelper.isEmpty(sourcebilltype)) {
			return;
		}
		this.getModel().getValue("payee");
		this.getModel().getValue("payeebanknum");
		Object payeebankMo = this.getModel().getValue("payeebank");
		this.getValue("payeetype");
		if (CasHelper.isEmpty(payeebankMo)) {
			return;
		}
		this.fillProvinceAndCity((DynamicObject) payeebankMo);
	}

	private void fillProvinceAndCity(DynamicObject payeeBank) {
		// The payee bank is reloaded with the fields copied into the rec* fields below.
		payeeBank = (DynamicObject) BusinessDataServiceHelper.loadSingle(payeeBank.getPkValue(),
				payeeBank.getDataEntityType().getName(), "id,name,number,country,provincetxt,citytxt,union_number");
		this.getModel().setValue("payeebank", payeeBank);
		this.getModel().setValue("payeebankname", payeeBank.getString("name"));
		this.getModel().setValue("recbanknumber", payeeBank.getString("union_number"));
		this.getModel().setValue("reccountry", payeeBank.getDynamicObject("country"));
		this.getModel().setValue("recprovince", payeeBank.getString("provincetxt"));
		this.getModel().setValue("reccity", payeeBank.getString("citytxt"));
	}

}
