/*
 * Drives an internal pay plan form by narrowing the org, payer bank account, settlement type and
 * expense item selectors, rebuilding the payment channel choices as the account or settlement type
 * changes, and keeping a payment bill filter condition as JSON in the "filtercon" field. Selector
 * listeners are added in registerListener. The filter grid gets its entity before binding and is
 * restored from "filtercon" after binding. The grid's condition is written back when "bar_save" is
 * clicked. Changing the org clears every field that depends on it, and changing the account clears
 * its settlement type, channel and usage.
 */
package kd.fi.cas.formplugin.pay;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.errorcode.PayErrorCode;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * @Description 支付计划动态表单插件
 **/
public class InterPayPlanPlugin extends AbstractFormPlugin {


	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("tbmain");
		// Payer account and expense item listeners check the org value read at this moment, not
		// the value when the selector opens.
		this.orgInitF7();
		this.payerAcctBankInitF7();
		this.settleTypeF7();
		this.eExpenseitemInitF7();
	}

	@Override
	public void beforeBindData(EventObject e) {
		FilterGrid filterGrid = this.getView().getControl("interplan");
		// The entity must be set before binding, so the grid has "cas_paybill" fields when
		// initFilterCon loads a saved condition into it after binding.
		filterGrid.setEntityNumber("cas_paybill");
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
			case "bar_save":
				// Only copies the grid condition into the model; the click itself is not
				// cancelled.
				saveFilterCon();
				break;
			default:
				break;
		}

	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		this.initFilterCon();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		ChangeData[] changeData = e.getChangeSet();
		// Only the first change in the set is read, so a multi-row change acts on its first row
		// only.
		Object newValue = changeData[0].getNewValue();
		switch (key) {
			case "org":
				this.getModel().setValue("payeracctbank", null);
				this.getModel().setValue("settletype", null);
				this.getModel().setValue("paymentchannel", null);
				this.getModel().setValue("usage", null);
				this.getModel().setValue("e_expenseitem", null);
				break;
			case "payeracctbank":
				this.getModel().setValue("settletype", null);
				this.getModel().setValue("paymentchannel", null);
				this.getModel().setValue("usage", null);
				// Adds one more settlement type listener, bound to the account value at this
				// moment; each account change adds another.
				this.settleTypeF7();
				// Called after settletype is cleared above, so the settlement type check inside is
				// skipped and the account alone decides the channels.
				this.setPaymentChannelValue((DynamicObject) newValue);
				break;
			case "settletype":
				DynamicObject acctBank = (DynamicObject) this.getModel().getValue("payeracctbank");
				this.setPaymentChannelValue(acctBank);
				break;
			default:
				break;
		}
	}

	private void setPaymentChannelValue(DynamicObject payerAcctBank) {
		DynamicObject dynamicObject = payerAcctBank;
		List<ComboItem> comboItems = new ArrayList<>();
		ComboEdit paymentChannel = this.getControl("paymentchannel");
		ComboItem comboItem = new ComboItem();
		comboItem.setValue(PaymentChannelEnum.COUNTER.getValue());
		comboItem.setCaption(new LocaleString(ResManager.loadKDString(PaymentChannelEnum.COUNTER.getName(), "PaymentBillEdit_16", "fi-cas-formplugin")));
		// Counter is always offered and stays selected when no other channel is added.
		ComboItem selectedItem = comboItem;
		comboItems.add(comboItem);
		DynamicObject settletype = (DynamicObject) this.getModel().getValue("settletype");
		// With no account, or a settlement type whose "settlementtype" code is "14", only Counter
		// is offered. Example: an account with both flags true and a settlement type with another
		// code gives Counter, online bank, BEI, with BEI selected as the last added.
		if (null != dynamicObject && (settletype == null || !"14".equals(settletype.getString("settlementtype")))) {
			if (dynamicObject.getBoolean("isopenbank")) {
				ComboItem item = new ComboItem();
				item.setValue(PaymentChannelEnum.ONLINEBANK.getValue());
				item.setCaption(new LocaleString(ResManager.loadKDString(PaymentChannelEnum.ONLINEBANK.getName(), "PaymentBillEdit_17", "fi-cas-formplugin")));
				// A later channel overrides this selection, so BEI wins when both flags are set.
				selectedItem = item;
				comboItems.add(item);
			}
			if (dynamicObject.getBoolean("issetbankinterface")) {
				ComboItem item = new ComboItem();
				item.setValue(PaymentChannelEnum.BEI.getValue());
				item.setCaption(new LocaleString(ResManager.loadKDString(PaymentChannelEnum.BEI.getName(), "PaymentBillEdit_18", "fi-cas-formplugin")));
				selectedItem = item;
				comboItems.add(item);
			}
			paymentChannel.setComboItems(comboItems);
			paymentChannel.selectedStore(selectedItem);
		} else {
			paymentChannel.setComboItems(comboItems);
			paymentChannel.selectedStore(comboItem);

		}
	}


	private void orgInitF7() {
		BasedataEdit orgF7 = this.getControl("org");
		orgF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			String appId = this.getView().getFormShowParameter().getAppId();

			// Uses the opening form's app when one is given, otherwise the "cas" app, and resolves
			// it to its app id for the permission lookup.
			if (EmptyUtil.isNotEmpty(appId)) {
				appId = AppMetadataCache.getAppInfo(appId).getId();
			} else {
				appId = AppMetadataCache.getAppInfo("cas").getId();
			}
			Set<Long> orgList = OrgHelper.getAuthBankOrgIds(RequestContext.get().getCurrUserId(), appId, "cas_interpayplan", "47156aff000000ac");
			// Limits the list to orgs the current user is authorised for under this form and
			// permission item.
			QFilter qFilter = new QFilter("id", "in", orgList);
			showParameter.setCustomParam("orgFuncId", "08");
			showParameter.getListFilterParameter().getQFilters().add(qFilter);
		});
	}

	private void payerAcctBankInitF7() {
		Object org = this.getModel().getValue("org");
		BasedataEdit payerAcctBankF7 = this.getControl("payeracctbank");
		payerAcctBankF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			// Cancels the selector and shows a tip when no org was present when this listener was
			// added.
			if (org == null) {
				beforeF7SelectEvent.setCancel(true);
				this.getView().showTipNotification(new PayErrorCode().INTER_PAY_ORGNULL().getMessage());
				return;
			}
			DynamicObject orgDyn = (DynamicObject) org;
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			// A missing primary key becomes 0 before the account filter is built.
			long orgID = orgDyn.getPkValue() == null ? 0 : Long.parseLong(orgDyn.getPkValue().toString());
			QFilter qFilter = AccountBankHelper.getAccountBankFilterByOrg(orgID);
			showParameter.getListFilterParameter().getQFilters().add(qFilter);
		});
	}

	private void settleTypeF7() {
		Object acctBank = this.getModel().getValue("payeracctbank");
		BasedataEdit settlementTypeF7 = this.getControl("settletype");
		settlementTypeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			if (acctBank == null) {
				beforeF7SelectEvent.setCancel(true);
				this.getView().showTipNotification(new PayErrorCode().INTER_PAY_SETTLETYPENULL().getMessage());
				return;
			}
			DynamicObject acctBankDyn = (DynamicObject) acctBank;
			DynamicObjectCollection settlementtypes = acctBankDyn.getDynamicObjectCollection("settlementtype");
			List<Long> setlIds = new ArrayList<>();
			for (DynamicObject settlementtype : settlementtypes) {
				// Each entry in the account's "settlementtype" collection holds its base data
				// under "fbasedataid", whose id is collected.
				setlIds.add(((DynamicObject) settlementtype.get("fbasedataid")).getLong("id"));
			}
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			// An account with no settlement types adds no filter, so every settlement type stays
			// selectable.
			if (setlIds.size() > 0) {
				QFilter qFilter = new QFilter("id", "in", setlIds);
				showParameter.getListFilterParameter().getQFilters().add(qFilter);
			}
		});
	}

	private void eExpenseitemInitF7() {
		Object org = this.getModel().getValue("org");
		BasedataEdit eExpenseitem = this.getControl("e_expenseitem");
		eExpenseitem.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			if (org == null) {
				beforeF7SelectEvent.setCancel(true);
				// Only blocks selection without an org; no filter is added when an org is present.
				this.getView().showTipNotification(new PayErrorCode().INTER_PAY_ORGNULL().getMessage());
			}
		});
	}


	private void initFilterCon() {
		FilterGrid filterGrid = this.getView().getControl("interplan");
		Object filterCon = this.getModel().getValue("filtercon");
		// The filter condition is stored as JSON text in "filtercon"; it is written by saveFilterCon
		// on save and read back here.
		if (!CasHelper.isEmpty(filterCon)) {
			// The condition stays off the grid when the stored text deserialises to null.
			FilterCondition filterCondition = SerializationUtils.fromJsonString(String.valueOf(filterCon), FilterCondition.class);
			if (filterCondition != null) {
				filterGrid.SetValue(filterCondition);
			}
		}
	}

	private void saveFilterCon() {
		FilterGrid filterGrid = this.getView().getControl("interplan");
		FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
		FilterCondition condition = filterGridState.getFilterCondition();
		// A null condition leaves "filtercon" holding its earlier value, so clearing the grid does
		// not erase the stored filter.
		if (condition != null) {
			String filter = SerializationUtils.toJsonString(condition);
			this.getModel().setValue("filtercon", filter);
		}
	}


}
