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
import java.math.BigDecimal;
import java.util.Map;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.helper.PaymentFillPropHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.AutoMatchFlagEnum;
import kd.fi.cas.enums.SourceTypeEnum;
import kd.fi.cas.formplugin.helper.InitCheckPluginHelper;
import kd.fi.cas.helper.DcepConverHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.StringUtils;
import java.util.Objects;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.CustomPrintDataObjectArgs;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cas.business.helper.PayBillHepler;
import kd.fi.cas.helper.PaymentBillPluginHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.enums.FeePayerEnum;
import java.util.Date;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.Tips;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.cas.business.helper.AcctBalanceHelper;
import kd.fi.cas.enums.AcctClassifyEnum;
import kd.fi.cas.helper.SystemParameterFcsHelper;
import kd.fi.cas.pojo.BizBalanceModelBean;
import java.util.HashMap;
import java.util.Optional;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.entity.param.AppParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.fi.cas.business.util.PayeeInfoHelper;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import kd.fi.cas.helper.CasBotpHelper;
import com.alibaba.fastjson.JSON;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.fi.cas.arap.ArApCasPluginHelper;
import kd.fi.cas.helper.BookDateHelper;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.helper.PluginSignHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import com.google.common.collect.Sets;
import java.util.HashSet;
import java.util.Iterator;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.fi.cas.arap.ArApSettleRecordCheck;
import kd.fi.cas.business.errorcode.PaymentErrorCode;
import kd.fi.cas.business.service.WriteBackServiceImpl;
import kd.fi.cas.business.writeback.PaymentDisposeConsumer;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.helper.PayBillCrossHelper;
import kd.fi.cas.util.FormUtils;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.cas.business.errorcode.CasErrorCode;
import kd.fi.cas.helper.CountryHelper;
import kd.fi.cas.helper.PayBillListPlugnHelper;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.SignCallbackEvent;
import kd.fi.cas.business.arap.ArApPaymentHelper;
import kd.fi.cas.business.opservice.impl.PaymentPayImpl;
import kd.fi.cas.enums.AsstActTypeAddressEnum;
import kd.fi.cas.formplugin.helper.PluginHelper;

/**
 * 付款单编辑插件
 * 付款单新增
 * Edit plugin for the payment bill and its variants: same-name transfer, cash deposit and
 * withdrawal, cross-entity transfer and digital currency. The variant is chosen on open.
 */
public class PaymentBillEdit extends CasBillEdit implements ClickListener, RowClickEventListener, SignCallbackLisenter {
	/**
	 * Currency sign used by the next initFormat call; showBalance, showRBalance, clearBalanceValue
	 * and clearRBalanceValue each overwrite it with the sign of the currency whose balance they
	 * are about to print.
	 */
	private String labCurrencySign;
	/**
	 * Minimum fraction digits for the balance formatter, taken from the printed currency's
	 * amtprecision; for example precision 2 makes a zero balance print with two decimals.
	 */
	private int currencyAmtprecision;
	/**
	 * Formatter rebuilt by initFormat from the two fields above; it is only valid right after
	 * initFormat, so callers must set sign and precision first and then format.
	 */
	private Format currencyFormat;
	/**
	 * Action id of the difference-payment dialog; closedCallBack compares the same literal and
	 * re-invokes pay with the dialog's values.
	 */
	private static final String KEY_DIFFPAY_CALLBACK = "KEY_DIFFPAY_CALLBACK";
	/**
	 * Confirm id used when deleting a bill generated from a receipt bill; confirmCallBack reacts
	 * to the same literal.
	 */
	private static final String CONFIRM_DEL_CALLBACK = "CONFIRM_DEL_CALLBACK";
	/**
	 * Action id handed to the chargeback helper after a chargeback without reason;
	 * afterDoOperation passes the same literal.
	 */
	private static final String KEY_CALLBACK_CHARGEBACK = "CALLBACK_CHARGEBACK";
	/**
	 * Action id of the draft selection dialog opened before paying; closedCallBack turns its
	 * result into the draftids option.
	 */
	private static final String KEY_CLOSECALLBACK_CHARGEBACK = "CALLBACK_SELECTDRAFT";

	/**
	 * 按当前用户格式初始化金额显示格式
	 */
	private void initFormat() {
		// Starts from the current user's personal number and currency format so separators follow
		// the user, then overrides only symbol and decimals.
		FormatObject fobj = InteServiceHelper.getUserFormat(RequestContext.get().getCurrUserId());
		// The sign comes from the currency being displayed, not from the user's own default
		// currency.
		fobj.getCurrencyFormat().setCurrencySymbols(labCurrencySign);
		// Forces at least the currency's precision in decimals, so 0 shows as 0.00 for a
		// two-decimal currency instead of 0.
		fobj.getCurrencyFormat().setMinimumFractionDigits(currencyAmtprecision);
		// The formatter is cached in a field because the balance labels are formatted right after
		// this call in the same method.
		currencyFormat = FormatFactory.get(FormatTypes.Currency).getFormat(fobj);
	}

	/**
	 * Used only to record balance refresh failures and payer-change callback data.
	 */
	private static Log logger = LogFactory.getLog(PaymentBillEdit.class);
	/**
	 * Payer organization id resolved by createNewModel, either from the org field or from the
	 * first organization the user may pay from; null means no payer org could be found and saving
	 * is disabled.
	 */
	@SuppressWarnings("unused")
	private Long orgId;
	/**
	 * While false, the save and submit family of operations run storeFields first to tidy entry
	 * rows for the chosen entrance.
	 */
	private boolean isBeConfirmOK = false;
	/**
	 * Settlement-type categories for which a trackdown operation is allowed to edit the tracked
	 * bill; beforeDoOperation checks the settletype's settlementtype against this set.
	 */
	private Set<String> settleTypes = Stream.of(
			new String[] { 
				SettleMentTypeEnum.PROMISSORY.getValue(), 
				SettleMentTypeEnum.CHECK.getValue(),
				SettleMentTypeEnum.DRAFT.getValue(), 
				SettleMentTypeEnum.BUSINESS.getValue(),
				SettleMentTypeEnum.BANK
				.getValue() })
			.collect(Collectors.toSet());
	/**
	 * Chooses which form opens, so each variant loads its own layout and caption. New bills keep
	 * the form id they were requested with; saved bills load only id and billtype and map the bill
	 * type id to the variant's form id. A bill type outside the four variants leaves the parameter
	 * unchanged, so the generic payment form opens.
	 */
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		BillShowParameter showParameter = (BillShowParameter) e.getSource();
		Object pkId = showParameter.getPkId();
		// A primary key of 0L is treated the same as no key, so both open as a new bill.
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
			// Only id and billtype are read here because this runs before the form exists and only
			// the bill type decides the variant.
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
				e.getFormShowParameter().setFormId("cas_paybill_spanmainpart");
				e.getFormShowParameter()
						.setCaption(ResManager.loadKDString("跨主体调拨", "PaymentBillEdit_28", "fi-cas-formplugin", new Object[0]));
			} else if (billtype != null && BillTypeConstants.PAYBILL_DCEP.equals(billtype.getPkValue())) {
				e.getFormShowParameter().setFormId("cas_paybill_dcep");
				// The extra digital-currency plugin is added only when an existing
				// digital-currency bill is reopened; the new-bill branch above sets form id and
				// caption only.
				e.getFormShowParameter().addCustPlugin("kd.fi.cas.formplugin.pay.PayBillDcepEdit");
				e.getFormShowParameter()
						.setCaption(ResManager.loadKDString("数币存取", "PaymentBillEdit_32", "fi-cas-formplugin", new Object[0]));
			}
		}
	}

	/**
	 * Registers click handling for the label-style controls dispatched in click(), then attaches
	 * all selector filters before any selector can be opened.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(new String[] { "changepayer", "changepayee", "addpayeelb1", "addpayeelb2", "settletnumber",
				"applyname" });
		// The filter listeners read model values when a selector opens, so registering them here
		// still sees values set later.
		initF7();
	}
	

	/**
	 * Attaches before-selection filters to each selector field. Each lambda reads the model at
	 * selection time; the net bank account filter instead receives the payer bank account value as
	 * it stands when listeners are registered.
	 */
	private void initF7() {
		fillPaymentType();
		fillEntryPaymentType();
		fillCurrency();
		fillEntrustorg();
		setSettlementTypeFilter();
		// Passes the net bank account control and the current payer bank account to the shared
		// helper that limits net bank accounts.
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
		 // Limits the entry expense item selector to the expense items configured for the
		 // cas_paybill bill type in er_expenseitembill.
		 BasedataEdit orgCtrl = (BasedataEdit) this.getControl("e_expenseitem");
		 orgCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			 ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter(); 
			 DynamicObject[] objects = BusinessDataServiceHelper.load("er_expenseitembill", "id,expenseitem", new QFilter[]{
					 new QFilter("billtype.bill_number.number", "=", "cas_paybill")
			 });
			 // With no configuration rows the filter is not added and the selector lists every
			 // expense item.
			 if (EmptyUtil.isEmpty(objects)) {
				 return;
			 }
			 // Collects the configured expense item ids; an id listed twice only repeats a value
			 // inside the in condition.
			 List<Object> ids = Arrays.stream(objects).map(o
					 -> o.get("expenseitem.id")).collect(Collectors.toList());
			 QFilter qFilter = new QFilter("id", "in", ids);
			 // Appends to the list's existing filters instead of replacing them, so platform
			 // filters still apply.
			 showParameter.getListFilterParameter().getQFilters().add(qFilter);
		 });
		 
	 }
	/**
	 * Tells the base class which field holds the bank account to check against the settlement
	 * type.
	 */
	@Override
	protected String getControlBankAcctForSettleType() {
		return "payeracctbank";
	}

	/**
	 * Passes orgFuncId "08" to the entrusting-organization selector so the list is built for that
	 * organization function.
	 */
	private void fillEntrustorg() {
		BasedataEdit currencyF7 = (BasedataEdit) getControl("entrustorg");
		currencyF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			showParameter.setCustomParam("orgFuncId", "08");
		});
	}

	/**
	 * The entry-level payment type selector offers enabled types other than biztype 110, the
	 * biztype the header must use when several payment types are allowed.
	 */
	private void fillEntryPaymentType() {
		BasedataEdit entryPaymenttypeF7 = (BasedataEdit) getControl("e_paymenttype");
		entryPaymenttypeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			QFilter qFilter = new QFilter("enable", "=", "1");
			qFilter = qFilter.and(new QFilter("biztype", "!=", "110"));
			// setFilter replaces any earlier filter on the list parameter.
			showParameter.getListFilterParameter().setFilter(qFilter);
		});
	}
	/**
	 * Builds the header payment type filter in layers, each ANDed on top of enable = 1. For
	 * example a saved bill with entrance AP and a part-payment type gets ispartpayment = 1 twice
	 * and biztype != 110, so only enabled part-payment types other than 110 are listed.
	 */
	private void fillPaymentType() {
		BasedataEdit paymenttypeF7 = (BasedataEdit) getControl("paymenttype");
		paymenttypeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			// Source bill type and multi flag are read when the selector opens, so later changes
			// to them are respected.
			String sourceBillType = (String) this.getModel().getValue("sourcebilltype");
			boolean multipaymenttype = (Boolean) this.getModel().getValue("multipaymenttype");
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			QFilter qFilter = new QFilter("enable", "=", "1");
			Object entrance = getModel().getValue("entrance");
			// The first layer applies only to bills that already have a primary key.
			if (!CasHelper.isEmpty(getModel().getDataEntity().getPkValue())) {
				DynamicObject payemntType = (DynamicObject) this.getModel().getValue("paymenttype");
				String sourceType = (String) getModel().getValue("sourcetype");
				// 付款类型为空或入口为其他时，按来源类型与入口过滤拆分支付
				if (payemntType == null || PaymentTypeEnum.OTR.name().equals(entrance)) {
					// With no header type yet or an OTR entrance, a bill sourced from AP needs
					// part-payment types, while entrances other than AP and OTR need
					// non-part-payment types.
					if (PaymentTypeEnum.AP.name().equals(sourceType)) {
						qFilter = qFilter.and(new QFilter("ispartpayment", "=", "1"));
					} else if (!(PaymentTypeEnum.AP.name().equals(entrance) || PaymentTypeEnum.OTR.name().equals(entrance))) {
						qFilter = qFilter.and(new QFilter("ispartpayment", "=", "0"));
					}
				} 
				// 已有付款类型时，沿用其拆分支付属性
				else {
					// A saved digital-currency bill may only pick biztype 219_S types, whatever
					// the current type's part-payment flag.
					if (PaymentTypeEnum.DCEP.name().equals(entrance)) {
						qFilter = qFilter.and(new QFilter("biztype", "=", "219_S"));
					}else {
						// Otherwise the new choice must keep the same part-payment flag as the
						// type already on the bill.
						qFilter = qFilter.and(new QFilter("ispartpayment", "=", payemntType.getBoolean("ispartpayment") ? "1" : "0"));
					}
				}
			}
			// Entrance rules apply to new and saved bills alike: AP needs part payment, DCEP needs
			// 219_S, OTR adds nothing and any other entrance needs non-part-payment types.
			if (entrance != null && !"".equals(entrance)) {
				if (PaymentTypeEnum.AP.name().equals(entrance)) {
					qFilter = qFilter.and(new QFilter("ispartpayment", "=", "1"));
				} else if (PaymentTypeEnum.DCEP.name().equals(entrance)) {
					qFilter = qFilter.and(new QFilter("biztype", "=", "219_S"));
				} else if (!PaymentTypeEnum.OTR.name().equals(entrance)) {
					qFilter = qFilter.and(new QFilter("ispartpayment", "=", "0"));
				}
			}
			// Bills pushed from a purchase order or purchase contract may only pick part-payment
			// types of biztype 202.
			if ("pm_purorderbill".equals(sourceBillType) || "conm_purcontract".equals(sourceBillType)) {
				qFilter = qFilter.and(new QFilter("biztype", "=", "202"))
				.and(new QFilter("ispartpayment", "=", "1"));
				qFilter = qFilter.and(new QFilter("ispartpayment", "=", "1"));
			}
			//付款单多种 表头付款类型必须是多种类型
			if (multipaymenttype) {
				// The multi flag decides between the multi-type biztype 110 and everything else.
				qFilter = qFilter.and(new QFilter("biztype", "=", "110"));
			}else {
				qFilter = qFilter.and(new QFilter("biztype", "!=", "110"));
			}
			// When the bill allows several payment types, all conditions built so far are
			// discarded and the list is filtered by this new filter alone.
			if(multipaymenttype) {
				QFilter multipaymenttypeqFilter = new QFilter("enable", "=", "1");
				multipaymenttypeqFilter.and(new QFilter("biztype","=","110"));
				//付款单多种时，只按多种付款类型过滤
				qFilter = multipaymenttypeqFilter;
			}
			
			
			// setFilter replaces the list's filter with the one built above.
			showParameter.getListFilterParameter().setFilter(qFilter);
		});
	}

	/**
	 * Limits the header currency selector to enabled currencies the payer account can hold, unless
	 * the bill pays in a different currency.
	 */
	private void fillCurrency() {
		BasedataEdit currencyF7 = (BasedataEdit) getControl("currency");
		currencyF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			QFilter qFilter = new QFilter("enable", "=", "1");
			Boolean isDiffCur = (Boolean) this.getValue("isdiffcur");
			// With different-currency payment on, only the enable condition applies.
			if (!isDiffCur) {
				DynamicObject settleType = ((DynamicObject) this.getModel().getValue("settletype"));
				boolean isCash = BaseDataHelper.isSettleTypeCash(settleType);
				// Cash settlement checks the payer cash account's currencies; any other settlement
				// type checks the payer bank account's currencies.
				if (isCash) {
					DynamicObject accountCash = (DynamicObject) this.getModel().getValue("payeracctcash");
					if (accountCash != null) {
						List<Long> currencys = AccountCashHelper
								.getCurrencys(Collections.singletonList((Long) accountCash.getPkValue()));
						// With no cash account selected no currency limit is added.
						qFilter = qFilter.and(new QFilter("id", "in", currencys));
					}
				} else {
					DynamicObject payerAcctBank = (DynamicObject) this.getModel().getValue("payeracctbank");
					// With no bank account selected no currency limit is added.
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
		// Runs the base class defaults first, then this plugin's defaults in a fixed order:
		// channel list, entrance-driven defaults, amount totals, cash account, cross-border flag
		// and finally the entry rows' payment type.
		super.afterCreateNewData(e);
		setDefaultPaymentChannelValue();
		// initImportData sets isFromWebApi before new data is created for an import, so imported
		// bills skip the interactive defaults and keep their imported values.
		if(!"true".equals(getPageCache().get("isFromWebApi"))) {
			createNewModel();
		}
		// 清除业务类型字段
		setValue("businesstype", null);
		// Net bank account starts hidden; setNetBankAcctVisible or isOnlinebankVisibility show it
		// once a channel and account qualify.
		getView().setVisible(false, new String[] { "netbankacct" });
		// Recomputes local, actual and unsettled amounts for any rows already present when the
		// bill is created.
		calculateAmt();
		DynamicObject settleType = this.getDynamicObject("settletype");
		// Only cash settlement gets a default cash account, taken for the payer organization with
		// the payer role.
		if (BaseDataHelper.isSettleTypeCash(settleType)) {
			setValue("payeracctcash", AccountCashHelper.getDefaultAccountcash(getPk("org"), "payer"));
		}
		setCrossPayValue();
		DynamicObject paymenttype = this.getDynamicObject("paymenttype");
		DynamicObjectCollection entrys = this.getModel().getDataEntity().getDynamicObjectCollection("entry");
		// Every existing entry row takes the header payment type, even when that type is null.
		for (DynamicObject entry : entrys) {
			entry.set("e_paymenttype", paymenttype);
		}
	}

	/**
	 * Starts the channel drop-down with the counter channel alone; setPaymentChannelValue widens
	 * the list once a payer bank account is known.
	 */
	private void setDefaultPaymentChannelValue() {
		List<ComboItem> comboItems = new ArrayList<>();
		ComboEdit paymentChannel = (ComboEdit) getControl("paymentchannel");
		ComboItem comboItem = new ComboItem();
		comboItem.setValue(PaymentChannelEnum.COUNTER.getValue());
		comboItem.setCaption(new LocaleString(
				ResManager.loadKDString(PaymentChannelEnum.COUNTER.getName(), "PaymentBillEdit_16", "fi-cas-formplugin", new Object[0])));
		comboItems.add(comboItem);
		paymentChannel.setComboItems(comboItems);
	}

	/**
	 * Adjusts visibility and fills derived values before binding, then marks the model unchanged
	 * so these programmatic fills do not count as user edits when closing.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		DynamicObject paymenttype = (DynamicObject) this.getModel().getValue("paymenttype");
		// The settlement organization column is hidden for payment types that are not part
		// payment.
		if (null != paymenttype && !paymenttype.getBoolean("ispartpayment")) {
			getView().setVisible(false, new String[] {"settleorg"});
		}
		// Fills only blank settlement organizations from the account's opening organization;
		// existing values stay.
		settleOrg(false);
		// Bills pushed from an upstream bill reload the payee bank to bring its location fields
		// along.
		if (isBotpNew()) {
			supplePayeeInfo();
		}
		// Without this reset, the values filled above would make the close check report unsaved
		// changes on a bill the user has not touched.
		getModel().setDataChanged(false);
		String sourcebilltype = (String) getModel().getValue("sourcebilltype");
		String matchflag = (String) getModel().getValue("matchflag");
		// The warning is shown once per bill id on this page; the cache key remembers that it was
		// shown.
		String hadTips = getPageCache().get("had_tip_match_" + getModel().getValue("id"));
		String billstatus = (String) getModel().getValue("billstatus");
		// Warns only for a saved-status bill, not yet warned, whose source type is not excluded
		// and whose match flag marks it as matched with a transaction detail; EXCLUDE_SOURCE_TYPES
		// and HAD_MATCH_FLAGS come from the base class.
		if (BillStatusEnum.SAVE.getValue().equals(billstatus) && !"true".equals(hadTips)
				&& !EXCLUDE_SOURCE_TYPES.contains(sourcebilltype) && HAD_MATCH_FLAGS.contains(matchflag)) {
			getView().showErrorNotification(ResManager.loadKDString("当前单据已匹配交易明细，界面字段锁定不可修改，如需维护单据信息请先取消匹配。", "CAS-E-600051", "fi-cas-formplugin",
					new Object[0]));
			getPageCache().put("had_tip_match_" + getModel().getValue("id"), "true");
		}
	}

	/**
	 * Bills without a source bill type or without a payee bank are left as they are.
	 */
	private void supplePayeeInfo() {
		Object sourcebilltype = this.getModel().getValue("sourcebilltype");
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

	/**
	 * Reloads the bank by its primary key from its own entity type with only the fields needed,
	 * then copies its name, union number, country, province text and city text into the
	 * receiving-side fields.
	 */
	private void fillProvinceAndCity(DynamicObject payeeBank) {
		payeeBank = BusinessDataServiceHelper.loadSingle(payeeBank.getPkValue(),
				payeeBank.getDataEntityType().getName(), "id,name,number,country,provincetxt,citytxt,union_number");
		this.getModel().setValue("payeebank", payeeBank);
		this.getModel().setValue("payeebankname", payeeBank.getString("name"));
		this.getModel().setValue("recbanknumber", payeeBank.getString("union_number"));
		this.getModel().setValue("reccountry", payeeBank.getDynamicObject("country"));
		this.getModel().setValue("recprovince", payeeBank.getString("provincetxt"));
		this.getModel().setValue("reccity", payeeBank.getString("citytxt"));
	}

    /**
     * 新增单据时，根据参数中所带的支付类型，设置入口、付款类型、是否单笔和单据类型.<br/>
     * 币别取付款人的本位币，查找默认结算方式和默认付款银行账号.<br/>
     */
    private void createNewModel() {
        // The usage field starts hidden; ctrBeInfoVisibility shows it for bank-enterprise
        // payments.
        getView().setVisible(false, "usage");
        //======获取付款人
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        // An organization already on the bill wins; otherwise the first organization the user is
        // authorized for in this app becomes the payer.
        if (getModel().getValue("org") != null) {
            orgId = getPk("org");
        } else {
            //有权限的付款组织
            String appId = getView().getFormShowParameter().getAppId();
            // The app id comes from the form's own app when present, otherwise from the cas app;
            // it scopes the permission lookup.
            if (EmptyUtil.isNotEmpty(appId)) {
                appId = AppMetadataCache.getAppInfo(appId).getId();
            } else {
                appId = AppMetadataCache.getAppInfo("cas").getId();
            }
            // Authorization is checked for the cas_paybill entity with a fixed permission item id;
            // only the first authorized organization is used.
            List<Long> authorizedBankOrgId = OrgHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId,
                    "cas_paybill", "47156aff000000ac");
            if (!CollectionUtils.isEmpty(authorizedBankOrgId)) {
                orgId = authorizedBankOrgId.get(0);
                this.setValue("org", orgId);
            } else
                orgId = null;
        }

        // Keeps a business date passed in by the caller and only fills today's date when empty.
        setValueIfAbsent("bizdate", DateUtils.getCurrentDate());
        // 支付类型，是否单笔，业务类型.
        if (customParams != null && customParams.containsKey("paymentType")) {
            // The paymentType custom parameter becomes the entrance and chooses the default
            // payment type and bill type; for example SYN loads the default enabled type with
            // biztype 214 and bill type PAYBILL_SYN.
            String entrance = (String) customParams.get("paymentType");
            setValue("entrance", entrance);
            long billTypeID = 0;
            // AP needs a part-payment type of biztype 201 and maps to the purchase payment bill
            // type.
            if (PaymentTypeEnum.AP.name().equals(entrance)) {
                // 设置付款类型为默认应付，过滤条件为部分付款 并且业务类型为应付
                QFilter qFilter = new QFilter("ispartpayment", "=", "1").and("biztype", "=", "201");
                setPaymentType(qFilter);
                billTypeID = BillTypeConstants.PAYBILL_PUR;
            } else if (PaymentTypeEnum.SYN.name().equals(entrance)) {
                QFilter qFilter = new QFilter("biztype", "=", "214");
                setPaymentType(qFilter);
                billTypeID = BillTypeConstants.PAYBILL_SYN;
            } else if (PaymentTypeEnum.SPAN.name().equals(entrance)) {
                QFilter qFilter = new QFilter("biztype", "=", "217");
                setPaymentType(qFilter);
                billTypeID = BillTypeConstants.PAYBILL_SPAN;
            } else if (PaymentTypeEnum.CASH.name().equals(entrance)) {
                QFilter qFilter = new QFilter("biztype", "=", "215");
                setPaymentType(qFilter);
                billTypeID = BillTypeConstants.PAYBILL_CASH;
            } else if (PaymentTypeEnum.DCEP.name().equals(entrance)) {
                QFilter qFilter = new QFilter("biztype", "=", "219_S");
                setPaymentType(qFilter);
                billTypeID = BillTypeConstants.PAYBILL_DCEP;
            } else {
                // ER and OTR load their own payment type; every entrance not matched above,
                // including ER, OTR and unknown values, gets the PAYBILL_OTR bill type, and an
                // unknown entrance sets no payment type.
                if (PaymentTypeEnum.ER.name().equals(entrance)) {
                    QFilter qFilter = new QFilter("biztype", "=", "211");
                    setPaymentType(qFilter);
                } else if (PaymentTypeEnum.OTR.name().equals(entrance)) {
                    QFilter qFilter = new QFilter("biztype", "=", "999");
                    setPaymentType(qFilter);
                }
                // This is the bill type id used when no earlier entrance matched.
                billTypeID = BillTypeConstants.PAYBILL_OTR;
            }
            setValue("issingle", "1");
            // The bill type is only set when that id exists in bos_billtype, so a missing preset
            // bill type leaves the field alone.
            if (billTypeID != 0 && QueryServiceHelper.exists("bos_billtype", billTypeID))
                setValue("billtype", billTypeID);  // set default billtype
        }

        // Runs after entrance and payment type are set because the payee type options depend on
        // both.
        fillPayeeType(true);    // set default payeetype

        // Without a payer organization the save and submit buttons are disabled and no currency,
        // settlement or account defaults are filled.
        if (CasHelper.isEmpty(orgId)) {
            getView().setEnable(false, "bar_save", "bar_submit", "bar_beforesubmit");
            getView().showErrorNotification(ResManager.loadKDString("请先选择付款人。", "PaymentBillEdit_30", "fi-cas-formplugin", new Object[0]));
        } else {
            // 判断是否启用业务系统
            if (!InitCheckPluginHelper.checkInitForPlugin(this.getView(), this.getDynamicObject("org"),
                    new String[]{"bar_save", "bar_submit", "bar_beforesubmit"})) {
                // When the business system is not initialized for the organization, defaulting
                // stops here; the helper is given the save and submit button keys.
                return;
            }
            // Re-enables the buttons in case an earlier pass disabled them.
            getView().setEnable(true, "bar_save", "bar_submit", "bar_beforesubmit");
            // 币别和汇率表
            DynamicObject baseCurrency = OrgHelper.getBaseCurrency(orgId);
            // Base currency first, then pay, difference-payment and fee currency all default to
            // it, along with the organization's exchange rate table.
            setValue("basecurrency", baseCurrency);
            setPayBillCurrency(baseCurrency);
            setDefaultExratetable(orgId);
            // 默认结算方式
            DynamicObject defaultSettleType = BaseDataHelper.getDefaultSettleType();
            // Default settlement type is applied before the account because the account must suit
            // it.
            setValue("settletype", defaultSettleType);
            if (!BaseDataHelper.isSettleTypeCash(defaultSettleType)) {
                // 默认付款银行账号需与结算方式匹配
                DynamicObject defaultPayAccount = AccountBankHelper.getDefaultPayAccount(orgId);
                // The default payer account is accepted only when it matches the settlement type:
                // a virtual settlement type needs a virtual account, any other type needs a
                // non-virtual account that the settlement type allows.
                if (defaultPayAccount != null && ((BaseDataHelper.isSettleTypeVirtual(defaultSettleType) && VisibleVirtualAcctHelper.checkVirtualAcct(defaultPayAccount)) ||
                        (!BaseDataHelper.isSettleTypeVirtual(defaultSettleType) && !VisibleVirtualAcctHelper.checkVirtualAcct(defaultPayAccount) && AccountBankHelper.inSettleType(defaultPayAccount, defaultSettleType)))) {
                    this.setValue("payeracctbank", defaultPayAccount);
                    baseCurrency = defaultPayAccount.getDynamicObject("defaultcurrency");
                    setPayBillCurrency(baseCurrency);
                    payerAcctBankF7Changed(defaultPayAccount);
                    currencyF7Changed(false);
                } else {
                    getView().setEnable(false, "exchangerate");
                    clearBalanceValue();
                }
            }
            // 付款人编码和统一社会信用代码
            DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
            this.getModel().setValue("payernumber", org.getString("number"));
            this.getModel().setValue("uniformsocialcreditcode", org.getString("uniformsocialcreditcode"));
            // Refreshes the payer card and the opening organization after all payer fields are
            // set.
            setPayerInfo4Lb();
            setOpenOrg();
        }
    }

    /**
     * Keeps pay, difference-payment and fee currency equal when a default currency is applied.
     */
    private void setPayBillCurrency(DynamicObject baseCurrency) {
        this.setValue("currency", baseCurrency);
        this.setValue("dpcurrency", baseCurrency);
        this.setValue("feecurrency", baseCurrency);
    }

    /**
     * Rebuilds the payer card labels from the model. Settlement type decides which account is
     * shown; the other account field is cleared, so switching settlement type also drops the
     * unused account.
     */
    private void setPayerInfo4Lb() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null)
            return;
        this.getModel().setValue("orgv", CasHelper.getLocalValue(org,"name"));

        // 默认图片
        String defaultUrl = "/kingdee/tmc/images/pc/icon/entrance/sky_fkf_80_80.png";
        // The payer picture is always reset to the default image.
        Image orgPic = (Image) this.getControl("orgpic");
        orgPic.setUrl(defaultUrl);

        String v_payerbanknum = "";
        DynamicObject settleType = (DynamicObject) this.getModel().getValue("settletype");
        // Cash settlement shows the cash account number; other settlement types show the bank
        // account number passed through splitString with 4 and a space.
        if (BaseDataHelper.isSettleTypeCash(settleType)) {
            DynamicObject payerAcctCash = (DynamicObject) this.getModel().getValue("payeracctcash");
            if (payerAcctCash != null) {
                v_payerbanknum = payerAcctCash.getString("number");
            }
            this.getModel().setValue("payeracctbank", null);
        } else {
            DynamicObject payerAcctBank = (DynamicObject) this.getModel().getValue("payeracctbank");
            if (payerAcctBank != null) {
                // Bank account numbers are shown grouped by the splitString helper rather than as
                // stored.
                v_payerbanknum = StringUtils.splitString(payerAcctBank.getString("bankaccountnumber"), 4, " ");
            }
            this.getModel().setValue("payeracctcash", null);
        }
        Label lb_pnum = (Label) this.getControl("payerbanknumv");
        lb_pnum.setText(v_payerbanknum);

        DynamicObject payerBank = (DynamicObject) this.getModel().getValue("payerbank");
        String v_payerbankname = "";
        if (payerBank != null) {
            v_payerbankname = CasHelper.getLocalValue(payerBank, "name");
        }
        Label lb_pbank = (Label) this.getControl("payerbanknamev");
        lb_pbank.setText(v_payerbankname);

        // 现金结算时不显示付款银行
        boolean isCash = BaseDataHelper.isSettleTypeCash((DynamicObject) this.getModel().getValue("settletype"));
        // The payer bank name label and caption are hidden for cash settlement because a cash
        // account has no bank.
        this.getView().setVisible(!isCash, "payerbanknamev", "payerbanknamelb");

        // Refreshes the digital-currency images after the labels change.
        DcepConverHelper.initImage(this.getView());
    }

    /**
     * 设置收款人类型下拉，带默认类型
     *
     * @param setDefaultValue 是否带默认值
     */
    private void fillPayeeType(boolean setDefaultValue) {
        boolean multipaymenttype = (boolean) this.getModel().getValue("multipaymenttype");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject paymenttype = (DynamicObject) this.getModel().getValue("paymenttype");
        boolean isSelectallpayertype = false;//设置所有收款人类型
        // The selectallpayeetype system parameter of the payer organization widens the lists for
        // AP and OTR entrances.
        if (EmptyUtil.isNoEmpty(org))
            isSelectallpayertype = SystemParameterHelper.getParameterBoolean(org.getLong("id"), "selectallpayeetype");
        ComboEdit payeetypeCbo = (ComboEdit) this.getView().getControl("payeetype");
        List<ComboItem> comboItem = new ArrayList<>();
        String entrance = (String) this.getModel().getValue("entrance");
        // AP offers supplier, customer and employee, plus company and other when several payment
        // types are allowed or the parameter is on.
        if (PaymentTypeEnum.AP.name().equals(entrance)) {
            comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.SUPPLIER.getName()), AsstActTypeEnum.SUPPLIER.getValue()));
            comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.CUSTOMER.getName()), AsstActTypeEnum.CUSTOMER.getValue()));
            comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.EMPLOYEE.getName()), AsstActTypeEnum.EMPLOYEE.getValue()));
            if (multipaymenttype || isSelectallpayertype) {
                comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.COMPANY.getName()), AsstActTypeEnum.COMPANY.getValue()));
                comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.OTHER.getName()), AsstActTypeEnum.OTHER.getValue()));
            }
        } else if (PaymentTypeEnum.SYN.name().equals(entrance) || PaymentTypeEnum.CASH.name().equals(entrance) || PaymentTypeEnum.DCEP.name().equals(entrance)) {
            // Same-name transfer, cash and digital-currency bills may only pay a company.
            comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.COMPANY.getName()), AsstActTypeEnum.COMPANY.getValue()));
        } else if (PaymentTypeEnum.OTR.name().equals(entrance)) {
            // OTR offers supplier, customer and employee, plus company and other when several
            // payment types are allowed, or a payment type is set that is either not part payment
            // or the parameter is on.
            comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.SUPPLIER.getName()), AsstActTypeEnum.SUPPLIER.getValue()));
            comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.CUSTOMER.getName()), AsstActTypeEnum.CUSTOMER.getValue()));
            comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.EMPLOYEE.getName()), AsstActTypeEnum.EMPLOYEE.getValue()));
            // 多付款类型，或非部分付款，或选择所有收款人类型
            if (multipaymenttype || (EmptyUtil.isNoEmpty(paymenttype) && (!paymenttype.getBoolean("ispartpayment") || isSelectallpayertype))) {
                comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.COMPANY.getName()), AsstActTypeEnum.COMPANY.getValue()));
                comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.OTHER.getName()), AsstActTypeEnum.OTHER.getValue()));
            }
        } else {
            // Any other entrance, including an empty one, offers every payee type.
            for (AsstActTypeEnum asstAct : AsstActTypeEnum.values())
                comboItem.add(new ComboItem(new LocaleString(asstAct.getName()), asstAct.getValue()));
        }
        // The combo items are replaced before the value check below runs.
        payeetypeCbo.setComboItems(comboItem);
        String payeetype = (String) this.getModel().getValue("payeetype");
        boolean conPayeeTypeBool = false;
        // Checks whether the current payee type is still one of the offered items.
        if (CasHelper.isNotEmpty(payeetype)) {
            conPayeeTypeBool = comboItem.stream().anyMatch(b -> payeetype.equals(b.getValue()));
        }
        // With defaulting on, a missing or no longer offered value becomes the first offered item.
        if (setDefaultValue && !conPayeeTypeBool) {
            this.getModel().setValue("payeetype", comboItem.get(0).getValue());
        }
        // Cross-entity transfers always pay a company, whatever was chosen before.
        if (PaymentTypeEnum.SPAN.name().equals(entrance)) {
            this.getModel().setValue("payeetype", AsstActTypeEnum.COMPANY.getValue());
        }
        // Whatever value remains, including one kept because defaulting was off, is cleared if it
        // is not among the offered items.
        Object value = this.getModel().getValue("payeetype");
        boolean ishave = false;
        for (ComboItem combo : comboItem) {
            if (value != null && combo.getValue().equals(value)) {
                ishave = true;
                break;
            }
        }
        if (!ishave)
            this.getModel().setValue("payeetype", null);
    }

    /**
     * Completes imported bills: fills payee details unless the import says otherwise, picks a
     * channel when none was imported, and derives the entrance from the bill type when missing.
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);

        // 填充收款人信息，导入参数isfillpayeeinfo缺省为true
        boolean isFillPayeeInfo = Boolean.TRUE;
        // isfillpayeeinfo is true unless the source row carries the key; the value is cast to
        // boolean.
        if (e != null && e.getSourceData() != null && e.getSourceData().containsKey("isfillpayeeinfo"))
            isFillPayeeInfo = (boolean) e.getSourceData().get("isfillpayeeinfo");

        if (isFillPayeeInfo) {
            // The helper fills the remaining properties on the live data entity, here with false
            // as its second argument.
            PaymentFillPropHelper.fillProp(this.getModel().getDataEntity(), false);
        }

        // A channel is only derived when the import left it empty.
        if (EmptyUtil.isEmpty(this.getModel().getValue("paymentchannel"))) {
            DynamicObject payerAcctBank = (DynamicObject) this.getModel().getValue("payeracctbank");
            // 默认通道
            String defChannel = "";
            // No payer bank account gives counter; an account with a bank interface gives BEI, one
            // with online banking gives online bank, and any other account gives counter.
            if (payerAcctBank == null) {
                defChannel = PaymentChannelEnum.COUNTER.getValue();
            } else {
                if (payerAcctBank.getBoolean("issetbankinterface"))
                    defChannel = PaymentChannelEnum.BEI.getValue();
                else if (payerAcctBank.getBoolean("isopenbank"))
                    defChannel = PaymentChannelEnum.ONLINEBANK.getValue();
                else
                    defChannel = PaymentChannelEnum.COUNTER.getValue();
            }
            this.getModel().setValue("paymentchannel", defChannel);
        }

        // 导入的单据未设置入口时补充入口
        if (this.getModel().getValue("entrance") == null)
            setEntrance();
    }

    @Override
    public void initImportData(InitImportDataEventArgs e){
        super.initImportData(e);
        // Marks the page before new data is created, so afterCreateNewData skips createNewModel
        // for imported bills.
        this.getPageCache().put("isFromWebApi", "true");
    }

    @Override
    public void afterCopyData(EventObject e) {
        // Resets copy-sensitive fields after the base class copy handling; the copy is treated as
        // a new self-made bill.
        super.afterCopyData(e);
        // 初始化付款和所有收款类型下拉
        // 重新设置默认录入类型
        DynamicObject billType = (DynamicObject) this.getValue("billtype");
        // A copy of a purchase payment bill gets the AP entrance back so payee types and filters
        // follow AP rules.
        if (billType != null && BillTypeConstants.PAYBILL_PUR == billType.getLong("id")) {
            this.getModel().setValue("entrance", PaymentTypeEnum.AP.name());
        }
        // Keeps the copied payee type if still offered, otherwise clears it; no default is forced.
        fillPayeeType(false);

        // The copy is marked as created in cash management, not by the original source.
        this.setValue("sourcetype", SourceTypeEnum.CAS);
        // 复制单据时重置分录的未锁定金额和未结算金额
        DynamicObject paymentType = (DynamicObject) this.getValue("paymenttype");
        // For part-payment types each row's unlocked and unsettled amounts go back to its payable
        // amount, because nothing of the copy is locked or settled yet.
        if (paymentType != null && paymentType.getBoolean("ispartpayment")) {
            // Rows are read by index from the model, so the loop covers every copied row.
            int count = this.getModel().getEntryRowCount("entry");
            for (int i = 0; i < count; i++) {
                setValue("e_unlockamt", (BigDecimal) this.getModel().getValue("e_payableamt", i), i);
                setValue("e_unsettledamt", (BigDecimal) this.getModel().getValue("e_payableamt", i), i);
            }
            this.getView().updateView("entry");
        }
        //可用余额
        showBalance();
        // Balances are recalculated for the copied account and currency.
        showRBalance();

        // 网银功能是否显示
        setNetBankAcctVisible();
        DynamicObject accountBank = this.getDynamicObject("payeracctbank");
        // isAdd true re-derives the default channel for the copied account.
        setPaymentChannelValue(accountBank, Boolean.TRUE);

        // 设置跨行类型隐藏
        DynamicObject crossTranTypeRef = (DynamicObject) this.getModel().getValue("crosstrantype");
        // The copied cross-border transfer type's field list decides which transfer fields stay
        // visible.
        if (crossTranTypeRef != null) {
            DynamicObject crossTransType = BusinessDataServiceHelper.loadSingle(crossTranTypeRef.getPkValue(),
                    "bei_crosstrantype");
            DynamicObjectCollection dynamicObjectCollection = crossTransType
                    .getDynamicObjectCollection("entry");
            isCrossTranTypeHide(dynamicObjectCollection);
        }

        //复制时清空电票
        this.getModel().deleteEntryData("cas_draftinfo");
        
      //将申请支付组织清空
        this.getModel().setValue("applyorg", null);
        //如果复制来的结算方式是要匹配的，则重新给自动匹配标识赋值
        DynamicObject settleType = getDynamicObject("settletype");
        // Settlement types that need matching reset the auto-match flag so the copy is matched
        // again on its own.
        if (BaseDataHelper.isSettleTypeMatch(settleType)) {
            setValue("matchflag", AutoMatchFlagEnum.NONEED.getValue());
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        // Refreshes display-only parts after a saved bill is loaded: both balances, net bank
        // visibility, cross-border transfer fields and the letter of credit lock.
        super.afterLoadData(e);
        //可用余额
        showBalance();
        showRBalance();

        // 网银功能是否显示
        setNetBankAcctVisible();

        // 设置跨行类型隐藏
        DynamicObject crossTranTypeRef = (DynamicObject) this.getModel().getValue("crosstrantype");
        // Only a bill with a cross-border transfer type hides the fields that type does not list.
        if (crossTranTypeRef != null) {
            DynamicObject crossTransType = BusinessDataServiceHelper.loadSingle(crossTranTypeRef.getPkValue(),
                    "bei_crosstrantype");
            DynamicObjectCollection dynamicObjectCollection = crossTransType
                    .getDynamicObjectCollection("entry");
            isCrossTranTypeHide(dynamicObjectCollection);
        }

        // Locks settlement type and number when a letter of credit arrival number is already
        // filled.
        setAbleLcArrivalSettletnumber();

    }

    private void ctrRefundInfoVisibility() {
        // The refund save button is always hidden here.
        getView().setVisible(false, "bar_refund_save");
        String billstatus = (String) this.getValue("billstatus");
        // Refund amount and description columns are visible only in refund or re-note status.
        getView().setVisible(
                BillStatusEnum.REFUND.getValue().equals(billstatus)
                        || BillStatusEnum.RENOTE.getValue().equals(billstatus),
                "e_refundamt", "e_refunddes");
        // The refund columns are always read-only in this form, even when visible.
        getView().setEnable(false, "e_refundamt", "e_refunddes");
    }

    private void setNetBankAcctVisible() {
        String paymentchannel = (String) this.getValue("paymentchannel");
        // Visible only when a channel is chosen and the payer bank account has an online net bank
        // according to the helper.
        getView().setVisible(
                null != paymentchannel && CasPluginHelper.isExistOnlineNetBank((DynamicObject) getValue("payeracctbank")), "netbankacct");
    }

	/**
	 * Maps the bill type id to an entrance. Expense and other payment bill types both map to OTR,
	 * and a bill type id not listed leaves the entrance unchanged.
	 */
	private void setEntrance() {
		DynamicObject billType = (DynamicObject) this.getModel().getValue("billtype");
		// No bill type means no entrance can be derived.
		if (billType == null) {
			return;
		}
		Long billTypeId = billType.getLong("id");
		if (BillTypeConstants.PAYBILL_PUR.equals(billTypeId)) {
			this.getModel().setValue("entrance", PaymentTypeEnum.AP.name());
		} else if (BillTypeConstants.PAYBILL_EXP.equals(billTypeId)) {
			// Other payment bill type also maps to OTR.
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

	/**
	 * Adjusts the printed head data only for the cas_paybill data source; other data sources keep
	 * what the base class produced.
	 */
	@Override
	public void customPrintDataObject(CustomPrintDataObjectArgs e) {
		super.customPrintDataObject(e);
		String entityKey = e.getDataSourceName();
		// Other data sources (for example entry sources) are not touched here.
		if ("cas_paybill".equals(entityKey)) {
			List<DynamicObject> dataEntities = new ArrayList<>();
			// The form's data entity itself is passed to printing after the two text replacements
			// below.
			DynamicObject dataEntity = this.getModel().getDataEntity();
			DynamicObject baseCurrency = (DynamicObject) this.getModel().getValue("basecurrency");
			if (baseCurrency != null) {
				dataEntity.set("basecurrency", baseCurrency.getString("name"));
			}
			// The payee type code is replaced by its display name from AsstActTypeEnum when
			// present.
			if (dataEntity.getString("payeetype") != null && dataEntity.getString("payeetype").length() > 0) {
				dataEntity.set("payeetype", AsstActTypeEnum.getName(dataEntity.getString("payeetype")));
			}

			dataEntities.add(dataEntity);
			// Replaces the print data with the single adjusted bill.
			e.setDataEntities(dataEntities);
		}
	}

	/**
	 * Dispatches each field change to its handler. Only the first change set row is read, so the
	 * row index, old value and new value all come from that row.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		ChangeData[] changeData = e.getChangeSet();
		// Changes arriving in one batch for several rows are handled for the first row only.
		Object newValue = changeData[0].getNewValue();
		Object oldValue = changeData[0].getOldValue();
		int iRow = changeData[0].getRowIndex();
		// The comparison is by reference: two null values stop here, but equal amounts held in
		// different objects still go on.
		if (newValue == oldValue) {
			return;
		}
		switch (key) {
		// A new payment type first propagates to rows and bill type, then the payee type list is
		// rebuilt with defaulting.
		case "paymenttype":
			paymentTypeChanged((DynamicObject) newValue);
			fillPayeeType(true);
			break;
		// Business date drives both the exchange rate date and the difference-payment rate date.
		case "bizdate":
			exratedateChanged(newValue);
			break;
		// The difference-payment rate table always mirrors the header rate table, regardless of
		// the difference-currency flag.
		case "exratetable":
			currencyF7Changed(false);
			// isCheckDiff false copies the value unconditionally.
			setRecInfo("dpexratetable", newValue, Boolean.FALSE);
			break;
		case "exratedate":
			currencyF7Changed(false);
			setRecInfo("dpexratedate", newValue, Boolean.FALSE);
			break;
		// Any change of payee type clears the chosen payee and its bank data and shows the
		// add-payee panel.
		case "payeetype":
			payeeTypeChanged((String) newValue, true);
			break;
		// A new payer organization rebuilds payee types, opening organization, both balances, rate
		// table, and clears settlement number and draft.
		case "org":
			fillPayeeType(true);
			setOpenOrg();
			showBalance();
			showRBalance();
			resetExrateTableWhenSwitchOrg(newValue);
			clearSettledNum();
			break;
		// A new payee invalidates the settlement number and draft chosen for the old one.
		case "payee":
			clearSettledNum();
			break;
		// A new payer bank account re-derives bank, currency, channel, settlement type and
		// settlement organization, then net bank visibility.
		case "payeracctbank":
			payerAcctBankF7Changed(newValue);
			isOnlinebankVisibility();
			break;
		case "payeracctcash":
			payerAcctCashChanged((DynamicObject) newValue);
			break;
		// Currency changes recompute balances, mirror into the difference-payment currency only
		// when not paying in a different currency, and show rate fields when a foreign currency is
		// involved.
		case "currency":
			currencyF7Changed(true);
			setRecInfo("dpcurrency", newValue, Boolean.TRUE);
			setExratetableVisibility();
			break;
		// Any rate or quotation change recomputes every row's local amounts and the header totals.
		case "exchangerate":
		case "agreedquotation":
		case "payquotation":
		case "dppayquotation":
			calculateAmt();
			break;
		// A new settlement type reorganizes accounts, shows number or draft fields, clears letter
		// of credit numbers when leaving those types, and clears the fee for bank, business or
		// check settlement or when the settlement type is emptied.
		case "settletype":
			settleTypeChanged(newValue);
			settletNumber((DynamicObject) newValue);
			isClearSettleType((DynamicObject) oldValue, (DynamicObject) newValue);
			// isClearFeeSettleType reads the settlement type from the model, so it sees the new
			// value.
			if (isClearFeeSettleType()){
				this.setValue("fee", null);
			}
			// The letter of credit open button and the entrusting organization lock follow the new
			// settlement type.
			setLCopenBtnShow((DynamicObject) newValue);
			setEnableEntrustOrg((DynamicObject) newValue);
			break;
		// A cleared letter of credit number is remembered for the save operation.
		case "settletnumber":
			settletNumberChg(oldValue, newValue);
		case "billstatus":
			PaymentBillPluginHelper.fillToolBar(this, this.getModel(), this.getView());
			break;
		// Payable and discount amounts are validated against each other before totals are
		// recomputed.
		case "e_payableamt":
			entries_payableAmtChanged((BigDecimal) newValue, oldValue, iRow);
			break;
		case "e_discountamt":
			entries_discountAmtChanged((BigDecimal) newValue, oldValue, iRow);
			break;
		// Choosing an entrusting organization clears the settlement type; clearing it restores the
		// default settlement type.
		case "entrustorg":
			entrustorgChange(newValue);
			break;
		// Channel changes clear the fee for bank-enterprise payments and refresh dependent
		// visibility.
		case "paymentchannel":
			paymentchannelChange();
			break;
		// Refund amounts are validated per row against the actual payment.
		case "e_refundamt":
			refundChange((BigDecimal) newValue,(BigDecimal) oldValue,iRow);
			break;
		// Reads the cross-border transfer type from the model and loads its full record to get the
		// field list.
		case "crosstrantype":
			DynamicObject crossTranTypeObj = (DynamicObject)this.getModel().getValue("crosstrantype");
			if (crossTranTypeObj != null){
				DynamicObject crossTransType = BusinessDataServiceHelper.loadSingle(crossTranTypeObj.getPkValue(),"bei_crosstrantype");
				DynamicObjectCollection dynamicObjectCollection = crossTransType.getDynamicObjectCollection("entry");
				isCrossTranTypeHide(dynamicObjectCollection);
				// Scans the type's field rows for the default settlement method.
				for (DynamicObject dyobj:dynamicObjectCollection){
					String settleMethod = ResManager.loadKDString("清算方式", "PaymentBillEdit_27", "fi-cas-formplugin", new Object[0]);
					// The row is found by comparing its fieldname with the localized text of the
					// settlement-method caption, so the match depends on that resource string;
					// only a non-empty default value is copied.
					if (kd.bos.dataentity.utils.StringUtils.equals(settleMethod,dyobj.getString("fieldname"))
							&& kd.bos.dataentity.utils.StringUtils.isNotEmpty(dyobj.getString("defaultvalue"))){
						this.getModel().setValue("settlementmethod",dyobj.getString("defaultvalue"));
					}
				}
			}
			break;
		// Copies the chosen applicant's name and phone into the applicant fields.
		case "applyid":
			DynamicObject applyDo = (DynamicObject)newValue;
			if (applyDo != null){
				String name = applyDo.getString("name");
				String phone = applyDo.getString("phone");
				// The name is set inside init mode so no change event is raised for applyname; the
				// view is refreshed explicitly below because of that.
				this.getModel().beginInit();
				this.getModel().setValue("applyname",name);
				this.getModel().endInit();
				// The phone is only overwritten when the applicant has one.
				if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(phone)){
					this.getModel().setValue("applyphone",phone);
				}
				// Refreshes the name control because the init-mode assignment does not update it.
				batchUpdateView("applyname");
			}
			break;
		// The payer bank's country can switch cross-border payment on.
		case "payerbank":
			setCrossPayValue();
			break;
		// The receiving balance depends on the payee bank account.
		case "payeeacctbank":
			showRBalance();
			break;
		// Switching the multi-payment-type flag resets or defaults the header type and rebuilds
		// the payee type list.
		case "multipaymenttype":
			dealMultiPayMentType(newValue);
			fillPayeeType(true);
			break;
		// A row's payment type sets that row's settlement organization and fund flow item.
		case "e_paymenttype":
			delaSettOrg(newValue,iRow);
			dealFoundFlowItem(newValue,iRow);
			break;
		// Unticking cross-border payment clears the receiving address.
		case "iscrosspay":
			if (newValue != null && (!(Boolean)newValue)){
				this.setValue("recaddress",null);
				break;
			}
			// Ticking it fills a default address for the payee when one is chosen and no address
			// is present.
			if (newValue != null && ((Boolean)newValue)){
				Long payeeId = (Long)this.getValue("payee");
				if (EmptyUtil.isNoEmpty(payeeId) && EmptyUtil.isEmpty(this.getValue("recaddress"))){
					setDefaultAddress(payeeId);
				}
			}
			break;
		// For transfer-style bills the header actual amount is the single source of the first
		// entry row's amounts.
		case "actpayamt": 
			DynamicObject billtype = getDynamicObject("billtype");
			// Same-name transfer, cash, digital-currency and cross-entity bill types are handled
			// here.
			List<Object> objects = Arrays.asList(BillTypeConstants.PAYBILL_SYN, BillTypeConstants.PAYBILL_CASH,
					BillTypeConstants.PAYBILL_DCEP, BillTypeConstants.PAYBILL_SPAN);
			if (billtype != null && objects.contains(billtype.getPkValue())) {
				DynamicObjectCollection entries = this.getModel().getEntryEntity("entry");
				if (EmptyUtil.isNoEmpty(entries) && entries.size() > 0) {
					// Converts with the header rate and quotation at base currency precision.
					BigDecimal localPayAmt = calcLocalAmt((BigDecimal) newValue);
					
					// Actual and local amounts are written in init mode so their own change events
					// do not run.
					this.getModel().beginInit();
					this.getModel().setValue("e_actamt", newValue, 0);
					this.getModel().setValue("e_payablelocamt", localPayAmt, 0);
					this.getModel().setValue("e_localamt", localPayAmt, 0);
					this.getModel().setValue("localamt", localPayAmt);
					this.getModel().endInit();
					
					// The payable amount is set outside init mode, so the payable change handler
					// validates it against the discount and recomputes totals.
					this.getModel().setValue("e_payableamt", newValue, 0);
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

	/**
	 * Converts an amount to base currency with the header exchange rate and pay quotation, rounded
	 * to the base currency's amtprecision.
	 */
	private BigDecimal calcLocalAmt(BigDecimal actPayAmt) {
		DynamicObject basecurrency = this.getDynamicObject("basecurrency");
		BigDecimal exchangeRate = (BigDecimal)this.getModel().getValue("exchangerate");
		String quotation = this.getString("payquotation");

		// Without a base currency the rounding falls back to 10 decimal places.
		int round = 10;
		if (basecurrency != null) {
			round = basecurrency.getInt("amtprecision");
		}
		// QuotationHelper decides how the quotation text applies the rate.
		return QuotationHelper.callToCurrency(actPayAmt, exchangeRate, quotation, round);
	}

	/**
	 * Keeps a row's fund flow item in step with its payment type: a cleared type clears the item,
	 * a type without an item leaves the row's item as it is.
	 */
	private void dealFoundFlowItem(Object newValue, int iRow) {
		DynamicObject e_paymenttype = (DynamicObject)newValue;
		if (EmptyUtil.isEmpty(e_paymenttype)){
			this.setValue("e_fundflowitem",null,iRow);
		}else {
			DynamicObject fundflowitem = e_paymenttype.getDynamicObject("fundflowitem");
			if (EmptyUtil.isNoEmpty(fundflowitem)){
				this.setValue("e_fundflowitem",fundflowitem.getPkValue(),iRow);
			}
		}
	}

	/**
	 * Fills a row's settlement organization from the opening organization when the row's new
	 * payment type is part payment and the row has none yet; a cleared type clears it.
	 */
	private void delaSettOrg(Object newValue,int iRow) {
		// Source bills that lock the settlement organization keep whatever the row already has.
		if (isLockSettleOrg()){
			return;
		}
		DynamicObject e_paymenttype = (DynamicObject)newValue;
		// With no payment type the row's settlement organization is cleared.
		if (EmptyUtil.isEmpty(e_paymenttype)){
			this.setValue("settleorg",null,iRow);
		}else {
			Object openOrg = this.getModel().getValue("openorg");
			if (openOrg != null){
				DynamicObject accountOrg = (DynamicObject)openOrg;
				// Existing settlement organizations are never overwritten here.
				if (e_paymenttype.getBoolean("ispartpayment") && CasHelper.isEmpty(this.getModel().getValue("settleorg", iRow))) {
					this.setValue("settleorg", accountOrg.getPkValue(), iRow);
				}
			}
		}
	}

	/**
	 * Reacts to the multi-payment-type flag. Switching it off clears the header type, asking first
	 * when any row has its own type; switching it on loads the default enabled biztype 110 type
	 * for the header.
	 */
	private void dealMultiPayMentType(Object newValue) {
		boolean multipaymenttype = (boolean)newValue;
		boolean ishave = false;
		// Switching off with no rows clears the header type directly.
		if(multipaymenttype == false){
			int count = this.getModel().getEntryRowCount("entry");
			// No rows means nothing to confirm.
			if (count == 0){
				this.getModel().setValue("paymenttype",null);
				return;
			}
			// Stops at the first row that has a payment type.
			for (int i = 0; i < count; i++) {
				DynamicObject e_paymenttype = (DynamicObject)this.getModel().getValue("e_paymenttype", i);
				if (EmptyUtil.isNoEmpty(e_paymenttype)){
					ishave = true;
					break;
				}
			}
			// Rows with types need confirmation; confirmCallBack clears them on OK or ticks the
			// flag again on Cancel.
			if (ishave){
				this.getView().showConfirm(ResManager.loadKDString("关闭多付款类型将自动清空付款明细付款类型，请确认是否继续？", "PaymentBillEdit_31", "fi-cas-formplugin", new Object[0]),
						MessageBoxOptions.OKCancel, new ConfirmCallBackListener("clearPaymentTypeConfirm", this));
			}else {
				this.getModel().setValue("paymenttype",null);
			}
		}else {
			// Switching on looks for the default enabled payment type of biztype 110.
			QFilter qFilter = new QFilter("biztype", "=", "110");
			// (char)49 is the character '1', used as the default flag value here.
			qFilter.and("default", "=", (char)49);
			qFilter.and("enable", "=", "1");
			DynamicObject[] payMentBillTypes = BusinessDataServiceHelper.load(
					"cas_paymentbilltype",
					"id,name,number,ispartpayment,biztype",
					qFilter.toArray()
			);
			// No such type leaves the header type empty; otherwise the first loaded one is used.
			if (EmptyUtil.isEmpty(payMentBillTypes)){
				this.getModel().setValue("paymenttype",null);
			}else {
				this.getModel().setValue("paymenttype", payMentBillTypes[0]);
			}
		}
	}

	/**
	 * Hides every enabled cross-border transfer field whose id is not among the ids of the given
	 * type's field rows, using the field's number as the control key.
	 */
	private void isCrossTranTypeHide(DynamicObjectCollection dyobj){
		QFilter qFilter = new QFilter("enable", "=", '1');
		DynamicObject[] crossTransType = BusinessDataServiceHelper.load("bei_crosstranfield",
				"id,number",new QFilter[] {qFilter});
		// Collects the ids of the type's field rows for the membership test.
		Set<Long> number =(Set)dyobj.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
		// This method only hides controls; it does not show any.
		Arrays.stream(crossTransType).forEach(e->{
			if (!number.contains(e.getLong("id"))){
				this.getView().setVisible(Boolean.FALSE,new String[]{e.getString("number")});
			}
		});
	}

	/**
	 * Clears the settlement number when the settlement type leaves a letter of credit category.
	 * Leaving the credit (arrival) type also resets the source to cash management and deletes the
	 * link rows and every entry row, because those rows were drawn from the arrival; leaving the
	 * letter of credit open type only clears the number and remembers it.
	 */
	private void isClearSettleType(DynamicObject oldValue, DynamicObject newValue) {
		String settletnumber = (String) this.getModel().getValue("settletnumber");
		// Reads the number before clearing it so the open-type branch can store it.
		if (settleTypeChg(settletnumber, SettleMentTypeEnum.CREDIT.getValue(), oldValue, newValue)) {
			this.getPageCache().put("isClearCreditSettletNumber", "true");
			this.getModel().setValue("settletnumber", null);
			this.getModel().setValue("sourcebilltype", null);
			this.getModel().setValue("sourcebillid", null);
			this.getModel().setValue("sourcetype", "CAS");
			// The page cache flags set here are passed to save and submit as operation variables
			// in beforeDoOperation.
			this.getModel().deleteEntryData("billhead_lk");
			this.getModel().deleteEntryData("entry");
		}
		// The cleared number is kept under srcLcNoHaveValueClear for the save operation.
		if (settleTypeChg(settletnumber, SettleMentTypeEnum.CREDITOPEN.getValue(), oldValue, newValue)) {
			this.getPageCache().put("srcLcNoHaveValueClear", settletnumber);
			this.getModel().setValue("settletnumber", null);
		}
	}

	/**
	 * 结算号有值，且结算方式从指定结算类型切换为其他类型（或清空）时返回true
	 */
	private boolean settleTypeChg(String needClearValue, String pageOldValue, DynamicObject oldValue,
			DynamicObject newValue) {
		// True only for a non-empty number and an old type of the given category, when the new
		// type is null or of another category; for example number LC001, old category CREDIT and
		// new category CHECK gives true, while old and new both CREDIT gives false.
		return EmptyUtil.isNoEmpty(needClearValue) && Objects.nonNull(oldValue)
				&& pageOldValue.equals(oldValue.getString("settlementtype")) && (Objects.nonNull(newValue)
				&& !pageOldValue.equals(newValue.getString("settlementtype")) || Objects.isNull(newValue));
	}

	/**
	 * Shows either the free-text settlement number or the draft picker, depending on the
	 * settlement category and the draft parameters of the payer organization in the cdm app. It
	 * then locks settlement type and number for letter of credit settlements drawn from a payment
	 * application.
	 */
	private void settletNumber(DynamicObject newValue) {
		// No settlement type leaves visibility as it is.
		if (Objects.isNull(newValue)) {
			return;
		}
		Object settlementType = newValue.get("settlementtype");
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		// Without a payer organization the parameters cannot be read and visibility is not
		// changed.
		if (Objects.nonNull(org)) {
			// 根据票据系统参数决定显示结算号还是票据
			String appId = AppMetadataCache.getAppInfo("cdm").getId();
			// Categories other than the draft-type ones keep visible false, so the number field is
			// shown and the draft picker is hidden.
			boolean visible = false;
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
			// The number field and the draft picker are always shown opposite to each other.
			this.getView().setVisible(!visible, new String[]{"settletnumber"});
			this.getView().setVisible(visible, new String[]{"draftbill"});
		}
		// The lock below needs a non-blank number; whitespace alone does not count.
		String settlenumber = this.getString("settletnumber");
		// A credit or letter of credit open settlement with a number from a payment application
		// becomes read-only so it stays consistent with that application.
		if ((PayBillHepler.isCreditSettlement(newValue)
				|| PayBillHepler.isLCSettlement(newValue, SettleMentTypeEnum.CREDITOPEN)) && settlenumber != null
				&& settlenumber.trim().length() > 0 && "cas_payapplybill".equals(this.getString("sourcebilltype"))) {
			this.getView().setEnable(Boolean.valueOf(false), new String[]{"settletype", "settletnumber"});
		}
	}

	/**
	 * Validates a row's refund amount and restores the old value when it is rejected. Zero is
	 * accepted; a negative amount or one above the row's actual amount is rejected, for example
	 * actual 500 and refund 600 restores the old refund.
	 */
	private void refundChange(BigDecimal newValue, BigDecimal oldValue, int iRow) {
		IBillModel model = (IBillModel) this.getModel();
		BigDecimal e_actamt = (BigDecimal) model.getValue("e_actamt", iRow);
		// A zero refund skips both checks.
		if (BigDecimal.ZERO.compareTo(newValue) != 0) {
			// compareTo greater than zero here means the new value is below zero.
			if (BigDecimal.ZERO.compareTo(newValue) > 0) {
				model.setValue("e_refundamt", oldValue, iRow);
				this.getView().showTipNotification(ResManager.loadKDString("退款金额不能为0或者小于0。",
						"PaymentBillEdit_21", "fi-cas-formplugin", new Object[0]));
			} else if (e_actamt.compareTo(newValue) < 0) {
				// Restoring the old value raises this handler again with the old value, which
				// passes the checks.
				model.setValue("e_refundamt", oldValue, iRow);
				this.getView().showTipNotification(ResManager.loadKDString("退款金额不得超过付款金额。",
						"PaymentBillEdit_20", "fi-cas-formplugin", new Object[0]));
			}
		}
	}

	private void paymentchannelChange() {
		// Bank-enterprise payments on an interface-enabled account drop the fee.
		if (isBeiBePay()) {
			this.setValue("fee", null);
		}
		isOnlinebankVisibility();
		ctrBeInfoVisibility();
		changePayeeValue();
	}

	/**
	 * An entrusting organization and a settlement type exclude each other: choosing one clears the
	 * settlement type, clearing it restores the default.
	 */
	private void entrustorgChange(Object newValue) {
		if (null != newValue) {
			this.getModel().setValue("settletype", null);
			return;
		}
		DynamicObject defaultSettleType = BaseDataHelper.getDefaultSettleType();
		this.setValue("settletype", defaultSettleType);
	}

    /**
     * The letter of credit open button is shown only for the letter of credit open category.
     */
    private void setLCopenBtnShow(DynamicObject newValue) {
        boolean lcOpenSettleType= newValue!=null&& SettleMentTypeEnum.CREDITOPEN.getValue().equals(newValue.getString("settlementtype"));
        this.getView().setVisible(lcOpenSettleType, "lcopen");
    }

    /**
     * Remembers a cleared letter of credit number in the page cache when it belongs to an existing letter of credit.
     */
    private void settletNumberChg(Object oldValue, Object newValue) {
        // Reads the current settlement type because only letter of credit open settlements keep a
        // reference to the cleared number.
        DynamicObject value=(DynamicObject)this.getModel().getValue("settletype");
        // Acts only when the number goes from non-blank to blank.
        if(PayBillHepler.isLCSettlement(value,SettleMentTypeEnum.CREDITOPEN)&& kd.bos.dataentity.utils.StringUtils.isNotBlank(oldValue)&& kd.bos.dataentity.utils.StringUtils.isBlank(newValue)) {
            String oldSettletNumber = (String) oldValue;
            // The number is remembered only if a letter of credit with that bill number exists.
            DynamicObject letterCredit = QueryServiceHelper.queryOne("lc_lettercredit", "id", new QFilter[]{new QFilter("billno", "=", oldSettletNumber)});
            if (letterCredit != null) {
                this.getPageCache().put("srcLcNoHaveValueClear", oldSettletNumber);
            }
        }
    }

    /**
     * Applies a new header payment type. Under the OTR entrance a non-part-payment type forces the
     * other-payment bill type; when the bill type had to change, the payment type is set again
     * silently and the payee bank labels are emptied. Then the settlement organization column,
     * settlement organizations, fund flow items and the rows' payment types follow the new type.
     */
    private void paymentTypeChanged(DynamicObject paymentType) {
        String entrance = (String) this.getModel().getValue("entrance");
        // Bill type switching applies only to the OTR entrance and a non-null type.
        if (paymentType != null && PaymentTypeEnum.OTR.name().equals(entrance)) {
            boolean isAp = paymentType.getBoolean("ispartpayment");
            Long billTypeID = getPk("billtype");
            boolean isChange = false;
            if (isAp) {
                if (!BillTypeConstants.PAYBILL_EXP.equals(billTypeID)) {
                }
            } else {
                // A non-part-payment type needs the other-payment bill type.
                if (!BillTypeConstants.PAYBILL_OTR.equals(billTypeID)) {
                    this.setValue("billtype", BusinessDataServiceHelper.loadSingleFromCache(BillTypeConstants.PAYBILL_OTR, "bos_billtype"));
                    isChange = true;
                }
            }
            // After a bill type switch the payment type is written again in init mode and the view
            // is refreshed, so the chosen type is shown with the new bill type.
            if (isChange) {
                this.getModel().beginInit();
                this.setValue("paymenttype", paymentType);
                this.getModel().endInit();
                this.batchUpdateView("paymenttype");
                // The payee bank labels are emptied after a bill type switch.
                Label payeebank = (Label) this.getControl("payeebanknumv");
                payeebank.setText("");
                Label recaccbank = (Label) this.getControl("recaccbanknamev");
                recaccbank.setText("");
                Label payeebankname = (Label) this.getControl("payeebanknamev");
                payeebankname.setText("");
                Label recbanknumber = (Label) this.getControl("recbanknumberv");
                recbanknumber.setText("");
            }
        }
        // The multi flag decides whether the header type reaches the rows.
        boolean multipaymenttype = this.getModel().getDataEntity().getBoolean("multipaymenttype");
        if (paymentType != null) {
            boolean isAp = paymentType.getBoolean("ispartpayment");
            // With a single type the settlement organization column is shown only for part-payment
            // types.
            if (!multipaymenttype) {
                this.getView().setVisible(isAp, "settleorg");
            } else {
                this.getView().setVisible(true, "settleorg");
            }
            // Fills blank settlement organizations and overwrites fund flow items from the rows'
            // types.
            settleOrg(false);
            fillFundflowItem(true);
        }
        // With a single payment type every entry row takes the header's payment type
        if (!multipaymenttype) {
            // Every row's type is set, raising the row handlers for settlement organization and
            // fund flow item.
            for (int i = 0; i < this.getModel().getEntryRowCount("entry"); i++) {
                this.setValue("e_paymenttype", paymentType, i);
            }
        }
    }

    /**
     * Reorganizes payer accounts, match flag, schedule flag, payer labels, channel and payee card
     * after a settlement type change.
     */
    private void settleTypeChanged(Object newValue) {
        ctrBeInfoVisibility();
        DynamicObject settleType = (DynamicObject) newValue;
        // Cash settlement clears bank account and payer bank, defaults a cash account when none is
        // set, and switches off different-currency payment.
        if (BaseDataHelper.isSettleTypeCash(settleType)) {
            this.setValue("payeracctbank", null);
            this.setValue("payerbank", null);
            DynamicObject accountCash = this.getDynamicObject("payeracctcash");
            if (accountCash == null) {
                this.setValue("payeracctcash", AccountCashHelper.getDefaultAccountcash(this.getPk("org"), "payer"));
            }
            // Different-currency payment is not allowed for cash, so the flag is turned off and
            // hidden.
            this.setValue("isdiffcur", "0");
            getView().setVisible(false, "isdiffcur");
        } else {
            this.setValue("payeracctcash", null);
            getView().setVisible(true, "isdiffcur");
        }
        // A bill already matched to a transaction keeps its match flag.
        String matchFlag = (String) this.getModel().getValue("matchflag");
        // Otherwise settlement types that need matching get the no-need-yet flag and others get
        // none.
        if (!HAD_MATCH_FLAGS.contains(matchFlag)) {
            if (BaseDataHelper.isSettleTypeMatch(settleType)) {
                this.setValue("matchflag", AutoMatchFlagEnum.NONEED.getValue());
            } else {
                this.setValue("matchflag", AutoMatchFlagEnum.NONE.getValue());
            }
        }
        // Letter of credit open settlements never wait for scheduling.
        if(PayBillHepler.isLCSettlement(settleType,SettleMentTypeEnum.CREDITOPEN)) {
            this.setValue("iswaitsche", Boolean.valueOf(false));
        }
        // Labels, channel defaults and payee card are refreshed after the account changes above.
        setPayerInfo4Lb();

        // isAdd true re-derives the default channel for the new settlement type.
        DynamicObject payerAcctBank = this.getDynamicObject("payeracctbank");
        setPaymentChannelValue(payerAcctBank, true);
        changePayeeValue();
    }


    /**
     * Draft settlements show the draft picker instead of the number, and usage is shown only for
     * bank-enterprise payments.
     */
    private void ctrBeInfoVisibility() {
        boolean isBePay = isBePay();
        // isDraft is evaluated for each of the two controls so they stay opposite.
        getView().setVisible(!isDraft(), "settletnumber");
        getView().setVisible(isDraft(), "draftbill");
        getView().setVisible(isBePay, "usage");
    }

    /**
     * Whether the current settlement type is settled with a draft bill (bank, business, check or promissory).
     */
    private boolean isDraft() {
        // No settlement type counts as not a draft settlement.
        DynamicObject settleType = (DynamicObject) this.getModel().getValue("settletype");
        if (settleType != null) {
            String settlementType = settleType.getString("settlementtype");
            return Objects.equals(settlementType, SettleMentTypeEnum.BANK.getValue()) ||
                    Objects.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue()) ||
                    Objects.equals(settlementType, SettleMentTypeEnum.CHECK.getValue()) ||
                    Objects.equals(settlementType, SettleMentTypeEnum.PROMISSORY.getValue());
        } else {
            return false;
        }
    }

    /**
     * Clearing the business date leaves both rate dates unchanged.
     */
    private void exratedateChanged(Object newValue) {
        if (newValue == null) {
            return;
        }
        this.setValue("exratedate", newValue);
        this.setValue("dpexratedate", newValue);
    }

    /**
     * reBalance is true only when the currency itself changed; rate table or rate date changes
     * only re-check whether the rate is editable.
     */
    private void currencyF7Changed(boolean reBalance) {
        if (reBalance) {
            showBalance();
            showRBalance();
        }
        setExchangerateEditable();
    }


    /**
     * Rejects a payable amount whose absolute value is below the row's discount, restoring the old
     * value. For example discount 120 against a new payable of -100 compares 120 with 100 and is
     * rejected; equal absolute values are accepted.
     */
    private void entries_payableAmtChanged(BigDecimal payableAmt, Object oldValue, int iRow) {
        IBillModel model = (IBillModel) this.getModel();
        BigDecimal discountAmt = (BigDecimal) model.getValue("e_discountamt", iRow);
        // A row without a discount is treated as zero discount.
        discountAmt = discountAmt != null ? discountAmt : BigDecimal.ZERO;
        // Absolute values allow negative rows such as reversals to be checked the same way.
        if (discountAmt.abs().compareTo(payableAmt.abs()) > 0) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("\u73b0\u91d1\u6298\u6263\u7edd\u5bf9\u503c\u4e0d\u5f97\u8d85\u8fc7\u5e94\u4ed8\u91d1\u989d\u7edd\u5bf9\u503c\u3002", "PaymentBillEdit_2", "fi-cas-formplugin")));
            // Restoring the old value raises this handler again with the old value, and nothing is
            // recomputed for the rejected value.
            this.setValue("e_payableamt", oldValue, iRow);
            return;
        }
        calculateAmt();
    }

    /**
     * Mirror of the payable check for a changed discount, restoring the old discount when it
     * exceeds the payable in absolute value.
     */
    private void entries_discountAmtChanged(BigDecimal discountAmt, Object oldValue, int iRow) {
        IBillModel model = (IBillModel) this.getModel();
        BigDecimal payableAmt = (BigDecimal) model.getValue("e_payableamt", iRow);
        payableAmt = payableAmt != null ? payableAmt : BigDecimal.ZERO;
        // A missing payable amount counts as zero, so any non-zero discount is rejected.
        if (discountAmt.abs().compareTo(payableAmt.abs()) > 0) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("\u73b0\u91d1\u6298\u6263\u7edd\u5bf9\u503c\u4e0d\u5f97\u8d85\u8fc7\u5e94\u4ed8\u91d1\u989d\u7edd\u5bf9\u503c\u3002", "PaymentBillEdit_2", "fi-cas-formplugin")));
            this.setValue("e_discountamt", oldValue, iRow);
            return;
        }
        calculateAmt();
    }


    /**
     * Recomputes every row and the header totals from payable and discount amounts. Each row's
     * local amounts are converted with the header rate, quotation and base precision; actual
     * equals payable minus discount; unsettled and unlocked amounts are payable minus settled and
     * locked. The header local amount is converted from the summed actual amount, and the last row
     * absorbs the rounding difference.
     */
    private void calculateAmt() {
        DynamicObject basecurrency = getDynamicObject("basecurrency");
        BigDecimal exchangeRate = (BigDecimal) this.getModel().getValue("exchangerate");
        String quotation = getString("payquotation");
        // Rounding defaults to 10 decimals when no base currency is set.
        int round = 10;
        if (basecurrency != null) {
            round = basecurrency.getInt("amtprecision");
        }
        // The count is taken once; rows are read from the model by index.
        int count = this.getModel().getEntryRowCount("entry");
        BigDecimal sumAmt = BigDecimal.ZERO;
        BigDecimal sumLocalAmt = BigDecimal.ZERO;
        // Each row is converted on its own with the same rate and quotation.
        for (int i = 0; i < count; i++) {
            DynamicObject rowInfo = this.getModel().getEntryRowEntity("entry", i);
            BigDecimal payAmount = rowInfo.getBigDecimal("e_payableamt");
            // A row without a payable amount gets no payable local amount and no unsettled or
            // unlocked values.
            if (payAmount != null) {
                this.setValue("e_payablelocamt", QuotationHelper.callToCurrency(payAmount, exchangeRate, quotation, round), i);
            }
            BigDecimal discountAmt = rowInfo.getBigDecimal("e_discountamt");
            if (discountAmt != null) {
                this.setValue("e_discountlocamt", QuotationHelper.callToCurrency(discountAmt, exchangeRate, quotation, round), i);
            }
            // Actual amount of the row is the payable amount less the discount
            if (payAmount != null && discountAmt != null) {
                // Only rows with both payable and discount contribute to the header total; a row
                // missing either keeps its previous actual and local amounts.
                BigDecimal actAmt = payAmount.subtract(discountAmt);
                sumAmt = sumAmt.add(actAmt);
                BigDecimal actLocalAmt = BigDecimal.ZERO;
                actLocalAmt = QuotationHelper.callToCurrency(actAmt, exchangeRate, quotation, round);
                this.setValue("e_actamt", actAmt, i);
                this.setValue("e_localamt", actLocalAmt, i);
            }

            // Unsettled and unlocked amounts restart from the payable amount on every
            // recomputation.
            if( payAmount != null){
                // Settled amount is subtracted as stored on the row, and the unsettled local
                // amount is converted from the difference.
                this.setValue("e_unsettledamt",payAmount.subtract(rowInfo.getBigDecimal("e_settledamt")),i);
                this.setValue("e_unsettledlocalamt",QuotationHelper.callToCurrency(payAmount.subtract(rowInfo.getBigDecimal("e_settledamt")), exchangeRate, quotation, round),i);
                // Unlocked amount is payable minus the row's locked amount.
                this.setValue("e_unlockamt",payAmount.subtract(rowInfo.getBigDecimal("e_lockAmt")),i);
            }
        }

        // Header actual amount is the plain sum of the row actual amounts.
        this.setValue("actpayamt", sumAmt);
        // Converting the sum once keeps the header local amount free of summed per-row rounding.
        sumLocalAmt = QuotationHelper.callToCurrency(sumAmt, exchangeRate, quotation, round);
        this.setValue("localamt", sumLocalAmt);

        // The last row takes the rounding difference so the rows' local amounts add up to the total
        if (count > 1) {
            // Sums the local amounts of every row except the last.
            BigDecimal sumTopCountDiff2 = this.getModel().
                    getEntryEntity("entry").stream().limit(count - 1).map(e -> e.getBigDecimal("e_localamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
            // The last row receives total minus the others; for example a total of 100.00 with two
            // earlier rows of 33.33 gives the last row 33.34.
            this.setValue("e_localamt", sumLocalAmt.subtract(sumTopCountDiff2), count - 1);
        }
        // Difference-payment amounts depend on the totals just set, so they are computed last.
        calculateDpAmt();
    }

    /**
     * Derives the difference-payment amount, its local amount and the exchange gain or loss from
     * the header actual amount. The actual amount is first rounded to the pay currency's
     * precision, converted with the agreed rate to the difference-payment currency, then converted
     * to base currency with the difference-payment rate.
     */
    private void calculateDpAmt() {
        DynamicObject dpcurrency = getDynamicObject("dpcurrency");
        DynamicObject basecurrency = getDynamicObject("basecurrency");
        DynamicObject currency = getDynamicObject("currency");

        String dppayquotation = getString("dppayquotation");
        String agreedquotation = getString("agreedquotation");
        // Base currency precision, with 10 decimals when no base currency is set.
        int round = 10;
        if (basecurrency != null) {
            round = basecurrency.getInt("amtprecision");
        }
        int dppayround = 10;
        if (dpcurrency != null) {
            dppayround = dpcurrency.getInt("amtprecision");
        }
        // Difference-payment currency precision, with 10 decimals when no such currency is set.
        BigDecimal actPayAmt = getBigDecimal("actpayamt");
        if(currency != null){
            // Rounding mode 4 is BigDecimal.ROUND_HALF_UP, so 10.005 at two decimals becomes
            // 10.01.
            actPayAmt = actPayAmt.setScale(currency.getInt("amtprecision"), 4);
        }
        BigDecimal localAmt = getBigDecimal("localamt");

        // The agreed rate must be non-zero for any conversion.
        BigDecimal agreedRate = getBigDecimal("agreedrate");
        // Nothing to convert without an agreed rate
        if (agreedRate.compareTo(new BigDecimal(0)) == 0) {
            return;
        }
        BigDecimal dpAmt = BigDecimal.ZERO;
        // The agreed quotation decides how the agreed rate applies.
        dpAmt = QuotationHelper.callToCurrency(actPayAmt, agreedRate, agreedquotation, dppayround);

        BigDecimal dpExchangeRate = getBigDecimal("dpexchangerate");
        BigDecimal dpLocalAmt = BigDecimal.ZERO;
        // The result is rounded to base currency precision.
        dpLocalAmt = QuotationHelper.callToCurrency(dpAmt, dpExchangeRate, dppayquotation, round);
        // Written in init mode so these derived fields raise no change events; the controls are
        // refreshed explicitly afterwards.
        this.getModel().beginInit();
        this.setValue("dpamt", dpAmt);
        this.setValue("dplocalamt", dpLocalAmt);
        // Loss is header local amount minus the difference-payment local amount; for example
        // 7000.00 against 6990.00 gives 10.00.
        this.setValue("lossamt", localAmt.subtract(dpLocalAmt));
        this.getModel().endInit();
        // Needed because init mode does not refresh the controls.
        this.batchUpdateView("dpamt", "dplocalamt", "lossamt");
    }

    private void payeeTypeChanged(String payeeType, boolean isChanged) {

        // A changed payee type switches back to the add-payee panel and drops all payee data
        // chosen before.
        if (isChanged) {
            getView().setVisible(true, "flex_addpayee");
            getView().setVisible(false, "flex_payeeinfo");
            clearPayeeValue();
        }
    }

    /**
     * Clears payee identity, bank, receiving bank and address fields; each assignment is an
     * ordinary model change and raises its own change handling.
     */
    private void clearPayeeValue() {
        Object value = null;
        this.setValue("payeeformid", value);
        this.setValue("payee", value);
        this.setValue("payeename", value);
        this.setValue("payeeaccformid", value);
        this.setValue("payeeacctbank", value);
        this.setValue("payeebanknum", value);

        this.setValue("payeebank", value);
        this.setValue("payeebankname", value);
        this.setValue("recaccbankname", value);
        this.setValue("recbanknumber", value);
        this.setValue("payeenumber", null);
        this.setValue("supplierBankId", null);
        this.setValue("recaddress", null);
    }

    /**
     * Applies a new payer bank account: bank, fee account, currency, opening organization,
     * channel, settlement type and settlement organizations all follow it.
     */
    private void payerAcctBankF7Changed(Object newValue) {
        DynamicObject payerAcctBank = (DynamicObject) newValue;
        // Number or draft visibility and usage depend on the account, so they are refreshed first.
        ctrBeInfoVisibility();
        showBalance();
        // The fee account follows the payer account unless the payee bears the fee.
        if (!FeePayerEnum.REC.getValue().equals(getString("feepayer"))) {
            this.setValue("feeactbank", payerAcctBank);
        }

        // A cleared account also clears the bank and reduces the channel list to counter.
        if (payerAcctBank == null) {
            this.setValue("payerbank", null);
            setPaymentChannelValue(null, true);
            setCurrencyEditable();
        } else {
            // Payer bank is taken from the account's bank.
            this.setValue("payerbank", payerAcctBank.getDynamicObject("bank"));
            // With different-currency payment, the currency checked against the account is the
            // difference-payment currency, otherwise the pay currency.
            Boolean isDiffCur = (Boolean) this.getValue("isdiffcur");
            DynamicObject payCurrency = null;
            if (isDiffCur) {
                payCurrency = this.getDynamicObject("dpcurrency");
            } else {
                payCurrency = this.getDynamicObject("currency");
            }
            // Fall back to the account's default currency when it does not hold the payment currency
            boolean containCurrency = AccountBankHelper.isAcctBankContainCurrency("bd_accountbanks", payerAcctBank.getPkValue(), payCurrency);
            if (!containCurrency) {
                // The account's default currency replaces the current one when the account cannot
                // hold it.
                Long defaultCurrencyId = (Long) payerAcctBank.get("defaultcurrency.id");
                if (isDiffCur) {
                    this.setValue("dpcurrency", defaultCurrencyId);
                } else {
                    // Pushed bills only fill an empty currency so the upstream currency is kept.
                    if (isBotpCreate()) {
                        this.setValueIfAbsent("currency", defaultCurrencyId);
                    } else {
                        this.setValue("currency", defaultCurrencyId);
                    }

                }
            }
            setCurrencyEditable();
            // The opening organization is only derived when it is still empty.
            DynamicObject openOrg = (DynamicObject) this.getModel().getValue("openorg");
            if (openOrg == null) {
                setOpenOrg();
            }
            // isAdd true re-derives the default channel for the new account.
            setPaymentChannelValue(payerAcctBank, true);
            // The account's allowed settlement types may set or clear the settlement type.
            setSettleTypeValue(payerAcctBank);
            // true overwrites the settlement organization of part-payment rows with the new
            // opening organization.
            settleOrg(true);
        }
    }

  /**
   * Builds the payment channel list for a payer account and optionally picks its default. Counter
   * is always the first item; online bank and BEI are added when the account supports them, and
   * the settlement type may narrow the list and supply a default.
   */
  private void setPaymentChannelValue(DynamicObject payerAcctBank, boolean isAdd) {
    // The list starts with counter and may grow to three items.
    List<ComboItem> comboItems = new ArrayList<>(1);
    // 通道
    ComboEdit paymentChannel = (ComboEdit) getControl("paymentchannel");
    // Settlement type is read from the model here and used for both the range and the default.
    DynamicObject settleType = getDynamicObject("settletype");
    //默认填充柜台 窗口， 默认为柜台
    ComboItem comboItem = new ComboItem();
    comboItem.setValue(PaymentChannelEnum.COUNTER.getValue());
    comboItem.setCaption(new LocaleString(PaymentChannelEnum.COUNTER.getName()));
    // selectedItem ends as the last item added: counter, then online bank, then BEI.
    ComboItem selectedItem = comboItem;
    comboItems.add(comboItem);
    // Cash bills always get the counter-only list.
    DynamicObject billtype = getDynamicObject("billtype");
    // 无付款银行账户、结算类型为 14 或现金付款单时仅提供柜台
    if (null ==payerAcctBank||((settleType!=null)&&"14".equals(settleType.getString("settlementtype")))||(billtype!=null&&BillTypeConstants.PAYBILL_CASH.equals(billtype.getPkValue()))) {
      // With no account, a settlement category of "14" or a cash bill type, only counter is
      // offered and, when isAdd is true, selected.
      paymentChannel.setComboItems(comboItems);
      if (isAdd) {
        getModel().setValue("paymentchannel", selectedItem.getValue());
        if ("bei".equalsIgnoreCase(selectedItem.getValue())) {
          getModel().setValue("fee", null);
          getModel().setValue("singlestream", Boolean.FALSE);
        }
      }
      return;
    }
    // Online bank is offered when the account has online banking.
    if (payerAcctBank.getBoolean("isopenbank"))
    {
      ComboItem item = new ComboItem();
      item.setValue(PaymentChannelEnum.ONLINEBANK.getValue());
      item.setCaption(new LocaleString(PaymentChannelEnum.ONLINEBANK.getName()));
      selectedItem = item;
      comboItems.add(item);
    }
    // BEI is offered when the account has a bank interface and becomes the selected item.
    if (payerAcctBank.getBoolean("issetbankinterface")) {
      ComboItem item = new ComboItem();
      item.setValue(PaymentChannelEnum.BEI.getValue());
      item.setCaption(new LocaleString(ResManager.loadKDString(PaymentChannelEnum.BEI.getName(), "PaymentBillEdit_18", "fi-cas-formplugin", new Object[0])));
      selectedItem = item;
      comboItems.add(item);
    }
    // Empty when there is no settlement type or it has no default channel.
    String defaultPaymentChannel = "";
    // Without a settlement type no range or default channel applies.
    if (Objects.nonNull(settleType)) {
      // 结算类型上的支付通道范围
      String paymentChannelRange = settleType.getString("paymentchannel");
      // 结算类型上的默认支付通道
      defaultPaymentChannel = settleType.getString("defaultpaymentchannel");
      // 有限制 支付通道范围
      if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(paymentChannelRange)) {
        // The range is a comma-separated list of channel values; empty parts are ignored.
        Set<String> paymentChannels = Arrays.stream(paymentChannelRange.split(",")).filter(kd.bos.dataentity.utils.StringUtils::isNotEmpty).collect(Collectors.toSet());
        // Items outside the range are dropped; for example a range listing only the BEI value
        // leaves just BEI when the account offers it.
        comboItems.removeIf(i -> (!paymentChannels.contains(i.getValue())));
      }
    }
    // The list is set even when no default is picked, so the drop-down always matches the account.
    paymentChannel.setComboItems(comboItems);
    // 支付通道的默认值
    if (isAdd || (isBotpNew() && Objects.isNull(getModel().getValue("paymentchannel")))) {
      // A default is picked when isAdd is true, or for a pushed new bill that has no channel yet.
      String defChannel;
      defChannel = selectedItem.getValue();
      // 结算类型不为 COLLECT 时默认柜台
      if (settleType != null && !SettleMentTypeEnum.COLLECT.getValue().equals(settleType.getString("settlementtype"))) {
        // Settlement categories other than COLLECT default to counter rather than the last
        // supported channel.
        defChannel = PaymentChannelEnum.COUNTER.getValue();
      }
      // 如果支付结算类型上默认值有值，则以结算类型上默认值为准
      if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(defaultPaymentChannel)) {
        defChannel = defaultPaymentChannel;
      }

      // A final copy is needed for use in the lambda below.
      String finalDefChannel = defChannel;
      // A default that is no longer offered becomes null, leaving the channel empty.
      boolean contains = comboItems.stream().anyMatch(item -> Objects.equals(finalDefChannel, item.getValue()));
      if (!contains){
        // 默认通道不在可选范围内时清空
        defChannel = null;
      }
      // BEI payments carry no fee and are not single-stream.
      if ("bei".equalsIgnoreCase(defChannel)) {
        getModel().setValue("fee", null);
        getModel().setValue("singlestream", Boolean.FALSE);
      }
      // Setting the channel raises paymentchannelChange with its own fee and visibility handling.
      getModel().setValue("paymentchannel", defChannel);
    }
  }

  /**
   * Applies a new payer cash account: currency, editability, opening organization and balance
   * follow it.
   */
  private void payerAcctCashChanged(DynamicObject acctCash) {
    // A cleared cash account falls back to the base currency only when the currency is empty.
    if (acctCash == null) {
      // setValueIfAbsent keeps a currency already chosen.
      setValueIfAbsent("currency", getDynamicObject("basecurrency"));
      setCurrencyEditable();
      showBalance();
      return;
    }
    // With different-currency payment the difference-payment currency is the one checked against
    // the account.
    Boolean isDiffCur = (Boolean)getValue("isdiffcur");
    //本位币或付款币别
    DynamicObject payCurrency = null;
    if (isDiffCur) {
      payCurrency =  getDynamicObject("dpcurrency");
    } else{
      payCurrency = getDynamicObject("currency");
    }
    // Checks the cash account entity for the payment currency.
    boolean containCurrency=AccountBankHelper.isAcctBankContainCurrency("cas_accountcash", acctCash.getPkValue(), payCurrency);
    if(!containCurrency){
      DynamicObject defaultCurrency = acctCash.getDynamicObject("defaultcurrency");

      if (isDiffCur) {
        setValue("dpcurrency", defaultCurrency);
      } else if (isBotpCreate())
        setValueIfAbsent("currency", defaultCurrency);
      else
        setValue("currency", defaultCurrency);
    }
    //设置币别可否编辑
    setCurrencyEditable();
    // The cash account's opening organization becomes the bill's opening organization.
    setValue("openorg", acctCash.getDynamicObject("openorg"));

    showBalance();
  }


  /**
   * 支付币别是否可编辑
   */
  private void setCurrencyEditable()
  {
    // With no account selected the currency stays editable.
    Boolean isCurrencyEditable = Boolean.TRUE;
    DynamicObject settleType = getDynamicObject("settletype");
    boolean isCash = BaseDataHelper.isSettleTypeCash(settleType);
    // A cash account kept by currency locks the currency; other cash accounts leave it editable.
    if (isCash) {
      DynamicObject accountCash = getDynamicObject("payeracctcash");
      if (accountCash != null) {
        isCurrencyEditable = Boolean.valueOf(!accountCash.getBoolean("isbycurrency"));
      }
    } else {
      DynamicObject accountBank = getDynamicObject("payeracctbank");
      if (accountBank != null) {
        // A bank account allows choosing the currency only when it is multi-currency.
        isCurrencyEditable = Boolean.valueOf(accountBank.getBoolean("ismulcurrency"));
      }
    }
    // The rule is applied to the difference-payment currency when paying in a different currency,
    // otherwise to the pay currency.
    Boolean isDiffCur = (Boolean)getValue("isdiffcur");
    if (isDiffCur) {
      getView().setEnable(isCurrencyEditable, new String[] { "dpcurrency" });
    } else {
      getView().setEnable(isCurrencyEditable, new String[] { "currency" });
    }
    // Pushed bills always keep the pay currency read-only.
    if (isBotpCreate()) {
      getView().setEnable(Boolean.valueOf(false), new String[] { "currency" });
    }
  }

  /**
   * Shows the payer account's current balance in the pay currency, or in the difference-payment
   * currency when paying in a different currency. Bank accounts classified as internal read their
   * newest ifm_accountbalance amount; other bank accounts ask the tmc fbp balance service using
   * the organization's balancevalue parameter. Cash accounts read the cash journal balance at this
   * moment and relabel the field as book balance.
   */
  private void showBalance()
  {
    // Save and submit are re-enabled at the start of every refresh, including after createNewModel
    // disabled them for lack of an organization.
    getView().setEnable(Boolean.valueOf(true), new String[] { "bar_save", "bar_submit", "bar_beforesubmit" });

    // Without a payer organization neither the balance nor the cleared value is written.
    if (getModel().getValue("org") != null) {
      Long orgID = getPk("org");
      Long acctBankId = getPk("payeracctbank");
      Long acctCashId = getPk("payeracctcash");
      Long currencyId = getPk("currency");
      // The currency used follows the different-currency flag.
      boolean isDiffCur = (Boolean)getValue("isdiffcur");
      if (isDiffCur) {
        currencyId = getPk("dpcurrency");
      }
      // An organization, an account of either kind and a currency are all required; otherwise the
      // balance shows zero.
      if ((orgID != null) && ((acctBankId != null) || (acctCashId != null)) && (currencyId != null)) {
        DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency");
        try {
          BigDecimal currentBalance = BigDecimal.ZERO;
          // Bank balances are computed first.
          if (CasHelper.isNotEmpty(acctBankId))
          {
            // 获取账户银行的账户分类，判定是根据实时还是用余额服务获取实时余额
            DynamicObject acctBank = BusinessDataServiceHelper.loadSingle(acctBankId, "am_accountbank", "acctclassify");
            // 内部账户
            if (Objects.equals(acctBank.get("acctclassify"), AcctClassifyEnum.I.getValue())) {
              // Internal accounts are read directly from the internal account balance entity.
              currentBalance = getCurrBalance(acctBank);
            } else {
              // 获取系统参数余额类型
              String balanceType = SystemParameterFcsHelper.getParameterString(orgID, "balancevalue");
              // The service takes the balance type, account id and currency id in that order.
              Object result = DispatchServiceHelper.invokeBizService("tmc", "fbp", "balanceModelService", "getRunningBalance", new Object[] { balanceType, acctBankId, currencyId });
              // The service result is converted to the bean by a JSON round trip instead of a
              // direct cast.
              BizBalanceModelBean bizBalanceModelBean = (BizBalanceModelBean)SerializationUtils.fromJsonString(SerializationUtils.toJsonString(result), BizBalanceModelBean.class);
              currentBalance = bizBalanceModelBean.getAmount();
            }
          }
          // When a cash account is also set, its journal balance replaces the bank balance.
          if (CasHelper.isNotEmpty(acctCashId)) {
            // The cash balance is taken as of the current date and time.
            currentBalance = AcctBalanceHelper.getAccountCashCurrBalance(orgID, acctCashId, currencyId, new Date());
            ((Label)getControl("balancelb")).setText(ResManager.loadKDString("账面余额：", "PaymentBillEdit_4", "fi-cas-formplugin", new Object[0]));
            LocaleString content = new LocaleString(ResManager.loadKDString("付款账户为现金账户时，账面余额即为当前时点现金日记账账面余额。", "PaymentBillEdit_3", "fi-cas-formplugin", new Object[0]));
            ((Label)getControl("balancelb")).addTips(new Tips("text", null, content, false, null));

          }
          // Sign and precision must be set before initFormat so the formatter matches this
          // currency.
          this.labCurrencySign = currency.getString("sign");
          this.currencyAmtprecision = currency.getInt("amtprecision");
          // A null balance is printed as 0.
          initFormat();
          ((Label)getControl("balancev")).setText(this.currencyFormat.format(currentBalance == null ? Integer.valueOf(0) : currentBalance));
        } catch (Exception err) {
          // Any failure, including service errors, shows a zero balance and is logged instead of
          // breaking the form.
          clearBalanceValue();
          logger.error("付款即时余额刷新错误", err);
        }
      } else
        clearBalanceValue();
    }
  }

  /**
   * Shows the receiving account's balance for transfers to the payer's own organization: same-name
   * transfer bill types, or a bos_org payee equal to the payer organization. Cash bill types never
   * show it.
   */
  private void showRBalance()
  {
    // The panel starts hidden and is shown only when one of the checks below succeeds.
    getView().setVisible(Boolean.FALSE, new String[] { "rbalanceflexpanelap" });
    Object billType = getModel().getValue("billtype");
    boolean isPayBillSyn = false;
    if (billType != null) {
      // Cash bill types return with the panel hidden.
      if (BillTypeConstants.PAYBILL_CASH.equals(((DynamicObject)billType).getPkValue())) {
        return;
      }
      // Same-name transfers always show the receiving balance.
      if (BillTypeConstants.PAYBILL_SYN.equals(((DynamicObject)billType).getPkValue())) {
        getView().setVisible(Boolean.TRUE, new String[] { "rbalanceflexpanelap" });
        isPayBillSyn = true;
      }
    }
    // Without a payer organization no value is written.
    if (getModel().getValue("org") != null) {
      Long orgID = getPk("org");

      // Other bills qualify only when the payee is an organization with the same id as the payer
      // organization.
      if(!isPayBillSyn&&getModel().getValue("payee")!=null){
        Long payeeId = Long.valueOf(String.valueOf(getValue("payee")));
        // The payee id is compared with the payer organization id.
        if("bos_org".equals(getModel().getValue("payeetype"))&&Objects.equals(orgID, payeeId)){
          isPayBillSyn = true;
          getView().setVisible(Boolean.TRUE, new String[] { "rbalanceflexpanelap" });
        }
      }
      // Bills paying someone else return with the panel hidden.
      if(!isPayBillSyn){
        return;
      }

      //使用收款账户
      Long acctBankId = null;
      // Only the payee bank account is considered; a payee cash account is not looked at.
      if(getValue("payeeacctbank")!=null){
        acctBankId = Long.valueOf(String.valueOf(getValue("payeeacctbank")));
      }

      // Currency follows the different-currency flag as in showBalance.
      Long currencyId = getPk("currency");
      boolean isDiffCur = (Boolean)getValue("isdiffcur");
      if (isDiffCur) {
        currencyId = getPk("dpcurrency");
      }
      // Missing account or currency shows a zero receiving balance.
      if ((orgID != null) && (acctBankId != null) && (currencyId != null)) {
        DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency");
        BigDecimal currentBalance = BigDecimal.ZERO;
        try {
          if (CasHelper.isNotEmpty(acctBankId))
          {
            // 获取账户银行的账户分类，判定是根据实时还是用余额服务获取实时余额
            DynamicObject acctBank = BusinessDataServiceHelper.loadSingle(acctBankId, "am_accountbank", "acctclassify");
            // 内部账户
            if (Objects.equals(acctBank.get("acctclassify"), AcctClassifyEnum.I.getValue())) {
              // Internal accounts read the internal balance directly; others ask the same balance
              // service as showBalance.
              currentBalance = getCurrBalance(acctBank);
            } else {
              // 获取系统参数余额类型
              String balanceType = SystemParameterFcsHelper.getParameterString(orgID, "balancevalue");
              Object result = DispatchServiceHelper.invokeBizService("tmc", "fbp", "balanceModelService", "getRunningBalance", new Object[] { balanceType, acctBankId, currencyId });
              BizBalanceModelBean bizBalanceModelBean = (BizBalanceModelBean)SerializationUtils.fromJsonString(SerializationUtils.toJsonString(result), BizBalanceModelBean.class);
              currentBalance = bizBalanceModelBean.getAmount();
            }
          }

          this.labCurrencySign = currency.getString("sign");
          this.currencyAmtprecision = currency.getInt("amtprecision");
          initFormat();
          ((Label)getControl("rbalancev")).setText(this.currencyFormat.format(currentBalance == null ? Integer.valueOf(0) : currentBalance));
        } catch (Exception err) {
          // Failures show zero and are logged.
          clearRBalanceValue();
          logger.error("收款即时余额刷新错误", err);
        }
      } else {
        // Missing inputs show the cleared zero value.
        clearRBalanceValue();
      }
    }
  }

  /**
   * Returns the amount of the newest internal account balance record by business date, or zero
   * when the account has no record.
   */
  private static BigDecimal getCurrBalance(DynamicObject bankAcct) {
    // Orders by bizdate descending and loads at most one record.
    DynamicObject[] load = BusinessDataServiceHelper.load("ifm_accountbalance", "amount", new QFilter("accountbank", "=", bankAcct.getPkValue()).toArray(), "bizdate desc", 1);
    return load.length > 0 ? load[0].getBigDecimal("amount") : BigDecimal.ZERO;
  }

  /**
   * Resets the payer balance to instant balance with its explanatory tip, showing zero in the
   * current payment currency.
   */
  private void clearBalanceValue()
  {
    ((Label)getControl("balancelb")).setText(ResManager.loadKDString("即时余额：", "PaymentBillEdit_5", "fi-cas-formplugin", new Object[0]));
    LocaleString content = new LocaleString(ResManager.loadKDString("付款账户当前时点余额。付款账户即时余额取值来源有银企互联余额表、出纳/资金结算日记账；系统支持四种取值模式：（1）完全取自余额表；（2）完全取自日记账；（3）优先取余额表，再取日记账；（4）开通银企取余额表，未开通银企取日记账。具体采取何种模式请前往“系统服务云>配置工具>系统参数>资金云>资金公共服务”中查看。", "PaymentBillEdit_6", "fi-cas-formplugin", new Object[0]));
    ((Label)getControl("balancelb")).addTips(new Tips("text", null, content, false, null));
    // The zero is formatted in the difference-payment currency when paying in a different
    // currency.
    DynamicObject currency = getDynamicObject("currency");
    Boolean isDiffCur = (Boolean)getValue("isdiffcur");
    if (isDiffCur) {
      currency = getDynamicObject("dpcurrency");
    }
    // With no currency at all a fixed text is shown instead of a formatted zero.
    if (!CasHelper.isEmpty(currency)) {
      this.labCurrencySign = currency.getString("sign");
      this.currencyAmtprecision = currency.getInt("amtprecision");
      initFormat();
      ((Label)getControl("balancev")).setText(this.currencyFormat.format(BigDecimal.ZERO));
    } else {
      ((Label)getControl("balancev")).setText("￥0.00");
    }
  }
	
	/**
	 * Rebuilds the payee card from stored payee fields: display name, picture, bank number, bank
	 * names and bank code, and for payment bills hides the bank name when the payee is paid
	 * through a cash account.
	 */
	private void setPayeeInfo4Lb() {
		String payeeformid = getString("payeetype");
        Set<String> payeetypeList = Stream.of("bos_org", "bd_supplier",
        		"bd_customer", "bos_user").collect(Collectors.toSet());
        // A missing payee becomes id 0 so the name lookup below is skipped.
        Long payeeId = Long.parseLong(getValue("payee") == null ? "0" : getValue("payee").toString());
        String payeeType = getString("payeetype");
        // Payees of the other type are free text, so the typed name is shown as is.
        if (AsstActTypeEnum.OTHER.getValue().equals(payeeType)){    	
        	this.setValue("payeenamev", this.getValue("payeename"));
        }else if (CasHelper.isNotEmpty(payeeformid) && payeetypeList.contains(payeeformid)
                && CasHelper.isNotEmpty(payeeId)) {
            // The four entity-backed payee types load the name from cache by id.
            DynamicObject payeeObj = BusinessDataServiceHelper
                    .loadSingleFromCache(payeeId, payeeformid, "name");    	
            this.setValue("payeenamev", CasHelper.getLocalValue(payeeObj, "name"));
        }
        Image payeePic = this.getControl("payeepic");

        // The helper's picture URL is used when available, otherwise a fixed default image.
        String defaultUrl = BaseDataHelper.getPictureUrl(payeeId, payeeformid);
        defaultUrl = (defaultUrl == null) ? "/kingdee/tmc/images/pc/icon/entrance/sky_skf_80_80.png" : defaultUrl;
        payeePic.setUrl(defaultUrl);
        ((Label) this.getControl("payeebanknumv")).setText(StringUtils.splitString(
                getString("payeebanknum"),4," "));
        ((Label) this.getControl("payeebanknamev")).setText(getString("payeebankname"));
        ((Label) this.getControl("recaccbanknamev"))
                .setText(getString("recaccbankname"));
        ((Label) this.getControl("recbanknumberv"))
                .setText(getString("recbanknumber"));
        // Refreshes the digital-currency images after the labels change.
        DcepConverHelper.initImage(this.getView());
        DynamicObject billType = this.getDynamicObject("billtype");
        // The cash check applies only when the helper recognizes the bill type as a payment bill.
        if(PayeeInfoHelper.isPaymentBill(billType)){
			//当结算方式为现金时，隐藏收款银行名称
			boolean isCash = PayeeInfoHelper.useCashAccount( (DynamicObject) this.getValue("settletype"),
					EmptyUtil.isNoEmpty(this.getValue("payee"))? Long.parseLong(this.getValue("payee").toString()) : 0L
					,(String)this.getValue("payeetype"));
			// Bank name label and caption are hidden when the helper decides the payee uses a cash
			// account.
			this.getView().setVisible(!isCash,"payeebanknamev","payeebanknamelb");
		}
	}

	/**
	 * Resets the receiving balance to instant balance with its tip, showing zero in the current
	 * payment currency.
	 */
	private void clearRBalanceValue() {
		// 即时余额
		((Label) this.getControl("rbalancelb"))
				.setText(ResManager.loadKDString("即时余额：", "PaymentBillEdit_5", "fi-cas-formplugin", new Object[0]));
		LocaleString content = new LocaleString(
				ResManager.loadKDString("收款账户当前时点余额。付款账户即时余额取值来源有银企互联余额表、出纳/资金结算日记账；系统支持四种取值模式：（1）完全取自余额表；（2）完全取自日记账；（3）优先取余额表，再取日记账；（4）开通银企取余额表，未开通银企取日记账。具体采取何种模式请前往“系统服务云-配置工具-系统参数-资金云-资金公共服务”中查看。",
						"PaymentBillEdit_6_1",
						"fi-cas-formplugin", new Object[0]));
		((Label) this.getControl("rbalancelb")).addTips(new Tips("text", null, content, false, null));
		// The zero is formatted in the difference-payment currency when paying in a different
		// currency.
		DynamicObject currency = this.getDynamicObject("currency");
		Boolean isDiffCur = (Boolean) this.getValue("isdiffcur");
		if (isDiffCur ) {
			currency = this.getDynamicObject("dpcurrency");
		}
		//空则直接取0.00
		if (!CasHelper.isEmpty(currency)) {
			this.labCurrencySign = currency.getString("sign");
			this.currencyAmtprecision = currency.getInt("amtprecision");
			this.initFormat();
			((Label) this.getControl("rbalancev"))
					.setText(this.currencyFormat.format(BigDecimal.ZERO));
		} else {
			((Label) this.getControl("rbalancev")).setText("￥0.00");
		}
	}
	/**
	 * Handles clicks on the controls registered in registerListener.
	 */
	@Override
	public void click(EventObject evt) {
		// Every click on a registered control first re-enables the amount and source columns of
		// entry row 0.
		super.click(evt);
		this.getView().setEnable(true, 0, new String[] { "e_payableamt", // 应付金额
				"e_discountamt", // 折扣金额
				"contractnumber", // 合同编号
				"e_corebillno", // 源单编号
				"e_corebillentryseq" // 源单行号
		});
		Control c = (Control) evt.getSource();
		// The key is compared in lower case.
		String key = c.getKey().toLowerCase();		
		switch (key) {
		case "changepayer":
			this.changePayerPage();
			break;
		case "addpayeelb1":
		case "addpayeelb2":			
			this.addPayee();
			break;
        case "changepayee":
        	this.changePayeePage();
            break;
		case "settletnumber":
			this.settleNumberClick();
			break;
		// Clicking the applicant name opens the applicant selector, whose change then fills name
		// and phone.
		case "applyname"://申请人点击
			BasedataEdit applyF7 = this.getControl("applyid");
			applyF7.click();
			break;
		default:
			break;
		}

	}

	/**
	 * Opens the selector that fills the settlement number. Credit settlement draws from letter of
	 * credit arrivals when the lc app's paymethod parameter is "0"; letter of credit open
	 * settlement lists matching letters of credit after checking that the payment details are
	 * complete.
	 */
	private void settleNumberClick() {
		DynamicObject settleType = (DynamicObject) this.getModel().getValue("settletype");
		// Credit settlement: the lc app parameter is read for the payer organization with view
		// type "08".
		if (EmptyUtil.isNoEmpty(settleType)
				&& SettleMentTypeEnum.CREDIT.getValue().equals(settleType.getString("settlementtype"))) {
			String appId = AppMetadataCache.getAppInfo("lc").getId();
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			AppParam param = new AppParam();
			param.setAppId(appId);
			param.setOrgId(org.getLong("id"));
			param.setViewType("08");
			String paymethod = (String) SystemParamServiceHelper.loadAppParameterFromCache(param, "paymethod");
			// Other paymethod values open nothing.
			if ("0".equals(paymethod)) {
				CloseCallBack closeCallBack = new CloseCallBack(this, "settletnumber");
				// Only confirmed arrivals that are not protested, still have arrival amount above
				// the locked amount, are not initial data and have an empty eassrcid can be drawn.
				QFilter qFilterSour = new QFilter("arrivalstatus", "=", "arrival_confirm");
				qFilterSour.and("arrivalway", "!=", "protest");
				qFilterSour.and(QFilter.sqlExpress("arrivalamount", ">", "flockamount"));
				qFilterSour.and("isinit", "=", Character.valueOf('0'));
				qFilterSour.and("eassrcid", "=", "");
				// The selection comes back under the settletnumber action id, whose handler
				// replaces all entry rows by drawing from the chosen arrivals.
				CasBotpHelper.doBeforeDraw(this.getView(), "lc_arrival", this.getModel().getDataEntityType().getName(), false,
						qFilterSour, closeCallBack);
			}
		} else if (EmptyUtil.isNoEmpty(settleType)
				&& SettleMentTypeEnum.CREDITOPEN.getValue().equals(settleType.getString("settlementtype"))) {
			// The chosen letter of credit comes back under creditopen_settletnumber and its bill
			// number becomes the settlement number.
			CloseCallBack closeCallBack = new CloseCallBack(this, "creditopen_settletnumber");
			Long orgId = this.getPk("org");
			Long bankId = this.getPk("payerbank");
			Long currencyId = this.getPk("currency");
			BigDecimal actPayAmt = this.getBigDecimal("actpayamt");
			String payeeType = this.getString("payeetype");
			String payeeName = this.getString("payeename");
        	// All missing prerequisites are collected so the user sees them together.
        	List<String> tipList = new ArrayList<>(5);
			if(EmptyUtil.isEmpty(payeeType)) tipList.add(ResManager.loadKDString("请先选择收款人类型。", "PayApplyEdit_0", "fi-cas-formplugin", new Object[0]));
        	if(EmptyUtil.isEmpty(orgId) || CasHelper.isEmpty(payeeName) || EmptyUtil.isEmpty(bankId)) tipList.add(ResManager.loadKDString("请先填写付款信息。", "PayApplyEdit_25", "fi-cas-formplugin", new Object[0]));
        	if(EmptyUtil.isEmpty(currencyId)) tipList.add(ResManager.loadKDString("请先填写付款币种。", "PayApplyEdit_26", "fi-cas-formplugin", new Object[0]));
        	if(actPayAmt.compareTo(BigDecimal.ZERO) == 0) tipList.add(ResManager.loadKDString("请先填写付款金额。", "PayApplyEdit_27", "fi-cas-formplugin", new Object[0]));
        	// Any missing item stops here; for example no payee type and a zero amount give a
        	// two-line message.
        	if(!tipList.isEmpty()) {
    			// Messages are joined with CRLF inside the single tip.
    			String tips = String.join("\r\n", tipList);
        		String msg = String.format(ResManager.loadKDString("结算方式的类别为信用证开立时：\r\n%s。", "PayApplyEntryEdit_29", "fi-cas-formplugin", new Object[0]), tips);
    			this.getView().showTipNotification(msg);
        		return;
    		}        	
        	// The list shows only letters of credit that match organization, bank, currency,
        	// amount and beneficiary.
        	QFilter qFilter = PaymentBillEdit.lcBizF7Filter(orgId, bankId, currencyId, actPayAmt, payeeType, payeeName);
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("lc_lettercredit", false);
            showParameter.getListFilterParameter().setFilter(qFilter);
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
		}
	}

	// 查询给信用证开立用
	public static QFilter lcBizF7Filter(Long orgId, Long bankId, Long currencyId, BigDecimal actPayAmt,
			String payeeType, String payeeName) {
		// Letters of credit traded online with bank status TS, or traded offline, are combined
		// with the further conditions below.
		QFilter qFilter = new QFilter("tradechannel", "=", "online").and("bebankstatus", "=", "TS").or("tradechannel",
				"=", "offline");
		qFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
		qFilter.and("creditstatus", "=", "done_register");
		qFilter.and("org", "=", orgId);
		qFilter.and("bank", "=", bankId);
		qFilter.and("currency", "=", currencyId);
		qFilter.and("amount", ">=", actPayAmt);
		// Employee and other payee types are both matched as the fbd_other beneficiary type.
		List<String> payeeTypeList = Arrays.asList("bos_user", "other");
		// Reassigns the parameter only inside this method.
		if (payeeTypeList.contains(payeeType)) {
			payeeType = "fbd_other";
		}
		qFilter.and("benefitertype", "=", payeeType);
		qFilter.and("benefiterother", "=", payeeName);
		// Letters of credit that came from a payment bill are excluded.
		qFilter.and("sourcebilltype", "!=", "cas_paybill");
		return qFilter;
	}
	
	/**
	 * Editing a payee needs a payee type first.
	 */
	private void changePayeePage() {
		String payeeType = this.getString("payeetype");
		if (EmptyUtil.isEmpty(payeeType)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择收款人类型。", "PayApplyEdit_0",
					"fi-cas-formplugin", new Object[0]));
		} else {
			// Opens the payee form in edit status.
			this.opreatePayee(Boolean.FALSE);
		}			
	}
	
	/**
	 * Opens the payee form in add-new status.
	 */
	private void addPayee() {
		this.opreatePayee(Boolean.TRUE);
	}
	
	/**
	 * Opens the modal payee form with the payer context it needs; the result returns under the
	 * addpayee action id and is applied by addPayeeValue and setCrossPayValue.
	 */
	private void opreatePayee(Boolean isAddNew) {
		Map<String, Object> paramMap = new HashMap<>();
		// The site id is passed only when the page cache holds the isHwControl key.
		if (isHwControl()) {
			paramMap.put("hw_payeesiteid", this.getValue("hw_payeesiteid"));
		}		
		paramMap.put("org", this.getPk("org"));
		paramMap.put("asstActType", this.getString("payeetype"));
		paramMap.put("isBE", this.isBePay());
		// Passes the bill type's primary key, or null when no bill type is set.
		paramMap.put("billtype", Optional.ofNullable(this.getDynamicObject("billtype")).map(DataEntityBase::getPkValue).orElse(null));
		boolean isCrossPay = (boolean) this.getModel().getValue("iscrosspay");
		paramMap.put("iscrosspay", isCrossPay);
		paramMap.put("currency", this.getPk("currency"));
		paramMap.put("businesstype", this.getString("businesstype"));
		paramMap.put("settletype", this.getPk("settletype"));
		paramMap.put("payeracctbank", this.getPk("payeracctbank"));
		// The form opens as a modal dialog.
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("cas_addpayee");
		// isAddNew chooses add-new or edit status for the payee form.
		parameter.setStatus(isAddNew ? OperationStatus.ADDNEW : OperationStatus.EDIT);
		parameter.getCustomParams().putAll(paramMap);
		// 关闭后回调处理事件
		parameter.setCloseCallBack(new CloseCallBack(this, "addpayee"));
		this.getView().showForm(parameter);
	}
	
	/**
	 * Copies the payee form's result into the bill. Several result keys differ from the field
	 * names, for example swift_code goes to recswiftcode and payeeaddress to recaddress. It then
	 * may change currency and settlement type, and shows the payee panel.
	 */
	private void addPayeeValue(Map<String, Object> resultMap) {
		this.setValue("payeeformid", resultMap.get("payeeformid"));
		this.setValue("payee", resultMap.get("payee"));
		this.setValue("payeename", resultMap.get("payeename"));
		
		// Site and supply organization are copied only under the isHwControl page flag.
		if (isHwControl()) {
			this.setValue("hw_payeesiteid", resultMap.get("hw_payeesiteid"));
			this.setValue("scorg",resultMap.get("scorg"));
		}		
		this.setValue("payeenumber", resultMap.get("payeenumber"));
		this.setValue("payeeaccformid", resultMap.get("payeeaccformid"));
		this.setValue("payeeacctbank", resultMap.get("payeeacctbank"));
		this.setValue("payeeacctcash", resultMap.get("payeeacctcash"));
		this.setValue("payeebanknum", resultMap.get("payeebanknum"));
		this.setValue("payeebank", resultMap.get("payeebank"));
		this.setValue("payeebankname", resultMap.get("payeebankname"));
		this.setValue("recaccbankname", resultMap.get("recaccbankname"));
		// The bank code is read separately as a string before being stored.
		String beBankNumber = (String)resultMap.get("recbanknumber");
		this.setValue("recbanknumber", beBankNumber);
		this.setValue("reccountry", resultMap.get("reccountry"));
		this.setValue("recprovince", resultMap.get("recprovince"));
		this.setValue("reccity", resultMap.get("reccity"));
		// The international bank codes and bank address come from differently named keys.
		this.setValue("recswiftcode", resultMap.get("swift_code"));
		this.setValue("branchcode", resultMap.get("branchCode"));
		this.setValue("recroutingnum", resultMap.get("routingnum"));
		this.setValue("recothercode", resultMap.get("other_code"));
		this.setValue("recbankaddress", resultMap.get("address_eng"));
		this.setValue("recemail", resultMap.get("payeeemail"));
		this.setValue("payeecurrency", resultMap.get("payeecurrency"));
		this.setValue("recaddress", resultMap.get("payeeaddress"));
		this.setValue("supplierBankId", resultMap.get("supplierBankId"));
		this.setValue("auditparam", resultMap.get("liquidationparam"));
		//反显代理银行
		PaymentBillPluginHelper.fillProxyBeBankInfo(this.getModel(),this.getView(), true);
		// Currency follows the payee's currency only for self-made bills paying in a different
		// currency, with a non-zero currency id.
		Boolean isDiffCur = (Boolean) this.getValue("isdiffcur");
		Object recCurId = resultMap.get("payeecurrency");
		//自制单且为异币种付款时，币种取收款币种
		if(recCurId!=null && ((Long)recCurId).intValue() != 0
				&& !this.isBotpCreate() && isDiffCur){
			this.setValue("currency", resultMap.get("payeecurrency"));
		}
		// A supplier payee's own settlement type replaces the bill's when it differs and is not
		// null.
		if (AsstActTypeEnum.SUPPLIER.getValue().equals(this.getModel().getValue("payeetype"))) {
			DynamicObject new_settletype = (DynamicObject) resultMap.get("settlment");
			DynamicObject old_settletype = (DynamicObject) this.getModel().getValue("settletype");
			if (!CasHelper.isEquals(new_settletype, old_settletype) && new_settletype != null) {
				this.setValue("settletype", new_settletype);
			}
		}
		// Wallet business types also copy the payee's institution code and name.
		String businessType = (String)this.getValue("businesstype");
		if(PayBusinessTypeEnum.WALLETESSAY.getValue().equals(businessType)||PayBusinessTypeEnum.WALLETTRANSFER.getValue().equals(businessType)){
			this.setValue("institutioncode",resultMap.get("institutioncode"));
			this.setValue("institutionname",resultMap.get("institutionname"));
		}
		this.setPayeeInfo4Lb();
		// 显示收款信息
		getView().setVisible(false, "flex_addpayee");
		getView().setVisible(true, "flex_payeeinfo");
	}
	
	/**
	 * Refreshes the payee card and shows it when a payee is present, otherwise shows the add-payee
	 * panel.
	 */
	private void changePayeeValue() {
		this.setPayeeInfo4Lb();
		boolean addpayView = this.hasPayeeInfo();
		this.getView().setVisible(!addpayView, "flex_addpayee");
		this.getView().setVisible(addpayView, "flex_payeeinfo");
	}

	/**
	 * Opens the modal change-payer form with the settlement kind and source bill, so the form can
	 * offer matching accounts; the result returns under the changepayer action id.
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
	 * Applies the change-payer result. An organization change sets base currency, clears the
	 * draft, resets the book date and plans to set the pay currency to the new base currency; a
	 * changed cash or bank account cancels that plan because account handling sets its own
	 * currency. For example a new organization with the same account ends with the new base
	 * currency, while a new organization and a new account leaves the currency to the account
	 * logic.
	 */
	private void changePayerValue(Map<String, Object> returnMap) {
		// Stays false unless the organization changes and no account changes afterwards.
		boolean isChangeCur = false;
		IBillModel model = (IBillModel) getModel();

		DynamicObject newOrg = (DynamicObject) returnMap.get("org");
		DynamicObject oldOrg = (DynamicObject) model.getValue("org");

		// The new organization's base currency is looked up before comparing organizations.
		DynamicObject cur = OrgHelper.getBaseCurrency((Long) newOrg.getPkValue());
		// Organization is applied first so account handlers see the new organization.
		if (!CasHelper.isEquals(newOrg, oldOrg)) {
			setValue("org", newOrg);
			setValue("basecurrency", cur);
			setValue("draftbill", null);
			isChangeCur = true;
			BookDateHelper.setBookDate(getPk("org"), getModel(), getView());
		}

		DynamicObject newAcctCash = (DynamicObject) returnMap.get("payeracctcash");
		DynamicObject oldAcctCash = (DynamicObject) model.getValue("payeracctcash");
		// A changed cash account cancels the planned currency reset.
		if (!CasHelper.isEquals(newAcctCash, oldAcctCash)) {
			setValue("payeracctcash", newAcctCash);
			isChangeCur = false;
		}

		DynamicObject newAcctBank = (DynamicObject) returnMap.get("payeracctbank");
		DynamicObject oldAcctBank = (DynamicObject) model.getValue("payeracctbank");
		// A changed bank account also cancels the reset; its own handler picks the currency.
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

		// Labels are rebuilt after all accounts and the bank are set.
		setPayerInfo4Lb();

		// Only an organization change with unchanged accounts resets the currency.
		if (isChangeCur) {
			setValue("currency", cur);
		}
		// Credit code and payer number are only overwritten when the new organization has them.
		String uniformsocialcreditcode = newOrg.getString("uniformsocialcreditcode");
		if (StringUtils.isNotBlank(uniformsocialcreditcode)) {
			setValue("uniformsocialcreditcode", uniformsocialcreditcode);
		}
		String payerNumber = newOrg.getString("number");
		if (StringUtils.isNotBlank(payerNumber)) {
			setValue("payernumber", payerNumber);
		}

		// The opening organization is taken from the result as is.
		setValue("openorg", returnMap.get("openorg"));
		String businessType = (String) getValue("businesstype");
		if (PayBusinessTypeEnum.WALLETUP.getValue().equals(businessType)) {
			setValue("institutioncode", returnMap.get("institutioncode"));
			setValue("institutionname", returnMap.get("institutionname"));
		}
		// true overwrites the settlement organization of part-payment rows with the new opening
		// organization.
		settleOrg(true);
	}

	/**
	 * Routes each closed dialog's result by action id, then re-checks schedule editability and
	 * initialization for the current organization whatever the action was.
	 */
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);

		//付款人修改回调
		if ("changepayer".equals(e.getActionId())) {
			// A dialog closed without a result returns null and changes nothing.
			Map<String, Object> resultMap = (Map) e.getReturnData();
			if (resultMap != null) {
				logger.info("closedCallBack changepayer resultMap:{}", resultMap);
				//更新付款人相关信息
				changePayerValue(resultMap);
			}
		}
		else if ("addpayee".equals(e.getActionId())) {
			// After a payee is applied, the cross-border flag is re-evaluated from the payee
			// bank's country.
			Map<String, Object> resultMap = (Map) e.getReturnData();
			if (resultMap != null) {
				addPayeeValue(resultMap);
				setCrossPayValue();
			}
		}
		else if ("beforesubmit".equals(e.getActionId())) {
			// The before-submit confirmation continues to submit or submit-and-new only on ok.
			String confirm = (String) e.getReturnData();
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
			// Each non-null returned value becomes an operation variable, so the pay operation
			// receives what the user confirmed.
			Map<String, Object> data = (Map) (e.getReturnData());
			OperateOption option = OperateOption.create();
			if (data != null) {
				for (Map.Entry<String, Object> entry : data.entrySet()) {
					if (entry.getValue() != null) {
						option.setVariableValue(entry.getKey(), entry.getValue().toString());
					}
				}
				// payConfirm marks the confirmation as done so beforeDoOperation does not open the
				// dialog again.
				option.setVariableValue("payConfirm", "1");
				this.getView().invokeOperation("pay", option);
			} else {
				// Closing without confirming only refreshes the bill.
				this.getView().invokeOperation("refresh", option);
			}
		} else if (StringUtils.equals(e.getActionId(), "CALLBACK_SELECTDRAFT")) {
			// The selected draft ids are passed to pay as JSON; with draftids present
			// beforeDoOperation skips the draft selection.
			Object draftIdList = e.getReturnData();

			if (draftIdList != null) {
				Map<String, Object> data = (Map) (draftIdList);
				Object draftBillIdList = data.get("draftBillIdList");
				OperateOption option = OperateOption.create();
				option.setVariableValue("draftids", JSON.toJSONString(draftBillIdList));
				this.getView().invokeOperation("pay", option);
			}
		} else if (StringUtils.equals(e.getActionId(), "settletnumber")) {
			// The chosen arrivals replace all entry rows.
			ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
			if (EmptyUtil.isNoEmpty(rows)) {
				// Rows are deleted before drawing so no old rows remain next to the drawn ones.
				this.getModel().deleteEntryData("entry");
				CasBotpHelper.doDraw(this.getView(), "lc_arrival", this.getModel().getDataEntityType().getName(), rows);
			}

		} else if (StringUtils.equals(e.getActionId(), "creditopen_settletnumber")) {
			// Only the first selected letter of credit is used.
			ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
			if (EmptyUtil.isNoEmpty(rows)) {
				// Its bill number, not its credit number, becomes the settlement number.
				Object pKValue = rows.getPrimaryKeyValues()[0];
				DynamicObject lcInfo = QueryServiceHelper.queryOne("lc_lettercredit", "id,billno,creditno", new QFilter[] { new QFilter("id", "=", pKValue) });
				this.getModel().setValue("settletnumber", lcInfo.getString("billno"));
			}

		} else if (StringUtils.equals(e.getActionId(), "CALLBACK_SELECTCREDIT")) {

			PayBillHepler.closedCallBack(e.getActionId(), this.getView(), e.getReturnData());

		}

		// Both checks run after every callback, including ones not matched above.
		PaymentBillPluginHelper.isSchePayEditable(this, getModel());
		DynamicObject org = this.getDynamicObject("org");
		InitCheckPluginHelper.checkInitForPlugin(getView(), org, new String[] { "bar_save", "bar_submit" });
	}

	/**
	 * Cancels toolbar actions that need confirmation or are not allowed before they reach an
	 * operation.
	 */
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String opKey = evt.getOperationKey();
		// Deleting a bill generated from a receipt bill asks first; on Yes the confirm callback
		// deletes with delrecpay set.
		if ("delete".equals(opKey)) {
			// Only bills whose source is a receipt bill need this confirmation.
			if ("cas_recbill".equals(this.getString("sourcebilltype"))) {
				evt.setCancel(true);
				String billno = this.getString("billno");
				this.getView().showConfirm(
						String.format(ResManager.loadKDString("%s付款单由内部收付协同业务自动生成，是否确认删除？", "PaymentBillEdit_23", "fi-cas-formplugin", new Object[0]), billno),
						MessageBoxOptions.YesNo, ConfirmTypes.Default,
						new ConfirmCallBackListener("CONFIRM_DEL_CALLBACK", this));
			}
		} else if ("pay".equals(opKey)) {
			// Paying is refused for draft-type settlements when the organization's draft parameter
			// for that type is on and the cs122 draft selection parameter is off.
			DynamicObject dataEntity = this.getModel().getDataEntity();
			long orgDynId = dataEntity.getDynamicObject("org").getLong("id");
			// cs122 is read as a boolean of the payer organization.
			boolean selectDraftFlag = SystemParameterHelper.getParameterBoolean(orgDynId, "cs122");
			// The helper maps the settlement type to a parameter key such as isdraft; an empty key
			// means it is not a draft type and nothing is checked.
			String settleTypeKey = DraftHelper.getKey(dataEntity.get("settletype"));
			logger.info("selectDraftFlag is:" + selectDraftFlag + ",key:" + settleTypeKey);
			boolean isdraft = SystemParameterHelper.getCdmParameterBoolean(orgDynId, "isdraft");
			boolean ischeck = SystemParameterHelper.getCdmParameterBoolean(orgDynId, "ischeck");
			boolean ispromissorynote = SystemParameterHelper.getCdmParameterBoolean(orgDynId, "ispromissorynote");
			if (CasHelper.isEmpty(settleTypeKey)) {
				return;
			}
			// Each key is compared with its own cdm parameter and supplies its own type name for
			// the message.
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
		// Committing to the bank is cancelled for channels other than BEI; otherwise the signing
		// helper handles the commit.
		if ("commitbe".equals(opKey)) {
			if (PayBillHepler.isNonBeiChannel(new DynamicObject[] { getModel().getDataEntity() }, getView())) {
				evt.setCancel(true);
				return;
			}
			// The signing helper receives this bill's primary key and the cas_paybill entity.
			PluginSignHelper.signOperate(evt, this, new Object[] { this.getModel().getDataEntity().getPkValue() },
					this.getView(), "cas_paybill", false);
		}
		// Opening a letter of credit is cancelled when the list check returns a message.
		if ("lcopen".equals(opKey)) {
			String msg = PaymentBillList.checkLCOpen(this.getDynamicObject("settletype"),
					this.getString("billstatus"), this.getString("settletnumber"));
			if (StringUtils.isNotEmpty(msg)) {
				this.getView().showTipNotification(msg);
				evt.setCancel(true);
			}
		}
	}

	/**
	 * Cancels the click and shows the bill number with the settlement type name that cannot be
	 * paid this way.
	 */
	private void cancelAndWarn(BeforeItemClickEvent evt, DynamicObject dataEntity, String typeName) {
		String msg = String.format(ResManager.loadKDString("%1$s :结算方式类别为%2$s的付款单不支持确认付款", "DraftHelper_7_1", "fi-cas-common", new Object[0]), dataEntity.getString("billno"), typeName);
		evt.setCancel(true);
		this.getView().showTipNotification(msg);
	}

	/**
	 * Handles toolbar items that are not plain operations.
	 */
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);

		// Item keys are compared in lower case.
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
		// Save refreshes the fee account and fee currency controls before the operation runs.
		case "bar_save":
			batchUpdateView("feeactbank", "feecurrency");
		default:
			break;
		}
	}

	/**
	 * Totals must follow the removed rows.
	 */
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		calculateAmt();
	}

	/**
	 * Finishes binding: initialization check, payment types, approval panel, cross-border flag,
	 * pushed-bill checks and defaults, exchange rate table, then every display refresh, ending
	 * with the model marked unchanged so these fills are not treated as user edits.
	 */
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		DynamicObject org = this.getDynamicObject("org");
		// Save and submit are governed by the organization's initialization state.
		InitCheckPluginHelper.checkInitForPlugin(getView(), org, new String[] { "bar_save", "bar_submit" });
		DynamicObject paymentBill = this.getModel().getDataEntity();
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// The approval side panel is shown only when the caller passes showConer and the bill has
		// approval records.
		Object showConer = customParams.get("showConer");
		List<IApprovalRecordGroup> workflowlist = WorkflowServiceHelper
				.getAllApprovalRecord(paymentBill.getPkValue().toString());

		// Reconciles the header type, the multi flag and the rows' payment types before anything
		// reads them.
		fillterEntryPaymentType();// 付款方式单据类型过滤

		// Collapses the right panel when there are no approval records or no showConer parameter.
		if (CollectionUtils.isEmpty(workflowlist) || CasHelper.isEmpty(showConer)) {
			SplitContainer control = (SplitContainer) this.getControl("splitcontainerap");
			control.hidePanel(SplitDirection.right, true);
			control.setCollapse("splitpanelap1", true);
		}
		// Cross-border flag is derived from both banks' countries.
		setCrossPayValue();
		Long orgId = getPk("org");
		// Pushed new bills must have a payer organization and its base currency.
		if (isBotpNew()) {
			// Without an organization, saving is disabled and the user is told to fix the upstream
			// bill.
			if (orgId == null) {
				this.getView().setEnable(Boolean.valueOf(false),
						new String[] { "bar_save", "bar_submit", "bar_beforesubmit" });
				this.getView().showErrorNotification(ResManager.loadKDString("请在上游单据维护付款组织来源，然后推送付款单。", "PaymentBillEdit_7", "fi-cas-formplugin", new Object[0]));
				return;
			}

			// A missing base currency means the organization is not fully initialized.
			DynamicObject cur = OrgHelper.getBaseCurrency(orgId);
			// The bill is switched to view status with most action buttons hidden.
			if (cur == null) {
				this.getView().setEnable(Boolean.valueOf(false),
						new String[] { "bar_save", "bar_submit", "bar_beforesubmit" });
				this.getView().setVisible(Boolean.valueOf(false), new String[] { "bar_refund_save", "bar_submitandnew",
						"bar_del", "bar_audit", "bar_unaudit", "bar_pay", "bar_cancelpay", "bar_commitbe",
						"genvoucher", "deletevoucher", "copyentryrow" });
				// The form parameter is set to view status.
				this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
				this.getView().showErrorNotification(SystemStatusCtrolHelper
						.notFinishInitSetMsg(CasHelper.getLocalValue(this.getDynamicObject("org"), "name")));
				return;
			}
			// Only fills base currency, payer bank and opening organization when empty, so pushed
			// values stay.
			setValueIfAbsent("basecurrency", cur);

			// The payer bank and opening organization come from the pushed payer account.
			DynamicObject payeracctbank = getDynamicObject("payeracctbank");
			if (payeracctbank != null) {
				setValueIfAbsent("payerbank", payeracctbank.getDynamicObject("bank"));
				setValueIfAbsent("openorg", payeracctbank.getDynamicObject("openorg"));
			}

			setNetBankAcctVisible();

			// Fund flow items are filled once per page; the cache flag stops later binds from
			// refilling them.
			String initFundflowitem = getPageCache().get("init_fundflowitem");
			if (!Boolean.parseBoolean(initFundflowitem)) {
				DynamicObject paymentType = paymentBill.getDynamicObject("paymenttype");
				if (paymentType != null) {
					fillFundflowItem(false);
					getPageCache().put("init_fundflowitem", "true");
				}
			}
		}

		// A bill without a rate table gets the organization's default.
		if (null == getDynamicObject("exratetable")) {
			setDefaultExratetable(orgId);
		}

		// Display refreshes follow in this order because channel, currency and visibility read
		// fields set above.
		setPayerInfo4Lb();
		changePayeeValue();
		ctrChangeLableVisible();
		setCurrencyEditable();
		ctrBeInfoVisibility();
		setExchangerateEditable();
		ctrRefundInfoVisibility();

		// isAdd false keeps the stored channel; only a pushed new bill without a channel gets a
		// default.
		DynamicObject accountBank = getDynamicObject("payeracctbank");
		// The channel list is rebuilt for the payer account.
		setPaymentChannelValue(accountBank, Boolean.FALSE);
		setDiffCurInfo();
		setCountryValue();
		isDiffCurVisibility();
		isOnlinebankVisibility();

		// Fills payer number and missing payee number.
		setPayerAndPayeeInfo(orgId);
		// Number or draft visibility follows the settlement type; without one the draft picker is
		// hidden.
		DynamicObject settleType = (DynamicObject) getModel().getValue("settletype");
		if (Objects.nonNull(settleType)) {
			settletNumber(settleType);
		} else {
			this.getView().setVisible(Boolean.FALSE, "draftbill");
		}

		// Toolbar, balances and the letter of credit open button follow the bill status and
		// settlement type.
		PaymentBillPluginHelper.fillToolBar(this, getModel(), getView());
		showBalance();
		showRBalance();
		setLCopenBtnShow(paymentBill.getDynamicObject("settletype"));

		// Entrance is derived from the bill type when still empty.
		if (getModel().getValue("entrance") == null) {
			setEntrance();
		}
		// Bills from a letter of credit arrival keep the entrusting organization read-only.
		if ("lc_arrival".equals(this.getString("sourcebilltype")))
			this.getView().setEnable(Boolean.valueOf(false), new String[] { "entrustorg" });
		// Called with null so only the lc_arrival source decides; other bills get the entrusting
		// organization enabled again.
		setEnableEntrustOrg(null);
		// Without a book date one is set; with one, only the minimum date is applied.
		Date bookDate = (Date) getModel().getValue("bookdate");
		if (bookDate == null) {
			BookDateHelper.setBookDate(getPk("org"), getModel(), getView());
		} else {
			BookDateHelper.setMiniDate(getPk("org"), getView(), false);
		}
		// Marks all changes made during binding as not user edits.
		getModel().setDataChanged(false);
		// Locks draft transfer amounts for scheduled payments.
		enableTransAmount();
	}

    /**
     * Locks every draft row's transfer amount when any entry row carries a schedule id.
     */
    private void enableTransAmount() {
        DynamicObjectCollection collection = this.getModel().getEntryEntity("entry");
        boolean isPaySchBill = false;
        if (collection != null && !collection.isEmpty()) {
            // A non-empty e_scheid on any row marks the bill as scheduled.
            isPaySchBill = collection.stream().filter(o -> EmptyUtil.isNoEmpty(o.getLong("e_scheid"))).findAny().isPresent();
        }
        // Draft rows are locked one by one by index.
        if (isPaySchBill) {
            int count = this.getModel().getEntryRowCount("cas_draftinfo");
            for (int i = 0; i < count; i++) {
                this.getView().setEnable(false, i, new String[]{"transamount"});
            }
        }
    }

    /**
     * Entrusting organization is read-only for settlement category "7" or for bills drawn from a
     * letter of credit arrival.
     */
    private void setEnableEntrustOrg(DynamicObject settleType) {
        boolean lcArrivalSetleType = settleType != null && "7".equals(settleType.getString("settlementtype"));
        boolean isLcArrival = lcArrivalSetleType || "lc_arrival".equals(this.getString("sourcebilltype"));
        this.getView().setEnable(!isLcArrival, new String[]{"entrustorg"});
    }


    /**
     * Reconciles the header payment type and multi flag with the rows' payment types. Rows without
     * types take the header type and multi is switched off; more than one type switches multi on
     * and fills an empty header with the default biztype 110 type; exactly one type switches multi
     * off unless some row is empty, and fills an empty header with that type.
     */
    private void fillterEntryPaymentType () {
        boolean ishavenull = false;
        DynamicObject defaultPayMentBillType = null;
        // The default multi type is the enabled default of biztype 110.
        QFilter qFilter = new QFilter("biztype", "=", "110").and(new QFilter("default", "=", "1")).and(new QFilter("enable", "=", "1"));
        DynamicObject[] paymentBillType = BusinessDataServiceHelper.load("cas_paymentbilltype", "id,biztype,ispartpayment", new QFilter[]{qFilter});
        if (!(paymentBillType == null || paymentBillType.length == 0)) {
            defaultPayMentBillType = paymentBillType[0];
        }
        DynamicObject paymenttype = (DynamicObject) this.getModel().getValue("paymenttype");
        // Distinct row types are collected; empty rows only set the gap flag.
        Set<DynamicObject> entryPaymentTypes = new HashSet(4);
        DynamicObjectCollection entrys = (DynamicObjectCollection)this.getModel().getValue("entry");
        for (DynamicObject entry : entrys){
            DynamicObject e_paymenttype  = entry.getDynamicObject("e_paymenttype");
            if (e_paymenttype != null){
                entryPaymentTypes.add(e_paymenttype);
            } else {
                ishavenull = true;
            }
        }
        // No row has a type: the header type, when set, is copied to every row and multi is
        // switched off.
        if (entryPaymentTypes == null || entryPaymentTypes.size() <= 0) {
            if(paymenttype != null) {
                for (int i = 0;i< entrys.size();i++){
                    this.getModel().setValue("e_paymenttype",paymenttype,i);
                }
                this.getModel().setValue("multipaymenttype",false);
            }
        } else if (entryPaymentTypes.size() > 1) {
            // Several distinct types require the multi flag.
            this.getModel().setValue("multipaymenttype",true);
            if (paymenttype == null){
                this.getModel().setValue("paymenttype",defaultPayMentBillType);
            }
        } else {
            // A single type with some empty rows leaves the multi flag unchanged.
            if (!ishavenull) {
                this.getModel().setValue("multipaymenttype",false);
            }
            if (paymenttype == null) {
                Iterator<DynamicObject> iterator = entryPaymentTypes.iterator();
                if (iterator.hasNext()) {
                    this.getModel().setValue("paymenttype", iterator.next());
                }
            }
        }
    }

    /**
     * Fills payer number and credit code, then the payee number when it is empty, and locks
     * priority for bills past saved status.
     */
    private void setPayerAndPayeeInfo(Long orgId) {
        if (CasHelper.isEmpty(orgId)) {
            return;
        }

        // The organization is loaded from cache by id.
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        this.getModel().setValue("payernumber", org.getString("number"));
        this.getModel().setValue("uniformsocialcreditcode", org.getString("uniformsocialcreditcode"));
        // The payee id is read through toString of the stored value.
        Long payeeId = Long.valueOf(this.getModel().getValue("payee").toString());
        Object payeetype = this.getModel().getValue("payeetype");
        // No payee type ends here with only the payer fields filled.
        if (payeetype == null) {
            return;
        } else {
            String type = this.getModel().getValue("payeetype").toString();
            String number = this.getModel().getValue("payeenumber").toString();
            // Suppliers and customers get their number from their own entity; employees and
            // companies from theirs; a filled number is kept.
            if (number.isEmpty()
                    && (AsstActTypeEnum.SUPPLIER.getValue().equals(type) || AsstActTypeEnum.CUSTOMER.getValue()
                    .equals(type))) {
                number = getPayeeOrPayerInfoNumber(payeeId, type);
            } else if (number.isEmpty()
                    && (AsstActTypeEnum.EMPLOYEE.getValue().equals(type) || AsstActTypeEnum.COMPANY.getValue()
                    .equals(type))) {
                number = getUserOrOrgNumber(payeeId, type);
            }
            this.getModel().setValue("payeenumber", number);
            // Priority can only be changed while the bill is saved but not submitted.
            if (!this.getModel().getDataEntity().getString("billstatus")
                    .equals(BillStatusEnum.SAVE.getValue())) {
                this.getView().setEnable(false, new String[]{"priority"});
            }
        }
    }

    /**
     * Disables the exchange rate when the pay currency equals the base currency; this method never
     * enables it.
     */
    protected void setExchangerateEditable() {
        DynamicObject srcCurrency = getDynamicObject("currency");
        DynamicObject destCurrency = getDynamicObject("basecurrency");
        if (srcCurrency != null && destCurrency != null) {
            if (srcCurrency.getLong("id") == destCurrency.getLong("id")) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"exchangerate"});
            }
        }
    }

    /**
     * Sets the payer organization's exchange rate table; if the lookup throws, the id stays 0 and
     * that is what is set.
     */
    private void setDefaultExratetable(Long orgId) {
        Long exchangeRateTableId = 0L;
        try {
        	exchangeRateTableId = SystemStatusCtrolHelper.getExrateTable(orgId).getLong("id");
        } catch (Exception e) {
        	
        }
        // Written even when the lookup failed.
        this.getModel().setValue("exratetable", exchangeRateTableId);
    }

    /**
     * Hides the change-payer and change-payee links for bills from a receipt bill or a bank
     * transaction detail, or past saved status; shows them for other saved bills that are not
     * supplementary contracts.
     */
    private void ctrChangeLableVisible() {
        Object sourceBillType = this.getModel().getValue("sourcebilltype");
        if ("cas_recbill".equals(sourceBillType) || "bei_transdetail_cas".equals(sourceBillType)
                || !BillStatusEnum.SAVE.getValue().equals(this.getModel().getValue("billstatus"))) {
            this.getView().setVisible(false, new String[]{"changepayer", "changepayee"});
        } else if (!(Boolean) this.getModel().getValue("issupplecontract")) {
            // Supplementary contracts in saved status keep the links' current visibility.
            this.getView().setVisible(true, new String[]{"changepayer", "changepayee"});
        }
    }
    
    /**
     * Internal accounts always count as bank-enterprise payment; other accounts count only with a
     * bank interface and the BEI channel.
     */
    private boolean isBePay() {
        DynamicObject payerAcctBank = getDynamicObject("payeracctbank");
        //内部账户
        if (payerAcctBank != null && PayBillCrossHelper.isIfmBankAcc(payerAcctBank)) {
            // The channel does not matter for internal accounts.
            return true;
        }
       //银企联
        return payerAcctBank != null && (Boolean)payerAcctBank.get("issetbankinterface") && "bei".equalsIgnoreCase(getString("paymentchannel"));
    }

    /**
     * Only the interface account with BEI channel case, without the internal account rule.
     */
    private boolean isBeiBePay() {
        DynamicObject payerAcctBank = getDynamicObject("payeracctbank");
        //银企联
        return payerAcctBank != null && (Boolean)payerAcctBank.get("issetbankinterface") && "bei".equalsIgnoreCase(getString("paymentchannel"));
    }

    /**
     * Checks and prepares operations before they run. Save and submit tidy rows and carry letter
     * of credit flags, refund save checks totals, book and endorse run account and write-back
     * checks, pay chooses a letter of credit, drafts or the difference-payment dialog, and
     * operations on bills with settlement records are cancelled.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation source carries the operate key and the option variables set below.
        final AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        DynamicObject payerAcctBank = getDynamicObject("payeracctbank");
        // Trackdown may edit tracked bills only for the draft-style settlement categories in
        // settleTypes.
        if ("trackdown".equals(operateKey)) {
            DynamicObject settleType = getDynamicObject("settletype");
            // A bill without a settlement type gets no edit permission.
            if (settleType != null) {
                String settlementtype = settleType.getString("settlementtype");
                if (EmptyUtil.isNoEmpty(settlementtype)
                        && this.settleTypes.contains(settlementtype)) {// 结算方式在 settleTypes 中时，下推跟踪允许编辑
                    op.getOption()
                            .setVariableValue("botp_track_edit_status", "true");
                }
            }
        } else if (("save".equals(operateKey) && !(Boolean) this.getModel()
                .getValue("issupplecontract")) || "submit".equals(operateKey)
                || "submitandnew".equals(operateKey) || "beforesubmit".equals(operateKey)
                || "beforesubmitnew".equals(operateKey)) {
            // Save of a supplementary contract is excluded; the other save and submit family keys
            // tidy rows first.
            if(!isBeConfirmOK) {
            	this.storeFields();
            }
        } else if ("refundsave".equals(operateKey)) {
            // The receipt bill id comes from the form's custom parameters.
            Long rebillid = (Long) this.getView().getFormShowParameter().getCustomParam("rebillid");
            DynamicObject recbill = BusinessDataServiceHelper.loadSingle(rebillid, "cas_recbill");
            BigDecimal actrecamt = recbill.getBigDecimal("actrecamt");
            DynamicObjectCollection payEntrys = this.getModel().getEntryEntity("entry");
            // Every row's refund amount is summed.
            BigDecimal refundamtTotal = payEntrys.stream().map(o -> o.getBigDecimal("e_refundamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
            // Totals must match exactly; for example a receipt of 1000 with refunds 600 and 300
            // totals 900 and is rejected.
            if (actrecamt.compareTo(refundamtTotal) != 0) {
                throw new KDBizException(ResManager.loadKDString("退款金额合计与收款单金额不相等。", "PaymentBillEdit_19", "fi-cas-formplugin", new Object[0]));
            }
            // The receipt id and bill type are passed to the server operation.
            FormOperate operate = (FormOperate) args.getSource();
            operate.getOption().setVariableValue("rebillid", SerializationUtils.toJsonString(this.getView().getFormShowParameter().getCustomParam("rebillid")));
            operate.getOption().setVariableValue("billtype", "cas_paybill");
        } else if ("recbook".equals(operateKey)) {
            //账户是否已销户
            DynamicObject accountBank = getDynamicObject("payeracctbank");
            // Booking on a closed account is refused.
            if (null != accountBank && AccountBankHelper.isClosed(accountBank.getLong("id"))){
                throw new KDBizException(String.format(ResManager.loadKDString("账户%s已销户，无法进行业务处理。", "PaymentErrorCode_47", "fi-cas-business", new Object[0]), accountBank.getString("number")));
            }
            // Internal accounts must use internal settlement payment instead.
            if(payerAcctBank != null && PayBillCrossHelper.isIfmBankAcc(payerAcctBank)){
            	throw new KDBizException(ResManager.loadKDString("内部账户，请选择内部结算付款。", "PaymentErrorCode_48", "fi-cas-business", new Object[0]));
            }

            // A frozen payee blocks booking.
            if (PaymentBillPluginHelper.checkPayeeTypeFreeze(Collections.singletonList(this.getModel().getDataEntity()))) {
                throw new KDBizException(new PaymentErrorCode().CANOTDOTHISOP_WHENSUPPLIERFREEZE().getMessage());
            }

            // Upstream write-back validation may refuse; its message becomes the error.
            String msg = WriteBackServiceImpl.getInstance().validate(getModel().getDataEntity(), WriteBackOperateEnum.RECBOOKVALIDATE,
                    PaymentDisposeConsumer.class, (String) getModel().getValue("sourcebilltype"));
            if (EmptyUtil.isNoEmpty(msg)) {
                throw new KDBizException(msg);
            }
        } else if ("endorse".equals(operateKey)) {
            // Endorsement is also refused for internal accounts.
            if(payerAcctBank != null && PayBillCrossHelper.isIfmBankAcc(payerAcctBank)){
            	throw new KDBizException(ResManager.loadKDString("内部账户，请选择内部结算付款。", "PaymentErrorCode_48", "fi-cas-business", new Object[0]));
            }
            DynamicObject info = this.getModel().getDataEntity(true);
            String sourcebilltype = info.getString("sourcebilltype");
            // Payments generated from a refund trade of a draft trade bill may only be confirmed,
            // not endorsed.
            if ("cdm_drafttradebill".equals(sourcebilltype)) {
                long sourcebillid = info.getLong("sourcebillid");
                DynamicObjectCollection tradeBills = QueryServiceHelper.query("cdm_drafttradebill", "id,tradetype", new QFilter[]{new QFilter("id", "=", sourcebillid), new QFilter("tradetype", "=", "refund")});
                if (EmptyUtil.isNoEmpty(tradeBills) && tradeBills.size() > 0) {
                    throw new KDBizException(ResManager.loadKDString("拒收退票生成的付款处理只能确认付款。", "PaymentBillList_20_2", "fi-cas-formplugin", new Object[0]));
                }
            }
            // A frozen payee blocks endorsement, and write-back validation runs last.
            if (PaymentBillPluginHelper.checkPayeeTypeFreeze(Collections.singletonList(this.getModel().getDataEntity()))) {
                throw new KDBizException(new PaymentErrorCode().CANOTDOTHISOP_WHENSUPPLIERFREEZE().getMessage());
            }
            String msg = WriteBackServiceImpl.getInstance().validate(getModel().getDataEntity(), WriteBackOperateEnum.ENDORSEVALIDATE,
                    PaymentDisposeConsumer.class, (String) getModel().getValue("sourcebilltype"));
            if (EmptyUtil.isNoEmpty(msg)) {
                throw new KDBizException(msg);
            }
        } else if ("pay".equals(operateKey)) {
            // draftids and lcBillNo are set by earlier dialogs; both empty means first entry into
            // pay.
            String draftIds = op.getOption().getVariableValue("draftids", "");
            String lcBillNo = op.getOption().getVariableValue("lcBillNo", "");
            CloseCallBack lcSelectCloseCallBack = new CloseCallBack(this, "CALLBACK_SELECTCREDIT");
            // Letter of credit selection works on the saved state unless a letter of credit was
            // already chosen.
            DynamicObject dbData = this.getModel().getDataEntity();
            // Without a chosen letter of credit the bill is reloaded from the database with the
            // fields the selection needs.
            if (kd.bos.dataentity.utils.StringUtils.isEmpty(lcBillNo)) {
                dbData = BusinessDataServiceHelper.loadSingle(this.getModel().getDataEntity().getPkValue(), "cas_paybill", "id,billno,billstatus,settletype,settletnumber");
            }

            // The list helper may open the letter of credit selector; it then returns true and the
            // pay is cancelled until the selector returns.
            boolean cancel = PaymentBillList.letterCreditSelect(this.getView(), lcSelectCloseCallBack, lcBillNo, new DynamicObject[]{dbData});
            if (cancel) {
                args.setCancel(cancel);
                return;
            }

            // Without chosen drafts, draft selection or the difference dialog may interrupt the
            // pay.
            if (kd.bos.dataentity.utils.StringUtils.isEmpty(draftIds)) {
                DynamicObject orgData = (DynamicObject) this.getValue("org");
                Long pkValue = (Long) orgData.getPkValue();
                boolean selectDraftFlag = SystemParameterHelper.getParameterBoolean(pkValue, "cs122");
                DynamicObject data = this.getModel().getDataEntity(true);
                // With cs122 on and drafts needed, the draft selector opens and pay continues from
                // its callback with draftids.
                if (selectDraftFlag && PaymentBillPluginHelper.needSelectedDraft(data)) {
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setAppId("cas");
                    showParameter.setFormId("cas_payment_selectdraft");
                    showParameter.setCustomParam("payBillId", data.getPkValue());
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    showParameter.setCloseCallBack(new CloseCallBack(this, "CALLBACK_SELECTDRAFT"));
                    this.getView().showForm(showParameter);
                    // The current pay is cancelled; the selector's callback invokes pay again.
                    args.setCancel(true);
                } else if (!DraftHelper.isAllPayDrafBill((DynamicObjectCollection) this.getModel().getValue("draftbill"))
                        && !(Boolean) this.getModel().getValue("feepay")) {
                    // Without payConfirm, pay() may open the difference-payment dialog, and that
                    // callback re-invokes pay with payConfirm set.
                    String payConfirm = op.getOption().getVariableValue("payConfirm", "");
                    if (kd.bos.dataentity.utils.StringUtils.isEmpty(payConfirm)) {
                        this.pay(args);
                    }
                }
            }
        }
        //保存或提交时，将页面缓存中的标记传递到操作参数中
        if (com.google.common.collect.Sets.newHashSet("save", "submit").contains(operateKey)) {
            // Save and submit carry the remembered letter of credit number and the credit clearing
            // flag to the server.
            String oldSettletNumber = this.getPageCache().get("srcLcNoHaveValueClear");
            if (EmptyUtil.isNotBlank(oldSettletNumber)) {
                op.getOption().setVariableValue("srcLcNoHaveValueClear", oldSettletNumber);
            }

			// The flag set by isClearSettleType is passed on only when present.
			String isClearCreditSettletNumber = this.getPageCache().get("isClearCreditSettletNumber");
			if (EmptyUtil.isNotBlank(isClearCreditSettletNumber)) {
				op.getOption().setVariableValue("isClearCreditSettletNumber", isClearCreditSettletNumber);
			}
        }

        // 提交前删除空行
        if ("submit".equals(operateKey)) {
            // Rows without a payable amount are removed before submit, and the server is asked to
            // show warnings.
            FormUtils.deleteEmptyRows(this.getModel(), new String[]{"e_payableamt"});
            op.getOption().setVariableValue("showwarnmsg", "true");
        }

        // Settlement records are looked up for every operation; only the five keys below use the
        // result.
        boolean settleRecordCheck = ArApSettleRecordCheck.getViewSettle(this.getModel().getDataEntity()).size() > 0;
        // 存在结算记录时，禁止这些操作
        if (com.google.common.collect.Sets.newHashSet("unaudit", "chargeback","invalid", "delete", "pay").contains(operateKey) && settleRecordCheck) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s已存在结算记录。请先反结算后再继续操作。", "PaymentBillList_36", "fi-cas-formplugin",
                            new Object[0]), ""));
            args.setCancel(true);
            return;
        }
    }

	/**
	 * Cancels a payment. Bills whose stored status is not "D" cancel directly; otherwise, with
	 * cs116 equal to 3 and a voucher already generated, the user is asked first, and without that
	 * the settlement check decides.
	 */
	private void cancelPay() {
        String billno = (String) this.getModel().getValue("billno");
        DynamicObject payObj = BusinessDataServiceHelper
            .loadSingle("cas_paybill", "id,billno,isvoucher,billstatus,org", new QFilter[]{new QFilter("billno", "=", billno)});
        String billstatus = payObj.getString("billstatus");
        // The stored status is read from the database, not the form.
        if (!billstatus.equals("D")) {
            this.getView().invokeOperation("cancelpay");
        } else {
            Object org = this.getModel().getValue("org");
            if (org == null) {
                return;
            }
            // cs116 is read as an integer of the payer organization.
            int CS116 = SystemParameterHelper.getParameterInteger(((DynamicObject) org).getLong("id"), "cs116");
            boolean isv = payObj.getBoolean("isvoucher");
            // A generated voucher with cs116 set to 3 needs confirmation; the Yes answer continues
            // in confirmCallBack.
            if (3 == CS116 && isv) {
                this.getView().showConfirm(String
                    .format(ResManager.loadKDString("(%s)单据已经生成凭证，是否继续取消付款？", "PaymentBillEdit_15", "fi-cas-formplugin", new Object[0]), billno),
                    MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_CANCELPAY_CALLBACK", this));
            } else {
                // The settlement check returns true when it handled the case itself, so cancelpay
                // runs only when it returns false.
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
		// Refreshes the form after operations and chains follow-up operations.
		super.afterDoOperation(arg);
		AbstractOperate op = (AbstractOperate) arg.getSource();
		OperationResult operationResult = arg.getOperationResult();
		String key = op.getOperateKey();
		// Copying rows needs a selection, then totals are recomputed for the new rows.
		if ("copyentryrow".equals(key)) {
			EntryGrid entry = this.getControl("entry");
			int[] rows = entry.getSelectRows();
			// With no selected rows the user is told and nothing else runs.
			if (rows.length == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选中要操作的行。", "PaymentBillEdit_12", "fi-cas-formplugin", new Object[0]));
				return;
			}
			// 复制分录行并计算合计金额
			calculateAmt();
		} else if ("beforesubmit".equals(key) || "beforesubmitnew".equals(key)) {
            if ("beforesubmit".equals(key)) {
                IDataModel model = this.getModel();
                DynamicObject entrustorg = (DynamicObject) model.getValue("entrustorg");
                DynamicObject org = (DynamicObject) model.getValue("org");
                // When an entrusting organization different from the payer is set, payer account,
                // bank and settlement type are cleared and their labels emptied.
                if (CasHelper.isNotEmpty(entrustorg) && CasHelper.isNotEmpty(org)
                        && !org.get("id").equals(entrustorg.get("id"))) {
                    // Clearing the account raises its change handling as well.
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
                // Cross-border payment is ticked when the parameter is on and either bank's
                // country is not China.
                DynamicObject payerBank = this.getDynamicObject("payerbank");
                DynamicObject payeeBank = this.getDynamicObject("payeebank");
                if (payerBank != null && payerBank.containsProperty("country") && payeeBank != null
                        && payeeBank.containsProperty("country")) {
                    DynamicObject payCountry = payerBank.getDynamicObject("country");
                    DynamicObject recCountry = payeeBank.getDynamicObject("country");
                    if (org != null) {
                        long orgId = (long) org.getPkValue();
                        // autoopencrosspay is read as a boolean of the payer organization.
                        boolean autoOpenCrossPay = SystemParameterHelper.getParameterBoolean(orgId, "autoopencrosspay");
                        // 后台参数是否自动开启跨境付款为true，并且（付款或收款银行不是中国）
                        if (autoOpenCrossPay && (payCountry != null && !CountryHelper.isChina(payCountry) || (recCountry != null && !CountryHelper.isChina(recCountry)))) {
                            this.setValue("iscrosspay", Boolean.TRUE);
                        }
                    }

                }

				// A successful save with saved ids continues straight to submit.
				if (arg.getOperationResult().isSuccess()) {
				    // 保存成功执行按钮提交
				    List<Object> pks = arg.getOperationResult().getSuccessPkIds();
				    // Submit only runs when the save returned primary keys.
				    if (!EmptyUtil.isEmpty(pks)) {
				        this.getView().invokeOperation("submit");
	                }
				}
            }
		} else if ("newentry".equals(key)) {
			// 新增分录行时若不是多付款方式，则为新增行默认付款方式
			settleOrg(false);
			// New rows get the header type unless several types are allowed.
			boolean multipaymenttype = this.getModel().getDataEntity().getBoolean("multipaymenttype");
			DynamicObject paymenttype = this.getModel().getDataEntity().getDynamicObject("paymenttype");
			// Only the last row, the one just added, gets the header type.
			if (!multipaymenttype) {
				int index = this.getModel().getEntryRowCount("entry") - 1;
				this.getModel().setValue("e_paymenttype", paymenttype, index);
			}
		} else if ("refundsave".equals(key)) {
			// A successful refund save closes the parent view and sends the close action to it.
			if (arg.getOperationResult().isSuccess()) {
				// The parent view is the one closed here, not this form.
				IFormView parentView = this.getView().getParentView();
				parentView.close();
				getView().sendFormAction(parentView);
				return;
			}
		} else if ("delete".equals(key)) {
			// A successful delete closes this form.
			if (arg.getOperationResult().isSuccess()) {
				IFormView view = this.getView();
				view.close();
				getView().sendFormAction(view);

			}
		} else if ("pay".equals(key) || "cancelpay".equals(key)) {
			// A failed pay or cancel pay puts the status back, except for the voucher-not-checked
			// error.
			String message = arg.getOperationResult().getMessage();
			if (!arg.getOperationResult().isSuccess()) {
				if (!new CasErrorCode().VOUCHER_NOT_CHECK().getMessage().equals(message)) {
					// Failed pay returns to audited; failed cancel pay returns to paid.
					getModel().setValue("billstatus", "pay".equals(key)? BillStatusEnum.AUDIT.getValue() : BillStatusEnum.PAY.getValue()); // 恢复单据状态
				}
			}
			// 判断是否多币别
			if ("pay".equals(key) && (Boolean) this.getValue("isdiffcur")) {
				// 更新框架上的实付金额、实付原币、本位币应付金额、汇兑损益、单据状态 、本单汇率、结算汇率、实付本币
				batchUpdateView("dpamt", "agreedrate", "dplocalamt", "lossamt", "billstatus", "exchangerate",
						"dpexchangerate", "localamt", "paydate", "feeactbank", "feecurrency", "singlestream", "fee");
				// Different-currency pays also refresh each row's local amounts.
				for (int i = 0; i < getModel().getEntryRowCount("entry"); i++) {
					getView().updateView("e_payablelocamt", i);
					getView().updateView("e_discountlocamt", i);
					getView().updateView("e_localamt", i);
				}
			}
			// 更新票据控件
			batchUpdateView("draftbill");
			// Successful operations reload the bill.
			if (arg.getOperationResult().isSuccess()) {
				getView().invokeOperation("refresh", OperateOption.create()); // 刷新页面
			}
			// 如果是付款操作成功后，
			if ("pay".equals(key) && arg.getOperationResult().isSuccess()) {
				// The payee is read as a long and may be an organization, or a supplier or
				// customer with an internal company.
				long payee = (long) this.getModel().getValue("payee");
				Object companyId = null;

				// 根据收款类型，获取对应对象的【内部公司】字段。
				String payeetype = (String) this.getModel().getValue("payeetype");
				// true when the payee has no internal company to check, which shows the plain
				// success message.
				boolean showSuccess = Boolean.FALSE;
				// Suppliers and customers look up their internal company; organizations are their
				// own company.
				switch (payeetype){
					case "bd_supplier":
					case "bd_customer":
						// The lookup filters by the payee id.
						QFilter filter = new QFilter("id", "in", payee);
						DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(payeetype, "id,internal_company", filter.toArray());
						if (CasHelper.isEmpty(obj) || CasHelper.isEmpty(obj.getDynamicObject("internal_company"))) {
							logger.info(payeetype + "：非内部客商");
							showSuccess = Boolean.TRUE;
						} else {
							companyId = obj.getDynamicObject("internal_company").getPkValue();
						}
						break;
					// An organization payee is already the internal company.
					case "bos_org":
						companyId = payee;
						break;
					default:
						logger.info("====无逻辑分支。");
						showSuccess = Boolean.TRUE;
				}

				// External payees get the plain success message.
				if (showSuccess) {
					this.getView().showSuccessNotification(ResManager.loadKDString("付款成功。", "PaymentBillList_13", "fi-cas-formplugin", new Object[0]));
					return;
				} else{
					// 若内部公司有期间、或者生成收款单有权限。则显示【付款成功】否则显示付款成功。因监控期间状态导致，【内部公司】生成【收款单】失败。
					if (EmptyUtil.isNoEmpty(companyId)) {
						// For internal companies, a business date before the company's current
						// period may mean the collaborative receipt could not be created.
						Date bizDate = (Date) this.getModel().getValue("bizdate");
						DynamicObject currentPeriod = SystemStatusCtrolHelper.getCurrentPeriod((Long) companyId);
						// Only a business date before the period's begin date can trigger the
						// special message.
						if (EmptyUtil.isNoEmpty(bizDate) && EmptyUtil.isNoEmpty(currentPeriod) && bizDate.before(currentPeriod.getDate("begindate"))) {
							// cs127 and cs047 are read for the receiving company.
							Object allowObj = SystemParameterHelper.getCASParamByOrgIds((Long) companyId, "cs127");
							Object CS047 = SystemParameterHelper.getCASParamByOrgIds((Long) companyId, "cs047");
							logger.info("CS047：{}", CS047);
							if (EmptyUtil.isNoEmpty(CS047)) {
								boolean isCheck = (boolean) CS047;
								if (isCheck) {
									if (EmptyUtil.isNoEmpty(allowObj)) {
										boolean allow = (boolean) allowObj;
										// With cs047 on and cs127 off the user gets a tip that the
										// receipt was not created.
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
			// Builds the chargeback data with the succeeded ids, a fixed reason and the chargeback
			// key, and hands it to the list helper under the chargeback action id.
			String reason = ResManager.loadKDString("自动退单", "PaymentBillList_37", "fi-cas-formplugin", new Object[0]);
			List<Object> successPkIds = operationResult.getSuccessPkIds();
			Map<String, Object> data = new HashMap<>(16);
			data.put("billid", successPkIds);
			data.put("reason", reason);
			data.put("operateKey", "chargeback");
			PayBillListPlugnHelper.closeCallBack("CALLBACK_CHARGEBACK", getView(), data);
		}
		// Successful save or submit refreshes header and row controls and drops the letter of
		// credit flags, since the server has consumed them.
		if (Arrays.asList("save", "submit").contains(key) && arg.getOperationResult().isSuccess()) {
			// Controls are refreshed by key, rows by index.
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
		// Unaudit reloads the bill so fields locked by status are read again.
		if ("unaudit".equals(key)) {
			getView().invokeOperation("refresh", OperateOption.create());
		}
		// The toolbar is rebuilt only when the bill has no approval records.
		DynamicObject paymentBill = this.getModel().getDataEntity();
		List<IApprovalRecordGroup> workflowlist = WorkflowServiceHelper
				.getAllApprovalRecord(paymentBill.getPkValue().toString());
		// getAllApprovalRecord is asked with the bill's primary key as a string.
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
		// Confirm ids are compared as literals.
		String id = messageBoxClosedEvent.getCallBackId();
		MessageBoxResult res = messageBoxClosedEvent.getResult();
		// Yes to the voucher warning reloads the bill and runs the settlement check before
		// cancelling.
		if (id.equals("CONFIRM_CANCELPAY_CALLBACK") && MessageBoxResult.Yes.equals(res)) {
			String billno = (String) this.getModel().getValue("billno");
			DynamicObject payObj = BusinessDataServiceHelper
					.loadSingle("cas_paybill", "id,billno", new QFilter[]{new QFilter("billno", "=", billno)});
			if (!ArApCasPluginHelper.cancelCheckSettleForPay(this, this.getView(), payObj)) {
				this.getView().invokeOperation("cancelpay");
			}
		}
		// Yes to the settlement confirmation cancels the payment directly.
		if (id.equals("CONFIRM_CANCELPAY_SETTLE_CALLBACK") && MessageBoxResult.Yes.equals(res)) {
			this.getView().invokeOperation("cancelpay");
		}

		// 删除时请求服务端判断
		if (id.equals("CONFIRM_DEL_CALLBACK")) {
			// Yes deletes with delrecpay = 1 so the server also handles the collaborative receipt.
			OperateOption option = OperateOption.create();
			// No leaves the bill untouched.
			if (MessageBoxResult.Yes.equals(res)) {
				// OperateOption添加参数delrecpay = 1 标识删除收付协同的收款单
				option.setVariableValue("delrecpay", "1");
				this.getView().invokeOperation("delete", option);
			}
		}
		if ("clearPaymentTypeConfirm".equals(id) && MessageBoxResult.Yes.equals(res)) {
			// 确认清空支付方式，进行下面清空付款方式操作
			this.getModel().setValue("paymenttype", null);
			// OK clears the header type and every row's type.
			for (int i = 0; i < this.getModel().getEntryRowCount("entry"); i++) {
				this.setValue("e_paymenttype", null, i);
			}
		}
		// Cancel ticks the multi flag again, since the dialog was raised by switching it off.
		if ("clearPaymentTypeConfirm".equals(id) && MessageBoxResult.Cancel.equals(res)) {
			// 未清空支付方式，恢复勾选上的多付款方式
			this.setValue("multipaymenttype", true);
		}

	}

	/**
	 * 按付款类型清理或补充分录字段
	 */
	private void storeFields() {
		// Tidies rows before save and submit according to the entrance. OTR bills with a
		// non-part-payment type clear every discount, core bill and lock or settle amount on each
		// row. Same-name, cash, cross-entity and digital-currency bills without a source keep
		// exactly one row whose payable amount equals the header actual amount.
		IBillModel model = (IBillModel) this.getModel();
		String entrance = (String) model.getValue("entrance");
		// OTR clearing applies only to non-part-payment types.
		if (PaymentTypeEnum.OTR.name().equals(entrance)) {
			DynamicObject paymentType = (DynamicObject) model.getValue("paymenttype");
			// A null type is not cleared.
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
			// Bills with a source bill type keep their rows.
			String sourceBillType = (String) this.getModel().getValue("sourcebilltype");
			// A non-empty source bill type returns before any row is touched.
			if (EmptyUtil.isNoEmpty(sourceBillType)) {
				return;
			}
			// Saved bills with upstream links in the tracker are also left alone.
			Long id = (Long) this.getModel().getValue("id");
			if (EmptyUtil.isNoEmpty(id)) {
				// 有上游单据时不处理
				Map<Long, List<BFRow>> sourceBills = BFTrackerServiceHelper.findDirtSourceBills("cas_paybill",
						new Long[]{id});
				if (sourceBills != null && sourceBills.size() > 0) {
					return;
				}
			}
			// A bill with no rows gets one through the newentry operation first.
			int count = model.getEntryRowCount("entry");
			// count below 1 means there are no rows.
			if (count < 1) {
				this.getView().updateView("entry");
				this.getView().invokeOperation("newentry");
			}
			// Row 0 takes the header actual amount and fund flow item; for example actual 500
			// gives row 0 a payable of 500.
			this.setValue("e_payableamt", this.getBigDecimal("actpayamt"), 0);
			this.setValue("e_fundflowitem", this.getValue("fundflowitem"), 0);
		}
	}

	@Override
    public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		 // Skips the unsaved-changes check where editing is not expected; an exception in these
		 // checks is caught so closing goes on.
		 try {
			 BillShowParameter billShowParameter = (BillShowParameter)this.getView().getFormShowParameter();
			 String billStatus = (String)this.getModel().getValue("billstatus");
			 // Bills past saved status or opened in view mode close without the check.
			 if (!BillStatusEnum.SAVE.getValue().equals(billStatus) || billShowParameter.getStatus() == OperationStatus.VIEW) {
                 e.setCheckDataChange(false);
			 }
			 //是否等待排程结果
			 boolean isWaitSche = (boolean)this.getModel().getValue("iswaitsche");
			 // Bills waiting for a schedule result also close without the check.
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
        // Tells the base class that the payer bank account field holds this bill's payment
        // account.
        return "payeracctbank";
    }

	/**
	 * 按开户组织为部分付款类型的分录行设置结算组织
	 */
	private void settleOrg(boolean isOrg) {

		// 查看是否符合锁结算组织态条件，如果符合锁定，不符合执行后续
		if (isLockSettleOrg()) {
			// Locked settlement organizations are left unchanged.
			return;
		}
		// Without an opening organization nothing is set.
		Object openOrg = this.getModel().getValue("openorg");
		if (openOrg != null) {
			DynamicObject accountOrg = (DynamicObject) openOrg;
			for (int i = 0; i < this.getModel().getEntryRowCount("entry"); i++) {
				DynamicObject e_paymenttype = (DynamicObject) this.getModel().getValue("e_paymenttype", i);
				if (EmptyUtil.isNoEmpty(e_paymenttype)) {
					boolean ispartpayment = e_paymenttype.getBoolean("ispartpayment");
					// Only part-payment rows get a settlement organization.
					if (ispartpayment) {
						// isOrg true overwrites every part-payment row, used when the payer or
						// account changed; false fills blank rows only.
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
		// Only the presence of the isHwControl key matters, not its value.
		return getPageCache().getAll().containsKey("isHwControl");
	}

	/**
	 * Copies a header value to its difference-payment twin; with isCheckDiff the copy is skipped
	 * while paying in a different currency, so the user's own difference-payment value stays.
	 */
	private void setRecInfo(String key, Object value, Boolean isCheckDiff) {
		if (isCheckDiff) {
			Boolean isDiffCur = (Boolean) this.getModel().getValue("isdiffcur");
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
		// Different-currency bills keep their own values.
		Boolean isDiffCur = (Boolean) this.getModel().getValue("isdiffcur");
		if (isDiffCur) {
			return;
		}
		// Single-currency bills fill empty difference-payment currency and amount from the pay
		// side.
		this.setValueIfAbsent("dpcurrency", getModel().getValue("currency"));
		this.setValueIfAbsent("dpamt", getModel().getValue("actpayamt"));

		// Fee account and currency follow the payer unless the payee bears the fee.
		if (!FeePayerEnum.REC.getValue().equals(this.getString("feepayer"))) {
			this.setValueIfAbsent("feeactbank", getModel().getValue("payeracctbank"));
			this.setValueIfAbsent("feecurrency", getModel().getValue("currency"));
		}
	}

	/**
	 * Shows rate table and rate date when the pay or difference-payment currency differs from the
	 * base currency; for example a foreign pay currency shows both, and all currencies equal to
	 * base hides both.
	 */
	private void setExratetableVisibility() {

		Long currencyId = this.getPk("currency");
		Long dpCurrencyId = this.getPk("dpcurrency");
		Long basecurrencyId = getPk("basecurrency");

		// A null base currency counts as different for any set currency.
		if ((currencyId != null && !currencyId.equals(basecurrencyId))
				|| (dpCurrencyId != null && !dpCurrencyId.equals(basecurrencyId))) {
			this.getView().setVisible(true, "exratetable");
			this.getView().setVisible(true, "exratedate");
		} else {
			this.getView().setVisible(false, "exratetable");
			this.getView().setVisible(false, "exratedate");
		}
	}

	/**
	 * Sets the settlement type from the payer account's allowed settlement types: exactly one
	 * non-cash type is set; several types clear a settlement type that is not among them; an
	 * account without types changes nothing.
	 */
	private void setSettleTypeValue(DynamicObject payerAcctBank) {
		if (payerAcctBank != null) {
			// Allowed types are the account's settlementtype multi-value rows.
			DynamicObjectCollection settlementypes = payerAcctBank.getDynamicObjectCollection("settlementtype");
			if (settlementypes != null && settlementypes.size() > 0) {
				Set<Long> idSet = new HashSet<>();
				// Each row's referenced settlement type id is collected.
				for (DynamicObject settlementype : settlementypes) {
					idSet.add(((DynamicObject) settlementype.get("fbasedataid")).getLong("id"));
				}
				DynamicObject settleType = this.getDynamicObject("settletype");

				// 现金结算方式不自动带出
				if (idSet.size() == 1) {
					// With one allowed type it is loaded to check whether it is cash.
					DynamicObject settletype = BusinessDataServiceHelper.loadSingleFromCache(idSet.iterator().next(),
							"bd_settlementtype", "id,settlementtype");
					if (!BaseDataHelper.isSettleTypeCash(settletype)) {
						this.setValue("settletype", idSet.iterator().next());
					}
				} else if (settleType != null && !idSet.contains((Long) settleType.getPkValue())) {
					// A current type outside the allowed set is cleared; one inside it is kept.
					this.setValue("settletype", null);
				}
			}
		}
	}

	/**
	 * Ticks and locks cross-border payment when the autoopencrosspay parameter is on and either
	 * bank's country is not China; with the parameter on and both countries China or unknown it
	 * unticks; with the parameter off the value is left as it is.
	 */
	private void setCrossPayValue() {
		// 是否跨国支付，国外国内由付款银行、收款银行上的国别来判断
		this.getView().setEnable(Boolean.valueOf(true), "iscrosspay");
		// The field is re-enabled first so an earlier lock does not stay.
		DynamicObject payerBank = this.getDynamicObject("payerbank");
		DynamicObject payCountry = payerBank != null ? payerBank.getDynamicObject("country") : null;
		DynamicObject payeeBank = this.getDynamicObject("payeebank");
		DynamicObject recCountry = payeeBank != null ? payeeBank.getDynamicObject("country") : null;
		DynamicObject org = this.getDynamicObject("org");
		if (org != null) {
			long orgId = ((Long) org.getPkValue()).longValue();
			// 参数设置某个组织是否启动跨国支付
			boolean autoOpenCrossPay = SystemParameterHelper.getParameterBoolean(orgId, "autoopencrosspay");
			// Without the parameter the user decides.
			if (autoOpenCrossPay) {
				// Either side outside China is enough.
				if ((payCountry != null && !CountryHelper.isChina(payCountry))
						|| (recCountry != null && !CountryHelper.isChina(recCountry))) {
					this.setValue("iscrosspay", Boolean.TRUE);
					this.getView().setEnable(Boolean.FALSE, "iscrosspay");
				} else {
					// The flag stays editable when unticked.
					this.setValue("iscrosspay", Boolean.FALSE);
				}
			}
		}
	}

	/**
	 * Hides and turns off different-currency payment for cash settlement; other or empty
	 * settlement types show it.
	 */
	private void isDiffCurVisibility() {
		DynamicObject settleType = this.getDynamicObject("settletype");
		if (CasHelper.isNotEmpty(settleType) && BaseDataHelper.isSettleTypeCash(settleType)) {
			this.setValue("isdiffcur", "0");
			this.getView().setVisible(false, "isdiffcur");
		} else {
			this.getView().setVisible(true, "isdiffcur");
		}
	}

	/**
	 * Fills the payer country from the payer bank only when empty.
	 */
	private void setCountryValue() {
		DynamicObject payerBank = this.getDynamicObject("payerbank");
		if (payerBank != null) {
			this.setValueIfAbsent("paycountry", payerBank.getDynamicObject("country"));
		}
	}

	/**
	 * Validates the bill for payment and, when the cs1046 options and the source decide a
	 * confirmation is needed, opens the difference-payment dialog and cancels this run; the
	 * dialog's callback invokes pay again with payConfirm.
	 */
	private void pay(BeforeDoOperationEventArgs evt) {
		long orgId = ((Long) getDynamicObject("org").getPkValue()).longValue();
		// cs1046 is read as a set of combo values of the payer organization.
		Set<String> cs1046 = SystemParameterHelper.getParameterComboxs(orgId, "cs1046");

		// 支付前校验
		DynamicObject payBill = this.getModel().getDataEntity();
		// The pay implementation's validation runs on the current form data before any dialog.
		new PaymentPayImpl().validate(payBill);
		// 判断是否弹出付款确认窗口
		if (PaymentBillPluginHelper.isShowPayConfirm(payBill, cs1046)) {
			String sourceBillType = payBill.getString("sourcebilltype");
			// 判断当前单据是否弹出差异化窗口 true 弹出 false 不弹
			if (!PluginHelper.showConfirm(sourceBillType, orgId)) {
				// When the helper says no dialog is needed for this source and organization, pay
				// continues without confirmation.
				return;
			}
			// Opens cas_paybill_diffpay as a modal dialog with the difference-pay callback.
			FormShowParameter para = new FormShowParameter();
			para.setFormId("cas_paybill_diffpay");
			para.setCloseCallBack(new CloseCallBack(this, "KEY_DIFFPAY_CALLBACK"));
			para.getOpenStyle().setShowType(ShowType.Modal);
			// Every field of the dialog entity that also exists on the bill is passed over.
			DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType("cas_paybill_diffpay")
					.getProperties();
			Map<String, Object> customParams = new HashMap<String, Object>(properties.size());
			// Fields missing on the bill are skipped.
			for (IDataEntityProperty property : properties) {
				String propName = property.getName();
				if (this.getModel().getProperty(propName) != null) {
					Object value = this.getValue(propName);
					// Base data values are passed as their primary keys.
					if (value instanceof DynamicObject) {
						customParams.put(propName, ((DynamicObject) value).getPkValue());
					} else {
						customParams.put(propName, value);
					}
				}
			}
			para.setCustomParams(customParams);
			// Amounts, match flag, source type, bill id and any preselected letter of credit
			// number are added explicitly.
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
		// Only enabled types are considered.
		qFilter.and("enable", "=", "1");
		// Default types sort first, then preset ones.
		Map<Object, DynamicObject> paymentTypes = BusinessDataServiceHelper.loadFromCache("cas_paymentbilltype",
				"id,default,predata", qFilter.toArray(), "default desc,predata desc");
		// The first entry of the returned map becomes the payment type.
		if (EmptyUtil.isNoEmpty(paymentTypes)) {
			Iterator<Map.Entry<Object, DynamicObject>> iterator = paymentTypes.entrySet().iterator();
			if (iterator.hasNext()) {
				this.setValue("paymenttype", iterator.next().getValue());
			}
			fillFundflowItem(true);
		} else {
			// No matching type clears the payment type.
			this.setValue("paymenttype", null);
		}
	}

	/**
	 * 单据新增行事件，向收付明细行写入默认数据，如源单单据Id及源单分录Id
	 */
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		// Only the main entry is handled; other entries pass through.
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
					// The source bill id and source entry id come from the header.
					this.getModel().setValue("e_sourcebillentryid", this.getValue("sourceentryid"), rowIndex);
					// Without multiple types every new row takes the header type.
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
		// Same rule as setNetBankAcctVisible: a chosen channel and an online net bank on the payer
		// account.
		String paymentchannel = (String) this.getValue("paymentchannel");
		if (paymentchannel != null && CasPluginHelper.isExistOnlineNetBank((DynamicObject) this.getValue("payeracctbank"))) {
			this.getView().setVisible(true, new String[]{"netbankacct"});
		} else {
			this.getView().setVisible(false, new String[]{"netbankacct"});
		}
	}

	/**
	 * Returns the number of a supplier or customer payee, or an empty string for any other type or
	 * a missing id.
	 */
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
		// The record is loaded from cache with its bank and address fields, but only the number is
		// returned.
		if (!CasHelper.isEmpty(entityNameTemp) && !CasHelper.isEmpty(payeeOrPayer)) {
			DynamicObject supplierCustDO = BusinessDataServiceHelper.loadSingleFromCache(payeeOrPayer, entityNameTemp,
					"number,"
					+ "entry_bank.isdefault_bank,entry_bank.bankaccount,entry_bank.bank,entry_bank.accountname,"
							+ "entry_address."+addressPropName);
			if (!CasHelper.isEmpty(supplierCustDO)) {
				payeenumber = supplierCustDO.getString("number");
			}
		}
		// An empty string means no number was found.
		return payeenumber;
	}

	/**
	 * Returns the number of an employee or organization payee, using the type value as the entity
	 * name; other types give an empty string.
	 */
	public String getUserOrOrgNumber(Object id, Object type) {
		String entityNameTemp = "";
		String payeenumber = "";
		// Only the two types allowed here are used as entity names.
		if (AsstActTypeEnum.EMPLOYEE.getValue().equals(type) || AsstActTypeEnum.COMPANY.getValue().equals(type)) {
			entityNameTemp = (String) type;
		}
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
		// Rows without a payment type or whose type has no fund flow item are skipped.
		for (int i = 0; i < this.getModel().getEntryRowCount("entry"); i++) {
			DynamicObject e_paymenttype = (DynamicObject) this.getModel().getValue("e_paymenttype", i);
			if (EmptyUtil.isEmpty(e_paymenttype)) {
				continue;
			}
			DynamicObject fundflowitem = e_paymenttype.getDynamicObject("fundflowitem");
			if (EmptyUtil.isEmpty(fundflowitem)) {
				continue;
			}
			// isCover true overwrites the row's item; false only fills an empty one.
			if (isCover) {
				this.setValue("e_fundflowitem", fundflowitem.getPkValue(), i);
			} else {
				this.setValueIfAbsent("e_fundflowitem", fundflowitem.getPkValue(), i);
			}

		}
	}

	/**
	 * Bills from a purchase order always lock settlement organizations; for other sources the ArAp
	 * helper decides.
	 */
	private boolean isLockSettleOrg() {
		String sourceBillType = this.getString("sourcebilltype");
		// Purchase order sources return true without asking the helper.
		if ("pm_purorderbill".equals(sourceBillType)) {
			return true;
		}
		return ArApPaymentHelper.isLockSettleOrg(sourceBillType);
	}

	/**
	 * The fee is cleared when no settlement type is set or it is bank, business or check.
	 */
	private boolean isClearFeeSettleType() {
		DynamicObject settleType = (DynamicObject) this.getModel().getValue("settletype");
		// A missing settlement type counts as clearing.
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
		// A missing payee is read as id 0.
		Long payeeId = Long.parseLong(getValue("payee") == null ? "0" :
				getValue("payee").toString());
		String payeeType = this.getString("payeetype");
		// Other-type payees count as present when either a name or a bank number is filled.
		if(AsstActTypeEnum.OTHER.getValue().equals(payeeType)){
			return kd.bos.dataentity.utils.StringUtils.isNotBlank(getValue("payeename")) ||
					kd.bos.dataentity.utils.StringUtils.isNotBlank(getValue("payeebanknum"));
		}
		// Other types need both a payee type and a non-zero payee id.
		return (CasHelper.isNotEmpty(payeeType) && CasHelper.isNotEmpty(payeeId));
	}

    /**
     * 签字回调
     */
    @Override
    public void signCallback(SignCallbackEvent evt) {
        // The signing helper finishes the bank commit started in beforeItemClick.
        PluginSignHelper.signCallBack(evt, getView(), false);
    }


	/**
	 * 用来更新单据的主组织切换为其他组织时，更新汇率表
	 * @param newValue 新的主组织
	 */
	private void resetExrateTableWhenSwitchOrg(Object newValue) {
		// An empty organization leaves the rate table as it is.
		if(EmptyUtil.isNoEmpty(newValue)) {
			DynamicObject org = (DynamicObject) newValue;
			long orgId = org.getLong("id");
			// A zero organization id also leaves it.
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
        // The address is looked up for the payee type and id and written even when empty.
        String address = AsstActTypeAddressEnum.getAddressByAsstActType(payeeType, payeeId);
        this.setValue("recaddress", address);
    }

	/**
	 * 批量刷新界面
	 */
	private void batchUpdateView(String... controlNames) {
		// Refreshes each listed control, mostly after values set in init mode.
		for (String controlName : controlNames) {
			this.getView().updateView(controlName);
		}
	}

    /**
     * 收款银行为空时，按收款银行名称带出已启用、已审核的行名行号档案
     */
    private void setDefaultPayeeBank() {
        // Fills the payee bank by exact name among enabled bank records in status C, only when no
        // bank is chosen and a name is present.
        IDataModel model = getModel();
        DynamicObject bebank = (DynamicObject) model.getValue("payeebank");
        String payeeBankName = (String) model.getValue("payeebankname");
        // Nothing changes when the bank is already chosen or the name is empty.
        if (EmptyUtil.isEmpty(bebank) && EmptyUtil.isNoEmpty(payeeBankName)) {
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
        // Locks settlement type and number for credit settlement with a number; it never unlocks
        // them.
        DynamicObject settlementtypeObj = getDynamicObject("settletype");
        if (settlementtypeObj != null && SettleMentTypeEnum.CREDIT.getValue().equals(settlementtypeObj.getString("settlementtype"))
                && EmptyUtil.isNoEmpty(getString("settletnumber"))){
            getView().setEnable(Boolean.valueOf(false), "settletype", "settletnumber");
        }
    }

    /**
     * 清空结算号和票据
     */
    private void clearSettledNum() {
        // Clears the settlement number and the draft selection together, since both belong to the
        // old payer or payee.
        getModel().setValue("settletnumber", null);
        getModel().setValue("draftbill", null); // 清空汇票号码
    }

}
