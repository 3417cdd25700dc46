package kd.fi.cas.formplugin;

import java.math.BigDecimal;
import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.Tips;
import kd.bos.entity.param.AppParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cas.business.util.PayeeInfoHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.formplugin.common.CasBillEdit;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DcepConverHelper;
import kd.fi.cas.helper.PaymentBillPluginHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

public class PaymentBillEdit extends CasBillEdit implements ClickListener, RowClickEventListener, SignCallbackLisenter {
	private String labCurrencySign;
    private int currencyAmtprecision;
    private Format currencyFormat;
	private Long orgId;
	
	private void setPayeeInfo4Lb() {
		String payeeformid = getString("payeetype");
        Set<String> payeetypeList = Stream.of("bos_org", "bd_supplier",
        		"bd_customer", "bos_user").collect(Collectors.toSet());
        // An empty payee becomes id 0; a non-numeric value would throw NumberFormatException.
        Long payeeId = Long.parseLong(getValue("payee") == null ? "0" : getValue("payee").toString());
        String payeeType = getString("payeetype");
        // For payees of type other the name is typed by hand, so it is copied as is instead of
        // being loaded.
        if (AsstActTypeEnum.OTHER.getValue().equals(payeeType)){    	
        	this.setValue("payeenamev", this.getValue("payeename"));
        }else if (CasHelper.isNotEmpty(payeeformid) && payeetypeList.contains(payeeformid)
                && CasHelper.isNotEmpty(payeeId)) {
            DynamicObject payeeObj = BusinessDataServiceHelper
                    .loadSingleFromCache(payeeId, payeeformid, "name");    	
            this.setValue("payeenamev", CasHelper.getLocalValue(payeeObj, "name"));
        }
        Image payeePic = this.getControl("payeepic");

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
        DcepConverHelper.initImage(this.getView());
        DynamicObject billType = (DynamicObject) this.getDynamicObject("billtype");
        if(PayeeInfoHelper.isPaymentBill(billType)){
			//当结算方式为现金时，隐藏收款银行名称
			boolean isCash = PayeeInfoHelper.useCashAccount( (DynamicObject) this.getValue("settletype"),
					EmptyUtil.isNoEmpty(this.getValue("payee"))? Long.parseLong(this.getValue("payee").toString()) : 0L
					,(String)this.getValue("payeetype"));
			this.getView().setVisible(!isCash,"payeebanknamev","payeebanknamelb");
		}
	}

	private void clearRBalanceValue() {
		// 即时余额
		((Label) this.getControl("rbalancelb"))
				.setText(ResManager.loadKDString("即时余额：", "PaymentBillEdit_5", "fi-cas-formplugin", new Object[0]));
		LocaleString content = new LocaleString(
				ResManager.loadKDString("收款账户当前时点余额。付款账户即时余额取值来源有银企互联余额表、出纳/资金结算日记账；系统支持四种取值模式：（1）完全取自余额表；（2）完全取自日记账；（3）优先取余额表，再取日记账；（4）开通银企取余额表，未开通银企取日记账。具体采取何种模式请前往“系统服务云-配置工具-系统参数-资金云-资金公共服务”中查看。",
						"PaymentBillEdit_6_1",
						"fi-cas-formplugin", new Object[0]));
		((Label) this.getControl("rbalancelb")).addTips(new Tips("text", null, content, false, null));
		DynamicObject currency = (DynamicObject) this.getDynamicObject("currency");
		Boolean isDiffCur = (Boolean) this.getValue("isdiffcur");
		// When paying in a different currency, the balance is shown in the dpcurrency instead of
		// the bill currency.
		if (isDiffCur ) {
			currency = this.getDynamicObject("dpcurrency");
		}
		//空则直接取0.00
		if (!CasHelper.isEmpty(currency)) {
			// Sign and precision are stored before initFormat, so the format matches this
			// currency.
			this.labCurrencySign = currency.getString("sign");
			this.currencyAmtprecision = currency.getInt("amtprecision");
			this.initFormat();
			((Label) this.getControl("rbalancev"))
					.setText(this.currencyFormat.format(BigDecimal.ZERO));
		} else {
			((Label) this.getControl("rbalancev")).setText("￥0.00");
		}
	}
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// These entry fields are enabled again on every click, before the click is dispatched by
		// key.
		this.getView().setEnable(true, 0, new String[] { "e_payableamt", // 应付金额
				"e_discountamt", // 折扣金额
				"contractnumber", // 合同编号
				"e_corebillno", // 源单编号
				"e_corebillentryseq" // 源单行号
		});
		Control c = (Control) evt.getSource();
		// The key is lower-cased so the cases below match whatever case the control key uses.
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
		// Clicking the applicant name opens the selector of the applyid field.
		case "applyname"://申请人点击
			BasedataEdit applyF7 = this.getControl("applyid");
			applyF7.click();
			break;
		default:
			break;
		}

	}

	private void settleNumberClick() {
		DynamicObject settleType = (DynamicObject) this.getModel().getValue("settletype");
		if (EmptyUtil.isNoEmpty(settleType)
				&& SettleMentTypeEnum.CREDIT.getValue().equals(settleType.getString("settlementtype"))) {
			String appId = AppMetadataCache.getAppInfo("lc").getId();
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			AppParam param = new AppParam();
			param.setAppId(appId);
			// The org field must be filled, since its id is read without a null check.
			param.setOrgId(org.getLong("id"));
			param.setViewType("08");
			String paymethod = (String) SystemParamServiceHelper.loadAppParameterFromCache(param, "paymethod");
			// Drawing from arrival records only happens when the lc parameter paymethod is "0";
			// any other value makes the click do nothing.
			if ("0".equals(paymethod)) {
				CloseCallBack closeCallBack = new CloseCallBack(this, "settletnumber");
				QFilter qFilterSour = new QFilter("arrivalstatus", "=", "arrival_confirm");
				qFilterSour.and("arrivalway", "!=", "protest");
				// Keeps only arrivals that still have an amount above what is already locked.
				qFilterSour.and(QFilter.sqlExpress("arrivalamount", ">", "flockamount"));
				qFilterSour.and("isinit", "=", Character.valueOf('0'));
				qFilterSour.and("eassrcid", "=", "");
				CasBotpHelper.doBeforeDraw(this.getView(), "lc_arrival", this.getModel().getDataEntityType().getName(), false,
						qFilterSour, closeCallBack);
			}
		} else if (EmptyUtil.isNoEmpty(settleType)
				&& SettleMentTypeEnum.CREDITOPEN.getValue().equals(settleType.getString("settlementtype"))) {
			CloseCallBack closeCallBack = new CloseCallBack(this, "creditopen_settletnumber");
			Long orgId = (Long) this.getPk("org");
			Long bankId = (Long) this.getPk("payerbank");
			Long currencyId = (Long) this.getPk("currency");
			BigDecimal actPayAmt = this.getBigDecimal("actpayamt");
			String payeeType = this.getString("payeetype");
			String payeeName = this.getString("payeename");
        	// All missing inputs are gathered first so the user sees every problem in one message
        	// before the credit list is refused.
        	List<String> tipList = new ArrayList<>(5);
			if(EmptyUtil.isEmpty(payeeType)) tipList.add(ResManager.loadKDString("请先选择收款人类型。", "PayApplyEdit_0", "fi-cas-formplugin", new Object[0]));
        	if(EmptyUtil.isEmpty(orgId) || CasHelper.isEmpty(payeeName) || EmptyUtil.isEmpty(bankId)) tipList.add(ResManager.loadKDString("请先填写付款信息。", "PayApplyEdit_25", "fi-cas-formplugin", new Object[0]));
        	if(EmptyUtil.isEmpty(currencyId)) tipList.add(ResManager.loadKDString("请先填写付款币种。", "PayApplyEdit_26", "fi-cas-formplugin", new Object[0]));
        	// A zero payment amount counts as not filled in.
        	if(actPayAmt.compareTo(BigDecimal.ZERO) == 0) tipList.add(ResManager.loadKDString("请先填写付款金额。", "PayApplyEdit_27", "fi-cas-formplugin", new Object[0]));
        	if(!tipList.isEmpty()) {
    			String tips = String.join("\r\n", tipList);
        		String msg = String.format(ResManager.loadKDString("结算方式的类别为信用证开立时：\r\n%s。", "PayApplyEntryEdit_29", "fi-cas-formplugin", new Object[0]), tips);
    			this.getView().showTipNotification(msg);
        		return;
    		}        	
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
		// Online letters of credit qualify only when their bank status is TS, while offline ones
		// skip that check; every later condition is added to this same filter object.
		QFilter qFilter = new QFilter("tradechannel", "=", "online").and("bebankstatus", "=", "TS").or("tradechannel",
				"=", "offline");
		qFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
		qFilter.and("creditstatus", "=", "done_register");
		qFilter.and("org", "=", orgId);
		qFilter.and("bank", "=", bankId);
		qFilter.and("currency", "=", currencyId);
		// The credit must cover the whole actual payment amount; equal amounts qualify.
		qFilter.and("amount", ">=", actPayAmt);
		// Payees of type bos_user or other are matched against the credit's beneficiary type
		// fbd_other, and the beneficiary is then matched by name, not by id.
		List<String> payeeTypeList = Arrays.asList("bos_user", "other");
		if (payeeTypeList.contains(payeeType)) {
			payeeType = "fbd_other";
		}
		qFilter.and("benefitertype", "=", payeeType);
		qFilter.and("benefiterother", "=", payeeName);
		// Credits whose source bill is itself a payment bill are left out.
		qFilter.and("sourcebilltype", "!=", "cas_paybill");
		return qFilter;
	}
	
	private void changePayeePage() {
		String payeeType = this.getString("payeetype");
		if (EmptyUtil.isEmpty(payeeType)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择收款人类型。", "PayApplyEdit_0",
					"fi-cas-formplugin", new Object[0]));
		} else {
			// Editing a payee needs a payee type; adding a new one does not check it.
			this.opreatePayee(Boolean.FALSE);
		}			
	}
	
	private void addPayee() {
		this.opreatePayee(Boolean.TRUE);
	}
	
	private void opreatePayee(Boolean isAddNew) {
		Map<String, Object> paramMap = new HashMap<>();
		if (isHwControl()) {
			paramMap.put("hw_payeesiteid", this.getValue("hw_payeesiteid"));
		}		
		paramMap.put("org", this.getPk("org"));
		paramMap.put("asstActType", this.getString("payeetype"));
		paramMap.put("isBE", this.isBePay());
		paramMap.put("billtype", Optional.ofNullable(this.getDynamicObject("billtype")).map(DataEntityBase::getPkValue).orElse(null));
		// iscrosspay is cast to a primitive, so the field must hold a value.
		boolean isCrossPay = (boolean) this.getModel().getValue("iscrosspay");
		paramMap.put("iscrosspay", isCrossPay);
		paramMap.put("currency", this.getPk("currency"));
		paramMap.put("businesstype", this.getString("businesstype"));
		paramMap.put("settletype", this.getPk("settletype"));
		paramMap.put("payeracctbank", this.getPk("payeracctbank"));
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("cas_addpayee");
		parameter.setStatus(isAddNew ? OperationStatus.ADDNEW : OperationStatus.EDIT);
		parameter.getCustomParams().putAll(paramMap);
		// 关闭后回调处理事件
		parameter.setCloseCallBack(new CloseCallBack(this, "addpayee"));
		this.getView().showForm(parameter);
	}
	
	/**
	 * Copies the payee chosen in the add-payee dialog into the bill; several map keys differ from
	 * the field names, such as swift_code into recswiftcode and liquidationparam into auditparam.
	 */
	private void addPayeeValue(Map<String, Object> resultMap) {
		this.setValue("payeeformid", resultMap.get("payeeformid"));
		this.setValue("payee", resultMap.get("payee"));
		this.setValue("payeename", resultMap.get("payeename"));
		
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
		String beBankNumber = (String)resultMap.get("recbanknumber");
		this.setValue("recbanknumber", beBankNumber);
		this.setValue("reccountry", resultMap.get("reccountry"));
		this.setValue("recprovince", resultMap.get("recprovince"));
		this.setValue("reccity", resultMap.get("reccity"));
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
		Boolean isDiffCur = (Boolean) this.getValue("isdiffcur");
		Object recCurId = resultMap.get("payeecurrency");
		//自制单且为异币种付款时，币种取收款币种
		if(recCurId!=null && ((Long)recCurId).intValue() != 0
				&& !this.isBotpCreate() && isDiffCur){
			this.setValue("currency", resultMap.get("payeecurrency"));
		}
		if (AsstActTypeEnum.SUPPLIER.getValue().equals(this.getModel().getValue("payeetype"))) {
			DynamicObject new_settletype = (DynamicObject) resultMap.get("settlment");
			DynamicObject old_settletype = (DynamicObject) this.getModel().getValue("settletype");
			// The supplier's settlement type replaces the current one only when it is non-null and
			// differs, so an empty result never clears a chosen settlement type.
			if (!CasHelper.isEquals(new_settletype, old_settletype) && new_settletype != null) {
				this.setValue("settletype", new_settletype);
			}
		}
		String businessType = (String)this.getValue("businesstype");
		// Institution code and name are copied only for the two wallet business types.
		if(PayBusinessTypeEnum.WALLETESSAY.getValue().equals(businessType)||PayBusinessTypeEnum.WALLETTRANSFER.getValue().equals(businessType)){
			this.setValue("institutioncode",resultMap.get("institutioncode"));
			this.setValue("institutionname",resultMap.get("institutionname"));
		}
		// Labels are refreshed only after every payee field is set, so they show the new values.
		this.setPayeeInfo4Lb();
		// 显示收款信息
		getView().setVisible(false, "flex_addpayee");
		getView().setVisible(true, "flex_payeeinfo");
	}
	
	private void changePayeeValue() {
		this.setPayeeInfo4Lb();
		// The add-payee panel and the payee info panel are always shown in turn, never together.
		boolean addpayView = this.hasPayeeInfo();
		this.getView().setVisible(!addpayView, "flex_addpayee");
		this.getView().setVisible(addpayView, "flex_payeeinfo");
	}

}
