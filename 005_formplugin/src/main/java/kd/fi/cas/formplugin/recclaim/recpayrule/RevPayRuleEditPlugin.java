/*
 * Edits a receipt/payment rule bill whose entry rows describe how incoming or outgoing items are
 * handled. When data is bound, it loads the handle-scheme drop-down for the business type and sets
 * which fields are required. It then fills each row's display columns from the referenced data,
 * and loads the handle-bill drop-down and the lock state of extension columns. Clicking a display
 * column opens a modal sub-form and parks the row index in the page cache under a key per form.
 * closedCallBack reads that key back so the returned values land on the same row. propertyChanged
 * keeps dependent fields consistent when the scheme, payer type, payer id, business type or handle
 * bill changes.
 */
package kd.fi.cas.formplugin.recclaim.recpayrule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.BizTypeEnum;
import kd.fi.cas.enums.ClaimPaymentTypeEnum;
import kd.fi.cas.enums.RecPayRuleBillEnum;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.ViewInputHelper;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 收付款规则编辑插件
 */
public class RevPayRuleEditPlugin extends BillEditPlugin {

	/**
	 * Registers the nine entry columns whose clicks are routed to click(), which opens the
	 * matching sub-form; a column left out here gets no pop-up.
	 */
	@Override
	public void initialize() {
		super.initialize();
		addClickListeners(new String[]{"e_notifische"});
		addClickListeners(new String[]{"e_paymenttypestr"});
		addClickListeners(new String[]{"e_payeetypestr"});
		addClickListeners(new String[]{"e_fundflowitemstr"});
		addClickListeners(new String[]{"e_remark"});

		addClickListeners(new String[]{"e_receivingtypestr"});
		addClickListeners(new String[]{"e_payertypestr"});
		addClickListeners(new String[]{"e_payerstr"});
		addClickListeners(new String[]{"e_recerstr"});
	}


	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// The business type picks the branch below and which drop-down items are loaded.
		String biztype = this.getModel().getValue("biztype").toString();

		// Loads the handle-scheme drop-down for this business type before the required flags and
		// row values are set.
		this.setHandleSchemeValue(biztype);

		/**
		 * 收款类业务：处理模式必录
		 */
		if (BizTypeEnum.REC.getValue().equals(biztype)
				|| "recticket".equals(biztype)
				|| "electicket".equals(biztype)) {
			// Receipt-side business types (rec, recticket, electicket) make the handle scheme
			// required on the grid column.
			FieldEdit e_handlescheme = (FieldEdit) this.getView().getControl("e_handlescheme");
			e_handlescheme.setMustInput(true);
			// 处理模式为收款、开票时，收款类型、付款人类型非必录
			Object e_handle = this.getModel().getValue("e_handlescheme");
			// getValue without a row index reads the entry's current row, so that row's scheme
			// alone decides whether receiving type and payer type become optional on the column
			// controls.
			String e_handleValue = e_handle == null ? null : e_handle.toString();
			if (e_handleValue != null && ("recv".equals(e_handleValue) || "ticket".equals(e_handleValue))) {
				e_handlescheme.setMustInput(true);
				((FieldEdit) this.getView().getControl("e_receivingtype")).setMustInput(false);
				((FieldEdit) this.getView().getControl("e_payertype")).setMustInput(false);
			}

			// index tracks each row's position so the helper writes the display value into the
			// matching row.
			DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
			int index = 0;
			for (DynamicObject row : entrys) {
				// 处理模式
				String scheme = row.getString("e_handlescheme");

				row.set("e_handlescheme", scheme);

				// 收款类型、付款人类型、付款人、资金流向项目的显示名称
				/**
				 * ReceivingType
				 */ {
					// The receiving-type display column gets the name of the referenced record;
					// rows with no receiving type keep their display value.
					if (CasHelper.isNotEmpty(row.getDynamicObject("e_receivingtype"))) {
						ViewInputHelper.setValWithoutDataChanged(this.getModel(), "e_receivingtypestr", row.getDynamicObject("e_receivingtype").get("name"), index);
					}
				}
				/**
				 * payer and payerstr
				 */
				{
					if (CasHelper.isNotEmpty(row.get("e_payertype"))) {
						// getType turns the stored type code into its label, for example
						// "bd_customer" into the customer label; an unknown code gives an empty
						// string.
						Object value = this.getType(row.get("e_payertype").toString());
						ViewInputHelper.setValWithoutDataChanged(this.getModel(), "e_payertypestr", value, index);
						// 付款人ID有值则显示其名称，否则显示付款人
						if (CasHelper.isNotEmpty(row.get("e_payerid"))) {
							// A selected payer record wins and its name is shown; otherwise the
							// raw e_payer value is shown, as stored for type "other".
							ViewInputHelper.setValWithoutDataChanged(this.getModel(), "e_payerstr", row.getDynamicObject("e_payerid").get("name"), index);
						} else if (CasHelper.isNotEmpty(row.get("e_payer"))) {
							ViewInputHelper.setValWithoutDataChanged(this.getModel(), "e_payerstr", row.get("e_payer"), index);
						}
					}
				}
				/**
				 * FundFlowItem
				 */
				// 资金流向项目：资金流向项目有值则显示其名字重新赋值
				{
					if (CasHelper.isNotEmpty(row.getDynamicObject("e_fundflowitem"))) {
						ViewInputHelper.setValWithoutDataChanged(this.getModel(), "e_fundflowitemstr", row.getDynamicObject("e_fundflowitem").get("name"), index);
					}
				}
				index++;
			}

		} else {// 付款类业务
			// Payment-side business types leave the handle scheme optional.
			FieldEdit e_handlescheme = (FieldEdit) this.getView().getControl("e_handlescheme");
			e_handlescheme.setMustInput(false);
			DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
			int index = 0;
			for (DynamicObject row : entrys) {
				// 处理模式
				String scheme = row.getString("e_handlescheme");

				row.set("e_handlescheme", scheme);
				/**
				 * payment type
				 */
				{
					// Payment type display gets the referenced record's name when one is set.
					if (CasHelper.isNotEmpty(row.getDynamicObject("e_paymenttype"))) {
						ViewInputHelper.setValWithoutDataChanged(this.getModel(), "e_paymenttypestr", row.getDynamicObject("e_paymenttype").get("name"), index);
					}
				}
				/**
				 * payee type
				 */
				{
					if (CasHelper.isNotEmpty(row.get("e_payeetype"))) {
						Object value = this.getType(row.get("e_payeetype").toString());
						ViewInputHelper.setValWithoutDataChanged(this.getModel(), "e_payeetypestr", value, index);
					}
				}
				/**
				 * recer
				 */
				{
					// Sets the payee type label as the block above does, then shows the receiver:
					// the name of the e_recerid record if present, otherwise the raw e_recer
					// value.
					if (CasHelper.isNotEmpty(row.get("e_payeetype"))) {
						Object value = this.getType(row.get("e_payeetype").toString());
						ViewInputHelper.setValWithoutDataChanged(this.getModel(), "e_payeetypestr", value, index);
						// 收款人ID有值则显示其名称，否则显示收款人
						if (CasHelper.isNotEmpty(row.get("e_recerid"))) {
							ViewInputHelper.setValWithoutDataChanged(this.getModel(), "e_recerstr", row.getDynamicObject("e_recerid").get("name"), index);
						} else if (CasHelper.isNotEmpty(row.get("e_recer"))) {
							ViewInputHelper.setValWithoutDataChanged(this.getModel(), "e_recerstr", row.get("e_recer"), index);
						}
					}
				}
				/**
				 * FundFlowItem
				 */
				// 资金流向项目：资金流向项目有值则显示其名字重新赋值
				{
					if (CasHelper.isNotEmpty(row.getDynamicObject("e_fundflowitem"))) {
						ViewInputHelper.setValWithoutDataChanged(this.getModel(), "e_fundflowitemstr", row.getDynamicObject("e_fundflowitem").get("name"), index);
					}
				}
				index++;
			}
		}

		// With no entry rows, the handle-bill drop-down and the lock state are not touched.
		DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
		if (entrys.getRowCount() == 0) {
			return;
		}
		// 回单下拉选项，按业务类型加载
		ComboEdit handlescheme = (ComboEdit) this.getView().getControl("e_handlebill");
		List<ComboItem> comboItems = new ArrayList<>(2);
		if ("rec".equals(biztype)) {
			ComboItem recvBillItem = new ComboItem();
			recvBillItem.setCaption(new LocaleString(RecPayRuleBillEnum.RECVBILL.getName()));
			recvBillItem.setValue(RecPayRuleBillEnum.RECVBILL.getValue());
			comboItems.add(recvBillItem);

			ComboItem upBillItem = new ComboItem();
			upBillItem.setCaption(new LocaleString(RecPayRuleBillEnum.UPBILL.getName()));
			upBillItem.setValue(RecPayRuleBillEnum.UPBILL.getValue());
			comboItems.add(upBillItem);

			handlescheme.setComboItems(comboItems);
		} else if ("pay".equals(biztype)) {
			ComboItem payBillItem = new ComboItem();
			payBillItem.setCaption(new LocaleString(RecPayRuleBillEnum.PAYBILL.getName()));
			payBillItem.setValue(RecPayRuleBillEnum.PAYBILL.getValue());
			comboItems.add(payBillItem);

			ComboItem downBillItem = new ComboItem();
			downBillItem.setCaption(new LocaleString(RecPayRuleBillEnum.DOWNBILL.getName()));
			downBillItem.setValue(RecPayRuleBillEnum.DOWNBILL.getValue());
			comboItems.add(downBillItem);

			handlescheme.setComboItems(comboItems);
		}
		// Locks or unlocks the extension columns of every row according to each row's handle bill.
		this.setExtFieldEditable(entrys);
	}

	/**
	 * Maps an entity-type code to its display label through ClaimPaymentTypeEnum; any code not
	 * listed, such as an empty string, yields "".
	 */
	private Object getType(String type) {
		Object res = "";
		switch (type) {
			case "bos_org":
				res = ClaimPaymentTypeEnum.ORG.getName();
				break;
			case "bd_supplier":
				res = ClaimPaymentTypeEnum.SUPPLIER.getName();
				break;
			case "bd_customer":
				res = ClaimPaymentTypeEnum.CUSTOMER.getName();
				break;
			case "bos_user":
				res = (ClaimPaymentTypeEnum.USER.getName());
				break;
			case "other":
				res = (ClaimPaymentTypeEnum.OTHER.getName());
				break;
		}
		return res;
	}

	/**
	 * 控制回单的字段
	 *
	 * @param index
	 * @param handle
	 */
	private void controlHandleBill(int index, String handle) {
		// Sets the handle-bill options and default for one row when its scheme changes. With
		// scheme "rule", a "rec" bill gets two items and defaults to the receipt bill, and a "pay"
		// bill gets two items and defaults to the payment bill. Any other scheme clears the row's
		// handle bill. An empty business type or scheme changes nothing. The items are set on the
		// column control, so they apply to the whole grid, not just this row.
		String bizType = (String) this.getModel().getValue("biztype");
		// 回单下拉选项，按业务类型加载
		ComboEdit handlescheme = (ComboEdit) this.getView().getControl("e_handlebill");
		if (EmptyUtil.isEmpty(bizType) || EmptyUtil.isEmpty(handle)) {
			return;
		}
		List<ComboItem> comboItems = new ArrayList<>(2);
		if ("rule".equals(handle)) {
			if ("rec".equals(bizType)) {
				ComboItem recvBillItem = new ComboItem();
				recvBillItem.setCaption(new LocaleString(RecPayRuleBillEnum.RECVBILL.getName()));
				recvBillItem.setValue(RecPayRuleBillEnum.RECVBILL.getValue());
				comboItems.add(recvBillItem);

				ComboItem upBillItem = new ComboItem();
				upBillItem.setCaption(new LocaleString(RecPayRuleBillEnum.UPBILL.getName()));
				upBillItem.setValue(RecPayRuleBillEnum.UPBILL.getValue());
				comboItems.add(upBillItem);

				handlescheme.setComboItems(comboItems);
				// Defaults the row to the receipt bill so a rule row starts with a handle bill.
				this.getModel().setValue("e_handlebill", RecPayRuleBillEnum.RECVBILL.getValue(), index);
			} else if ("pay".equals(bizType)) {
				ComboItem payBillItem = new ComboItem();
				payBillItem.setCaption(new LocaleString(RecPayRuleBillEnum.PAYBILL.getName()));
				payBillItem.setValue(RecPayRuleBillEnum.PAYBILL.getValue());
				comboItems.add(payBillItem);

				ComboItem downBillItem = new ComboItem();
				downBillItem.setCaption(new LocaleString(RecPayRuleBillEnum.DOWNBILL.getName()));
				downBillItem.setValue(RecPayRuleBillEnum.DOWNBILL.getValue());
				comboItems.add(downBillItem);

				handlescheme.setComboItems(comboItems);
				this.getModel().setValue("e_handlebill", RecPayRuleBillEnum.PAYBILL.getValue(), index);
			}
		} else {
			// Non-rule schemes carry no handle bill.
			this.getModel().setValue("e_handlebill", "", index);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String proName = e.getProperty().getName();
		// Only the first entry of the change set is read; its value is turned into a string, or
		// null when empty.
		Object newValueObj = e.getChangeSet()[0].getNewValue();
		String newValue = newValueObj == null ? null : newValueObj.toString();
		FieldEdit e_receivingtype = (FieldEdit) this.getView().getControl("e_receivingtype");
		FieldEdit e_payertype = (FieldEdit) this.getView().getControl("e_payertype");

		// 当前选中行
		int index = this.getModel().getEntryCurrentRowIndex("entryentity");
		// A null new value for the handle scheme skips this branch and falls through to the
		// remaining property checks.
		if (newValue != null && "e_handlescheme".equals(proName)) {
			// 处理模式
			FieldEdit e_handlescheme = (FieldEdit) this.getView().getControl("e_handlescheme");
			switch (newValue) {
				// "rule" makes receiving type and payer type required, clears the row's saved
				// notification scheme, and defaults its handle bill.
				case "rule":
					e_receivingtype.setMustInput(true);
					e_payertype.setMustInput(true);
					// 选择规则之后，通知方案字段清空
					this.getModel().setValue("e_notifische", "", index);
					this.getModel().setValue("e_savenotifi", "", index);
					this.getModel().setValue("e_savenotifi_TAG", "", index);
					// 选择规则之后，回单 默认赋值
					this.controlHandleBill(index, newValue);
					break;
				// "ticket" and "recv" relax the two required flags; any other scheme value leaves
				// them unchanged.
				case "ticket":
					// 选择开票之后，收款类型、付款人类型非必录
					e_receivingtype.setMustInput(false);
					e_payertype.setMustInput(false);
					break;
				case "recv":
					// 选择收款之后，收款类型、付款人类型非必录
					e_receivingtype.setMustInput(false);
					e_payertype.setMustInput(false);
					break;
			}

		} else if ("e_payertype".equals(proName)) {
			// Changing the payer type always clears the payer id and payer. Type "other" also
			// clears the base type, while any other type copies its code into e_payerbasetype. A
			// null new value takes the second path and sets the base type to null.
			if ("other".equals(newValue)) {
				// 付款人基类型清空
				this.getModel().setValue("e_payerbasetype", "", index);
				// 付款人ID
				this.getModel().setValue("e_payerid", "", index);
				// 付款人
				this.getModel().setValue("e_payer", "", index);
			} else {
				// 付款人ID
				this.getModel().setValue("e_payerid", "", index);
				// 付款人
				this.getModel().setValue("e_payer", "", index);
				// 付款人基类型
				this.getModel().setValue("e_payerbasetype", newValue, index);
			}
		} else if ("e_payerid".equals(proName)) {
			// 付款人ID
			Object e_payerid = this.getModel().getValue("e_payerid", index);
			// 反写付款人
			if (e_payerid != null) {
				// The payer column stores the primary key of the selected payer record, or "" when
				// the record is removed.
				this.getModel().setValue("e_payer", ((DynamicObject) e_payerid).getPkValue(), index);
			} else {
				this.getModel().setValue("e_payer", "", index);
			}
		} else if ("biztype".equals(proName)) {
			// 删除分录数据
			this.getModel().deleteEntryData("entryentity");
			// 新增一行
			this.getModel().createNewEntryRow("entryentity");
			ComboEdit eHandleScheme = (ComboEdit) this.getView().getControl("e_handlescheme");
			// Holds the row count after the fresh row was added, not an entity.
			int entryEntity = this.getModel().getEntryRowCount("entryentity");
			// 按业务类型加载处理模式的下拉列表
			IRevPayRuleEditPlugin iRevPayRuleEditPlugin = RevPayRuleEditFactory.getInstance().getBean(newValue);
			iRevPayRuleEditPlugin.changeHandleScheme(eHandleScheme, this.getModel(), entryEntity);
		} else if ("e_handlebill".equals(proName)) {
			//操作回单扩展自动生成字段
			DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
			// A new handle bill changes which extension columns are editable, so all rows are
			// re-evaluated.
			this.setExtFieldEditable(entrys);
		}
	}

	/**
	 * 为处理模式赋默认值
	 *
	 * @param biztype
	 */
	private void setHandleSchemeValue(String biztype) {
		// An empty business type leaves the handle-scheme drop-down untouched.
		if (StringUtils.isEmpty(biztype)) {
			return;
		}
		// 按业务类型加载处理模式的下拉列表
		ComboEdit eHandleScheme = (ComboEdit) this.getView().getControl("e_handlescheme");
		IRevPayRuleEditPlugin iRevPayRuleEditPlugin = RevPayRuleEditFactory.getInstance().getBean(biztype);
		// Unlike the biztype branch of propertyChanged, this call passes no model and a row count
		// of zero.
		iRevPayRuleEditPlugin.changeHandleScheme(eHandleScheme, null, 0);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// The control key decides which sub-form, if any, to open.
		String key = ((Control) evt.getSource()).getKey();
		int index = 0;
		String e_handlescheme = this.getModel().getValue("e_handlescheme") == null ? null : this.getModel().getValue("e_handlescheme").toString();
		Object biztype = this.getModel().getValue("biztype");
		// Because of the grouping, a click on e_recerstr opens the payment form whatever the
		// business type; the other four keys need business type "pay".
		if ((!CasHelper.isEmpty(biztype) && biztype.equals("pay")
				&& ("e_paymenttypestr".equals(key) || "e_payeetypestr".equals(key) || "e_fundflowitemstr".equals(key) || "e_remark".equals(key)))
				|| ("e_recerstr".equals(key))) {// 付款：付款类型、收款人类型、收款人、资金流向项目、备注
			index = this.getModel().getEntryCurrentRowIndex("entryentity");
			this.showPayInfo(index);
		} else if (!CasHelper.isEmpty(biztype) && (biztype.equals("rec") || biztype.equals("recticket") || "electicket".equals(biztype))
				&& ("e_receivingtypestr".equals(key) || "e_payertypestr".equals(key)
				|| "e_payerstr".equals(key) || "e_fundflowitemstr".equals(key) || "e_remark".equals(key))) {// 收款：收款类型、付款人类型、付款人、资金流向项目、备注
			// Receipt-side business types open the receipt form for receiving type, payer type,
			// payer, fund flow item and remark clicks.
			index = this.getModel().getEntryCurrentRowIndex("entryentity");
			this.showRecInfo(index);
		}
		else if (!"rule".equals(e_handlescheme)) {// 非规则模式：通知方案
			// Reached only when the click matched neither form and the current row's scheme is not
			// "rule"; then only e_notifische opens a form.
			switch (key) {
				case "e_notifische":
					index = this.getModel().getEntryCurrentRowIndex("entryentity");
					// The JSON saved by the previous notification selection is handed back to the
					// scheme form.
					String e_savenotifi = this.getModel().getValue("e_savenotifi_TAG", index).toString();
					this.showNotifiScheme(index, e_savenotifi);
					break;
			}
		}
	}

	/**
	 * 显示收款相关属性
	 *
	 * @param index
	 */
	private void showRecInfo(int index) {
		// Opens the receipt-info form modally for the current row. Base-data fields are passed as
		// primary keys, or null when empty, and the other fields as stored.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("cas_recinfo");
		showParameter.setCloseCallBack(new CloseCallBack(this, "recinfo"));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);

		// 处理模式
		showParameter.setCustomParam("e_handlescheme", this.getModel().getValue("e_handlescheme"));
		// 收款类型
		showParameter.setCustomParam("e_receivingtype", CasHelper.isNotEmpty(this.getModel().getValue("e_receivingtype")) ? ((DynamicObject) this.getModel().getValue("e_receivingtype")).getPkValue() : null);
		// 付款人类型
		showParameter.setCustomParam("e_payertype", this.getModel().getValue("e_payertype"));
		// 付款人
		showParameter.setCustomParam("e_payer", this.getModel().getValue("e_payer"));
		// 资金流向项目
		showParameter.setCustomParam("e_fundflowitem", CasHelper.isNotEmpty(this.getModel().getValue("e_fundflowitem")) ? ((DynamicObject) this.getModel().getValue("e_fundflowitem")).getPkValue() : null);
		// 备注
		showParameter.setCustomParam("e_remark", this.getModel().getValue("e_remark"));
		//回单
		showParameter.setCustomParam("e_handlebill",this.getModel().getValue("e_handlebill"));

		// Caches the row index under "recindex" so the "recinfo" callback writes to this row even
		// if the current row changes meanwhile.
		this.getView().showForm(showParameter);
		//放入缓存中，用于下面用
		this.getPageCache().put("recindex", String.valueOf(index));
	}

	/**
	 * 显示付款相关属性
	 *
	 * @param index
	 */
	private void showPayInfo(int index) {
		// Opens the payment-info form modally with the current row's payment type and fund flow
		// item as primary keys (null when empty) and the other fields as stored.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("cas_payinfo");
		showParameter.setCloseCallBack(new CloseCallBack(this, "payinfo"));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);

		// 付款类型
		showParameter.setCustomParam("e_paymenttype", CasHelper.isNotEmpty(this.getModel().getValue("e_paymenttype")) ? ((DynamicObject) this.getModel().getValue("e_paymenttype")).getPkValue() : null);
		// 收款人类型
		showParameter.setCustomParam("e_payeetype", this.getModel().getValue("e_payeetype"));
		// 收款人
		showParameter.setCustomParam("e_recer", this.getModel().getValue("e_recer"));
		// 资金流向项目
		showParameter.setCustomParam("e_fundflowitem", CasHelper.isNotEmpty(this.getModel().getValue("e_fundflowitem")) ? ((DynamicObject) this.getModel().getValue("e_fundflowitem")).getPkValue() : null);
		// 备注
		showParameter.setCustomParam("e_remark", this.getModel().getValue("e_remark"));
		//回单
		showParameter.setCustomParam("e_handlebill", this.getModel().getValue("e_handlebill"));
		// The callback for "payinfo" reads the row index back from "payindex".
		this.getView().showForm(showParameter);
		//放入缓存中，用于下面用
		this.getPageCache().put("payindex", String.valueOf(index));
	}

	/**
	 * 显示通知方案
	 *
	 * @param index
	 * @param e_savenotifi
	 */
	private void showNotifiScheme(int index, String e_savenotifi) {
		// Opens the notification-scheme form with the execution organisations and the row's scheme
		// and saved selection.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("cas_notifischemes");
		showParameter.setCloseCallBack(new CloseCallBack(this, "notifischeme"));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		//执行组织
		DynamicObjectCollection org_entry = this.getModel().getEntryEntity("org_entry");
		// Passes the primary keys of the organisations in org_entry, skipping empty rows and rows
		// without an organisation; with no rows an empty list is passed.
		if(org_entry.size() > 0){
			List<Object> orgIds = org_entry.stream().filter(dy -> {
				return EmptyUtil.isNoEmpty(dy) && EmptyUtil.isNoEmpty(dy.getDynamicObject("u_org"));
			}).map(or -> or.getDynamicObject("u_org").getPkValue()).collect(Collectors.toList());
			showParameter.setCustomParam("orgId", orgIds);
		}else {
			showParameter.setCustomParam("orgId", new ArrayList<>());
		}

		// 处理模式
		showParameter.setCustomParam("e_handlescheme", this.getModel().getValue("e_handlescheme"));
		// 已保存的通知方案
		showParameter.setCustomParam("e_savenotifi", e_savenotifi);

		this.getView().showForm(showParameter);
		//放入缓存中，用于下面用
		this.getPageCache().put("index", String.valueOf(index));
	}

	@SuppressWarnings("unchecked")
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// Dispatches on the action id set by the show methods; null return data leaves the row
		// unchanged.
		super.closedCallBack(e);
		if ("notifischeme".equals(e.getActionId())) {
			Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
			if (returnData == null) {
				return;
			}
			// The variable usernames holds the user-group names (key usergroupnames), while users
			// holds the person names (key usernames).
			List<String> usernames = (List<String>) returnData.get("usergroupnames");
			List<String> orgnames = (List<String>) returnData.get("orgnames");
			List<String> rolenames = (List<String>) returnData.get("rolenames");
			List<String> users = (List<String>) returnData.get("usernames");
			int index = Integer.parseInt(this.getPageCache().get("index"));
			// Display priority: user groups first, then organisations and/or roles, then persons.
			// For example, with no groups, orgs [A, B] and roles [R], the row shows "A,B,R"; with
			// orgs [A] and roles null it shows "A".
			if (usernames != null && usernames.size() > 0) {
				// 选了用户组时，只保存所选用户组名称
				String res = StringUtils.join(usernames, ",");
				this.getModel().setValue("e_notifische", res, index);
			} else if ((orgnames != null && orgnames.size() > 0) || (rolenames != null && rolenames.size() > 0)) {
				// 用户组为空，角色和部门任一存在值时，保存角色或部门或两者
				String res = orgnames != null ? StringUtils.join(orgnames, ",") + (rolenames != null ? "," + StringUtils.join(rolenames, ",") : "")
						: StringUtils.join(rolenames, ",");
				this.getModel().setValue("e_notifische", res, index);
			} else if (users != null && users.size() > 0) {
				// 人员名称转字符串
				String res = StringUtils.join(users, ",");
				this.getModel().setValue("e_notifische", res, index);
			}

			// The whole returned selection is stored as JSON in e_savenotifi_TAG, whichever names
			// were shown; click passes it back when the form reopens.
			String jsonString = SerializationUtils.toJsonString(returnData);
			this.getModel().setValue("e_savenotifi_TAG", jsonString, Integer.parseInt(this.getPageCache().get("index")));
		} else if ("payinfo".equals(e.getActionId())) {
			Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
			if (returnData == null) {
				return;
			}
			// Row chosen when the form was opened, read from the page cache.
			int index = Integer.parseInt(this.getPageCache().get("payindex"));

			// 付款类型(基础资料)
			DynamicObject e_paymenttype = (DynamicObject) returnData.get("e_paymenttype");
			// 收款人类型
			Object e_payeetype = returnData.get("e_payeetype");
			// 资金流向项目(过程字段)
			Object e_fundflowitem = returnData.get("e_fundflowitem");
			// 备注
			Object e_remark = returnData.get("e_remark");
			// 付款类型非必填
			if (CasHelper.isNotEmpty(e_paymenttype)) {
				this.getModel().setValue("e_paymenttype", e_paymenttype.getPkValue(), index);
			}
			// 付款类型（过程字段，显示对应基础资料名称）
			if (CasHelper.isNotEmpty(e_paymenttype)) {
				this.getModel().setValue("e_paymenttypestr", e_paymenttype.get("name"), index);
			}
			// 收款人类型
			if (CasHelper.isNotEmpty(e_payeetype)) {
				this.getModel().setValue("e_payeetype", e_payeetype, index);
			}
			if (CasHelper.isNotEmpty(e_payeetype)) {
				this.getModel().setValue("e_payeetypestr", this.getType(e_payeetype.toString()), index);
			} else {
				this.getModel().setValue("e_payeetypestr", "", index);
			}
			// 资金流向项目（过程字段，显示对应基础资料名称）
			if (CasHelper.isNotEmpty(e_fundflowitem)) {
				this.getModel().setValue("e_fundflowitem", ((DynamicObject) e_fundflowitem).getPkValue(), index);
				this.getModel().setValue("e_fundflowitemstr", ((DynamicObject) e_fundflowitem).get("name"), index);
			} else {
				this.getModel().setValue("e_fundflowitem", "", index);
				this.getModel().setValue("e_fundflowitemstr", "", index);
			}

			// 收款人
			Object e_recer = returnData.get("e_recer");
			// For payee type "other" the receiver is free text, copied to both columns with the id
			// cleared; with no payee type the receiver and its display are cleared.
			if (CasHelper.isNotEmpty(e_payeetype)) {
				if ("other".equals(e_payeetype)) {
					this.setValue("e_recer", e_recer, index);
					this.setValue("e_recerstr", e_recer, index);
					this.setValue("e_recerid", null, index);
				}
			} else {
				this.setValue("e_recer", "", index);
				this.setValue("e_recerstr", "", index);
			}
			// For any other payee type, a returned record supplies its key to e_recer and
			// e_recerid and its name to the display, and the type becomes the base type. With no
			// record, those fields are cleared and the base type still follows the type.
			if (CasHelper.isNotEmpty(e_payeetype) && !"other".equals(e_payeetype) && CasHelper.isNotEmpty(e_recer)) {
				this.setValue("e_recer", ((DynamicObject) e_recer).getPkValue(), index);
				this.setValue("e_recerstr", ((DynamicObject) e_recer).get("name"), index);
				this.setValue("e_recerbasetype", e_payeetype, index);
				this.setValue("e_recerid", ((DynamicObject) e_recer).getPkValue(), index);
			} else if (CasHelper.isEmpty(e_recer) && !"other".equals(e_payeetype)) {
				this.setValue("e_recer", null, index);
				this.setValue("e_recerstr", null, index);
				this.setValue("e_recerbasetype", e_payeetype, index);
				this.setValue("e_recerid", null, index);
			}

			// Remark is replaced by the returned text or cleared.
			if (CasHelper.isNotEmpty(e_remark)) {
				this.getModel().setValue("e_remark", e_remark, index);
			} else {
				this.getModel().setValue("e_remark", "", index);
			}
		}
		else if ("recinfo".equals(e.getActionId())) {
			Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
			if (returnData == null) {
				return;
			}
			// Row chosen when the receipt form was opened.
			int index = Integer.parseInt(this.getPageCache().get("recindex"));
			// 收款类型(基础资料)
			Object e_receivingtype = returnData.get("e_receivingtype");
			// Receiving type and its display are set from the returned record or both cleared.
			if (CasHelper.isNotEmpty(e_receivingtype)) {
				this.getModel().setValue("e_receivingtype", ((DynamicObject) e_receivingtype).getPkValue(), index);
				this.getModel().setValue("e_receivingtypestr", ((DynamicObject) e_receivingtype).get("name"), index);
			} else {
				this.getModel().setValue("e_receivingtype", "", index);
				this.getModel().setValue("e_receivingtypestr", "", index);
			}
			// 付款人类型
			Object e_payertype = returnData.get("e_payertype");
			// Payer type is written as returned, even when empty.
			this.getModel().setValue("e_payertype", e_payertype, index);
			// 付款人
			Object e_payer = returnData.get("e_payer");
			// Mirrors the receiver handling of the payment branch: "other" keeps free text, while
			// other types use the returned record's key and name and set the base type.
			if (CasHelper.isNotEmpty(e_payertype)) {
				this.getModel().setValue("e_payertypestr", this.getType(e_payertype.toString()), index);
				if ("other".equals(e_payertype)) {
					this.setValue("e_payer", e_payer, index);
					this.setValue("e_payerstr", e_payer, index);
				}
			} else {
				this.getModel().setValue("e_payertypestr", "", index);
				this.setValue("e_payer", "", index);
				this.setValue("e_payerstr", "", index);
			}
			if (CasHelper.isNotEmpty(e_payertype) && !"other".equals(e_payertype) && CasHelper.isNotEmpty(e_payer)) {
				this.setValue("e_payer", ((DynamicObject) e_payer).getPkValue(), index);
				this.setValue("e_payerstr", ((DynamicObject) e_payer).get("name"), index);
				this.setValue("e_payerbasetype", e_payertype, index);
				this.setValue("e_payerid", ((DynamicObject) e_payer).getPkValue(), index);
			} else if (CasHelper.isEmpty(e_payer) && !"other".equals(e_payertype)) {
				this.setValue("e_payer", null, index);
				this.setValue("e_payerstr", null, index);
				this.setValue("e_payerbasetype", e_payertype, index);
				this.setValue("e_payerid", null, index);
			}

			// 资金流向项目(过程字段)
			Object e_fundflowitem = returnData.get("e_fundflowitem");
			Object e_remark = returnData.get("e_remark");
			// Fund flow item and remark are set from the returned values or cleared.
			if (CasHelper.isNotEmpty(e_fundflowitem)) {
				this.getModel().setValue("e_fundflowitem", ((DynamicObject) e_fundflowitem).getPkValue(), index);
				this.getModel().setValue("e_fundflowitemstr", ((DynamicObject) e_fundflowitem).get("name"), index);
			} else {
				this.getModel().setValue("e_fundflowitem", "", index);
				this.getModel().setValue("e_fundflowitemstr", "", index);
			}
			// 备注值(过程字段)
			if (CasHelper.isNotEmpty(e_remark)) {
				this.getModel().setValue("e_remark", e_remark, index);
			} else {
				this.getModel().setValue("e_remark", "", index);
			}
		}
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		String bizType = (String) this.getModel().getValue("biztype");
		// For business type recticket, a new row's handle scheme defaults to "ticket"; the last
		// row is taken as the new one.
		if("recticket".equals(bizType)){
			int rowIndex = this.getModel().getEntryRowCount("entryentity") - 1;
			//收款-销售发票的新行处理模式为开票
			this.getModel().setValue("e_handlescheme", "ticket", rowIndex);
		}
	}

	/**
	 * Locks every extension column listed in the enabled rows of cas_billconvertfieldcfg, then
	 * unlocks per row those whose billtype equals the row's e_handlebill. For example, with
	 * configs (X, f1) and (Y, f2), a row whose handle bill is X gets f1 unlocked while f2 stays
	 * locked. The configuration is queried on every call.
	 */
	private void setExtFieldEditable(DynamicObjectCollection entrys){
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
		DynamicObjectCollection fieldConfigs = QueryServiceHelper.query("cas_billconvertfieldcfg", "billtype, datatype, extendname, tarfieldname", new QFilter("enable", "=","1").toArray());
		Set<String> lockKeys = fieldConfigs.stream().map(dynamicObject -> {
			return dynamicObject.getString("extendname");
		}).collect(Collectors.toSet());
		// Locking all listed columns first ensures a changed handle bill does not leave the
		// previous bill's columns unlocked.
		lockCell(entryGrid, entrys, lockKeys);
		Map<String, List<DynamicObject>> billConFieldConfigMap = fieldConfigs.stream().collect(Collectors.groupingBy(dynamicObject -> {
			return dynamicObject.getString("billtype");
		}));
		for(int i = 0; i < entrys.size(); i++){
			DynamicObject entityRow = entrys.get(i);
			String billtype = entityRow.getString("e_handlebill");
			List<DynamicObject> billConfigs = billConFieldConfigMap.get(billtype);
			if(EmptyUtil.isNoEmpty(billConfigs)){
				// Only extension names that exist as properties of the row are sent to the client.
				Set<String> extendNames = billConfigs.stream().filter(dynamicObject -> {
					return entityRow.containsProperty(dynamicObject.getString("extendname"));
				}).map(dynamicObject -> {
					return dynamicObject.getString("extendname");
				}).collect(Collectors.toSet());
				this.setEntityCellEnable(entryGrid, true, i, extendNames);
			}
		}
	}
	/**
	 * The list of columns to lock is built from the first row's properties and then applied to
	 * every row; with no rows nothing is sent.
	 */
	private void lockCell(EntryGrid entryGrid, DynamicObjectCollection entrys, Collection<String> lockKeys) {
		List<String> needLocks = new ArrayList<>();
		for(int i = 0; i < entrys.size(); ++i) {
			if (i == 0) {
				DynamicObject entryRow = entrys.get(i);
				for (String lockKey : lockKeys) {
					if (entryRow.containsProperty(lockKey)) {
						needLocks.add(lockKey);
					}
				}
			}

			this.setEntityCellEnable(entryGrid, false, i, needLocks);
		}
	}
	/**
	 * Sends one lock-state request per field key, with the row index as "r" and the flag as "l"
	 * and an empty policy as "o". lockCell passes false and setExtFieldEditable passes true.
	 */
	private void setEntityCellEnable(EntryGrid entryGrid, boolean value, int rowIndex, Collection<String> ctlKeys) {
		String policy = "";
		for (String k : ctlKeys) {
			Map<String, Object> fieldMap = new HashMap<>(4);
			fieldMap.put("o", policy);
			fieldMap.put("k", k);
			fieldMap.put("r", rowIndex);
			fieldMap.put("l", value);
			this.getView().getService(IClientViewProxy.class).setLockState(entryGrid.getKey(), fieldMap);
		}

	}
}
