/*
 * Fills the mobile view of a payment bill before its data is bound. It hides the detail,
 * transaction, draft and attachment sections and writes the payer and payee labels. It also sums
 * both card entries, shows balances, hides fields that don't apply to the bill, and collapses the
 * long payment and cross-border field lists. Names of payment fields hidden for the current bill
 * are stored as JSON under the page-cache key "hideFields", which pageCacheKey hands to the base
 * class. Clicks on the more/less buttons and on section headers and icons are dispatched in click,
 * and row clicks on the two card entries open their own detail forms.
 */
package kd.fi.cas.formplugin.mobile.pay;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.bei.util.EmptyUtil;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.formplugin.mobile.AbstractMobilePlugin;
import kd.fi.cas.formplugin.mobile.CommonHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.StringUtils;

/**
 * 付款单移动端插件
 */
public class PayBillMobilePlugin extends AbstractMobilePlugin implements ClickListener, RowClickEventListener {
	/**
	 * Key of the payment detail card entry; entryRowClick compares the clicked entry's key with it
	 * to open CAS_PAY_DETAIL_MOBILE.
	 */
	private static final String PAY_DETAIL_ENTRY = "entry";
	/**
	 * Form ids opened by entryRowClick for a payment detail row and a draft row respectively.
	 */
	private static final String CAS_PAY_DETAIL_MOBILE = "cas_paydetail_mobile";
	private static final String CAS_APPLY_DRAFT_MOBILE = "cas_applydraftinfo_mobile";
	/**
	 * Used both as the card entry key and as the model property read as a DynamicObjectCollection
	 * in setShowOrHideFields.
	 */
	private static final String CAS_DRAFT_INFO = "cas_draftinfo";//申请草稿明细

	/**
	 * Keys of the text buttons that expand or collapse the two field lists; beforeBindData hides
	 * all four and click dispatches on them.
	 */
	private static final String TRANS_MORE = "trans_more";
	private static final String TRANS_LESS = "trans_less";
	private static final String PAY_MORE = "pay_more";
	private static final String PAY_LESS = "pay_less";

	/**
	 * TOP_TRANS and TOP_PAY are the leading-entry counts paired with transPays and payInfos in
	 * every dragLabel, showHide and hideShow call.
	 */
	private static final int TOP_TRANS = 3;
	private static final int TOP_PAY = 10;//付款信息默认显示的字段数
	/**
	 * Passed to setContainerHeight for both the payment detail and the draft card entries.
	 */
	private static final int PAGE_SIZE = 5;

	/**
	 * 跨币种交易信息，默认的全字段
	 */
	private static List<String> transPays = new ArrayList<>(10);
	static {
		//默认顺序，如果调整需要调整逻辑
		transPays.add("transactionamount");
		// Field keys handed with TOP_TRANS and the flag false to dragLabel, showHide and hideShow,
		// only when the bill is a cross-border payment.
		transPays.add("transactionpostscrip");
		transPays.add("contractamount");

		transPays.add("recemail");
		transPays.add("reccountry");
		transPays.add("recprovince");
		transPays.add("reccity");
		transPays.add("recbankaddress");
		transPays.add("paymethod");
		transPays.add("recswiftcode");
		transPays.add("recroutingnum");
		transPays.add("applyname");
		transPays.add("recothercode");
		transPays.add("serlevel");
		transPays.add("instructmsg");
		transPays.add("auditparam");
		transPays.add("transtype");
		transPays.add("payproxybank");
		transPays.add("checktype");
		transPays.add("sendway");
		transPays.add("checkuse");
		transPays.add("recaddress");
		transPays.add("applyphone");
		transPays.add("proxybebanksc");
		transPays.add("proxybebankname");
		transPays.add("urgentflag");
		transPays.add("proxybebankad");
		transPays.add("proxybebankcountry");
		transPays.add("proxybebankactno");
		transPays.add("proxybebankactname");
		transPays.add("proxybebank");
		transPays.add("declaretype");
		transPays.add("settlementmethod");
		transPays.add("mobile");
		transPays.add("paymentareacode");
		transPays.add("inforpayment");
		transPays.add("paymentfps");
		transPays.add("paymentterm");
		transPays.add("informrecemail");
		transPays.add("paytaxtype");
		transPays.add("recaccttype");
		transPays.add("taxexpiredate");
		transPays.add("recusecode");
		transPays.add("recnoticetype");
		transPays.add("recunitcode");
		transPays.add("paybillnum");
		transPays.add("barcode");
		transPays.add("recstateorprovince");
		transPays.add("rectown");
		transPays.add("recpostalcode");
		transPays.add("recstreet");
		transPays.add("recbuildingnum");
		transPays.add("recfloor");
		transPays.add("recroomnum");
		transPays.add("bankcode");
		transPays.add("branchcode");
		transPays.add("payeeuse");
		transPays.add("banklocalcode");
		transPays.add("transactioncode");
		transPays.add("paynature");
		transPays.add("uniformsocialcreditcode");
		transPays.add("contract");
		transPays.add("invoicenumber");
		transPays.add("reportbiztype");
	}

	/**
	 * Field keys handed with TOP_PAY and the flag true; every name setShowOrHideFields can put in
	 * the hidden list appears here.
	 */
	private static final List<String> payInfos;

	static {
		payInfos = new ArrayList<>(10);
		payInfos.add("expectdate");
		payInfos.add("bizdate");
		payInfos.add("currency");
		payInfos.add("exchangerate");
		payInfos.add("actpayamt");
		payInfos.add("localamt");

		payInfos.add("dpcurrency");
		payInfos.add("dpexchangerate");
		payInfos.add("dpamt");
		payInfos.add("dplocalamt");

		payInfos.add("contractno");
		payInfos.add("agreedrate");
		payInfos.add("lossamt");
		payInfos.add("description");

		payInfos.add("settletnumber");
		payInfos.add("usage");

		payInfos.add("feepayer");
		payInfos.add("feeactbank");
		payInfos.add("fee");
		payInfos.add("feecurrency");

		payInfos.add("entrustamt");

	}

	/**
	 * 注册监听
	 */
	public void registerListener(EventObject e) {
		// Both card entries register this plugin so their row clicks reach entryRowClick.
		AbstractGrid expendDetail = this.getView().getControl(PAY_DETAIL_ENTRY);// 付款明细分录
		expendDetail.addRowClickListener(this);

		AbstractGrid expendDraft = (AbstractGrid) this.getView().getControl(CAS_DRAFT_INFO);// 申请草稿明细分录
		expendDraft.addRowClickListener(this);

		// 显示和缩小按钮
		this.addClickListeners(new String[] {TRANS_MORE, TRANS_LESS, PAY_MORE, PAY_LESS, //
				"flow_base", //
				"flow_payinfo", //
				"flow_pay", //
				"flow_paydetail", //
				"flow_trans", //
				"flow_draft", //
				"flow_atta", //
				"ico_base", //
				"ico_payinfo", //
				"ico_pay", //
				"ico_paydetail", //
				"ico_trans", //
				"ico_draft", //
				"ico_atta"});

	}

	/**
	 * 绑定数据前事件
	 */
	@Override
	public void beforeBindData(EventObject e) {
		// The base class runs first, then the sections below are prepared.
		super.beforeBindData(e);

		// 隐藏分录
		this.getView().setVisible(false, new String[] {//
				"flex_paydetail", "flex_trans", "flex_draft", "flex_atta"});

		// 初始化向上向下的图标，默认都向上
		getPageCache().put("showBase", "1");
		// Only these three sections get "1" in the cache, matching the three icons set below; the
		// four sections hidden above get no entry here, and click passes each cache key to flowUp.
		getPageCache().put("showPayInfo", "1");
		getPageCache().put("showPay", "1");

		Vector vectorBase = getControl("ico_base");// 填充Vector控件图标
		vectorBase.setFontClass("kdfont kdfont-shangla");
		Vector vectorPayInfo = getControl("ico_payinfo");// 填充Vector控件图标
		vectorPayInfo.setFontClass("kdfont kdfont-shangla");
		Vector vectorPay = getControl("ico_pay");// 填充Vector控件图标
		vectorPay.setFontClass("kdfont kdfont-shangla");

		// All four more/less buttons start hidden; dragLabel later receives PAY_MORE, and
		// TRANS_MORE only for cross-border bills.
		getView().setVisible(false, new String[] {TRANS_MORE, TRANS_LESS});// 初始化显示全部交易信息的文本按钮
		getView().setVisible(false, new String[] {PAY_MORE, PAY_LESS});// 初始化显示全部付款信息的文本按钮

		// ********一下逻辑顺序不可调整，互相影响**********************************************************************************************************************************
		payRecInfo();
		// Runs after the payee labels are filled and only replaces combo items when the payee item
		// type is "other".
		specialDeal();// 自定义录入的初始化

		// The same five-argument form is applied to the payment detail entry and to the draft
		// entry.
		calculate("entry", "pay_count", "currency", "e_actamt", "payamount");
		calculate("cas_draftinfo", "draft_count", "paybillcurrency", "transamount", "draftamount");
		calculateAttaCount("attachmentpanel", "atta_count");// 获取附件的个数，绑定到tab标题
		showBalance("org", "currency", "balancev");// 显示余额
		showRBalance("org", "currency", "rbalancev");
		// Writes the "hideFields" cache before dragLabel and copeCrossPay run.
		setShowOrHideFields();// 设置字段名称和隐藏必要字段
		// Collapses the payment field list; the true flag is also what click passes for PAY_MORE
		// and PAY_LESS.
		dragLabel(TOP_PAY, PAY_MORE, payInfos, true);

		// Returns at once unless iscrosspay is true.
		copeCrossPay();

		// Both entries use the same page size of 5.
		setContainerHeight("entry", PAGE_SIZE);
		setContainerHeight("cas_draftinfo", PAGE_SIZE);

	}

	/**
	 * For cross-border bills only, collapses the transaction list and fills the send-way,
	 * check-use and credit-code labels.
	 */
	private void copeCrossPay() {
		boolean isCrossPay = (boolean) this.getModel().getValue("iscrosspay");
		if (!isCrossPay) {
			return;
		}

		dragLabel(TOP_TRANS, TRANS_MORE, transPays, false);

		// Only these two properties are looked up, so fieldValues maps their stored values to
		// display text taken from crosstrantype.
		List<String> props = new ArrayList<>(10);
		props.add("sendway");
		props.add("checkuse");

		DynamicObject crossTranType = this.getModel().getDataEntity().getDynamicObject("crosstrantype");
		Map<String, String> fieldValues = CommonHelper.getFieldValues(crossTranType, props);

		// The label text is looked up by the bill's own value; an empty value leaves the label as
		// it was.
		String sendWay = (String) this.getModel().getValue("sendway");
		if (EmptyUtil.isNoEmpty(sendWay)) {
			Label senwayValue = this.getControl("senwayvalue");
			senwayValue.setText(fieldValues.get(sendWay));
		}

		String checkUse = (String) this.getModel().getValue("checkuse");
		if (EmptyUtil.isNoEmpty(checkUse)) {
			Label checkUseValue = this.getControl("checkusevalue");
			checkUseValue.setText(fieldValues.get(checkUse));
		}

		// Unlike the two labels above, the credit code label is set without an empty check.
		Label creditValue = this.getControl("uniformsocialcreditvalue");
		creditValue.setText((String) this.getModel().getValue("uniformsocialcreditcode"));
	}

	/**
	 * 设置字段的标题和显示状态
	 */
	private void setShowOrHideFields()
	{
		// 需要隐藏的字段，写入cache
		List<String> hideFields = new ArrayList<>(10);

		// An empty entrusting unit hides both the unit and the amount, but only entrustamt is
		// cached because only it is in payInfos.
		Object entrustOrg = this.getModel().getValue("entrustorg");//委托单位
		if (EmptyUtil.isEmpty(entrustOrg)) {
			this.getView().setVisible(false, new String[] {"entrustorg", "entrustamt"});
			hideFields.add("entrustamt");
		}

		// Settlement type and payment channel are hidden when empty but not cached, as neither is
		// in payInfos.
		Object settleType = this.getModel().getValue("settletype");//结算方式
		if (EmptyUtil.isEmpty(settleType)) {
			this.getView().setVisible(false,new String[] {"settletype"});
		}

		Object paymentChannel = this.getModel().getValue("paymentchannel");//支付渠道
		if (EmptyUtil.isEmpty(paymentChannel)) {
			this.getView().setVisible(false,new String[] {"paymentchannel"});
		}

		// An empty draft collection hides its whole panel.
		DynamicObjectCollection collection = (DynamicObjectCollection)this.getModel().getValue("cas_draftinfo");
		if (collection.isEmpty()) {
			this.getView().setVisible(false,new String[]{"flex_draftinfo"});
		}

		// When the bill currency equals the base currency, rates and local-currency amounts carry
		// no extra information and are hidden.
		DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
		DynamicObject baseCurrency = (DynamicObject) this.getModel().getValue("basecurrency");
		if (CommonHelper.isSameCurrency(currency, baseCurrency)) {
			this.getView().setVisible(false,new String[]{"exchangerate", "localamt","dpexchangerate","dplocalamt"});
			hideFields.add("exchangerate");
			hideFields.add("localamt");
			hideFields.add("dpexchangerate");
			hideFields.add("dplocalamt");
		}

		// A different-currency bill relabels the first group as receiving fields and the dp group
		// as paying fields; otherwise the contract, rate, loss and whole dp group are hidden.
		boolean isDiffCur = (boolean) this.getModel().getValue("isdiffcur");
		if (isDiffCur) {
			((FieldEdit) this.getControl("currency")).setCaption(new LocaleString(ResManager.loadKDString("收款币种", "PayBillDiffCurrency_1",
					"fi-cas-formplugin", new Object[0])));
			((FieldEdit) this.getControl("exchangerate")).setCaption(new LocaleString(ResManager.loadKDString("收款汇率", "PayBillDiffCurrency_2",
					"fi-cas-formplugin", new Object[0])));
			((FieldEdit) this.getControl("actpayamt")).setCaption(new LocaleString(ResManager.loadKDString("收款金额", "PayBillDiffCurrency_3",
					"fi-cas-formplugin", new Object[0])));
			((FieldEdit) this.getControl("localamt")).setCaption(new LocaleString(ResManager.loadKDString("收款金额折本位币", "PayBillDiffCurrency_4",
					"fi-cas-formplugin", new Object[0])));

			((FieldEdit) this.getControl("dpcurrency")).setCaption(new LocaleString(ResManager.loadKDString("付款币种", "PayBillDiffCurrency_5",
					"fi-cas-formplugin", new Object[0])));
			((FieldEdit) this.getControl("dpexchangerate")).setCaption(new LocaleString(ResManager.loadKDString("付款汇率", "PayBillDiffCurrency_6",
					"fi-cas-formplugin", new Object[0])));
			((FieldEdit) this.getControl("dpamt")).setCaption(new LocaleString(ResManager.loadKDString("付款金额", "PayBillDiffCurrency_7",
					"fi-cas-formplugin", new Object[0])));
			((FieldEdit) this.getControl("dplocalamt")).setCaption(new LocaleString(ResManager.loadKDString("付款金额折本位币", "PayBillDiffCurrency_8",
					"fi-cas-formplugin", new Object[0])));
		} else {
			this.getView().setVisible(false,new String[]{"contractno", "agreedrate", "lossamt","dpcurrency","dpexchangerate","dpamt","dplocalamt"});
			hideFields.add("contractno");
			hideFields.add("agreedrate");
			hideFields.add("lossamt");
			hideFields.add("dpcurrency");
			hideFields.add("dpexchangerate");
			hideFields.add("dpamt");
			hideFields.add("dplocalamt");
		}

		boolean isCrossPay = (boolean) this.getModel().getValue("iscrosspay");
		// Fee fields stay visible if either flag is set; for example, a cross-border bill in one
		// currency still shows them.
		if (!isCrossPay && !isDiffCur) {
			this.getView().setVisible(false, new String[] {"feepayer","feeactbank","feecurrency","fee"});
			hideFields.add("feepayer");
			hideFields.add("feeactbank");
			hideFields.add("feecurrency");
			hideFields.add("fee");
		}

		// The transaction info panel is shown only for cross-border bills.
		if (!isCrossPay) {
			this.getView().setVisible(false, new String[] {"flex_transinfo"});
		}

		// Stored as a JSON array, for example ["entrustamt"] when only the entrusting unit is
		// empty, or "[]" when nothing is hidden.
		getPageCache().put("hideFields", JSON.toJSONString(hideFields));
	}

	/**
	 * 支付信息和收款信息
	 */
	private void payRecInfo() {
		// 付款单位
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		// The payer organization label takes the localized name of org.
		Label payORG = this.getControl("payorg");
		payORG.setText(CasHelper.getLocalValue(org, "name"));

		// 付款账号
		setPayBankNum();

		// 付款银行
		DynamicObject payerBank = (DynamicObject) this.getModel().getValue("payerbank");
		// Defaults to an empty string so the label is cleared when no payer bank is set.
		String payerBankName = "";
		if (payerBank != null) {
			payerBankName = CasHelper.getLocalValue(payerBank, "name");
		}
		Label payerBankV = this.getControl("payerbankv");
		payerBankV.setText(payerBankName);

		// 收款单位
		Label payeeName = this.getControl("labelpayeename");// 填充Label控件
		// 根据收款类型获取收款单位名称 bos_org,bd_supplier,bd_customer,bos_user 其他-》自定义录入
		String payeeformid = this.getString("payeetype");
		// Payee form ids whose names can be loaded by id.
		Set<String> payeetypeList = Stream.of("bos_org", "bd_supplier", "bd_customer", "bos_user")
				.collect(Collectors.toSet());
		// A missing payee becomes id 0, which the empty check below is given.
		Long payeeId=Long.parseLong(this.getValue("payee") == null ? "0" : this.getValue("payee").toString());
		String payeeType = this.getString("payeetype");
		// An "other" payee type shows the free-text payee name; a listed form id with a non-empty
		// id loads the name from cache; in any other case the label is left unchanged.
		if (AsstActTypeEnum.OTHER.getValue().equals(payeeType)) {
			payeeName.setText(this.getString("payeename"));
		} else if (CasHelper.isNotEmpty(payeeformid)
				&& payeetypeList.contains(payeeformid)
				&& CasHelper.isNotEmpty(payeeId)) {
			DynamicObject payeeObj = BusinessDataServiceHelper.loadSingleFromCache(payeeId, payeeformid, "name");
			payeeName.setText(CasHelper.getLocalValue(payeeObj,"name"));
		}

		// 收款单位的银行账号
		Label payeebanknumv = this.getControl("payeebanknumv");// 填充Label控件
		// The payee account number goes through StringUtils.splitString with group size 4 and a
		// space separator.
		payeebanknumv.setText(StringUtils.splitString(this.getString("payeebanknum"),4," "));

		// 收款单位银行名称
		Label payeebanknamev = this.getControl("payeebanknamev");
		payeebanknamev.setText(this.getString("payeebankname"));

		// 根据是否为现金，改变标题
		Long acctCashId = getPk("payeracctcash");
		// When a cash account is set, the balance caption is switched to the book-balance text.
		if (CasHelper.isNotEmpty(acctCashId)){
			Label labelBalance = this.getControl("label_balance");
			labelBalance.setText(ResManager.loadKDString("账面余额", "PayBillMobilePlugin_1",
					"fi-cas-formplugin", new Object[0]));
		}
	}

	/**
	 * 设置动态录入的下拉框
	 */
	private void specialDeal()
	{
		// For item type "other", the combo is given a single OTHER item so the stored value has an
		// entry to show.
		String itemPayeeType = (String)this.getModel().getValue("itempayeetype");
		// 收款方类型为其他值无法回显，需要单独处理
		if ("other".equals(itemPayeeType)) {
			ItemClassTypeEdit itemClassTypeEdit = this.getControl("itempayeetype");
			ComboItem companyCI = new ComboItem();
			companyCI.setCaption(new LocaleString(AsstActTypeEnum.OTHER.getName()));
			companyCI.setValue(AsstActTypeEnum.OTHER.getValue());
			List<ComboItem> comboItems = new ArrayList<>(10);
			comboItems.add(companyCI);
			itemClassTypeEdit.setComboItems(comboItems);
		}
	}

	/**
	 * 设置付款账号
	 */
	private void setPayBankNum() {
		// Stays empty when the chosen account is null.
		String payerBankNum = "";
		DynamicObject settleType = (DynamicObject) this.getModel().getValue("settletype");
		// A cash settlement type shows the cash account's plain number; any other type shows the
		// bank account number split by StringUtils.splitString.
		if (BaseDataHelper.isSettleTypeCash(settleType)) {
			// 现金账号
			DynamicObject payerAcctCash = (DynamicObject) this.getModel().getValue("payeracctcash");
			if (payerAcctCash != null) {
				payerBankNum = payerAcctCash.getString("number");
			}
		} else {
			// 银行账号
			DynamicObject payerAcctBank = (DynamicObject) this.getModel().getValue("payeracctbank");
			if (payerAcctBank != null) {
				payerBankNum = StringUtils.splitString(payerAcctBank.getString("bankaccountnumber"), 4, " ");
			}
		}

		Label payBankNumLabel = this.getControl("paybanknumv");
		payBankNumLabel.setText(payerBankNum);
	}

	public void entryRowClick(RowClickEvent evt) {
		// Row-click sources are cast to CardEntry; keys other than the two constants do nothing.
		CardEntry source = (CardEntry) evt.getSource();
		String key = source.getEntryKey();
		if (PAY_DETAIL_ENTRY.equals(key)) {
			// 单据详细信息分录
			this.showForm(CAS_PAY_DETAIL_MOBILE);
		} else if (CAS_DRAFT_INFO.equals(key)) {
			// 申请草稿分录
			this.showForm(CAS_APPLY_DRAFT_MOBILE);
		}
	}

	@Override
	public void click(EventObject evt) {
		// The base click handling runs first; then the control key selects the action.
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		switch (key) {
			case TRANS_MORE:
				showHide(TOP_TRANS, TRANS_MORE, TRANS_LESS, transPays, false);
				break;
			case TRANS_LESS:
				hideShow(TOP_TRANS, TRANS_MORE, TRANS_LESS, transPays, false);
				break;

			case PAY_MORE:
				showHide(TOP_PAY, PAY_MORE, PAY_LESS, payInfos, true);
				break;
			case PAY_LESS:
				hideShow(TOP_PAY, PAY_MORE, PAY_LESS, payInfos, true);
				break;

			// Each section's header and icon share one case and pass flowUp the section's icon,
			// cache key and panel.
			case "flow_base":
			case "ico_base":
				flowUp("ico_base", "showBase", "flex_base");
				break;
			case "flow_payinfo":
			case "ico_payinfo":
				flowUp("ico_payinfo", "showPayInfo", "flex_payinfo");
				break;
			case "flow_pay":
			case "ico_pay":
				flowUp("ico_pay", "showPay", "flex_pay");
				break;
			case "flow_paydetail":
			case "ico_paydetail":
				flowUp("ico_paydetail", "showPayDetail", "flex_paydetail");
				break;
			case "flow_trans":
			case "ico_trans":
				flowUp("ico_trans", "showTrans", "flex_trans");
				break;
			case "flow_draft":
			case "ico_draft":
				flowUp("ico_draft", "showDraft", "flex_draft");
				break;
			case "flow_atta":
			case "ico_atta":
				flowUp("ico_atta", "showAtta", "flex_atta");
				break;

			default:
				break;
		}
	}

	@Override
	protected String pageCacheKey() {
		// Same key under which setShowOrHideFields stores the JSON list of hidden fields.
		return "hideFields";
	}
}
