/*
 * Drives the mobile payment-apply edit page. It wires row clicks on three card entries and clicks
 * on six header controls to this plugin, and sets the initial fold state, totals and container
 * heights before binding. Row clicks open a detail form chosen by the clicked entry's key, and
 * header clicks go to the inherited flowUp with an icon, a cache flag and a section key. The page
 * cache flags written in beforeBindData use the same keys that click later passes to flowUp, so
 * the two methods share that state.
 */
package kd.fi.cas.formplugin.mobile.payapply;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.fi.cas.formplugin.mobile.AbstractMobilePlugin;

/**
 * 移动端付款申请编辑
 * 
 */
public class PayApplyMobileEdit extends AbstractMobilePlugin implements ClickListener, RowClickEventListener {

	private static String CAS_PAY_APPLY_ENTRY = "cas_payapplyentry";
	private static String CAS_PAY_INFO = "cas_payinfo";
	private static String CAS_DRAFT_INFO = "cas_draftinfo";
	private static String ATTACHMENT_PANEL = "attachmentpanel";

	private static String BASE_INFO = "base_info";
	private static String REC_INFO = "rec_info";

	/**
	 * Row count handed to setContainerHeight for each of the three entries.
	 */
	private static final int PAGE_SIZE = 5;

	@Override
	public void registerListener(EventObject e) {

		// Registers this plugin so that entryRowClick receives row clicks from the expense grid;
		// the draft and pay grids are registered the same way below.
		AbstractGrid expenseGrid = this.getView().getControl(CAS_PAY_APPLY_ENTRY);
		expenseGrid.addRowClickListener(this);

		AbstractGrid expendDraft = this.getView().getControl(CAS_DRAFT_INFO);
		expendDraft.addRowClickListener(this);

		AbstractGrid expendPay = this.getView().getControl(CAS_PAY_INFO);
		expendPay.addRowClickListener(this);

		this.addClickListeners("flow_apply", "flow_pay", "flow_draft", "flow_atta", "flow_base", "flow_rec");
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		// The three entries and the attachment panel start hidden. The base and payee info
		// sections are flagged "1" in the cache and given the same icon class, which keeps each
		// flag in step with its icon.
		getView().setVisible(false, CAS_PAY_APPLY_ENTRY);
		getView().setVisible(false, CAS_PAY_INFO);
		getView().setVisible(false, CAS_DRAFT_INFO);
		getView().setVisible(false, ATTACHMENT_PANEL);

		this.getPageCache().put("showBase", "1");
		this.getPageCache().put("showRec", "1");

		Vector vectorBase = (Vector) this.getControl("ico_base");
		vectorBase.setFontClass("kdfont kdfont-shangla");

		Vector vectorRec = (Vector) this.getControl("ico_rec");
		vectorRec.setFontClass("kdfont kdfont-shangla");

		// The draft entry is the only one of the three that passes paybillcurrency as its currency
		// field; the other two pass payeecurrency.
		calculate(CAS_PAY_APPLY_ENTRY, "apply_count", "payeecurrency", "e_payeeamount", "applyamount");
		calculate(CAS_PAY_INFO, "pay_count", "payeecurrency", "entry_payeeamount", "payamount");
		calculate(CAS_DRAFT_INFO, "draft_count", "paybillcurrency", "transamount", "draftamount");
		calculateAttaCount(ATTACHMENT_PANEL, "atta_count");

		DynamicObjectCollection collection = ((DynamicObjectCollection) this.getModel().getValue(CAS_DRAFT_INFO));
		// An empty draft entry leaves nothing to list, so the whole draft block is hidden rather
		// than shown with zero rows.
		if (collection.isEmpty()) {
			this.getView().setVisible(false, "flex_draftinfo");
		}

		setContainerHeight(CAS_PAY_APPLY_ENTRY, PAGE_SIZE);
		setContainerHeight(CAS_PAY_INFO, PAGE_SIZE);
		setContainerHeight(CAS_DRAFT_INFO, PAGE_SIZE);

	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		// The cast assumes every listened grid is a CardEntry; an entry key matching none of the
		// three branches opens nothing.
		CardEntry source = (CardEntry) evt.getSource();
		String key = source.getEntryKey();
		if (CAS_PAY_APPLY_ENTRY.equals(key)) {
			showForm("cas_payapplyentry_mobile");
		} else if (CAS_DRAFT_INFO.equals(key)) {
			showForm("cas_applydraftinfo_mobile");
		} else if (CAS_PAY_INFO.equals(key)) {
			showForm("cas_applypaydetail_mobile");
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);

		Control control = (Control) evt.getSource();
		String key = control.getKey();
		// Each header key maps to one icon, one cache flag and one section key; unmatched keys
		// fall to the default and do nothing.
		switch (key) {
		case "flow_apply":
			flowUp("ico_apply", "showApply", CAS_PAY_APPLY_ENTRY);
			break;
		case "flow_pay":
			flowUp("ico_pay", "showPay", CAS_PAY_INFO);
			break;
		case "flow_draft":
			flowUp("ico_draft", "showDraft", CAS_DRAFT_INFO);
			break;
		case "flow_atta":
			flowUp("ico_atta", "showAttat", ATTACHMENT_PANEL);
			break;
		case "flow_base":
			flowUp("ico_base", "showBase", BASE_INFO);
			break;
		case "flow_rec":
			flowUp("ico_rec", "showRec", REC_INFO);
			break;
		default:
			break;

		}
	}

}
