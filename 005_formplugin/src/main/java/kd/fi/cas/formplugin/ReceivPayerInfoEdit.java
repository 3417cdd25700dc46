/*
 * Drives a pop-up form where a receipt's payer is picked by payer type (supplier, customer,
 * employee, company or free text), together with the payer's bank account, account number, bank
 * branch and bank name. The type arrives as a custom parameter, and afterCreateNewData copies
 * values from the parent bill when it is not a new record. Picking a value in one field makes
 * propertyChanged fill the dependent fields through the *Changed handlers. Three instance flags
 * stop the handlers from feeding back into each other. On OK, storeFields turns the selection into
 * payer, payerformid and account fields, and btnOk returns them to the parent view as a map.
 */
package kd.fi.cas.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import kd.fi.cas.formplugin.common.DynamicFormPlugin;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicListHelper;
import kd.fi.cas.helper.LspWapper;
import kd.fi.cas.info.SCAccountInfo;
import kd.fi.cas.util.EmptyUtil;

/**
 * 付款人信息编辑&查看页面
 */
public class ReceivPayerInfoEdit extends DynamicFormPlugin {

	/**
	 * Entity of employee payee accounts; it is queried by getErPayeeInfo and stored as
	 * payeraccformid when an employee account is chosen.
	 */
	public static final String ER_PAYEER = "er_payeer";

	/**
	 * Set to true once an account comes from payeracctbankf7 or erpayeef7. Nothing in this class
	 * sets it back to false, so from then on payeracctbanknumchanged and orgF7changed return at
	 * once for the rest of the form's life.
	 */
	private boolean isSelectAcctBankF7= false;

	/**
	 * True only while beBankF7Changed writes the bank name, so payerBankNameChanged does not
	 * search for a bank by that name and overwrite bebankf7.
	 */
	private boolean isSelectBankF7 = false;
	// 为了用户f7页面避免赋值时 与银行f7 产生循环赋值 设置此标记 表示已经通过银行帐户赋值过了
	private boolean isSelectErpayeef7F7 = false;

	private final static String[] ACCOUNT_STATUS = new String [] {"normal", "freeze", "closing", "changing"};

	/**
	 * Besides the OK button, it registers for the button clicks of the two text fields
	 * payeracctbanknum and payerbank, which click() turns into opening the matching F7 selector.
	 */
	@Override
	public void initialize() {
		this.addClickListeners("btnok");
		this.initF7();
		TextEdit payeracctbanknum = this.getView().getControl("payeracctbanknum");
		payeracctbanknum.addButtonClickListener(this);
		TextEdit payerbank = this.getView().getControl("payerbank");
		payerbank.addButtonClickListener(this);
	}

	/**
	 * Only attaches before-select listeners; the filters themselves are built each time a selector
	 * opens, so they reflect the current field values.
	 */
	private void initF7(){
		this.fillPayerAcctBank();
		this.fillErPayeeF7();
		this.fillOrgF7();
	}


	/**
	 * Restricts the company selector to orgs whose enable flag is "1" and whose fisbankroll flag
	 * is "1".
	 */
	private void fillOrgF7(){
		BasedataEdit orgF7 = getControl("orgf7");
		orgF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			FormShowParameter parameter = beforeF7SelectEvent.getFormShowParameter();
			ListShowParameter showParameter = (ListShowParameter) parameter;
			QFilter qFilter = new QFilter("enable", QCP.equals, "1");
			qFilter.and(new QFilter("fisbankroll", QCP.equals, "1"));
			showParameter.getListFilterParameter().setFilter(qFilter);
		});
	}

	/**
	 * The employee-account selector always filters on status 'C'. When an employee is chosen in
	 * userf7, it also keeps only accounts whose payer is that employee's id; with no employee,
	 * every account with that status is listed.
	 */
	private void fillErPayeeF7(){
		BasedataEdit erpayeeF7 = getControl("erpayeef7");
		erpayeeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			FormShowParameter parameter = beforeF7SelectEvent.getFormShowParameter();
			ListShowParameter showParameter = (ListShowParameter) parameter;
			DynamicObject user = this.getDynamicObject("userf7");

			QFilter uFilter = new QFilter("status", QCP.equals, 'C');
			if(user !=null) {
				uFilter = uFilter.and(new QFilter("payer", QCP.equals, user.getLong("id")));
			}
			showParameter.getListFilterParameter().setFilter(uFilter);
		});
	}

	/**
	 * Before the account selector opens, it resolves the owning org from the payer type. For
	 * supplier or customer it maps the counterpart through BaseDataHelper.getInternalOrg, for
	 * company it uses orgf7, and for other types it stays null. Selection is cancelled when no
	 * payer type is set, or when no org was found and the type is not Other. Otherwise the filters
	 * from getPayeeAccBankQFilter are applied through LspWapper.
	 */
	private void fillPayerAcctBank() {

		BasedataEdit f7_payeracctbank = this.getControl("payeracctbankf7");

		f7_payeracctbank.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			DynamicObject org = null;
			if (this.isSupplier()) {
				DynamicObject supplier = getDynamicObject("supplierf7");
				org = BaseDataHelper.getInternalOrg(this.getDynamicObject("org"), supplier);
			} else if (this.isCustomer()) {
				DynamicObject customer = getDynamicObject("customerf7");
				org = BaseDataHelper.getInternalOrg(this.getDynamicObject("org"), customer);
			} else if(this.isCompany()){
				org = getDynamicObject("orgf7");
			}
			// Custom parameters are set on the F7 list's show parameter, and the list filters
			// are read from this form's own show parameter below.
			final FormShowParameter parameter = beforeF7SelectEvent.getFormShowParameter();
			String payeeType = (String)this.getValue("asstacttype");
			if (StringUtils.isEmpty(payeeType)) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择付款人类型。", "ReceivPayerInfoEdit_3", "fi-cas-formplugin", new Object[0]));
				beforeF7SelectEvent.setCancel(true);
			} else {
				// The org id goes both into a custom parameter and, for list selectors, into the
				// use-org, so the list is scoped to that org.
				if (org != null) {
					parameter.setCustomParam("org", org.getLong("id"));
					if (parameter instanceof ListShowParameter) {
						((ListShowParameter) parameter).setUseOrgId(org.getLong("id"));
					}
					if ((this.isCustomer() || this.isSupplier()) && parameter instanceof ListShowParameter) {// 供应商/客户默认帐号
						DynamicListHelper.customBankInfoListFormParameter((ListShowParameter) parameter);
					}
				} else if (!this.isOther()) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择付款人。", "ReceivPayerInfoEdit_0", "fi-cas-formplugin", new Object[0]));
					beforeF7SelectEvent.setCancel(true);
					return;
				}

				// Reached for the Other type with no org as well; in that case
				// getPayeeAccBankQFilter adds only the usable-account filter plus the
				// parent-derived filters.
				List<QFilter> filters = this.getPayeeAccBankQFilter(getView().getFormShowParameter());
				LspWapper lspWapper = new LspWapper(beforeF7SelectEvent);
				lspWapper.setFilters(filters.toArray(new QFilter[0]));
			}
		});
	}

	/**
	 * Only the first entry of the change set is read. The early return compares references, so it
	 * fires when both values are null or are the same object; equal but distinct objects still go
	 * through the handlers.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		Object newValue = changeSet[0].getNewValue();
		Object oldValue = changeSet[0].getOldValue();
		if(newValue==oldValue) {
			return;
		}
		switch(key){
			case "supplierf7":
			case "customerf7":
				// Without an org on this form, the internal-account parameter cannot be read, so a
				// counterpart change leaves every account field untouched.
				if (EmptyUtil.isEmpty(this.getDynamicObject("org"))) {
					return;
				}
				int cs126 = BaseDataHelper.getCS126Param(this.getDynamicObject("org"));
				// For parameter value 3, which is also the value for which showBankInfoF7 opens
				// the bd_freechoice form, no default account is filled in. Instead the account
				// number, branch, bank name, payer name and account are all cleared so the user
				// picks again.
				if (cs126 != 3) {
					this.supplierOrCustomerChanged((DynamicObject)newValue);
				} else {
					this.setValue("payeracctbanknum", null);
					this.setValue("bebankf7", null);
					this.setValue("payerbank", null);
					this.setValue("payername", "");
					this.setValue("payeracctbank", null);
				}
				break;
			case "userf7":
				this.userF7Changed((DynamicObject)newValue);
				break;
			case "payeracctbankf7":
				this.payerAcctBankF7Changed((DynamicObject)newValue);
				break;
			case "payeracctbanknum":
				this.payeracctbanknumchanged((String) newValue);
				break;
			case "bebankf7":
				this.beBankF7Changed((DynamicObject)newValue);
				break;
			case "payerbank":
				this.payerBankNameChanged((String) newValue);
				break;
			case "orgf7":
				this.orgF7changed((DynamicObject)newValue);
				break;
			case "erpayeef7":
				this.erPayeeF7Changed((DynamicObject)newValue);
				break;
			default:
				break;

		}
	}

	/**
	 * 手工输入的付款帐号与所选 bd_accountbanks 帐户不一致时，清空帐户及其 form_id
	 * @param newValue 新的付款帐号
	 */
	private void payeracctbanknumchanged(String newValue) {
		// After any account came from an F7, typed numbers no longer unlink the account, because
		// the flag is never cleared.
		if(isSelectAcctBankF7){
			return;
		}
		// Unlinking applies only when the stored account is a bd_accountbanks record. For example,
		// if the chosen account has number "123" and the user types "124", the account, its form
		// id and payeracctbank are cleared but the typed number stays.
		if(Objects.equals("bd_accountbanks",this.getString("payeraccformid"))){
			DynamicObject payerAccountBank = getDynamicObject("payeracctbankf7");
			if(payerAccountBank==null || !Objects.equals(payerAccountBank.getString("bankaccountnumber"),newValue)){
				this.getModel().beginInit();
				this.setValue("payeraccformid",null);
				this.setValue("payeracctbankf7",null);
				this.setValue("payeracctbank",null);
				this.getModel().endInit();
			}
		}
	}

	/**
	 * Choosing an employee account also sets isSelectAcctBankF7, so the account number written
	 * below does not unlink anything. If no employee is chosen yet, the first bos_user whose name
	 * equals the account's outpayer is filled in. isSelectErpayeef7F7 is raised first, so
	 * userF7Changed does not look up an account again and replace this one. Writing bebankf7 then
	 * fills the bank name through beBankF7Changed.
	 */
	private void erPayeeF7Changed(DynamicObject erPayee){
		if(erPayee!=null) {
			isSelectAcctBankF7 = true;
			DynamicObject user = this.getDynamicObject("userf7");
			if (user == null) {
				QFilter filter = new QFilter("name", QCP.equals, erPayee.getString("outpayer"));
				DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "id, name, number", new QFilter[]{filter});
				if (users != null && users.length > 0) {
					isSelectErpayeef7F7 = true;
					this.setValue("userf7", users[0]);
				}
			}
			this.setValue("payeracctbanknum", erPayee.getString("payeraccount"));
			this.setValue("bebankf7", erPayee.getDynamicObject("payerbank"));
		}else{
			this.setValue("payeracctbanknum",null);
			this.setValue("bebankf7",null);
		}
	}


	/**
	 * A null org clears the account, number and bank name. Otherwise the org's default pay account
	 * is taken from AccountBankHelper. Setting payeracctbankf7 runs payerAcctBankF7Changed, which
	 * fills the number and bank, and the bank name is also written directly here.
	 */
	private void orgF7changed(DynamicObject newValue){
		if(isSelectAcctBankF7){
			return;
		}
		DynamicObject org = newValue;
		if(org==null){
			this.setValue("payeracctbankf7",null);
			this.setValue("payeracctbanknum",null);
			this.setValue("payerbank",null);
			return;
		}
		// 切换付款人时带出默认付款帐户，没有则清空付款帐户及银行
		DynamicObject defaultPayAccount = AccountBankHelper.getDefaultPayAccount(org.getLong("id"));
		if(defaultPayAccount != null) {
			this.setValue("payeracctbankf7", defaultPayAccount);
			this.setValue("payerbank", defaultPayAccount.getString("bank.name"));
		}else{
			setValue("payeracctbankf7",null);
			setValue("payeracctbanknum",null);
			setValue("payerbank",null);
		}
	}

	/**
	 * Skipped once an employee was filled in from an employee account, so that account is kept.
	 * Otherwise the employee's default account is looked up and set, and the change cascades
	 * through erPayeeF7Changed.
	 */
	private void userF7Changed(DynamicObject user){
		if(isSelectErpayeef7F7){
			return;
		}
		if(user!=null) {
				DynamicObject erPayeeInfo = this.getErPayeeInfo(user.getLong("id"),CasHelper.getLocalValue(user, "name"));
				if (erPayeeInfo != null){
					this.setValue("erpayeef7", erPayeeInfo);
				} else {
					// 付款人已存在帐号删除的情况下 重新选择员工了
					if(getValue("erpayeef7")!=null){
						this.setValue("erpayeef7",null);
					}else {
						this.setValue("payeracctbanknum", null);
						this.setValue("payerbank", null);
					}

				}
		}else{
			this.setValue("erpayeef7",null);
		}
	}

	/**
	 * Loads at most one er_payeer row with this payer id, status 'C' and enable "1", sorted by
	 * isdefault descending. An account flagged default is therefore returned before any other, and
	 * null is returned when nothing matches. The name argument is not used in the query.
	 */
	private DynamicObject getErPayeeInfo(long userId,String name){
		DynamicObject dynamicObject = null;
		QFilter uFilter = new QFilter("payer", QCP.equals, userId);
		uFilter = uFilter.and(new QFilter("status", QCP.equals, 'C'));
		QFilter eFilter = new QFilter("enable", QCP.equals, "1");
		QFilter[] qFilters = new QFilter[] {uFilter,eFilter};
		String selectFields = "id,name,payer,payeraccount,payeraccount01,payeraccount02,payerbank_id,payerbank.name,payerbank.number";
		String orderBys = "isdefault desc";
		DynamicObject[] defaultAccounts = BusinessDataServiceHelper.load(ER_PAYEER, selectFields,qFilters, orderBys,1);
		if(defaultAccounts != null && defaultAccounts.length>0){
			dynamicObject = defaultAccounts[0];
		}
		return dynamicObject;
	}


	/**
	 * Clearing the account empties the payer name and number but keeps the bank name and
	 * payeraccformid.
	 */
	private void payerAcctBankF7Changed(DynamicObject acctBank) {
		if (acctBank == null) {
			this.setValue("payername", null);
			this.setValue("payeracctbanknum", null);
			return;
		}
		isSelectAcctBankF7 = true;
		// Only for the Other type does the payer name come from the account's opening org, because
		// that type has no payer selector to supply it.
		if (this.isOther()) {
			this.setValue("payername", acctBank.getString("openorg.name"));
		}
		this.setValue("payeracctbanknum", acctBank.getString("bankaccountnumber"));
		// Marks the number as belonging to a bd_accountbanks record; payeracctbanknumchanged
		// relies on this to detect a later mismatch.
		this.setValue("payeraccformid", "bd_accountbanks");
		this.setValue("payerbank", acctBank.getString("bank.name"));
	}


	private void payerBankNameChanged(String newValue) {
		// While the name of a bank picked in bebankf7 is written, it does not look up a bank; the
		// flag is cleared right after.
		if (isSelectBankF7){
			return;
		}
		// Matches the typed text exactly against bd_bebank names, among records with enable "1"
		// and status 'C', and takes the first hit. Blank text or no hit clears bebankf7, which in
		// turn clears the bank name through beBankF7Changed.
		if (newValue != null && StringUtils.isNotBlank(newValue)) {
			QFilter qFilter = new QFilter("name", QCP.equals, newValue);
			qFilter = qFilter.and(new QFilter("enable", QCP.equals, "1"));
			qFilter = qFilter.and(new QFilter("status", QCP.equals, 'C'));
			QFilter[] qFilters = new QFilter[]{qFilter};
			DynamicObject[] colls = BusinessDataServiceHelper.load("bd_bebank", "id, name, number, basedatafield1", qFilters);
			if (colls != null && colls.length > 0) {
				this.setValue("bebankf7", colls[0]);
			} else {
				this.setValue("bebankf7", null);
			}
		} else {
			this.setValue("bebankf7", null);
		}
	}

	/**
	 * A null counterpart clears every account field. If the counterpart maps to an internal org,
	 * that org's default pay account is used, and setting it fills the rest through
	 * payerAcctBankF7Changed. Otherwise the counterpart's default bank info supplies the number
	 * and branch.
	 */
	private void supplierOrCustomerChanged(DynamicObject basedata) {
		if(basedata==null) {
			setValue("payeracctbanknum",null);
			setValue("bebankf7",null);
			setValue("payerbank",null);
			setValue("payername","");
			setValue("payeracctbank",null);
			return;
		}
		DynamicObject internalOrg = BaseDataHelper.getInternalOrg(this.getDynamicObject("org"), basedata);
		if (internalOrg != null) {
			DynamicObject defaultPayAccount = AccountBankHelper.getDefaultPayAccount((Long)internalOrg.getPkValue());
			if (defaultPayAccount != null) {
				this.setValue("payeracctbankf7", defaultPayAccount);
			} else {
				this.setValue("payeracctbanknum", null);
				this.setValue("bebankf7", null);
				this.setValue("payerbank", null);
			}
		} else {
			SCAccountInfo defaultBankInfo = BaseDataHelper.getDefaultBankInfo(basedata);
			if (defaultBankInfo != null) {
				this.setValue("payeracctbanknum", defaultBankInfo.getAccount());
				this.setValue("bebankf7", defaultBankInfo.getBeBank());
			} else {
				this.setValue("payeracctbanknum", null);
				this.setValue("bebankf7", null);
			}

		}
	}

	/**
	 * The flag is raised only around the bank-name write, so payerBankNameChanged skips its lookup
	 * and bebankf7 is not replaced by a name match. Clearing the branch clears the name without
	 * the flag, and the resulting blank name just clears bebankf7 again.
	 */
	private void beBankF7Changed(DynamicObject beBank) {
		if (beBank != null) {
			this.isSelectBankF7 = true;

			// 重新加载完整的行名数据
			beBank = (DynamicObject)BusinessDataServiceHelper.loadSingleFromCache(beBank.getPkValue(), beBank.getDynamicObjectType());

			this.setValue("payerbank", CasHelper.getLocalValue(beBank,"name"));
			this.isSelectBankF7 = false;
		} else {
			this.setValue("payerbank", null);
		}
	}

	/**
	 * Keys are lower-cased before matching, so the control keys are compared in lower case.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control)evt.getSource();
		String key = c.getKey().toLowerCase();
		switch(key){
			case "payeracctbanknum":
				// The button on the number field opens a different selector per type. Employee
				// opens erpayeef7, after requiring an employee. Supplier and customer go through
				// showBankInfoF7. Company and Other open the account selector.
				if(this.isUser()){
					DynamicObject obj = this.getDynamicObject("userf7");
					if (obj == null) {
						this.getView().showTipNotification(ResManager.loadKDString("请先选择付款人。", "ReceivPayerInfoEdit_1", "fi-cas-formplugin", new Object[0]));
						return;
					}
					BasedataEdit erpayeef7 = this.getControl("erpayeef7");
					erpayeef7.click();
				} else if (this.isSupplier()) {
					this.showBankInfoF7("supplier");
				} else if (this.isCustomer()) {
					this.showBankInfoF7("customer");
				} else {
					BasedataEdit payeeacctbankf7 = this.getControl("payeracctbankf7");
					payeeacctbankf7.click();
				}
				break;
			case "payerbank":
				BasedataEdit bebankf7 = this.getControl("bebankf7");
				bebankf7.click();
				break;
			case "btnok":
				this.btnOk();
				break;
			default:break;
		}
	}


	/**
	 * f7type is "supplier" or "customer" and names the selector field, e.g. "supplierf7". For an
	 * internal counterpart, the org parameter chooses the source. Value 1 opens the account
	 * selector, value 2 opens the counterpart's own bank list, and value 3 opens bd_freechoice as
	 * a modal. Any other value opens nothing. An external counterpart always gets its bank list.
	 */
	private void showBankInfoF7(String f7type) {
		final DynamicObject obj = this.getDynamicObject(f7type + "f7");
		if (obj == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择付款人。", "ReceivPayerInfoEdit_1", "fi-cas-formplugin", new Object[0]));
		} else {
			// 转化成内部组织
			DynamicObject internalOrg = BaseDataHelper.getInternalOrg(obj);
			// 是本方
			if (internalOrg != null) {
				int internalAccSource = BaseDataHelper.getCS126Param(this.getDynamicObject("org"));
				// 界面参数 内部组织账号来源
				if (1 == internalAccSource) {
					BasedataEdit payeeacctbankf7 = this.getControl("payeracctbankf7");
					payeeacctbankf7.click();
				} else if (2 == internalAccSource) {
					this.showOuterBankInfo(obj,f7type);
				} else if (3 == internalAccSource) {
					// 账户查询来源
					final FormShowParameter parameter = getView().getFormShowParameter();
					FormShowParameter fsp = new FormShowParameter();
					fsp.setFormId("bd_freechoice");
					List<QFilter> bankAccountFilters = getPayeeAccBankQFilter(parameter);
					// The filters travel as serialized strings in the custom parameters, because
					// the chooser form receives only parameter values; its choice comes back to
					// closedCallBack under the "freeSelect" action.
					fsp.setCustomParam("bankAccountFilters",
							bankAccountFilters.stream().map(QFilter::toSerializedString).collect(Collectors.toList()));//查询条件
					fsp.setCustomParam("payeeId", obj.getPkValue());//查询对方单位
					fsp.setCustomParam("payeeType",f7type.equalsIgnoreCase("supplier") ? "bd_supplier":"bd_customer");//查询对方单位类型
					fsp.setCustomParam("systemName", "cas");//系统标识,决定过滤条件

					CloseCallBack closeCallBack = new CloseCallBack(this, "freeSelect");
					fsp.setCloseCallBack(closeCallBack);
					fsp.getOpenStyle().setShowType(ShowType.Modal);

					this.getView().showForm(fsp);
				}
			} else {
				this.showOuterBankInfo(obj,f7type);
			}
		}
	}

	/**
	 * The counterpart must have default bank info, otherwise the user is told to maintain it and
	 * no list opens. The selected row returns under "payeraccountbank".
	 */
	private void showOuterBankInfo(DynamicObject obj,String f7type) {
		SCAccountInfo defaultBankInfo = BaseDataHelper.getDefaultBankInfo(obj);
		if (defaultBankInfo == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请维护对应客商的银行信息。", "ReceivPayerInfoEdit_2", "fi-cas-formplugin", new Object[0]));
		} else {
			ListShowParameter lsp = null;
			if("supplier".equals(f7type)) {
				lsp = DynamicListHelper.getSupplierBankInfoShowParameter(obj.getPkValue());
			}else{
				lsp = DynamicListHelper.getCustomerBankInfoShowParameter(obj.getPkValue());
			}

			CloseCallBack closeCallBack = new CloseCallBack(this, "payeraccountbank");
			lsp.setCloseCallBack(closeCallBack);
			this.getView().showForm(lsp);
		}
	}

	/**
	 * Uses the same org resolution as the account selector. With an org it adds the
	 * unclosed-account filters of that org; for the Other type it adds only the usable-account
	 * filter. A "virtual" custom parameter set to true restricts to virtual accounts.
	 */
	private List<QFilter> getPayeeAccBankQFilter(final FormShowParameter parameter) {
		List<QFilter> qFilters = new ArrayList<>(10);
		DynamicObject org = null;
		if (this.isSupplier()) {
			DynamicObject supplier = getDynamicObject("supplierf7");
			org = BaseDataHelper.getInternalOrg(this.getDynamicObject("org"), supplier);
		} else if (this.isCustomer()) {
			DynamicObject customer = getDynamicObject("customerf7");
			org = BaseDataHelper.getInternalOrg(this.getDynamicObject("org"), customer);
		} else if(this.isCompany()){
			org = getDynamicObject("orgf7");
		}
		if (org != null) {
			qFilters.addAll(Arrays.stream(AccountBankHelper.getUnclosedAccountFilter((Long)org.getPkValue())).collect(Collectors.toList()));
		} else if (this.isOther() ){
			//付款人类型为其他时，账号状态需要添加限定条件
			qFilters.add(AccountBankHelper.getUsableFilter());
		}

		Map<String, Object> paramMap = parameter.getCustomParams();
		if (paramMap.containsKey("virtual")) {
			boolean virtual = (Boolean) paramMap.get("virtual");
			if (virtual) {
				qFilters.add(new QFilter("isvirtual", QCP.equals, "1"));
			}
		}

		// 是否电子账户(模拟子账户)
		String filterIsElec = "0";

		// The parent bill decides iselecpayment. Only when the parent has a businesstype property,
		// its settle type is DCEP and the business type is wallet transfer is the value "1"
		// required; in every other case "0" is required.
		IDataModel parentModel = this.getView().getParentView().getModel();
		if(parentModel.getDataEntity().containsProperty("businesstype")) {
			// 结算方式为数字人民币 并且 业务类型是钱包转账
			DynamicObject settleType = (DynamicObject)parentModel.getValue("settletype");
			boolean isDcep = BaseDataHelper.isSettleTypeDcep(settleType);
			String businessType = (String)parentModel.getValue("businesstype");
			if(isDcep && PayBusinessTypeEnum.WALLETTRANSFER.getValue().equals(businessType)){
				filterIsElec = "1";
			}
		}
		qFilters.add(new QFilter("iselecpayment", QCP.equals,filterIsElec));

		return qFilters;
	}

	/**
	 * A null return, for example a closed dialog, changes nothing.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		if (returnData != null) {
			if ("payeraccountbank".equals(actionId)) {
				if (returnData != null) {
					// Only the first selected entry is used; its key is read as the bank-info
					// entry id for the current payer type.
					ListSelectedRowCollection rowInfo = (ListSelectedRowCollection)returnData;
					Object entryKey = rowInfo.getEntryPrimaryKeyValues()[0];
					String asstActType = (String)this.getModel().getValue("asstacttype");
					SCAccountInfo scAccountInfo = BaseDataHelper.loadBankInfo(asstActType, (Long)entryKey);
					this.bindBankInfo(scAccountInfo);
				}
			} else if("freeSelect".equalsIgnoreCase(actionId)){
				//通用选择项界面回调
				Map<String,Object> returnMap = (Map<String,Object>)returnData;
				Object id = returnMap.get("id");
				Object entity = returnMap.get("entity");
				if(entity.equals("bd_accountbanks")){
					this.getModel().setValue("payeracctbankf7",id);
				}else{
					SCAccountInfo scAccountInfo = BaseDataHelper.loadBankInfo(entity.toString(), (Long)id);
					this.bindBankInfo(scAccountInfo);
				}
			}
		}
	}

	/**
	 * For found bank info it writes the account number and branch; the branch write then fills the
	 * bank name through beBankF7Changed.
	 */
	private void bindBankInfo(SCAccountInfo scAccountInfo) {
		if (null == scAccountInfo) {
			this.setValue("payeebanknum", null);
			this.setValue("recaccbankname", null);
			this.setValue("bebankf7", null);
		} else {
			this.setValue("payeracctbanknum", scAccountInfo.getAccount());
			this.setValue("bebankf7", scAccountInfo.getBeBank());
		}
	}

	/**
	 * storeFields must run first because it writes the payer, payerformid and account values that
	 * are read back here. The parent gets the branch object under "payerbank" and the bank-name
	 * text under "payerbankname".
	 */
	private void btnOk() {
		Map<String, Object> resultMap = new HashMap<>();
		String payernumber = this.storeFields();
		resultMap.put("payernumber", payernumber);
		IDataModel model = this.getModel();
		resultMap.put("payerformid", model.getValue("payerformid"));
		resultMap.put("payer", model.getValue("payer"));
		resultMap.put("payername", model.getValue("payername"));
		resultMap.put("payeraccformid", model.getValue("payeraccformid"));
		resultMap.put("payeracctbank", model.getValue("payeracctbank"));
		resultMap.put("payeracctbanknum", model.getValue("payeracctbanknum"));
		resultMap.put("payerbank", model.getValue("bebankf7"));
		resultMap.put("payerbankname", model.getValue("payerbank"));
		this.getView().returnDataToParent(resultMap);
		this.getView().close();
	}

	/**
	 * Resets payer to 0 and payername to a single space, so a type without a chosen payer returns
	 * those rather than stale copied values.
	 */
	private void setDefault() {
		this.setValue("payer", Integer.valueOf(0));
		this.setValue("payername", " ");
	}

	/**
	 * For Other only payerformid is set, so a payer name typed by hand is kept. For an employee,
	 * payeraccformid becomes er_payeer only when an employee account is chosen. For other types it
	 * becomes bd_accountbanks or "other". The last block runs for any type and, when
	 * payeracctbankf7 is filled, overwrites payeracctbank and the number from that account.
	 * Returns the chosen payer's number, or an empty string.
	 */
	private String storeFields() {
		String payernumber = "";
		if (this.isSupplier()) {
			this.setValue("payerformid", "bd_supplier");
			this.setDefault();
			if (this.getValue("supplierf7") != null) {
				DynamicObject supplier = this.getDynamicObject("supplierf7");
				this.setValue("payer", supplier.getPkValue());
				this.setValue("payername", supplier.get("name"));
				payernumber = supplier.getString("number");
			}
		} else if (this.isCustomer()) {
			this.setDefault();
			this.setValue("payerformid", "bd_customer");
			if (this.getValue("customerf7") != null) {
				DynamicObject customer = this.getDynamicObject("customerf7");
				this.setValue("payer", customer.getPkValue());
				this.setValue("payername", customer.get("name"));
				payernumber = customer.getString("number");
			}
		} else if (this.isUser()) {
			this.setDefault();
			this.setValue("payerformid", "bos_user");
			if (this.getValue("userf7") != null) {
				DynamicObject user = this.getDynamicObject("userf7");
				this.setValue("payer", user.getPkValue());
				this.setValue("payername", user.get("name"));
				payernumber = user.getString("number");
			}
		} else if (this.isOther()) {
			this.setValue("payerformid", "other");
		} else if(this.isCompany()){
			this.setDefault();
			this.setValue("payerformid", "bos_org");
			if (this.getValue("orgf7") != null) {
				//org.getPkValue()得到的是id
				DynamicObject org = this.getDynamicObject("orgf7");
				this.setValue("payer", org.getPkValue());
				this.setValue("payername", org.get("name"));
				payernumber = org.getString("number");
			}
		}

		if (this.isUser()) {
			if (this.getValue("erpayeef7") != null) {
				this.setValue("payeraccformid", ReceivPayerInfoEdit.ER_PAYEER);
				DynamicObject erAcctBank = this.getDynamicObject("erpayeef7");
				this.setValue("payeracctbank", erAcctBank.getPkValue());
			}
		} else {
			if (this.getValue("payeracctbankf7") != null) {
				this.setValue("payeraccformid", "bd_accountbanks");
				DynamicObject acctBank = this.getDynamicObject("payeracctbankf7");
				this.setValue("payeracctbank", acctBank.getPkValue());
			} else {
				this.setValue("payeraccformid", "other");
			}
		}

		if (this.getValue("payeracctbankf7") != null) {
			DynamicObject acctBank = this.getDynamicObject("payeracctbankf7");
			this.setValue("payeracctbank", acctBank.getPkValue());
			this.setValue("payeracctbanknum", acctBank.get("bankaccountnumber"));
		}

		return payernumber;
	}

	/**
	 * The payer type comes from the "asstActType" custom parameter. Without a parent view, or when
	 * the parent has no org property, the form stays blank except for that type.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		final FormShowParameter parameter = this.getView().getFormShowParameter();
		Map<String, Object> paramMap = parameter.getCustomParams();
		IDataModel model = this.getModel();
		String asstActType = (String)paramMap.get("asstActType");
		model.setValue("asstacttype", asstActType);

		final IFormView parentView = this.getView().getParentView();
		if (parentView == null) {
			return;
		}
		IDataModel parentModel = parentView.getModel();
		IDataEntityProperty orgProperty = parentModel.getProperty("org");
		if (orgProperty == null) {
			return;
		}
		model.setValue("org", parentModel.getValue("org"));

		this.initPayerF7(asstActType);

		String sourceBillType = (String)parentModel.getValue("sourcebilltype");

		// When the record is not new, or the source bill is pmct_incomeapply, every property whose
		// name also exists on the parent is copied. After that, three parent fields with other
		// names are mapped to the bank name, branch and account selector, and loadFields moves the
		// payer id into the matching selector.
		if (parameter.getStatus() != OperationStatus.ADDNEW || "pmct_incomeapply".equals(sourceBillType)) {
			DataEntityPropertyCollection properties = model.getDataEntityType().getProperties();
			for (IDataEntityProperty property : properties) {
				final String propName = property.getName();
				if (parentModel.getProperty(propName) != null) {
					this.setValue(propName, parentModel.getValue(propName));
				}
			}
			this.setValue("payerbank",parentModel.getValue("payerbankname"));
			this.setValue("bebankf7", parentModel.getValue("f7_payerbank"));
			this.setValue("payeracctbankf7",parentModel.getValue("payeracctbank"));
			this.loadFields();
			// For these source bill types the payer cannot be changed. The selector of the current
			// type, or the payer name for Other, is disabled.
			if ("ar_finarbill".equals(sourceBillType)
					|| "sm_salorder".equals(sourceBillType)
					|| "fca_transdownbill".equals(sourceBillType)
					|| "lc_present".equals(sourceBillType)
					|| "pmct_incomeapply".equals(sourceBillType)) {
				if (this.isSupplier()) {
					this.getView().setEnable(false, new String[]{"supplierf7"});
				} else if (this.isCustomer()) {
					this.getView().setEnable(false, new String[]{"customerf7"});
				} else if (this.isUser()) {
					this.getView().setEnable(false, new String[]{"userf7"});
				} else if(this.isCompany()){
					this.getView().setEnable(false, new String[]{"orgf7"});
				}else if ( this.isOther()) {
					this.getView().setEnable(false, new String[]{"payername"});
				}
			}
		}
	}

	/**
	 * The payer id is written into the selector of the current type; Other has no selector, so its
	 * name field is left as copied.
	 */
	private void loadFields() {
		Object payer = this.getValue("payer");
		if (StringUtils.isNotBlank(payer)) {
			if (this.isSupplier()) {
				this.setValue("supplierf7", payer);
			} else if (this.isCustomer()) {
				this.setValue("customerf7", payer);
			} else if (this.isUser()) {
				this.setValue("userf7", payer);
			} else if (this.isCompany()) {
				this.setValue("orgf7", payer);
			}
		}
	}

	/**
	 * Exactly one payer field stays visible per type. For Other it is the free payer name, and the
	 * button on the account number is hidden, so that type has no selector to open from it.
	 */
	private void initPayerF7(String asstActType) {
		if (this.isSupplier()) {
			this.getView().setVisible(false, new String[]{"customerf7", "userf7", "payername", "orgf7"});
			this.getView().setVisible(true, new String[]{"supplierf7"});
		}

		if (this.isCustomer()) {
			this.getView().setVisible(false, new String[]{"supplierf7", "userf7", "payername", "orgf7"});
			this.getView().setVisible(true, new String[]{"customerf7"});
		}

		if (this.isUser()) {
			this.getView().setVisible(false, new String[]{"supplierf7", "customerf7", "payername", "orgf7"});
			this.getView().setVisible(true, new String[]{"userf7"});
		}

		if (this.isOther()) {
			this.getView().setVisible(false, new String[]{"supplierf7", "customerf7", "userf7","orgf7"});
			this.getView().setVisible(true, new String[]{"payername"});
			Map<String, Object> map = new HashMap<>();
			Map<String, Object> style = new HashMap<>();
			style.put("showEditButton", Boolean.FALSE);
			map.put("item", style);
			this.getView().updateControlMetadata("payeracctbanknum", map);
		}

		if(this.isCompany()){
			this.getView().setVisible(false, new String[]{"supplierf7", "customerf7", "userf7","payername"});
			this.getView().setVisible(true, new String[]{"orgf7"});
		}
	}

	private boolean isOther() {
		return this.isAimType(AsstActTypeEnum.OTHER);
	}

	private boolean isCompany() {
		return this.isAimType(AsstActTypeEnum.COMPANY);
	}

	private boolean isSupplier() {
		return this.isAimType(AsstActTypeEnum.SUPPLIER);
	}

	private boolean isCustomer() {
		return this.isAimType(AsstActTypeEnum.CUSTOMER);
	}

	private boolean isUser() {
		return this.isAimType(AsstActTypeEnum.EMPLOYEE);
	}

	/**
	 * Compares the enum value with asstacttype. While the type is empty, every is* check is false,
	 * so most branches keyed on type do nothing.
	 */
	private boolean isAimType(AsstActTypeEnum asstactType) {
		Object payeeType = this.getValue("asstacttype");
		return asstactType.getValue().equals(payeeType);
	}
}
