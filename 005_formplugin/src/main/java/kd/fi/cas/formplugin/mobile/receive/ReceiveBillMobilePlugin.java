/*
 * Drives the mobile receipt-bill view. It registers row clicks on the receipt detail entry and the
 * draft entry, plus clicks on twelve header keys. Before binding, it prepares labels, totals and
 * fold state; after that, it responds to clicks. Account and bank labels are built from the bill's
 * own fields, and the settlement type decides whether the cash account or the bank account
 * supplies the payee number. Row clicks open a detail form by entry key, and header clicks toggle
 * one of six sections through the inherited flowUp, reusing the cache flags set in beforeBindData.
 */
package kd.fi.cas.formplugin.mobile.receive;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.fi.cas.formplugin.mobile.AbstractMobilePlugin;
import kd.fi.cas.formplugin.mobile.CommonHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.StringUtils;

public class ReceiveBillMobilePlugin extends AbstractMobilePlugin implements ClickListener, RowClickEventListener {

	private static final String REC_DETAIL_ENTRY = "entry";
	private static final String CAS_REC_BILL_MOBILE = "cas_recbilldetail_mobile";
	private static final String CAS_APPLY_DRAFT_MOBILE = "cas_applydraftinfo_mobile";
	private static final String CAS_DRAFT_INFO = "cas_draftinfo";

	private static final int PAGE_SIZE = 5;

	@Override
	public void registerListener(EventObject e) {

		AbstractGrid recEntry = this.getView().getControl(REC_DETAIL_ENTRY);
		recEntry.addRowClickListener(this);

		AbstractGrid expendDraft = this.getView().getControl(CAS_DRAFT_INFO);
		expendDraft.addRowClickListener(this);
		// Both the flow_ container and the ico_ icon of each section are registered, so a tap on
		// either one reaches click.
		this.addClickListeners("flow_base", "flow_recinfo", "flow_amount", "flow_recdetail", "flow_draft", "flow_atta",
				"ico_base", "ico_recinfo", "ico_amount", "ico_recdetail", "ico_draft", "ico_atta");
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		// The detail, draft and attachment sections start hidden, while the three sections flagged
		// "1" below get the matching icon class instead.
		this.getView().setVisible(false, "flex_recdetail", "flex_draft", "flex_atta");

		this.getPageCache().put("showBase", "1");
		this.getPageCache().put("showRecInfo", "1");
		this.getPageCache().put("showAmount", "1");

		Vector vectorBase = (Vector) this.getControl("ico_base");
		vectorBase.setFontClass("kdfont kdfont-shangla");

		Vector vectorPayInfo = (Vector) this.getControl("ico_recinfo");
		vectorPayInfo.setFontClass("kdfont kdfont-shangla");

		Vector vectorPay = (Vector) this.getControl("ico_amount");
		vectorPay.setFontClass("kdfont kdfont-shangla");

		DynamicObject org = this.getDynamicObject("org");
		Label orgLab = (Label)this.getControl("orgv");
		orgLab.setText(CasHelper.getLocalValue(org, "name"));
		
		boolean isCash = BaseDataHelper.isSettleTypeCash((DynamicObject)this.getModel().getValue("settletype"));
		DynamicObject payerAcctBank = this.getDynamicObject("accountbank");
		Label lab = (Label)this.getControl("payeebanknumv");
		DynamicObject accountCash = this.getDynamicObject("accountcash");
		String v_payeebanknum = "";
		// Only one source fills the payee number. When the settlement type is cash, it is the cash
		// account number. Otherwise, it is the bank account number passed through
		// StringUtils.splitString with 4 and a space. A missing account leaves the label empty.
		if(isCash && accountCash != null) {
			v_payeebanknum = accountCash.getString("number");
		}
		if(!isCash && payerAcctBank != null) {
			v_payeebanknum =  StringUtils.splitString(payerAcctBank.getString("bankaccountnumber"),4," ");;
		}
		lab.setText(v_payeebanknum);//收款人账号
		
		DynamicObject payerBank = this.getDynamicObject("payeebank");
		Label banklab = (Label)this.getControl("payeebanknamev");
		String v_payerbankname = "";
		// Without a payee bank the label is set to an empty string rather than keeping its
		// designed text.
		if(payerBank != null) {
			v_payerbankname = CasHelper.getLocalValue(payerBank, "name");
		}
		banklab.setText(v_payerbankname);//收款人银行
		
		((Label)this.getControl("labelpayername")).setText((String)this.getModel().getValue("payername"));//付款人
		((Label)this.getControl("payerbanknumv")).setText(StringUtils.splitString((String)this.getModel().getValue("payeracctbanknum"),4," ") );//付款人账号
		((Label)this.getControl("payerbanknamev")).setText(this.getString("payerbankname"));//开户银行
		
		calculate(REC_DETAIL_ENTRY, "rec_count", "currency", "e_actamt", "recamount");
		calculate(CAS_DRAFT_INFO, "draft_count", "recbillcurrency", "transamount", "draftamount");
		calculateAttaCount("attachmentpanel", "atta_count");

		setShowOrHideFields();

		setContainerHeight(REC_DETAIL_ENTRY, PAGE_SIZE);
		setContainerHeight(CAS_DRAFT_INFO, PAGE_SIZE);

	}

	@Override
	public void entryRowClick(RowClickEvent evt) {

		// Only the receipt entry and the draft entry are handled; any other entry key opens
		// nothing.
		CardEntry source = (CardEntry) evt.getSource();
		String key = source.getEntryKey();

		if (REC_DETAIL_ENTRY.equals(key)) {
			showForm(CAS_REC_BILL_MOBILE);
		} else if (CAS_DRAFT_INFO.equals(key)) {
			showForm(CAS_APPLY_DRAFT_MOBILE);
		}

	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);

		Control control = (Control) evt.getSource();
		String key = control.getKey();
		// Each case pair, such as flow_base and ico_base, leads to the same flowUp call, so the
		// container and the icon toggle the same section.
		switch (key) {
		case "flow_base":
		case "ico_base":
			flowUp("ico_base", "showBase", "flex_base");
			break;
		case "flow_recinfo":
		case "ico_recinfo":
			flowUp("ico_recinfo", "showRecInfo", "flex_recinfo");
			break;
		case "flow_amount":
		case "ico_amount":
			flowUp("ico_amount", "showAmount", "flex_amount");
			break;
		case "flow_recdetail":
		case "ico_recdetail":
			flowUp("ico_recdetail", "showRecDetail", "flex_recdetail");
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

	/**
	 * 币别与本位币相同时，隐藏汇率、汇率日期、本币金额
	 */
	private void setShowOrHideFields() {

		// Compares the header currency with basecurrency through CommonHelper.isSameCurrency; the
		// draft check below runs whatever that comparison returns.
		DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
		DynamicObject baseCurrency = (DynamicObject) this.getModel().getValue("basecurrency");

		if (CommonHelper.isSameCurrency(currency, baseCurrency)) {

			this.getView().setVisible(false, "exchangerate", "exratedate", "localamt");

		}
		// 如果没有票据则隐藏
		DynamicObjectCollection collection = ((DynamicObjectCollection) this.getModel().getValue(CAS_DRAFT_INFO));
		// With no draft rows the flex_draftinfo block is hidden as well, independent of the
		// currency comparison.
		if (collection.isEmpty()) {
			this.getView().setVisible(false, "flex_draftinfo");
		}

	}

}
