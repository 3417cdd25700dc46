/*
 * Drives the edit form of the cas_recbill receiving bill. When listeners are registered it
 * attaches list filters to selector fields. propertyChanged routes each field edit to handlers
 * that clear or refill dependent fields, and clicks open payer, core bill, draft and lc_present
 * dialogs whose results come back through closedCallBack. Entry amounts, local amounts and the
 * split of the header fee are recomputed by one of two paths chosen per organization by the cs117
 * parameter: one derives the actual amount from the receivable amount, the other derives the
 * receivable amount from the actual amount. Lifecycle hooks for new, bound, imported and copied
 * data set defaults, captions, field locks and button visibility, while beforeDoOperation and
 * afterDoOperation guard and follow up operations. Page cache entries (the chosen core bill
 * setting, an entry snapshot, one-time tip flags) and the isSelectCoreBillNo form parameter carry
 * state between these steps.
 */
package kd.fi.cas.formplugin;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.RecTypeEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.formplugin.common.CasBillEdit;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.AccountCashHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.param.AppParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.list.ListFilterParameter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cas.enums.AutoMatchFlagEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ClaimCoreBillTypeEnum;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CoreBillSettingHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.SerializeHelper;
import kd.sdk.annotation.SdkDeprecated;
import com.alibaba.fastjson.JSON;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.BookDateHelper;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.ViewInputHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.Pair;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.enums.RecAmtTypeEnum;
import kd.fi.cas.helper.QuotationHelper;
import java.util.HashSet;
import kd.bos.form.IFormView;
import kd.bos.mvc.bill.BillModel;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import java.util.Iterator;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.cas.enums.OperateTypeEnum;
import kd.fi.cas.helper.CasPayeeOrPayerHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.fi.cas.arap.ArApCasPluginHelper;
import kd.fi.cas.arap.ArApSettleRecordCheck;
import kd.fi.cas.business.errorcode.ReceivErrorCode;
import kd.fi.cas.business.helper.RecDraftHelper;
import kd.fi.cas.business.paywarning.RecWarningHelper;
import kd.fi.cas.enums.RecBizTypeEnum;
import kd.fi.cas.helper.PaymentBillPluginHelper;
import java.math.RoundingMode;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.fi.cas.util.StringUtils;
import kd.sdk.fi.cas.extpoint.recbill.IRecBillCalcEFee;
import kd.sdk.fi.cas.extpoint.recbill.IRecbillFilter;

/**
 * 收款单
 * 收款单编辑插件
 * <p>收款单动态表单插件</p>
 * Edit plugin for the receiving bill. It handles payer dialogs, core bill selection, draft
 * selection and presentation draws in the close callbacks.
 * This is the edit form plugin for cas_recbill. It handles clicks and entry grid binding events.
 * @description: 收款单单据编辑界面插件
 */
public class ReceivingBillEdit extends CasBillEdit implements ClickListener, EntryGridBindDataListener {

	/**
	 * Shared by setIFilters and calcEfee to trace their extension-point calls; it is static, so
	 * one logger serves every open form.
	 */
	private static Log logger = LogFactory.getLog(ReceivingBillEdit.class);

    private static final String CONFIRM_DEL_CALLBACK = "CONFIRM_DEL_CALLBACK";
    private static final String CONFIRM_DELETE_CALLBACK = "CONFIRM_DELETE_CALLBACK";

	private static final String KEY_CLOSECALLBACK_CHARGEBACK = "CALLBACK_SELECTDRAFT";
    /**
     * Callback id of the confirm that dealMultiReceType shows when multiple receiving types are
     * switched off while rows still carry a type; confirmCallBack tests the same text to either
     * clear the types or restore the flag.
     */
    private static final String KEY_CLOSECALLBACK_CLEARRECEIVINGTYPECONFIRM = "clearReceivingTypeConfirm";
	/**
	 * Key of the main detail entry; many methods use the literal "entry" for the same entity, so a
	 * rename has to touch both spellings.
	 */
	private static final String ENTRY = "entry";
	
	/**
	 * Settlement types for which beforeDoOperation adds the botp_track_edit_status option to
	 * trackdown; a bill with any other settlement type, or none, runs trackdown without it.
	 */
	private Set<String> settleTypes = Stream.of(SettleMentTypeEnum.PROMISSORY.getValue(), SettleMentTypeEnum.CHECK.getValue(), SettleMentTypeEnum.DRAFT.getValue(), SettleMentTypeEnum.BUSINESS.getValue(), SettleMentTypeEnum.BANK.getValue())
			.collect(Collectors.toSet());
	
	/**
	 * Core bill types that can be picked even when no core bill setting lists them;
	 * isOpenSelectCorebill returns false for these, so getCorebilltypeToChange skips its settings
	 * check only for them.
	 */
	private static final Set<Object> OPEN_CORE_BILLS= Stream.of("ar_finarbill", "sm_salorder", "er_repaymentbill", "fr_glreim_recbill", "conm_salcontract", "cas_agentpaybill")
			.collect(Collectors.toSet());

    /**
     * Registers this plugin as the entry grid's bind listener, so entryGridBindData, and through
     * it controlRecAmt, runs every time the grid binds its rows.
     */
    @Override
    public void initialize() {
        super.initialize();
        Control entryentity = getView().getControl(ENTRY);
        EntryGrid entry = (EntryGrid) entryentity;
        entry.addDataBindListener(this);
    }

	/**
	 * After a stored bill loads, an employee payer with neither bank nor account number is
	 * refilled from the employee's payee record. In view status the dirty flag is then reset, so
	 * these fills do not count as edits. Last, setAbleLcArrivalSettletnumber locks the settlement
	 * fields of a credit bill that already has a settlement number.
	 */
	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		String payertypeTypeID = getString("payertype");
		if (payertypeTypeID.equals(AsstActTypeEnum.EMPLOYEE.getValue())) {
			if(CasHelper.isEmpty(getValue("f7_payerbank")) && CasHelper.isEmpty(getValue("payeracctbanknum"))){
                userF7Changed(null, getValue("userf7"));
			}
		}
        FormShowParameter param = getView().getFormShowParameter();
        OperationStatus status = param.getStatus();
        // 查看状态下不提示未保存
        if(status.equals(OperationStatus.VIEW)){
            getModel().setDataChanged(false);
        }
        setAbleLcArrivalSettletnumber();
    }

	/**
	 *
	 * @描述：注册监听
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
        // Registers clicks on the payee and payer labels, the core bill number cell and the
        // settlement number; click() routes each key, compared in lower case, to its dialog.
        addClickListeners(new String[] { "changepayee", "addpayerlb2", "addpayerlb1", "changepayer", "e_corebillno", "settletnumber" } );
        // Each fill method only attaches a before-selector listener, so its filter is built when
        // the list opens and sees the field values of that moment, not those at registration.
        fillRecType();
		fillEntryRecType();
		fillPayeeAcctBank();
		fillCurrency();
		fillSettleOrg();
		fillFundFlow();
		expenseItem();
		// 结算方式 场景过滤
		if (getModel().getValue("isvirtual") != null) {
			Boolean isvirtual = (Boolean) getModel().getValue("isvirtual");
			if (isvirtual)
				setVirtualSettlementTypeFilter();
			else
				setSettlementTypeFilter();
		}

		//虚拟数据，结算方式只能选虚拟结算方式
		setSettleTypeF7Filter();

	}

	/**
	 * When redvirtual is on, the settlement type list gets a filter on the virtual settlement
	 * type; with redvirtual off the list opens without this filter.
	 */
	private void setSettleTypeF7Filter() {
		BasedataEdit settleTypeEdit = (BasedataEdit) this.getControl("settletype");
		settleTypeEdit.addBeforeF7SelectListener(event -> {
			if ((Boolean) getModel().getValue( "redvirtual" )) {
				ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
				QFilter filter = new QFilter("settlementtype", "=", SettleMentTypeEnum.VIRTUAL.getValue());
				showParameter.getListFilterParameter().setFilter( filter );
			}
		} );
	}

	/**
	 * Entry receiving types are limited to enabled ones whose biztype is not "110", the biztype
	 * that dealMultiReceType and fillRecType use for the header type when multiple receiving types
	 * are on.
	 */
	private void fillEntryRecType() {
		BasedataEdit receivabletypeF7 = (BasedataEdit) this.getControl("e_receivingtype");

		receivabletypeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

			// 默认过滤逻辑
			QFilter qFilter = new QFilter("enable", "=", "1");
			// 排除业务类型110
			qFilter.and(new QFilter( "biztype", "!=", "110" ));
			showParameter.getListFilterParameter().setFilter(qFilter);
		});
	}

	/**
	 * Each time the expense item list opens, reads the er_expenseitembill rows whose bill type is
	 * cas_recbill and appends an id-in filter built from their items. With no such rows it returns
	 * early, and every expense item stays selectable; filters already on the list are kept because
	 * the new one is appended.
	 */
	protected void expenseItem(){
		BasedataEdit orgCtrl = (BasedataEdit) this.getControl("e_expenseitem");
		orgCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

			DynamicObject[] objects = BusinessDataServiceHelper.load("er_expenseitembill",
					"id,expenseitem",
					new QFilter[] { new QFilter("billtype.bill_number.number", "=", "cas_recbill") });
			if (EmptyUtil.isEmpty(objects)) {
				return;
			}
			List<Object> ids = Arrays.stream(objects).map(o -> o.get("expenseitem.id")).collect(Collectors.toList());
			QFilter qFilter = new QFilter("id", "in", ids);
			showParameter.getListFilterParameter().getQFilters().add(qFilter);
		});
	}

	private void fillFundFlow() {
	}

	/**
	 * Hands the base class the key of the bank account field this bill uses.
	 */
	@Override
	protected String getControlBankAcctForSettleType() {
		return "accountbank";
	}

    /**
     * Rebuilds the payer type choices. Customer, supplier and employee are always offered; Other
     * and Company are added when multiple receiving types are on, or else according to the header
     * receiving type and the org parameter selectallpayertype. A current payer type missing from
     * the rebuilt list is set to null, which runs payerTypeChanged through propertyChanged and
     * clears the payer fields.
     */
    private void fillPayerType(){
        boolean multireceivingtype = (Boolean) getModel().getValue("multireceivingtype");
        DynamicObject receivingtype = (DynamicObject) getModel().getValue("receivingtype");
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        // Without an org the parameter counts as false.
        boolean isSelectallpayertype = false;
        if(EmptyUtil.isNoEmpty(org)){
        	isSelectallpayertype = SystemParameterHelper.getParameterBoolean(org.getLong("id"), "selectallpayertype");
        }
        ComboEdit payertypeCbo = (ComboEdit) getView().getControl("payertype");

		// The recmentType custom parameter passed when the form opens wins over the stored
		// biztype; with neither, rectype is empty and the non-OtherRec branch below applies.
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		String rectype = (String) customParams.get("recmentType");
		if (rectype == null) {
			Object type = getValue("biztype");
			rectype = type != null ? type.toString() : "";
		}
        List<ComboItem> comboItem = new ArrayList<>();
        // OtherRec: Other and Company appear when the receiving type is not part-receivable, or
        // when it is and selectallpayertype is on; with no receiving type and multiple types off
        // they are left out.
        if(rectype.equals(RecTypeEnum.OtherRec.toString())){
        	comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.EMPLOYEE.getName()), AsstActTypeEnum.EMPLOYEE.getValue()));
            comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.CUSTOMER.getName()), AsstActTypeEnum.CUSTOMER.getValue()));
            comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.SUPPLIER.getName()), AsstActTypeEnum.SUPPLIER.getValue()));
            if(multireceivingtype){
            	comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.OTHER.getName()), AsstActTypeEnum.OTHER.getValue()));
            	comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.COMPANY.getName()), AsstActTypeEnum.COMPANY.getValue()));
            }else if(EmptyUtil.isNoEmpty(receivingtype)){
            	if(!receivingtype.getBoolean("ispartreceivable") || (receivingtype.getBoolean("ispartreceivable") && isSelectallpayertype) ){
            		comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.OTHER.getName()), AsstActTypeEnum.OTHER.getValue()));
                    comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.COMPANY.getName()), AsstActTypeEnum.COMPANY.getValue()));
            	}
            }
        }else{
        	// Any other biztype lists customer first and offers Other and Company only for a
        	// part-receivable type with selectallpayertype on, so a non-part-receivable type gets
        	// just the three basic choices.
        	comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.CUSTOMER.getName()), AsstActTypeEnum.CUSTOMER.getValue()));
            comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.SUPPLIER.getName()), AsstActTypeEnum.SUPPLIER.getValue()));
            comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.EMPLOYEE.getName()), AsstActTypeEnum.EMPLOYEE.getValue()));
            if(multireceivingtype){
            	comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.OTHER.getName()), AsstActTypeEnum.OTHER.getValue()));
            	comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.COMPANY.getName()), AsstActTypeEnum.COMPANY.getValue()));
            }else if(EmptyUtil.isNoEmpty(receivingtype)){
            	if(receivingtype.getBoolean("ispartreceivable") && isSelectallpayertype){
            		comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.OTHER.getName()), AsstActTypeEnum.OTHER.getValue()));
                    comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.COMPANY.getName()), AsstActTypeEnum.COMPANY.getValue()));
            	}
            }
        }

        payertypeCbo.setComboItems(comboItem);
        Object value = getModel().getValue("payertype");
        // Example: an OtherRec bill with payer type Company whose receiving type becomes
        // part-receivable while selectallpayertype is off loses Company from the list, so
        // payertype is cleared below.
        boolean ishave = false;
        for(ComboItem combo:comboItem){
        	if(value != null && combo.getValue().equals(value)){
        		ishave = true;
        		break;
        	}
        }
        if(!ishave)
        	getModel().setValue("payertype", null);
    }

	/**
	 * Limits the currency list to the currencies held by the selected account: the cash account
	 * when the settlement type is cash, otherwise the bank account. If that account is empty, the
	 * id collection stays empty and the in-filter is built from it.
	 */
	private void fillCurrency() {
		BasedataEdit currencyF7 = (BasedataEdit) this.getControl("currency");

		currencyF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

			// 默认过滤逻辑
			QFilter qFilter = new QFilter("enable", "=", "1");

			DynamicObject settleType = getDynamicObject("settletype");
			boolean isCash = BaseDataHelper.isSettleTypeCash(settleType);
			Collection<Long> currencyPks = new ArrayList<>();
			if (isCash) {
				DynamicObject accountCash = getDynamicObject("accountcash");
				if (accountCash != null)
					currencyPks = AccountCashHelper.getCurrencys(Collections.singletonList((Long) accountCash.getPkValue() ));
			}
			else {

				DynamicObject payerAcctBank = getDynamicObject("accountbank");
				if (payerAcctBank != null)
					currencyPks = AccountBankHelper.getCurrencyPks(payerAcctBank.getLong("id"));
			}
			// The reassigned result, enabled plus the id restriction, is what setFilter receives.
			qFilter = qFilter.and(new QFilter("id", "in",currencyPks));
			showParameter.getListFilterParameter().setFilter(qFilter);
		});
	}

    /**
     * Adds the custom parameter orgFuncId with value "10" to the entry settlement organization
     * list each time it opens.
     */
    private void fillSettleOrg(){
        BasedataEdit settleorg = (BasedataEdit) this.getControl("e_settleorg");
        settleorg.addBeforeF7SelectListener(select -> {
            ListShowParameter showParam = (ListShowParameter) select.getFormShowParameter();
            showParam.setCustomParam("orgFuncId","10");
        });
    }

	/**
	 *
	 * @描述：属性值改变
	 */
	@Override
    public void propertyChanged(PropertyChangedArgs e) {
		// Only the first change in the change set is read, so for a multi-row change iRow is the
		// first row's index. The early return compares references, so it fires only when both
		// values are null or are the same object.
		String key = e.getProperty().getName();
		ChangeData[] changeData = e.getChangeSet();
		Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        int iRow = changeData[0].getRowIndex();
		if (newValue == oldValue) {
			return;
		}

		switch (key) {
            // Turning agent receipt off clears realreccompany on every row; turning it on changes
            // nothing here.
            case "isagent":{
                setAgent((boolean)newValue);
                break;
            }
            // A new org re-derives, in this order, the opening org, the amount field locks, the
            // payer type choices and the exchange rate table, then clears the settlement number
            // and draftbill.
            case "org": {
               setOpenOrg();
               controlRecAmt();
               fillPayerType();
               resetExrateTableWhenSwitchOrg(newValue);
               clearSettledNum();
                break;
            }
			// A different payer clears the settlement number and draftbill through
			// clearSettledNum.
			case "payer": {
				clearSettledNum();
				break;
			}
            // The bank account drives currency, payee bank, settlement type, opening org and every
            // row's settlement org in payeeAcctBankF7Changed.
            case "accountbank": {
                payeeAcctBankF7Changed(e, newValue);
                break;
            }
            case "accountcash": {
                accountCashChanged();
                break;
            }
            // After the exchange rate editability check, every row's core bill reference is
            // cleared, since isClearAll is true.
            case "currency": {
				currencyF7Changed();
				updateCoreBill( true, -1 );
                break;
            }
            // The business date is copied into exratedate before the editability check; a cleared
            // date, null, leaves exratedate as it is.
            case "bizdate":{
                exratedateChanged(newValue);
                currencyF7Changed();
                break;
            }
            case "exratetable":{
                currencyF7Changed();
                break;
            }
            case "exratedate":{
                currencyF7Changed();
                break;
            }
            // payerTypeChanged clears all payer fields, and then every row's core bill reference
            // is cleared too.
            case "payertype": {
                payerTypeChanged(e, newValue, true);
				updateCoreBill( true, -1 );
                break;
            }
            // Rate, quotation, row amounts, discount and header fee all go through calculateAmt,
            // which recomputes every row and the header totals, not only the changed value.
            case "exchangerate":
            case "quotation":
                calculateAmt();
                break;
            case "userf7": {
                userF7Changed(e, newValue);
                break;
            }
            // Button visibility depends on the status, so fillToolBar runs again on every status
            // change.
            case "billstatus": {
                fillToolBar();
                break;
            }
            case "e_actamt":
            case "e_receivableamt":
                calculateAmt();
                break;
            case "e_discountamt":
                calculateAmt();
                break;
            // Order matters: receivingTypeChanged may rebuild the entry rows first, and settlement
            // org visibility, core bill type choices, payer types and the e_material column are
            // then set against the rebuilt rows.
            case "receivingtype":
            	receivingTypeChanged(oldValue,newValue);
            	setSettleOrg(false);
            	setEcorebilltype();
            	fillPayerType();
				setEntryExpenseitemEnable();
                break;
            // settleTypeChanged resets the accounts for the new type; isClearSettleType then drops
            // the settlement number and source link when the bill leaves the credit type.
            case "settletype":
				settleTypeChanged((DynamicObject) newValue);
				isClearSettleType((DynamicObject) oldValue,(DynamicObject) newValue);
                break;
            case "fee":
				calculateAmt();
				break;
            // An edited row fee recomputes that row's dependent amount and the header sums only,
            // unlike the other amount fields, which go through calculateAmt.
            case "e_fee":
                calculateFee(iRow);
                break;
			// The row index comes from the grid's current row, not from iRow. updateCoreBill
			// clears the row in init mode, and the number, sequence and contract fields are then
			// set to null again outside init mode.
			case "e_corebilltype":
				int index = getModel().getEntryCurrentRowIndex( ENTRY );
				updateCoreBill( false, index );
				getModel().setValue( "e_corebillno", null,index );
				getModel().setValue( "e_corebillentryseq", null,index );
				getModel().setValue( "conbillentity", null, index );
				getModel().setValue( "conbillnumber", null, index );
                getModel().setValue( "conbillrownum", null, index );
				break;
			// Clearing the core bill number by hand clears the rest of that row's core bill and
			// contract references; a non-empty number is left as it is.
			case "e_corebillno":
				if (EmptyUtil.isEmpty(e.getChangeSet()[0].getNewValue())){
					int entryIndex = e.getChangeSet()[0].getRowIndex();
					updateCoreBill( false, entryIndex );
				}
				break;
			// dealMultiReceType may only show a confirm and return, yet the e_material column and
			// the core bill type choices are refreshed right away.
			case "multireceivingtype":
				dealMultiReceType(newValue);
				setEntryExpenseitemEnable();
				setEcorebilltype();
				break;
			// Copies the chosen entry type's fund flow item into the same row.
			case "e_receivingtype":
				dealEntryReceType(newValue,iRow);
				break;
			// fillInnerAccount sets inneraccount from a link-pay relation when the payer account
			// changes.
			case "payeracctbank":
				fillInnerAccount(newValue);
				break;
            default: {
                break;
            }

        }
    }

	/**
	 * Clears the settlement number and the linked draft bills; used by the org and payer branches.
	 */
	private void clearSettledNum(){
		getModel().setValue("settletnumber",null);
		getModel().setValue("draftbill",null);
	}

	/**
	 * Looks up an enabled am_linkpayrelation whose entry pairs the new payer account id with the
	 * current bank account, and copies that entry's internal account into inneraccount. Runs only
	 * when a receiving type with biztype "108" and a bank account are both set; a missing relation
	 * or internal account leaves inneraccount unchanged.
	 */
	private void fillInnerAccount(Object newValue) {
		// 付款银行账号变更
		if (newValue == null) {
			return;
		}
		// payeracctbank holds the account id, so the new value arrives as a Long.
		Long payeracctbankId = (Long)newValue;

		DynamicObject accountbank = getModel().getDataEntity().getDynamicObject( "accountbank" );
		// 根据业务类型，查询关联关系
		DynamicObject receivingtype = getModel().getDataEntity().getDynamicObject( "receivingtype" );
		if (receivingtype != null && accountbank != null) {
			String biztype = receivingtype.getString( "biztype" );
			if (!"108".equals(biztype)) {
				// 业务类型不是108，直接返回
				return ;
			}
			QFilter qFilter = new QFilter( "enable", "=", "1" );
			qFilter.and( "entryentity.e_account" , "=", payeracctbankId);
			qFilter.and( "entryentity.e_parentacct" , "=", accountbank.getPkValue() );
			DynamicObject linkPayRelation = BusinessDataServiceHelper
					.loadSingle( "am_linkpayrelation",
							"entryentity,entryentity.e_internalacct,entryentity.e_parentacct,entryentity.e_account",
							new QFilter[] { qFilter } );

			if (linkPayRelation == null) {
				// 无该关联关系
				return;
			}
			DynamicObjectCollection entries = linkPayRelation.getDynamicObjectCollection( "entryentity" );
			// The relation can hold other entries besides the matching one, so each entry is
			// checked against both ids again; if several match, the last one's internal account is
			// the one kept.
			for (DynamicObject entrie : entries) {
				DynamicObject e_account = entrie.getDynamicObject( "e_account" );
				DynamicObject e_parentacct = entrie.getDynamicObject( "e_parentacct" );
				if (e_account != null && e_parentacct != null && e_account.getPkValue().equals( payeracctbankId ) && e_parentacct.getPkValue().equals( accountbank.getPkValue() )) {
					// 找到这个分录，设置内部账号
					DynamicObject e_internalacct = entrie.getDynamicObject( "e_internalacct" );
					if (e_internalacct != null) {
						getModel().setValue( "inneraccount", e_internalacct );
					}
				}
			}
			return;

		}
	}

	/**
	 * An empty type, or a type without fund flow item, leaves the row's e_fundflowitem untouched;
	 * nothing is cleared here.
	 */
	private void dealEntryReceType(Object newValue,int iRow) {
		DynamicObject e_receivingtype = (DynamicObject)newValue;
		if(EmptyUtil.isEmpty(e_receivingtype)){
			return ;
		}
		DynamicObject fundflowitem = e_receivingtype.getDynamicObject("fundflowitem");
		if(EmptyUtil.isEmpty(fundflowitem)){
			return ;
		}
		setValue("e_fundflowitem",fundflowitem.getPkValue(),iRow);
	}

	/**
	 * Shows the e_material column when multiple receiving types are on, or for an OtherRec bill
	 * whose receiving type is not part-receivable. It only ever shows the column; createNewModel
	 * is where it gets hidden.
	 */
	private void setEntryExpenseitemEnable(){
		String rectype = (String)getModel().getValue("biztype");
		DynamicObject receivingtype = getDynamicObject("receivingtype");
		boolean multireceivingtype = (Boolean) getModel().getValue("multireceivingtype");
		if (multireceivingtype
				|| (rectype.equals(RecTypeEnum.OtherRec.toString()) && EmptyUtil.isNoEmpty(receivingtype)
				&& !receivingtype.getBoolean("ispartreceivable"))) {
			getView().setVisible(true, "e_material");
		}
	}

	/**
	 * Switching multiple types off with no rows clears the header type at once; if a row still has
	 * a type, a confirm is shown and confirmCallBack either clears header and row types on Yes or
	 * sets the flag back on Cancel. Switching on shows e_settleorg and picks the first enabled
	 * default type of biztype "110", or null when none exists.
	 */
	private void dealMultiReceType(Object newValue){
		boolean ishave = false;
		boolean multireceivingtype = (Boolean)newValue;
		if(!multireceivingtype){
			int count = this.getModel().getEntryRowCount(ENTRY);
			if(count==0){
				getModel().setValue("receivingtype", null);
				return;
			}
			for(int i=0;i<count;i++){
				DynamicObject e_paymenttype = (DynamicObject)getModel().getValue("e_receivingtype",i);
				if(EmptyUtil.isNoEmpty(e_paymenttype)){
					ishave= true;
					break;
				}
			}
			if(ishave){
				getView().showConfirm(ResManager.loadKDString("关闭多收款类型将自动清空收款明细收款类型，请确认是否继续？",
						"ReceivingBillEdit_35", "fi-cas-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener( KEY_CLOSECALLBACK_CLEARRECEIVINGTYPECONFIRM,this ));
			}else{
				getModel().setValue("receivingtype", null);
			}
		}else{
			getView().setVisible(true, "e_settleorg");
			QFilter qFilter = new QFilter("biztype", "=", "110");
			qFilter.and("default", "=", Character.valueOf('1'));
			qFilter.and("enable", "=", "1");

			DynamicObject[] payMentBillTypes = BusinessDataServiceHelper.load("cas_receivingbilltype",
					"id,name,number,ispartpayment,biztype", qFilter.toArray());
			if (EmptyUtil.isEmpty(payMentBillTypes))
				getModel().setValue("receivingtype",null);
			else
				getModel().setValue("receivingtype",payMentBillTypes[0]);
		}

	}

	/**
	 * Only a move from the credit type to another non-empty type, with a settlement number filled,
	 * clears the number, source bill type and id, and the billhead_lk link rows. Clearing the
	 * settlement type to empty keeps them.
	 */
	private void isClearSettleType(DynamicObject oldValue,DynamicObject newValue){
		// 结算方式由信用证改为其他时清空结算号及来源信息
		String settletnumber = (String) getModel().getValue("settletnumber");
		if(EmptyUtil.isNoEmpty(settletnumber)){
			if(Objects.nonNull(oldValue) && SettleMentTypeEnum.CREDIT.getValue().equals(oldValue.getString("settlementtype"))){
				if(Objects.nonNull(newValue) && !SettleMentTypeEnum.CREDIT.getValue().equals(newValue.getString("settlementtype"))){
					getModel().setValue("settletnumber",null);
					getModel().setValue("sourcebilltype",null);
					getModel().setValue("sourcebillid",null);
					getModel().deleteEntryData( "billhead_lk");
				}
			}
		}
	}

	/**
	 * 重置核心单据
	 * @param isClearAll true 清除所有
	 * @param entryIndex 清除指定行
	 */
	private void updateCoreBill(boolean isClearAll, int entryIndex ){
		DynamicObjectCollection entrys = getModel().getEntryEntity( ENTRY );
		if (EmptyUtil.isNoEmpty(entrys)) {
			// Each matching row is cleared between beginInit and endInit, so propertyChanged does
			// not fire for these writes; updateView then pushes the cleared values to the grid.
			// Example: isClearAll false with entryIndex 2 clears only row 2, while isClearAll true
			// with entryIndex -1 clears every row.
			for (int i = 0; i < entrys.size(); i++) {
				if (isClearAll || entryIndex == i) {
					getModel().beginInit();
					getModel().setValue("e_corebillno", null, i);
					getModel().setValue("e_corebillentryseq", null, i);
					getModel().setValue("e_corebillid", null, i);
					getModel().setValue("e_corebillentryid", null, i);
					getModel().setValue("e_sourcebillentryid", null,i);
					getModel().setValue("e_sourcebillid", null,i);
					getModel().setValue("conbillentity", null, i);
					getModel().setValue("conbillnumber", null, i);
					getModel().setValue("conbillrownum", null, i);
					getModel().setValue("conbillid", null, i);
					getModel().setValue("conbillentryid", null, i);
					getModel().endInit();
					getView().updateView("e_corebillno", i);
					getView().updateView("e_corebillentryseq", i);
					getView().updateView("e_corebillid", i);
					getView().updateView("e_corebillentryid", i);
					getView().updateView("e_sourcebillentryid", i);
					getView().updateView("e_sourcebillid", i);
					getView().updateView("conbillentity", i);
					getView().updateView("conbillnumber", i);
					getView().updateView("conbillrownum", i);
					getView().updateView("conbillid", i);
					getView().updateView("conbillentryid", i);
				}
			}
		}
	}

	/**
	 * Returns true for types outside OPEN_CORE_BILLS, meaning they can be selected only when a
	 * core bill setting lists them; the caller pairs it with the settings lookup.
	 */
	private boolean isOpenSelectCorebill(Object corebilltype){
		return !OPEN_CORE_BILLS.contains(corebilltype);
	}

    /**
     * Opens the core bill selector for the current row. A missing type stops with a tip; a type
     * that is neither in OPEN_CORE_BILLS nor in the settings loaded for this bill's multi-type and
     * part-receivable flags stops silently. Repayment bills open a modal repayment form, every
     * other type a multi-select list, and both return under action id e_corebillno.
     */
    private void getCorebilltypeToChange() {//核心单据类型F7选择
        int iRow = getModel().getEntryCurrentRowIndex("entry");
        String corebilltype = (String) getModel().getValue("e_corebilltype", iRow);
        if (corebilltype == null || "".equals(corebilltype)) {
            getView().showTipNotification(ResManager.loadKDString("请先指定核心单据类型。", "ReceivingBillEdit_15", "fi-cas-formplugin", new Object[0]));
            return;
        }
        DynamicObject recPayType = (DynamicObject) getModel().getValue("receivingtype");
        boolean isPartReceivable = false;
        if (recPayType != null) {
            isPartReceivable = recPayType.getBoolean("ispartreceivable");
        }
        boolean isMultiReceivingType = (boolean) getModel().getValue("multireceivingtype");
        // 取各核心单据类型参数配置
        List<DynamicObject> coreBillSettings = CoreBillSettingHelper.loadCoreBillSetting("cas_recbill", isMultiReceivingType, isPartReceivable);
        Set<String> coreNumbers = CoreBillSettingHelper.getNumberBySetting(coreBillSettings);
        if (isOpenSelectCorebill(corebilltype) && !coreNumbers.contains(corebilltype)){//核心单据类型不在参数配置中
            return;
        }
        // filterCoreBillSetting picks the setting for this type; it can be null for the open
        // types, which then use the type itself as the list form id.
        DynamicObject coreBillSetting = CoreBillSettingHelper.filterCoreBillSetting(coreBillSettings, corebilltype);

        // The repayment branch needs payer type, payer and currency, checked in that order, and
        // stops with a tip at the first one missing.
        if (corebilltype.equals("er_repaymentbill")) {//还款单：打开还款单选择页面
            FormShowParameter para = new FormShowParameter();
            para.setFormId("cas_repaymentbill");
            para.setCustomParam("openSource", "cas_recbill");//来源单据标识
            Object payertype = this.getValue("payertype");
            if(EmptyUtil.isEmpty(payertype)){
                this.getView().showTipNotification(ResManager.loadKDString("核心单据类型为还款单，请先指定付款人类型。", "ReceivingBillEdit_22", "fi-cas-formplugin", new Object[0]));
                return;
            }
            para.setCustomParam("payertype", payertype);

            Object payername = null;
            // For payer type "other" the typed payername is sent in place of the payer reference.
            if ("other".equals(payertype)) {//其他
                payername = this.getValue("payername");
            } else {
                payername = this.getValue("payer");
            }
            if(CasHelper.isEmpty(payername)){
                this.getView().showTipNotification(ResManager.loadKDString("核心单据类型为“还款单”，请先指定付款人。", "ReceivingBillEdit_23", "fi-cas-formplugin", new Object[0]));
                return;
            }
            para.setCustomParam("payername", payername);
            Object accountcurrency = this.getValue("currency");
            if (EmptyUtil.isEmpty(accountcurrency)) {
                this.getView().showTipNotification(ResManager.loadKDString("核心单据类型为还款单，请先指定币种", "ReceivingBillEdit_24", "fi-cas-formplugin", new Object[0]));
                return;
            }
            para.setCustomParam("accountcurrency", ((DynamicObject) accountcurrency).getPkValue());
            para.getOpenStyle().setShowType(ShowType.Modal);
            para.setShowTitle(true);//显示标题
            para.setStatus(OperationStatus.ADDNEW);//新增
            StyleCss css = new StyleCss();
            css.setWidth("960");
            css.setHeight("580");
            para.getOpenStyle().setInlineStyleCss(css);
            para.getOpenStyle().setShowType(ShowType.Modal);
            // Removing the cached setting makes closedCallBack handle the repayment return through
            // srcDealClosedCallBack.
            getPageCache().remove("CORE_BILL_SETTING");
            para.setCloseCallBack(new CloseCallBack(this, "e_corebillno"));
            getView().showForm(para);
            return;
        }

        String showFormId = corebilltype;
        // The matched setting is serialized into the page cache so closedCallBack can rebuild it
        // and route the return data to coreBillSettingClosedCallBack.
        if (CasHelper.isNotEmpty(coreBillSetting)) {
            getPageCache().put("CORE_BILL_SETTING", SerializeHelper.serializeDynamicObj(coreBillSetting));
            showFormId = coreBillSetting.getString("formid");
        }
        else {
            getPageCache().remove("CORE_BILL_SETTING");
        }

        // The second argument asks for multi-select, so the callback may return several rows,
        // which fill consecutive entry rows.
        ListShowParameter lsp = ShowFormHelper.createShowListForm(showFormId, true, 2);
        ListFilterParameter lfp = new ListFilterParameter();
        Object pkValue;

        switch (corebilltype) {//过滤条件
            // Receivable bills need the row's settlement org; only audited bills of that org that
            // are unsettled or partly settled are listed.
            case "ar_finarbill": {//应收单
                DynamicObject settleOrg = (DynamicObject) getModel().getValue("e_settleorg", iRow);
                if (settleOrg == null) {
                    getView().showTipNotification(ResManager.loadKDString("请先填写结算组织。", "ReceivingBillEdit_16", "fi-cas-formplugin", new Object[0]));
                    return;
                }
                pkValue = settleOrg.getPkValue();
                lfp.setFilter(new QFilter("org", "=", pkValue));
                lfp.setFilter(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
                lfp.setFilter(new QFilter("settlestatus", "in", new String[] {"unsettle", "partsettle"}));
                break;
            }
            // Sales orders need the row's settlement org too; the customer must equal the payer,
            // and 0L stands in for the payer when none is set. Only audited orders not in change
            // status B whose receiptamount is below totalallamount are listed.
            case "sm_salorder": {//销售订单
                DynamicObject settleOrg = (DynamicObject) getModel().getValue("e_settleorg", iRow);
                if (settleOrg == null) {
                    getView().showTipNotification(ResManager.loadKDString("请先填写结算组织。", "ReceivingBillEdit_16", "fi-cas-formplugin", new Object[0]));
                    return;
                }
                pkValue = settleOrg.getPkValue();
                //客户取决于付款人
                lfp.setFilter(new QFilter("billentry.entrysettleorg", "=", pkValue));
                Object payer = this.getModel().getValue("payer");
                lfp.setFilter(new QFilter("customer", "=",  !ObjectUtils.isEmpty(payer) ? payer : 0L));
                lfp.setFilter(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
                lfp.setFilter(new QFilter("changestatus", "<>","B"));
                lfp.setFilter(QFilter.of(" receiptamount < totalallamount "));
                break;
            }
            // Sales contracts follow the same settlement org and payer rules, with validstatus not
            // A and receiptallamount below totalallamount.
            case "conm_salcontract": {//销售合同
                DynamicObject settleOrg = (DynamicObject) getModel().getValue("e_settleorg", iRow);
                if (settleOrg == null) {
                    getView().showTipNotification(ResManager.loadKDString("请先填写结算组织。", "ReceivingBillEdit_16", "fi-cas-formplugin", new Object[0]));
                    return;
                }
                pkValue = settleOrg.getPkValue();
                lfp.setFilter(new QFilter("billentry.entrysettleorg", "=", pkValue));
                Object payer = this.getModel().getValue("payer");
                lfp.setFilter(new QFilter("customer", "=",  !ObjectUtils.isEmpty(payer) ? payer : 0L));//客户取决于付款人
                lfp.setFilter(new QFilter("validstatus", "<>", "A"));
                lfp.setFilter(new QFilter("changestatus", "<>","B"));
                lfp.setFilter(QFilter.of(" receiptallamount < totalallamount "));
                break;
            }
            // fr_glreim_recbill is filtered by the header receiving org as accounting org, status
            // "D" and a castorecamount of at least 0.
            case "fr_glreim_recbill":
                DynamicObject recOrg=(DynamicObject)getModel().getValue("org",iRow);//收款组织
                if(recOrg ==null){
                    getView().showTipNotification(ResManager.loadKDString("请先选择收款组织。", "ReceivingBillEdit_16_1", "fi-cas-formplugin", new Object[0]));
                    return;
                }
                pkValue = recOrg.getPkValue();
                lfp.setFilter(new QFilter("accountingorg", "=", pkValue));
                lfp.setFilter(new QFilter("billstatus", "=", "D"));
                lfp.setFilter(new QFilter("castorecamount", ">=", 0));
            break;

            // Agent pay bills are selected per entry: the list gets isEntryMain and the
            // AgentCoreBillF7ListPlugin. Only paid bills on the same bank account and currency
            // whose entries succeeded, were not refunded and were not repaid are offered.
            case "cas_agentpaybill":
                lfp.setSelectEntity("entry");
                lsp.setCustomParam("isEntryMain", Boolean.TRUE);
                lsp.addCustPlugin("kd.fi.cas.formplugin.agentpay.AgentCoreBillF7ListPlugin");
                IDataModel model = this.getModel();
                lfp.setFilter(new QFilter("payeracctbank", "=", getPk("accountbank")));
                lfp.setFilter(new QFilter("currency", "=", getPk("currency")));
                lfp.setFilter(new QFilter("billstatus", "=", BillStatusEnum.PAY.getValue()));

                // The exclusive upper bound on bizdate is the day after this bill's business date,
                // as formatted by DateUtils.getDataFormat.
                Date nextDay = DateUtils.getNextDay((Date) model.getValue("bizdate"), 1);
                Date recBizDate = DateUtils.getDataFormat(nextDay, true);
                lfp.setFilter(new QFilter("bizdate", "<", recBizDate));  //交易日期
                lfp.setFilter(new QFilter("entry.e_isrefund", "=", "0")); //非退票
                lfp.setFilter(new QFilter("entry.e_issuccess", "=", "1")); //代付成功
                lfp.setFilter(new QFilter("entry.e_isrepaid", "=", "0")); //未还款
                break;

            default:
                break;
        }
        // Extensions can add filters before the core bill setting's custom parameters are applied
        // to the list.
        this.setIFilters(lfp, this.getModel().getDataEntity());
        if (CasHelper.isNotEmpty(coreBillSetting)) {
            Map<String, Object> showParams = CoreBillSettingHelper.dealShowF7CustomParams(coreBillSetting, getModel(), false);
            lsp.setCustomParams(showParams);
        }
        // Sets which entry of the chosen bill a selection maps to, so the return data carries the
        // entry key and id that srcDealClosedCallBack uses for e_corebillentryseq.
        if (ClaimCoreBillTypeEnum.SALCONTRACT.getValue().equals(corebilltype)) { // 销售合同
            // 设置关联分录
            lfp.setSelectEntity("payentry");
        } else if (ClaimCoreBillTypeEnum.SALORDER.getValue().equals(corebilltype)) { // 销售订单
            // 设置关联分录
            lfp.setSelectEntity("recplanentry");
        } else if (ClaimCoreBillTypeEnum.FINARBILL.getValue().equals(corebilltype)) { // 应收单
            // 设置关联分录
            lfp.setSelectEntity("entry");
        }
        // 不做合并行的展示
        lsp.setCustomParam("ismergerows", Boolean.FALSE);
        lsp.setListFilterParameter(lfp);
        CloseCallBack closeCallBack = new CloseCallBack(this, "e_corebillno");
        lsp.setCloseCallBack(closeCallBack);
        getView().showForm(lsp);
    }

    /**
     * Works only for a credit settlement type and only when the lc app parameter recmethod of the
     * header org equals "0"; then it opens the lc_present draw list. That list holds confirmed
     * presentations that are not protested, forfaiting or pay-configured and whose arrivalamount
     * exceeds flockamount; the selection returns under action id settletnumber.
     */
    private void settleNumberClick() {
        DynamicObject settleType = (DynamicObject) getModel().getValue("settletype");

        // 仅信用类结算方式可选单
        if (EmptyUtil.isNoEmpty(settleType) && SettleMentTypeEnum.CREDIT.getValue().equals(settleType.getString("settlementtype"))) {

            // 按组织读取 lc 应用参数
            String appId = AppMetadataCache.getAppInfo("lc").getId();
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            AppParam param = new AppParam();
            param.setAppId(appId);
            param.setOrgId(org.getLong("id"));
            param.setViewType("08");

            String recmethod = (String) SystemParamServiceHelper.loadAppParameterFromCache(param, "recmethod");
            // 参数值为 0 时从 lc_present 选单
            if ("0".equals(recmethod)) {
                CloseCallBack closeCallBack = new CloseCallBack(this, "settletnumber");
                QFilter qFilterSour = new QFilter("arrivalstatus", "=", "present_confirm");
                qFilterSour.and("arrivalway", "!=", "protest");
                qFilterSour.and(QFilter.sqlExpress("arrivalamount", ">", "flockamount"));
                qFilterSour.and("isforfaiting", "=", "0");
                qFilterSour.and("ispayconfig", "=", "0");
                CasBotpHelper.doBeforeDraw(this.getView(), "lc_present", this.getModel().getDataEntityType().getName(), false, qFilterSour, closeCallBack);
            }
        }
    }

    /**
     * 汇率日期取变化后的值
     *
     * @param newValue 变化后的值
     */
    private void exratedateChanged(Object newValue) {
        // A null new date is ignored rather than clearing exratedate.
        if (newValue == null) {
            return;
        }
        this.setValue("exratedate", newValue);
    }

    /**
     * Clearing the cash account resets currency to base currency, except on bills where
     * isBotpCreate is true, and returns before the editability and opening org updates. Otherwise,
     * if the cash account lacks the current currency, its default currency is applied; converted
     * bills only fill a currency that is still empty.
     */
    private void accountCashChanged() {
        DynamicObject accountCash = getDynamicObject("accountcash");

        if (accountCash == null) {
            if (!isBotpCreate()){
                setValue("currency", getDynamicObject("basecurrency"));
            }
            return;
        }
        //币种代码变化
        DynamicObject currency = getDynamicObject("currency");
        boolean containCurrency = AccountBankHelper.isAcctBankContainCurrency("cas_accountcash", accountCash.getPkValue(), currency);
        if (!containCurrency) {
            DynamicObject defaultCurrency = accountCash.getDynamicObject("defaultcurrency");
            if(isBotpCreate()){
                setValueIfAbsent("currency", defaultCurrency);
            }else{
                setValue("currency", defaultCurrency);
            }
        }
        // Currency editability and the opening org follow the new cash account.
        setCurrencyEditable();
        setValue("openorg", accountCash.getDynamicObject("openorg"));
    }



    /**
     * A cash type clears the bank account and payee bank silently and then picks the org's default
     * payee cash account; any other type clears the cash account. A matching-type settlement sets
     * matchflag to NONEED unless it is already one of HAD_MATCH_FLAGS, and the payee card is
     * redrawn last.
     */
    private void settleTypeChanged(DynamicObject settleType) {
        if (BaseDataHelper.isSettleTypeCash(settleType)) {
            // Init mode keeps the accountbank branch of propertyChanged from running while the
            // account is cleared.
            this.getModel().beginInit();
            this.setValue("accountbank", null);
            this.setValue("payeebank", null);
            this.getModel().endInit();
            // 设置为默认
            setValue("accountcash", AccountCashHelper.getDefaultAccountcash(getPk("org"), "payee"));
        }else{
            setValue("accountcash",null);
        }
        String matchflag = (String) this.getModel().getValue("matchflag");
        if (BaseDataHelper.isSettleTypeMatch(settleType) && !HAD_MATCH_FLAGS.contains(matchflag)) {
            setValue("matchflag", AutoMatchFlagEnum.NONEED.getValue());
        }
        this.setPayeeInfo4Lb();
    }

    /**
     * Only when both old and new types are set and their part-receivable flags differ, the rows
     * are rebuilt from a snapshot. Only expense item, receivable amount, project, fund flow item,
     * remark and entry type survive; other row fields are not carried over, and amounts are
     * recomputed afterwards.
     */
    private void receivingTypeChanged(Object oldValue, Object newValue) {
        DynamicObject newobject = (DynamicObject) newValue;
        DynamicObject oldobject = (DynamicObject) oldValue;
        // 当收付款类型从非挂应收的变更挂应收账款，或从挂应收账款的变更非挂应收的，需要清除当前的分录数据，重新生成一条新的分录，并重新计算金额等信息
        if (newobject != null && oldobject != null) {
            if (newobject.getBoolean("ispartreceivable") != oldobject.getBoolean("ispartreceivable")) {
                // Snapshot the rows before deleting them: fillEntryFromCache rebuilds the entry from
                // this page-cache copy. If the delete ran first, the copy would be empty.
                addEntryCache();
                this.getModel().deleteEntryData("entry");
                // This blank row is row 0, which fillEntryFromCache deletes before adding the
                // snapshot rows; if no snapshot were cached, the blank row would stay.
                this.getModel().createNewEntryRow("entry");
                // 设置单头金额
                this.setValue("actrecamt", BigDecimal.ZERO);
                this.setValue("localamt", BigDecimal.ZERO);
                fillEntryFromCache();
                calculateAmt();

            }
        }
        // 填充分录现金流量项目
        this.fillFundflowItem(true);
        // 设置分录中的金额列的标题
        this.setEntryAmountCaption();
        // With a single receiving type every row's entry type follows the header, including
        // becoming null when the header is cleared.
        Boolean multireceivingtype = this.getModel().getDataEntity().getBoolean("multireceivingtype");
        // 多种收款类型标识关闭时，页面变更收款类型，分录的收款类型同步更新
        if(!multireceivingtype){
            for (int i = 0; i < this.getModel().getEntryRowCount("entry"); i++) {
                this.setValue("e_receivingtype", newobject, i);
            }
        }
    }

    /**
     * For a part-receivable type the receivable amount and its local column get the receivable
     * captions; for other types, or with no type, the headers stay as they are.
     */
    private void setEntryAmountCaption() {
        DynamicObject recType = getDynamicObject("receivingtype");
        if(recType == null){
            return;
        }
        boolean isAr = recType.getBoolean("ispartreceivable");
        if (isAr) {
            EntryGrid entryCtr = this.<EntryGrid>getControl("entry");
            entryCtr.setColumnProperty("e_receivableamt", "header",
                new LocaleString(ResManager.loadKDString("应收金额", "ReceivingBillEdit_0", "fi-cas-formplugin", new Object[0])));
            entryCtr.setColumnProperty("e_receivablelocamt", "header",
                new LocaleString(ResManager.loadKDString("应收折本币", "ReceivingBillEdit_1", "fi-cas-formplugin", new Object[0])));
        }
    }

    /**
     * Base data fields are stored as primary keys so the snapshot serializes to JSON; amounts and
     * remark are stored as they are. The snapshot replaces any earlier one under the page cache
     * key "entry".
     */
    private void addEntryCache() {
        DynamicObjectCollection entry = getModel().getEntryEntity("entry");
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject row : entry) {
            Map<String, Object> map = new HashMap<>();
            map.put("e_expenseitem", row.get("e_expenseitem") == null
                    ? null : ((DynamicObject) row.get("e_expenseitem")).getPkValue());
            map.put("e_receivableamt", row.get("e_receivableamt"));
            map.put("project", row.get("project") == null ? null : row.getDynamicObject("project").getPkValue());
            map.put("e_fundflowitem", row.get("e_fundflowitem") == null
                    ? null : row.getDynamicObject("e_fundflowitem").getPkValue());
            map.put("e_remark", row.get("e_remark"));
            map.put("e_receivingtype", row.get("e_receivingtype") == null
                    ? null : row.getDynamicObject("e_receivingtype").getPkValue());
            list.add(map);
        }
        Map<String, List<Map<String, Object>>> map = new HashMap<>();
        map.put("entry", list);
        String mapJson = SerializationUtils.toJsonString(map);
        getPageCache().put("entry", mapJson);
    }

    /**
     * Rebuilds the rows from the snapshot in one batch, each cached map becoming a row with the
     * six fields in the order given to the TableValueSetter. Example: a snapshot of two rows with
     * receivable amounts 100 and 50 yields two new rows carrying 100 and 50; their actual amounts
     * are left for calculateAmt.
     */
    private void fillEntryFromCache() {
        String str_json = getPageCache().get("entry");
        if (str_json != null) {
            // Removes the blank row created in receivingTypeChanged so it does not remain next to
            // the restored rows.
            getModel().deleteEntryRow("entry", 0);
            TableValueSetter vs = new TableValueSetter();
            vs.addField("e_expenseitem")
                    .addField("e_receivableamt")
                    .addField("project")
                    .addField("e_fundflowitem")
                    .addField("e_remark")
                    .addField("e_receivingtype");

            // Values come back as whatever types JSON parsing yields; the generic cast does not
            // convert them.
            Map<String, ArrayList<Map<String, String>>> maps = (Map) SerializationUtils
                    .fromJsonString(str_json, Map.class);
            ArrayList<Map<String, String>> list = maps.get("entry");
            for (Map<String, String> map : list) {
                vs.addRow(new Object[]{
                        map.get("e_expenseitem"),
                        map.get("e_receivableamt"),
                        map.get("project"),
                        map.get("e_fundflowitem"),
                        map.get("e_remark"),
                        map.get("e_receivingtype")});
            }
            AbstractFormDataModel model = (AbstractFormDataModel) getModel();
            model.batchCreateNewEntryRow("entry", vs);
        }

    }

    private void setAgent(boolean newValue) {
        if (!newValue) {
            int count = this.getModel().getEntryRowCount("entry");
            for (int i = 0; i < count; i++) {
                this.setValue("realreccompany", null, i);
            }
        }
    }

    /**
     * 员工控制付款人银行
     *
     * @param e
     * @param newValue
     */
    private void userF7Changed(PropertyChangedArgs e, Object newValue) {
        DynamicObject user = (DynamicObject) newValue;
        // The employee's default enabled payee record fills bank, account number, account form id
        // er_payeer and account id; with no record, or no employee, all four are cleared.
        // afterLoadData and create4Copy call this with e null.
        if (user != null) {
            DynamicObject erPayeeInfo = getErPayeeInfo(user.getLong("id"), user.get("name").toString());
            if (erPayeeInfo != null) {
                this.setValue("f7_payerbank", erPayeeInfo.getDynamicObject("payerbank"));
                this.setValue("payeracctbanknum", erPayeeInfo.getString("payeraccount"));
                this.setValue("payeraccformid", "er_payeer");
                this.setValue("payeracctbank", erPayeeInfo.getLong("id"));
            } else {
                this.setValue("payeracctbanknum", null);
                this.setValue("f7_payerbank", null);
                this.setValue("payeraccformid", null);
                this.setValue("payeracctbank", null);
            }
        } else {
            this.setValue("payeracctbanknum", null);
            this.setValue("f7_payerbank", null);
            this.setValue("payeraccformid", null);
            this.setValue("payeracctbank", null);
        }
    }

    /**
     * Keys are lower-cased before routing: both add-payer labels open the payer dialog in ADDNEW
     * status, and changepayer opens it in EDIT status.
     */
    @SdkDeprecated
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey().toLowerCase();
        switch (key) {
            case "changepayee":
                changePayeePage();
                break;
            case "addpayerlb1":
            case "addpayerlb2":
                addPayer(OperationStatus.ADDNEW);
                break;
            case "changepayer":
                addPayer(OperationStatus.EDIT);
                break;
            case "e_corebillno":
                getCorebilltypeToChange();
                break;
            case "settletnumber":
                this.settleNumberClick();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the modal cas_recaddpayer form with org, payer type, currency, biztype, businesstype
     * and settlement type; hw_payeesiteid is sent only when the page cache marks hw control. The
     * result returns under action id addpayer.
     */
    private void addPayer(OperationStatus status) {
        Map<String, Object> paramMap = new HashMap<>(16);
        if (isHwControl()) {
            paramMap.put("hw_payeesiteid", this.getValue("hw_payeesiteid"));
        }
        paramMap.put("org", this.getDynamicObject("org"));
        paramMap.put("asstActType", this.getString("payertype"));
        paramMap.put("currency", this.getPk("currency"));
        paramMap.put("billtype", this.getString("biztype"));
        paramMap.put("businesstype", this.getString("businesstype"));
        paramMap.put("settletype", this.getPk("settletype"));
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("cas_recaddpayer");
        parameter.setStatus(status);
        parameter.getCustomParams().putAll(paramMap);
        parameter.setCloseCallBack(new CloseCallBack(this, "addpayer"));
        this.getView().showForm(parameter);
    }

    /**
     * Opens cas_changepayee with the virtual-settlement flag and a ReceivingBill marker; the
     * returned map is applied in changePayeeValue.
     */
    private void changePayeePage() {
        DynamicObject settleType = this.getDynamicObject("settletype");
        Map<String, Object> payerInfo = new HashMap<>(8);
        payerInfo.put("virtual", BaseDataHelper.isSettleTypeVirtual(settleType));
        payerInfo.put("ReceivingBill", true);
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("cas_changepayee");
        parameter.getCustomParams().putAll(payerInfo);
        parameter.setCloseCallBack(new CloseCallBack(this, "changepayee"));
        this.getView().showForm(parameter);
    }

    @SdkDeprecated
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if ("changepayee".equals(e.getActionId())) {
            @SuppressWarnings("unchecked")
            Map<String, Object> resultMap = (Map<String, Object>)e.getReturnData();
            if (resultMap != null) {
                changePayeeValue(resultMap);
            }
        }
        if ("addpayer".equals(e.getActionId())) {
            @SuppressWarnings("unchecked")
            Map<String, Object> resultMap = (Map<String, Object>)e.getReturnData();
            if (resultMap != null) {
                addPayerValue(resultMap);
            }
        }

        // The beforeSubmit return is a Boolean while beforesubmitnew returns the text "ok"; each
        // confirmed answer re-invokes its operation.
        if ("beforeSubmit".equals(e.getActionId()) && e != null && e.getReturnData() != null) {
            boolean confirm = (boolean)e.getReturnData();
            if (confirm) {
                this.getView().invokeOperation("submit");
            }
        }
        if ("beforesubmitnew".equals(e.getActionId())) {
            String confirm = (String)e.getReturnData();
            if (confirm != null && confirm.equals("ok")) {
                this.getView().invokeOperation("submitandnew");
            }
        }
        if ("e_corebillno".equals(e.getActionId())) {
            Object returnData = e.getReturnData();
            if (!CasHelper.isEmpty(returnData)) {
                IDataModel model = this.getModel();
                int currentRowIndex = model.getEntryCurrentRowIndex("entry");
                // 选择的核心单据类型
                String coreBillType = (String)model.getValue("e_corebilltype", currentRowIndex);
                // A cached CORE_BILL_SETTING means the list came from a configured setting and
                // returns a list of maps; without it the return is a ListSelectedRowCollection.
                String coreBillSettingStr = this.getPageCache().get("CORE_BILL_SETTING");
                DynamicObject coreBillSetting = null;
                if (CasHelper.isNotEmpty(coreBillSettingStr)) {
                    coreBillSetting = SerializeHelper.deserializeDynamicObj("cas_corebill_setting", coreBillSettingStr);
                }
                // 分录有设置的，单独处理
                if (coreBillSetting != null) {
                    coreBillSettingClosedCallBack(returnData, model, coreBillType, currentRowIndex, coreBillSetting);
                } else {
                    srcDealClosedCallBack(returnData, model, coreBillType, currentRowIndex);
                }
            }
        }
        // 选择草稿回调
        if (StringUtils.equals(e.getActionId(), "CALLBACK_SELECTDRAFT")) {
            // A returned draft id list is shown in cas_draftinfo and then sent with selectdraft
            // true as draftids to receivingrec; beforeDoOperation finds draftids set and skips its
            // own draft lookup.
            Map<String, Object> returnData = (HashMap<String, Object>)e.getReturnData();
            Object draftIdList = null;
            if (!EmptyUtil.isEmpty(returnData)) {
                draftIdList = returnData.get("draftBillIdList");
            }
            if (draftIdList != null) {
                // 1.界面显示草稿信息
                displayDraftInfo(draftIdList);
                // 2.调用填充
                OperateOption option = OperateOption.create();
                option.setVariableValue("draftids", JSON.toJSONString(draftIdList));
                option.setVariableValue("selectdraft", "true");
                this.getView().invokeOperation("receivingrec", option);
            }
        }
        // 选择交单后重新拉取分录数据
        if ("settletnumber".equals(e.getActionId())) {
            // A chosen presentation replaces the bill's detail: entry, detailinfo_entry and
            // infoentry are emptied before doDraw refills them from lc_present.
            ListSelectedRowCollection rows = (ListSelectedRowCollection)e.getReturnData();
            if (EmptyUtil.isNoEmpty(rows)) {
                //清空当前之清单信息
                getModel().deleteEntryData("entry");
                getModel().deleteEntryData("detailinfo_entry");
                getModel().deleteEntryData("infoentry");
                CasBotpHelper.doDraw(this.getView(), "lc_present", this.getModel().getDataEntityType().getName(),
                    rows);
            }
        }

    }

    /**
     * Spreads the selected rows over the current entry row and the rows below it, appending rows
     * when there are too few. Each target row gets the current row's settlement org and core bill
     * type without change events, then the setting helper writes the rest.
     */
    private void coreBillSettingClosedCallBack(Object returnData, IDataModel model, String coreBillType,
        int currentRowIndex, DynamicObject coreBillSetting) {
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> coreBillCollection = (List<Map<String, Object>>)returnData;
        int entryRowCount = model.getEntryRowCount("entry");
        // Example: 3 rows with current row 1 gives 1 following row; 4 selections need 3 more rows,
        // 3 > 1, so 2 rows are appended after row 2 and rows 1 to 4 receive the selections.
        int followingRowCount = entryRowCount - currentRowIndex - 1;
        if (coreBillCollection.size() - 1 > followingRowCount) {
            model.appendEntryRow("entry", entryRowCount - 1, coreBillCollection.size() - 1 - followingRowCount);
        }
        DynamicObject settleorg = (DynamicObject)model.getValue("e_settleorg", currentRowIndex);
        for (int i = 0; i < coreBillCollection.size(); i++) {
            Map<String, Object> selectedRow = coreBillCollection.get(i);
            int rowIndex = currentRowIndex + i;
            ViewInputHelper
                .setValWithoutPropChgEvt(this.getView(), this.getModel(), "e_settleorg", settleorg, rowIndex);
            ViewInputHelper
                .setValWithoutPropChgEvt(this.getView(), this.getModel(), "e_corebilltype", coreBillType, rowIndex);
            CoreBillSettingHelper
                .setClosedCallBackInfo(selectedRow, coreBillSetting, this.getView(), this.getModel(), rowIndex);
        }
    }

    /**
     * Same row spreading as coreBillSettingClosedCallBack, for ListSelectedRow return data. Type
     * and number are written in init mode so the e_corebilltype and e_corebillno branches of
     * propertyChanged, which clear core bill fields, do not fire; updateView then shows the
     * values.
     */
    private void srcDealClosedCallBack(Object returnData, IDataModel model, String coreBillType, int currentRowIndex) {
        ListSelectedRowCollection coreBillCollection = (ListSelectedRowCollection)returnData;
        int entryRowCount = model.getEntryRowCount("entry");
        int followingRowCount = entryRowCount - currentRowIndex - 1;
        if (coreBillCollection.size() - 1 > followingRowCount) {
            model.appendEntryRow("entry", entryRowCount - 1, coreBillCollection.size() - 1 - followingRowCount);
        }
        DynamicObject settleorg = (DynamicObject)model.getValue("e_settleorg", currentRowIndex);
        // 当前表单标识，控制核心单据单据编号插件
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // isSelectCoreBillNo stays "true" while the rows are filled and goes back to "false" at
        // the end of this method.
        formShowParameter.setCustomParam("isSelectCoreBillNo", "true");
        // 还款单计算金额
        Map<Integer, Long> actMap = new HashMap<>(coreBillCollection.size());
        for (int i = 0; i < coreBillCollection.size(); i++) {
            ListSelectedRow listSelectedRow = coreBillCollection.get(i);
            // The settlement org is written with change events, unlike the type and number that
            // follow.
            model.setValue("e_settleorg", settleorg, currentRowIndex + i);
            getModel().beginInit();
            model.setValue("e_corebilltype", coreBillType, currentRowIndex + i);
            getModel().endInit();
            this.getView().updateView("e_corebilltype", currentRowIndex + i);
            getModel().beginInit();
            model.setValue("e_corebillno", listSelectedRow.getBillNo(), currentRowIndex + i);
            getModel().endInit();
            this.getView().updateView("e_corebillno", currentRowIndex + i);
            // 还款单特殊处理
            if (StringUtils.equals(coreBillType, ClaimCoreBillTypeEnum.REPAYMENTBILL.getValue())) {
                model.setValue("e_sourcebillid", listSelectedRow.getPrimaryKeyValue(), currentRowIndex + i);
                model.setValue("e_sourcebillentryid", listSelectedRow.getEntryPrimaryKeyValue(), currentRowIndex + i);
                actMap.put(currentRowIndex + i, (Long)listSelectedRow.getEntryPrimaryKeyValue());
            }
            model.setValue("e_corebillid", listSelectedRow.getPrimaryKeyValue(), currentRowIndex + i);
            String entryEntityKey = listSelectedRow.getEntryEntityKey();
            Object entryPKValue = listSelectedRow.getEntryPrimaryKeyValue();
            // When an entry was selected, its seq is queried from the core bill and stored with
            // the entry id; if that query finds nothing, both fields keep their earlier values.
            if (!kd.fi.cas.util.StringUtils.isEmpty(entryEntityKey) && !ObjectUtils.isEmpty(entryPKValue)) {
                QFilter[] filters = {new QFilter(entryEntityKey + ".id", "=", entryPKValue)};
                DynamicObject coreBill = QueryServiceHelper.queryOne(coreBillType, entryEntityKey + ".seq", filters);
                if (coreBill != null) {
                    model.setValue("e_corebillentryseq", coreBill.getString(entryEntityKey + ".seq"),
                        currentRowIndex + i);
                    model.setValue("e_corebillentryid", entryPKValue, currentRowIndex + i);
                }
            } else {
                model.setValue("e_corebillentryseq", null, currentRowIndex + i);
                model.setValue("e_corebillentryid", null, currentRowIndex + i);
            }
            // 设置合同单号
            getModel().beginInit();
            // Sales orders and contracts also get the contract reference. An order selected at
            // billentry takes contract number and row from that entry; a contract selected there
            // takes its own billno and lineno. Any other order selection takes the contract number
            // of one billentry row returned by queryOne, and the row number is blanked.
            if (ClaimCoreBillTypeEnum.SALORDER.getValue().equals(coreBillType)
                || ClaimCoreBillTypeEnum.SALCONTRACT.getValue().equals(coreBillType)) {
                boolean isSalOrder = ClaimCoreBillTypeEnum.SALORDER.getValue().equals(coreBillType);
                boolean isSelectEntry =
                    !kd.fi.cas.util.StringUtils.isEmpty(entryEntityKey) && !ObjectUtils.isEmpty(entryPKValue);
                boolean isMaterialEntry =
                    !kd.fi.cas.util.StringUtils.isEmpty(entryEntityKey) && "billentry".equals(entryEntityKey);
                if (isSelectEntry && isMaterialEntry) {
                    List<String> conGroupFields =
                        isSalOrder ? Arrays.asList(entryEntityKey + ".conbillnumber", entryEntityKey + ".conbillrownum",
                            entryEntityKey + ".conbillid", entryEntityKey + ".conbillentryid")
                            : Arrays.asList("id", "billno", entryEntityKey + ".lineno", entryEntityKey + ".id");
                    QFilter[] filters = {new QFilter(entryEntityKey + ".id", "=", entryPKValue)};
                    DynamicObject queryInfo =
                        QueryServiceHelper.queryOne(coreBillType, String.join(",", conGroupFields), filters);
                    if (queryInfo != null) {
                        model.setValue("conbillentity", "conm_salcontract", currentRowIndex + i);
                        model.setValue("conbillnumber", isSalOrder ? queryInfo.getString(entryEntityKey + ".conbillnumber")
                            : queryInfo.getString("billno"), currentRowIndex + i);
                        model.setValue("conbillrownum",
                            isSalOrder ? queryInfo.getString(entryEntityKey + ".conbillrownum")
                                : queryInfo.getString(entryEntityKey + ".lineno"),
                            currentRowIndex + i);
                    }
                } else {
                    if (isSalOrder) {
                        List<String> conGroupFields =
                            Arrays.asList("billentry.conbillnumber", "billentry.conbillrownum", "billentry.conbillid",
                                "billentry.conbillentryid");
                        QFilter filter = new QFilter("id", "=", listSelectedRow.getPrimaryKeyValue());
                        DynamicObject queryInfo =
                            QueryServiceHelper.queryOne(coreBillType, String.join(",", conGroupFields), new QFilter[] {filter});
                        if (queryInfo != null) {
                            model.setValue("conbillnumber", queryInfo.getString("billentry.conbillnumber"),
                                currentRowIndex + i);
                        }
                    }
                    // conbillentity is set to conm_salcontract even when no contract number was
                    // found.
                    model.setValue("conbillentity", "conm_salcontract", currentRowIndex + i);
                    model.setValue("conbillrownum", "", currentRowIndex + i);
                }
            }
            getModel().endInit();
            this.getView().updateView("conbillentity", currentRowIndex + i);
            this.getView().updateView("conbillnumber", currentRowIndex + i);
            this.getView().updateView("conbillrownum", currentRowIndex + i);
        }

        // 查找还款单计算金额
        if (StringUtils.equals(coreBillType, ClaimCoreBillTypeEnum.REPAYMENTBILL.getValue())) {
            // Example: a repayment entry with orirepayamount 1000 and orirecamount 300 sets
            // receivable and actual amount to 700, plus its remark and source expense item.
            // Duplicate entry ids keep the first result; an entry that is not found clears those
            // four fields.
            QFilter qFilter = new QFilter("er_repaymentbill.repaymententry.id", "in", actMap.values());
            Map<Long, DynamicObject> actpayamt =
                QueryServiceHelper
                    .query("er_repaymentbill",
                        "er_repaymentbill.repaymententry.id id, er_repaymentbill.repaymententry.orirepayamount orirepayamount, er_repaymentbill.repaymententry.orirecamount orirecamount,"
                            + "er_repaymentbill.repaymententry.remarks remarks,er_repaymentbill.repaymententry.sourceexpenseitem.id expenseitem",
                        new QFilter[] {qFilter})
                    .stream().collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (m1, m2) -> m1));
            DynamicObject repayDy = null;
            for (Map.Entry<Integer, Long> act : actMap.entrySet()) {
                repayDy = actpayamt.get(act.getValue());
                if (EmptyUtil.isNoEmpty(repayDy)) {
                    this.getModel().setValue("e_receivableamt",
                        repayDy.getBigDecimal("orirepayamount").subtract(repayDy.getBigDecimal("orirecamount")),
                        act.getKey());
                    this.getModel().setValue("e_actamt",
                        repayDy.getBigDecimal("orirepayamount").subtract(repayDy.getBigDecimal("orirecamount")),
                        act.getKey());
                    this.getModel().setValue("e_remark", repayDy.get("remarks"), act.getKey());
                    this.getModel().setValue("e_expenseitem", repayDy.get("expenseitem"), act.getKey());
                } else {
                    this.getModel().setValue("e_receivableamt", null, act.getKey());
                    this.getModel().setValue("e_actamt", null, act.getKey());
                    this.getModel().setValue("e_remark", null, act.getKey());
                    this.getModel().setValue("e_expenseitem", null, act.getKey());
                }
            }
        }

        formShowParameter.setCustomParam("isSelectCoreBillNo", "false");
    }

    /**
     * 初始化草稿信息
     */
    private void displayDraftInfo(Object draftIdList) {
        // Appends one cas_draftinfo row per draft in init mode, with draft id, currency, newest
        // available amount as transamount, log id 0, source type cas_recbill and index 1; existing
        // rows are kept. An empty id list adds nothing.
        if (EmptyUtil.isEmpty(draftIdList)) {
            return;
        }
        // 1.获取草稿获取最新可用额
        @SuppressWarnings("unchecked")
        List<Object> draftIds = (List<Object>)draftIdList;
        DynamicObjectCollection draftBills =
            QueryServiceHelper.query("cdm_draftbillf7", "id,rptype,currency", new QFilter[] {new QFilter("id", "in", draftIds)});
        // A draft missing from this map gets a null transamount.
        Map<Long, BigDecimal> recNewAvailamountMap = DraftHelper.getNewestAvailamountMap(draftBills, "draft");
        // 2.全字段批量新增草稿信息分录
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("draftbillinfo");// 草稿主表
        vs.addField("recbillcurrency");
        vs.addField("transamount");// 初始值，摘录的是草稿可用余额
        vs.addField("draftbilllogid");
        vs.addField("srcbilltype");
        vs.addField("srcbillindex");
        for (DynamicObject draftBill : draftBills) {
            long draftId = draftBill.getLong("id");
            vs.addRow(new Object[] {draftId, draftBill.getLong("currency"), recNewAvailamountMap.get(draftId), 0,
                "cas_recbill", 1});
        }
        model.batchCreateNewEntryRow("cas_draftinfo", vs);
        model.endInit();
        this.getView().updateView("cas_draftinfo");
    }

    /**
     * Copies the add-payer result into the payer fields, with the dialog's payerbank key landing
     * in f7_payerbank. Each setValue fires its handler, so payer and payeracctbank also run
     * clearSettledNum and fillInnerAccount.
     */
    private void addPayerValue(Map<String, Object> resultMap) {
        this.setValue("payerformid", resultMap.get("payerformid"));
        this.setValue("payer", resultMap.get("payer"));
        this.setValue("payername", resultMap.get("payername"));
        this.setValue("payernumber", resultMap.get("payernumber"));
        if (isHwControl()) {
            this.setValue("hw_payeesiteid", resultMap.get("hw_payeesiteid"));
            this.setValue("scorg", resultMap.get("scorg"));
        }
        this.setValue("payeraccformid", resultMap.get("payeraccformid"));
        this.setValue("payeracctbank", resultMap.get("payeracctbank"));
        this.setValue("payeracctbanknum", resultMap.get("payeracctbanknum"));
        this.setValue("f7_payerbank", resultMap.get("payerbank"));
        this.setValue("payerbankname", resultMap.get("payerbankname"));
        setPayerInfo4Lb();
        this.getValue("f7_payerbank");

    }

    /**
     * Redraws the payer card. For supplier, customer and user payer types the name is reloaded
     * from the cached record and overwrites payername; other types keep the typed name. The
     * account number label is grouped by four, so 12345678 shows as 1234 5678, and hasPayerInfo
     * decides whether the add-payer panel or the info panel shows.
     */
    private void setPayerInfo4Lb() {
        IBillModel model = (IBillModel)this.getModel();
        String payername = this.getString("payername");
        Image payeePic = (Image)this.getControl("payeepic");
        // payer holds the id, so its text form is parsed; with no payer the id stays 0.
        long payeeId = 0L;
        if (model.getValue("payer") != null) {
            payeeId = Long.parseLong(model.getValue("payer").toString());
        }
        String payertype = this.getString("payertype");
        String defaultUrl = BaseDataHelper.getPictureUrl(payeeId, payertype);
        defaultUrl = defaultUrl == null ? "/kingdee/tmc/images/pc/icon/entrance/sky_fkf_80_80.png" : defaultUrl;
        if (!CasHelper.isEmpty(payeeId)) {
            DynamicObject obj = null;
            if (payertype.equals("bd_supplier") || payertype.equals("bd_customer")) {
                obj = BusinessDataServiceHelper.loadSingleFromCache(payeeId, payertype, "name");
            } else if (payertype.equals("bos_user")) {
                obj = BusinessDataServiceHelper.loadSingleFromCache(payeeId, payertype, "name");
            }
            if (obj != null) {
                payername = CasHelper.getLocalValue(obj, "name");
            }
        }
        this.setValue("payername", payername);
        this.setValue("payeenamev", payername);
        payeePic.setUrl(defaultUrl);
        ((Label)this.getControl("payerbanknumv"))
            .setText(kd.fi.cas.util.StringUtils.splitString((String)model.getValue("payeracctbanknum"), 4, " "));
        ((Label)this.getControl("payerbanknamev")).setText(this.getString("payerbankname"));
        boolean hasPayerInfo = hasPayerInfo();
        this.getView().setVisible(!hasPayerInfo, "flex_addpayee");
        this.getView().setVisible(hasPayerInfo, "flex_payeeinfo");
    }

    /**
     * Applies the change-payee result field by field, writing only values that differ so unchanged
     * fields do not fire their handlers. A new org also sets its base currency, overwrites every
     * row's settlement org through setSettleOrg(false) and resets the book date.
     */
    private void changePayeeValue(Map<String, Object> returnMap) {
        // 业务组织
        DynamicObject new_org = (DynamicObject)returnMap.get("org");
        DynamicObject old_org = this.getDynamicObject("org");
        if (!CasHelper.isEquals(new_org, old_org)) {
            this.setValue("org", new_org);
            DynamicObject cur = OrgHelper.getBaseCurrency((Long)new_org.getPkValue());
            this.setValue("basecurrency", cur);
            setSettleOrg(false);

            BookDateHelper.setBookDate(this.getPk("org"), this.getModel(), this.getView());
        }
        DynamicObject new_acctbank = (DynamicObject)returnMap.get("accountbank");
        DynamicObject old_acctbank = this.getDynamicObject("accountbank");
        if (!CasHelper.isEquals(new_acctbank, old_acctbank)) {
            this.setValue("accountbank", new_acctbank);
        }
        DynamicObject new_acctcash = (DynamicObject)returnMap.get("accountcash");
        DynamicObject old_acctcash = this.getDynamicObject("accountcash");
        if (!CasHelper.isEquals(new_acctcash, old_acctcash)) {
            this.setValue("accountcash", new_acctcash);
        }
        DynamicObject new_bank = (DynamicObject)returnMap.get("payeebank");
        DynamicObject old_bank = this.getDynamicObject("payeebank");
        if (!CasHelper.isEquals(old_bank, new_bank)) {
            this.setValue("payeebank", new_bank);
        }
        DynamicObject newOpenOrg = (DynamicObject)returnMap.get("openorg");
        DynamicObject oldOpenOrg = this.getDynamicObject("openorg");
        // A new opening org is copied to every row's e_settleorg, or null is written when the
        // dialog returned none.
        if (!CasHelper.isEquals(oldOpenOrg, newOpenOrg)) {
            this.setValue("openorg", newOpenOrg);
            // 同步改变子分录结算组织
            for (int i = 0; i < this.getModel().getEntryRowCount("entry"); i++) {
                this.setValue("e_settleorg", CasHelper.isNotEmpty(newOpenOrg) ? newOpenOrg.getPkValue() : null, i);
            }
        }
        setPayeeInfo4Lb();
    }

    /**
     * Returns the first er_payeer record of the employee with status 'C' and enable "1", sorted so
     * a default record comes first; at most one row is fetched, and null means none matched.
     */
    private DynamicObject getErPayeeInfo(long userId, String name) {
        QFilter uFilter = new QFilter("payer", "=", userId);
        uFilter = uFilter.and(new QFilter("status", "=", Character.valueOf('C')));
        QFilter eFilter = new QFilter("enable", "=", "1");
        QFilter[] qFilters = new QFilter[] {uFilter, eFilter};
        String selectFields =
            "id,name,payer,payeraccount,payeraccount01,payeraccount02,payerbank_id,payerbank.name,payerbank.number";
        String orderBys = ("isdefault desc");
        // 0.查询、1.返回对象
        DynamicObjectCollection defaultAccounts =
            QueryServiceHelper.query("er_payeer", selectFields, qFilters, orderBys, 1);
        DynamicObject dynamicObject = null;
        if (defaultAccounts != null && defaultAccounts.size() > 0) {
            dynamicObject = defaultAccounts.get(0);
        }
        return dynamicObject;
    }

    /**
     * Takes the org's default receiving account only when it fits the settlement type: a virtual
     * account for a virtual type, or a non-virtual account allowed by a non-virtual type;
     * otherwise accountbank keeps its value. The org's base currency is always written.
     */
    private void payeeF7Changed(PropertyChangedArgs e, Object newValue) {
        DynamicObject org = (DynamicObject)newValue;
        if (org == null) {
            return;
        }
        Long orgId = (Long)org.getPkValue();
        DynamicObject defaultRecAccount = AccountBankHelper.getDefaultRecAccount(orgId);
        DynamicObject settleType = this.getDynamicObject("settletype");
        if (defaultRecAccount != null && (
                (BaseDataHelper.isSettleTypeVirtual(settleType)
                && VisibleVirtualAcctHelper.checkVirtualAcct(defaultRecAccount))
            || 
                (!BaseDataHelper.isSettleTypeVirtual(settleType) 
                && !VisibleVirtualAcctHelper.checkVirtualAcct(defaultRecAccount)
                && AccountBankHelper.inSettleType(defaultRecAccount, settleType)
                ))) {
            setValue("accountbank", defaultRecAccount);
        }
        // 收款组织变更，自动获取本位币
        DynamicObject baseCurrency = OrgHelper.getBaseCurrency(orgId);
        setValue("basecurrency", baseCurrency);
    }

    private void payerTypeChanged(PropertyChangedArgs e, Object newValue, boolean isChanged) {
        // 付款人类型变更：显示新增付款人，清空付款信息
        getView().setVisible(true, "flex_addpayee");
        getView().setVisible(false, "flex_payeeinfo");
        // Every payer and payer bank field receives the same null, including payeracctbank, whose
        // handler returns at once on null.
        Object value = null;
        // 付款单位
        setValue("payerformid", value);
        setValue("payer", value);
        setValue("payername", value);
        setValue("payeraccformid", value);
        setValue("payeracctbank", value);
        setValue("payeracctbanknum", value);
        // 付款银行
        setValue("f7_payerbank", value);
        setValue("payerbankname", value);

    }

    /**
     * Only exchange rate editability reacts to currency and rate inputs; amounts are not
     * recomputed here.
     */
    private void currencyF7Changed() {
        setExchangerateEditable();

    }

    /**
     * Actual-amount mode: each row's receivable is actual plus discount plus that row's share of
     * the header fee. Example with fee 10 and rows of actual 30 and 70, no discount: the total is
     * 100, row 0 gets 30*10/100 = 3 and the last row the remainder 7, so receivables become 33 and
     * 77, actrecamt 100 and fee stays 10.
     */
    private void calculateAmtByActamt() {
        BigDecimal exchangeRate = getBigDecimal("exchangerate");
        // 换算方式为空时按汇率表取标价方式
        String quotation = getString("quotation");
        // A missing quotation falls back to quoteType, a missing rate to 1 and a missing fee to 0.
        if (null == quotation) {
            quotation = quoteType();
        }
        BigDecimal fee = getBigDecimal("fee");
        if (exchangeRate == null) {
            exchangeRate = BigDecimal.ONE;
        }
        if (fee == null) {
            fee = BigDecimal.ZERO;
        }
        DynamicObject currency = this.getDynamicObject("currency");
        if (currency == null) {
            return;
        }
        DynamicObject basecurrency = this.getDynamicObject("basecurrency");
        // Converted amounts are rounded to the base currency's amtprecision, or to 10 places
        // without a base currency.
        int round = 10;
        if (basecurrency != null) {
            round = basecurrency.getInt("amtprecision");
        }
        int count = getModel().getEntryRowCount("entry");
        BigDecimal sumAmt = BigDecimal.ZERO;
        BigDecimal sumFee = BigDecimal.ZERO;
        // 实收加折扣合计
        BigDecimal amount = BigDecimal.ZERO;
        // 折本位币
        BigDecimal sumLocalAmt = BigDecimal.ZERO;
        // The first pass sums actual plus discount over all rows; that total is the denominator of
        // the fee split.
        for (int i = 0; i < count; i++) {
            DynamicObject rowInfo = getModel().getEntryRowEntity("entry", i);
            BigDecimal actAndDisc =
                (rowInfo.getBigDecimal("e_actamt")).add(rowInfo.getBigDecimal("e_discountamt"));
            amount = amount.add(actAndDisc);
        }
        // 已分摊的手续费
        BigDecimal countFee = BigDecimal.ZERO;
        Boolean updateFee = Boolean.TRUE;
        for (int i = 0; i < count; i++) {
            // Each row is written in init mode so the e_* branches of propertyChanged do not
            // re-enter this calculation; updateView refreshes the row afterwards.
            getModel().beginInit();
            DynamicObject rowInfo = getModel().getEntryRowEntity("entry", i);
            BigDecimal actAmount = rowInfo.getBigDecimal("e_actamt");
            if (actAmount != null) {
                // 实收原币*汇率 计算本位币
                BigDecimal localAmt =
                    QuotationHelper.callToCurrency(actAmount, exchangeRate, quotation, round);
                this.setValue("e_localamt", localAmt, i);
                sumLocalAmt = sumLocalAmt.add(localAmt);
            }
            BigDecimal discountAmt = rowInfo.getBigDecimal("e_discountamt");
            if (discountAmt != null) {
                // 计算折本位币
                this.setValue("e_discountlocamt",
                    QuotationHelper.callToCurrency(discountAmt, exchangeRate, quotation, round),
                    i);
            }
            // Unsettled and unlock start as the actual amount and are overwritten below with the
            // receivable whenever the row has an actual amount.
            this.setValue("e_unsettledamt", actAmount, i);
            this.setValue("e_unlockamt", actAmount, i);
            if (actAmount != null) {
                // A zero total would divide by zero in calcEfee, so every row then gets a zero
                // fee.
                BigDecimal actAmtAndDisc = actAmount.add(discountAmt);
                // 分摊手续费
                if(amount.compareTo(BigDecimal.ZERO) != 0) {
                    Pair<BigDecimal, Boolean> efeePair = calcEfee(actAmtAndDisc, fee, amount, currency, countFee, i);
                    BigDecimal efee = efeePair.getKey();
                    // updateFee keeps the flag of the last row that computed a fee; an
                    // extension-supplied fee gives false, which leaves the header fee as entered.
                    updateFee = efeePair.getValue();
                    // 已分摊的手续费
                    countFee = countFee.add(efee);
                    setValue("e_fee", efee, i);
                    sumFee = sumFee.add(efee);
                    actAmtAndDisc = actAmtAndDisc.add(efee);
                } else {
                    setValue("e_fee", BigDecimal.ZERO, i);
                }
                setValue("e_receivableamt", actAmtAndDisc, i);
                setValue("e_receivablelocamt",
                    QuotationHelper.callToCurrency(actAmtAndDisc, exchangeRate, quotation, round), i);
                setValue("e_unsettledamt", actAmtAndDisc, i);
                if(actAmtAndDisc != null) {
                    setValue("e_unsettledlocalamt",
                        QuotationHelper.callToCurrency(actAmtAndDisc, exchangeRate, quotation, round), i);
                }
                setValue("e_unlockamt", actAmtAndDisc, i);
            }
            if (actAmount != null) {
                // 实收合计
                sumAmt = sumAmt.add(actAmount);
            }
            getModel().endInit();
            getView().updateView("e_fee", i);
            getView().updateView("e_receivableamt", i);
            getView().updateView("e_receivablelocamt", i);
            getView().updateView("e_receivablelocamt", i);
            getView().updateView("e_discountlocamt", i);
            getView().updateView("e_unsettledamt", i);
            getView().updateView("e_unlockamt", i);
            getView().updateView("e_localamt", i);
        }
        // The header actual total sums actual amounts only, without discount or fee.
        setValue("actrecamt", sumAmt);
        if (updateFee) {
            this.setValue("fee", sumFee);
        }
        setValue("localamt", sumLocalAmt);
    }

    /**
     * Returns "1" when the exchange rate map for currency, base currency, rate table and rate date
     * has quoteType true, otherwise "0"; "0" also when any of the four inputs is missing.
     */
    private String quoteType() {
        // 先选择币别、再找本位币、然后找汇率表、再按日期查找汇率、最后获取标价法
        DynamicObject currency = getDynamicObject("currency");
        DynamicObject baseCurrency = getDynamicObject("basecurrency");
        DynamicObject exRateTable = getDynamicObject("exratetable");
        Date exRateDate = (Date)getValue("exratedate");
        String quoteType = "0";
        if (currency != null && baseCurrency != null && exRateTable != null && exRateDate != null) {
            Map<String, Object> exchangeRateByRules =
                BaseDataServiceHelper.getExchangeRateMap(currency.getLong("id"),
                    baseCurrency.getLong("id"), exRateTable.getLong("id"), exRateDate);
            if (exchangeRateByRules.get("quoteType") != null
                && (Boolean)exchangeRateByRules.get("quoteType"))
                quoteType = "1";
        }
        return quoteType;
    }

    /**
     * Picks the mode from the org's cs117 parameter: the RECEIVABLEAMT value selects
     * calculateAmtByRecamt, any other value calculateAmtByActamt. Without an org nothing is
     * recomputed.
     */
    private void calculateAmt() {
        IDataModel model = getModel();
        Object org = model.getValue("org");
        if (org != null) {
            int cs = SystemParameterHelper.getParameterInteger(((DynamicObject)org).getLong("id"), "cs117");
            if (RecAmtTypeEnum.RECEIVABLEAMT.getValue().equals(String.valueOf(cs))) {
                calculateAmtByRecamt();
            } else {
                calculateAmtByActamt();
            }
        }
    }

    /**
     * Receivable-amount mode: actual = receivable - discount - fee share. Example with one row of
     * receivable 100, discount 5 and header fee 10: the total is 95, the only row is also the last
     * and takes all 10, so actual becomes 85 and actrecamt 85. Unlike actual-amount mode, rate and
     * fee are not defaulted here.
     */
    private void calculateAmtByRecamt() {
        String quotation = this.getString("quotation");
        // 换算方式为空时按汇率表取标价方式
        if (null == quotation) {
            quotation = quoteType();
        }
        BigDecimal exchangeRate = this.getBigDecimal("exchangerate");
        BigDecimal fee = this.getBigDecimal("fee");
        DynamicObject currency = this.getDynamicObject("currency");
        if (currency == null) {
            return;
        }
        DynamicObject basecurrency = this.getDynamicObject("basecurrency");
        int round = 10;
        if (basecurrency != null) {
            round = basecurrency.getInt("amtprecision");
        }
        int count = getModel().getEntryRowCount("entry");
        BigDecimal sumAmt = BigDecimal.ZERO;
        BigDecimal sumFee = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        // 折本位币
        BigDecimal sumLocalAmt = BigDecimal.ZERO;
        for (int i = 0; i < count; i++) {
            DynamicObject rowInfo = getModel().getEntryRowEntity("entry", i);
            // The split denominator is receivable minus discount, summed over all rows.
            BigDecimal subtract =
                (rowInfo.getBigDecimal("e_receivableamt")).subtract(rowInfo.getBigDecimal("e_discountamt"));
            amount = amount.add(subtract);
        }
        // 已分摊的手续费
        BigDecimal countFee = BigDecimal.ZERO;
        Boolean updateFee = Boolean.TRUE;
        for (int i = 0; i < count; i++) {
            getModel().beginInit();
            DynamicObject rowInfo = getModel().getEntryRowEntity("entry", i);
            BigDecimal recAmount = rowInfo.getBigDecimal("e_receivableamt");
            if (recAmount != null) {
                // 收款原币*汇率 计算本位币
                this.setValue("e_receivablelocamt",
                    QuotationHelper.callToCurrency(recAmount, exchangeRate, quotation, round), i);
            }
            BigDecimal discountAmt = rowInfo.getBigDecimal("e_discountamt");
            if (discountAmt != null) {
                // 计算折本位币
                this.setValue("e_discountlocamt",
                    QuotationHelper.callToCurrency(discountAmt, exchangeRate, quotation, round),
                    i);
            }
            if (recAmount != null) {
                // 计算实收金额
                BigDecimal actAmt = recAmount.subtract(discountAmt);
                if(amount.compareTo(BigDecimal.ZERO) != 0) {
                    Pair<BigDecimal, Boolean> efeePair = calcEfee(actAmt, fee, amount, currency, countFee, i);
                    BigDecimal efee = efeePair.getKey();
                    updateFee = efeePair.getValue();
                    countFee = countFee.add(efee);
                    setValue("e_fee", efee, i);
                    sumFee = sumFee.add(efee);
                    actAmt = actAmt.subtract(efee);
                } else {
                    setValue("e_fee", BigDecimal.ZERO, i);
                }
                // 实收合计
                sumAmt = sumAmt.add(actAmt);
                this.setValue("e_actamt", actAmt, i);
                BigDecimal localAmt =
                    QuotationHelper.callToCurrency(actAmt, exchangeRate, quotation, round);
                setValue("e_localamt", localAmt, i);
                sumLocalAmt = sumLocalAmt.add(localAmt);
            }
            // Unsettled and unlock follow the receivable amount in this mode, not the actual
            // amount.
            this.setValue("e_unsettledamt", recAmount, i);
            if(recAmount != null) {
                setValue("e_unsettledlocalamt",
                    QuotationHelper.callToCurrency(recAmount, exchangeRate, quotation, round), i);
            }
            this.setValue("e_unlockamt", recAmount, i);
            getModel().endInit();
            getView().updateView("e_fee", i);
            getView().updateView("e_actamt", i);
            getView().updateView("e_localamt", i);
            getView().updateView("e_receivablelocamt", i);
            getView().updateView("e_discountlocamt", i);
            getView().updateView("e_unsettledamt", i);
            getView().updateView("e_unlockamt", i);
            getView().updateView("e_unlockamt", i);
            getView().updateView("e_unsettledlocalamt", i);
        }
        setValue("actrecamt", sumAmt);
        if (updateFee) {
            this.setValue("fee", sumFee);
        }
        setValue("localamt", sumLocalAmt);

    }

    /**
     * Import counterpart of calculateAmt with the same cs117 switch; its methods first fill a
     * missing rate table, rate date, currency and rate.
     */
    private void calculateAmtImport() {
        IDataModel model = getModel();
        Object org = model.getValue("org");
        if (org != null) {
            int cs = SystemParameterHelper.getParameterInteger(((DynamicObject)org).getLong("id"), "cs117");
            if (RecAmtTypeEnum.RECEIVABLEAMT.getValue().equals(String.valueOf(cs))) {
                calculateAmtByRecamtImport();
            } else {
                calculateAmtByActamtImport();
            }
        }
    }

    /**
     * Actual-amount mode for imported bills. If any imported row carries a fee, no header fee is
     * split: each row keeps its own fee and the header fee becomes their sum. Otherwise the header
     * fee is split as in calculateAmtByActamt, but the header fee field itself is not rewritten.
     */
    private void calculateAmtByActamtImport() {
        // 获取汇率
        BigDecimal exchangeRate = getExchangeRateAndSetDefaultVal();
        // 获取标价方式
        String quotation = this.getString("quotation");
        if (null == quotation) {
            quotation = quoteType();
        }
        // The resolved quotation is written back so the imported bill stores it.
        getModel().setValue("quotation", quotation);
        // 获取本单手续费
        BigDecimal fee = this.getBigDecimal("fee");
        if (exchangeRate == null) {
            exchangeRate = BigDecimal.ONE;
        }
        if (fee == null) {
            fee = BigDecimal.ZERO;
        }
        DynamicObject currency = this.getDynamicObject("currency");
        if (currency == null) {
            return;
        }
        DynamicObject basecurrency = this.getDynamicObject("basecurrency");
        int round = 10;
        if (basecurrency != null) {
            round = basecurrency.getInt("amtprecision");
        }
        int count = getModel().getEntryRowCount("entry");
        BigDecimal sumAmt = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        for (int i = 0; i < count; i++) {
            DynamicObject rowInfo = getModel().getEntryRowEntity("entry", i);
            BigDecimal actAndDisc =
                (rowInfo.getBigDecimal("e_actamt")).add(rowInfo.getBigDecimal("e_discountamt"));
            amount = amount.add(actAndDisc);
        }
        // 分录已录入手续费时为true，不再分摊表头手续费
        boolean feeTemp = false;
        for (int i = 0; i < count; i++) {
            DynamicObject rowInfo = getModel().getEntryRowEntity("entry", i);
            BigDecimal e_fee = rowInfo.getBigDecimal("e_fee");
            if (CasHelper.isNotEmpty(e_fee)) {
                feeTemp = true;
                break;
            }
        }
        // 分录手续费合计
        BigDecimal sumFee = BigDecimal.ZERO;
        BigDecimal countFee = BigDecimal.ZERO;
        // 折本位币
        BigDecimal sumLocalAmt = BigDecimal.ZERO;
        Boolean updateFee = Boolean.TRUE;
        for (int i = 0; i < count; i++) {
            getModel().beginInit();
            DynamicObject rowInfo = getModel().getEntryRowEntity("entry", i);
            BigDecimal actAmount = rowInfo.getBigDecimal("e_actamt");
            if (actAmount != null) {
                // 实收原币*汇率 计算本位币
                BigDecimal localAmt =
                    QuotationHelper.callToCurrency(actAmount, exchangeRate, quotation, round);
                this.setValue("e_localamt", localAmt, i);
                sumLocalAmt = sumLocalAmt.add(localAmt);
            }
            BigDecimal discountAmt = rowInfo.getBigDecimal("e_discountamt");
            if (discountAmt != null) {
                // 计算折本位币
                this.setValue("e_discountlocamt",
                    QuotationHelper.callToCurrency(discountAmt, exchangeRate, quotation, round),
                    i);
            }
            this.setValue("e_unsettledamt", actAmount, i);
            // 未锁定金额初始等于实收金额
            this.setValue("e_unlockamt", actAmount, i);
            if (actAmount != null && !feeTemp) {
                // 计算收款金额
                BigDecimal actAmtAndDisc = actAmount.add(discountAmt);
                if(amount.compareTo(BigDecimal.ZERO) != 0) {
                    // 分摊手续费到e_fee
                    Pair<BigDecimal, Boolean> efeePair = calcEfee(actAmtAndDisc, fee, amount, currency, countFee, i);
                    BigDecimal efee = efeePair.getKey();
                    updateFee = efeePair.getValue();
                    // 已分摊的手续费
                    countFee = countFee.add(efee);
                    setValue("e_fee", efee, i);
                    // 做手续费加收款金额
                    actAmtAndDisc = actAmtAndDisc.add(efee);
                } else {
                    setValue("e_fee", BigDecimal.ZERO, i);
                }
                setValue("e_receivableamt", actAmtAndDisc, i);
                // 计算本位币收款金额
                setValue("e_receivablelocamt",
                    QuotationHelper.callToCurrency(actAmtAndDisc, exchangeRate, quotation, round), i);
                setValue("e_unsettledamt", actAmtAndDisc, i);
                if(actAmtAndDisc != null) {
                    setValue("e_unsettledlocalamt",
                        QuotationHelper.callToCurrency(actAmtAndDisc, exchangeRate, quotation, round), i);
                }
                setValue("e_unlockamt", actAmtAndDisc, i);
            }
            // Example with imported row fees 2 and 3 on actual amounts 50 and 40, no discount:
            // receivables become 52 and 43 and the header fee 5.
            if (actAmount != null && feeTemp) {
                BigDecimal actAmtAndDisc = actAmount.add(discountAmt);
                // e_fee手续费
                BigDecimal e_fee = rowInfo.getBigDecimal("e_fee");
                if (e_fee != null) {
                    sumFee = (e_fee).add(sumFee);
                    actAmtAndDisc = actAmtAndDisc.add(e_fee);
                }
                setValue("e_receivableamt", actAmtAndDisc, i);
                setValue("e_receivablelocamt",
                    QuotationHelper.callToCurrency(actAmtAndDisc, exchangeRate, quotation, round), i);
                setValue("e_unsettledamt", actAmtAndDisc, i);
                if(actAmtAndDisc != null) {
                    setValue("e_unsettledlocalamt",
                        QuotationHelper.callToCurrency(actAmtAndDisc, exchangeRate, quotation, round), i);
                }
                setValue("e_unlockamt", actAmtAndDisc, i);
            }
            if (actAmount != null) {
                // 实收合计
                sumAmt = sumAmt.add(actAmount);
            }
            getModel().endInit();
            getView().updateView("e_fee", i);
            getView().updateView("e_receivableamt", i);
            getView().updateView("e_receivablelocamt", i);
            getView().updateView("e_receivablelocamt", i);
            getView().updateView("e_discountlocamt", i);
            getView().updateView("e_unsettledamt", i);
            getView().updateView("e_unlockamt", i);
            getView().updateView("e_localamt", i);
        }
        setValue("actrecamt", sumAmt);
        setValue("localamt", sumLocalAmt);
        if (updateFee && feeTemp) {
            this.setValue("fee", sumFee);
        }
    }

    /**
     * Receivable-amount mode for imports. With any imported row fee, actual = receivable -
     * discount - own fee and the header fee becomes the sum of row fees; otherwise the header fee
     * is split and subtracted as in calculateAmtByRecamt. Example: receivable 100, discount 0 and
     * imported fee 4 give actual 96.
     */
    private void calculateAmtByRecamtImport() {
        String quotation = this.getString("quotation");
        if (null == quotation) {
            quotation = this.quoteType();
        }
        this.getModel().setValue("quotation", quotation);
        java.math.BigDecimal exchangeRate = this.getExchangeRateAndSetDefaultVal();
        BigDecimal fee = this.getBigDecimal("fee");
        int round;
        DynamicObject currency = this.getDynamicObject("currency");
        if(currency == null){
            return;
        }
        DynamicObject basecurrency = this.getDynamicObject("basecurrency");
        if(basecurrency == null){
            round = 10;
        } else {
            round = basecurrency.getInt("amtprecision");
        }
        int count = this.getModel().getEntryRowCount("entry");
        java.math.BigDecimal sumAmt = BigDecimal.ZERO;
        java.math.BigDecimal amount = BigDecimal.ZERO;
        for (int i = 0; i < count; i++) {
            DynamicObject rowInfo = this.getModel().getEntryRowEntity("entry", i);
            BigDecimal subtract = rowInfo.getBigDecimal("e_receivableamt").subtract(rowInfo.getBigDecimal("e_discountamt"));
            amount = amount.add(subtract);
        }
        boolean feeTemp = false;
        //判断是否要折算手续费
        for (int i = 0; i < count; i++) {
            DynamicObject rowInfo = this.getModel().getEntryRowEntity("entry", i);
            BigDecimal e_fee = rowInfo.getBigDecimal("e_fee");
            if (CasHelper.isNotEmpty(e_fee)) {
                feeTemp = true;
                break;
            }
        }
        BigDecimal sumFee = BigDecimal.ZERO;

        java.math.BigDecimal countFee = BigDecimal.ZERO;
        java.math.BigDecimal sumLocalAmt = BigDecimal.ZERO;
        Boolean updateFee = Boolean.TRUE;
        for (int i = 0; i < count; i++) {
            this.getModel().beginInit();
            DynamicObject rowInfo = this.getModel().getEntryRowEntity("entry", i);
            //本币金额 e_receivablelocamt 折前本币金额 实收本币金额 e_localamt 折后本币金额 应收原币金额 e_receivableamt 折前原币金额  实收原币金额 e_actamt' 折后原币金额

            java.math.BigDecimal recAmount = rowInfo.getBigDecimal("e_receivableamt");
            //应收原币金额，本币金额
            if (recAmount != null) {
                this.setValue("e_receivablelocamt", QuotationHelper.callToCurrency(recAmount, exchangeRate, quotation, round), i);
            }
            //折扣金额，原币本币
            java.math.BigDecimal discountAmt = rowInfo.getBigDecimal("e_discountamt");
            if (discountAmt != null) {
                this.setValue("e_discountlocamt", QuotationHelper.callToCurrency(discountAmt, exchangeRate, quotation, round), i);
            }

            if (recAmount != null && !feeTemp) {
                java.math.BigDecimal actAmt = recAmount.subtract(discountAmt);
                if (amount.compareTo(BigDecimal.ZERO) != 0) {
                    // 计算 e_fee
                    Pair<BigDecimal, Boolean> efeePair = calcEfee(actAmt, fee, amount, currency, countFee, i);
                    BigDecimal efee = efeePair.getKey();
                    updateFee = efeePair.getValue();
                    countFee = countFee.add(efee);
                    this.setValue("e_fee", efee, i);
                    //更新实收原币金额
                    actAmt = actAmt.subtract(efee);
                } else {
                    this.setValue("e_fee", BigDecimal.ZERO, i);
                }
                sumAmt = sumAmt.add(actAmt);
                this.setValue("e_actamt", actAmt, i);
                java.math.BigDecimal localAmt = QuotationHelper.callToCurrency(actAmt, exchangeRate, quotation, round);
                this.setValue("e_localamt", localAmt, i);
                sumLocalAmt = sumLocalAmt.add(localAmt);
            }
            if (recAmount != null && feeTemp) {
                java.math.BigDecimal actAmt = recAmount.subtract(discountAmt);
                BigDecimal e_fee = rowInfo.getBigDecimal("e_fee");
                if(e_fee != null){
                    sumFee =  e_fee.add(sumFee);
                    actAmt = actAmt.subtract(e_fee);
                }
                sumAmt = sumAmt.add(actAmt);
                this.setValue("e_actamt", actAmt, i);
                java.math.BigDecimal localAmt = QuotationHelper.callToCurrency(actAmt, exchangeRate, quotation, round);
                this.setValue("e_localamt", localAmt, i);
                sumLocalAmt = sumLocalAmt.add(localAmt);
            }
            //应收金额 e_unsettledamt
            this.setValue("e_unsettledamt", recAmount, i);
            if (recAmount != null) {
                this.setValue("e_unsettledlocalamt", QuotationHelper.callToCurrency(recAmount, exchangeRate, quotation, round), i);
            }
            //未锁金额
            this.setValue("e_unlockamt", recAmount, i);

            this.getModel().endInit();
            this.getView().updateView("e_fee", i);
            this.getView().updateView("e_actamt", i);
            this.getView().updateView("e_localamt", i);
            this.getView().updateView("e_receivablelocamt", i);
            this.getView().updateView("e_discountlocamt", i);
            this.getView().updateView("e_unsettledamt", i);
            this.getView().updateView("e_unlockamt", i);
            this.getView().updateView("e_unlockamt", i);
            this.getView().updateView("e_unsettledlocalamt", i);
        }
        this.setValue("actrecamt", sumAmt);
        this.setValue("localamt", sumLocalAmt);
        if(updateFee && feeTemp){
            this.setValue("fee",sumFee);
        }
    }

    /**
     * Fills a missing rate table, rate date (today) and currency (base currency) first. A missing
     * rate becomes 1 and is not written when the currencies match or no table exists; for
     * different currencies with a table, the rate from getExchangeRateByTable is written and
     * returned.
     */
    private java.math.BigDecimal getExchangeRateAndSetDefaultVal() {
        Long orgId = this.getPk("org");
        if (EmptyUtil.isEmpty(this.getValue("exratetable"))) {
            this.setValue("exratetable", SystemStatusCtrolHelper.getExrateTable(orgId));
        }
        if (EmptyUtil.isEmpty(this.getValue("exratedate"))) {
            this.setValue("exratedate", DateUtils.getCurrentDate());
        }
        setValueIfAbsent("currency", this.getValue("basecurrency"));
        BigDecimal exchangeRate = this.getBigDecimal("exchangerate");
        if (EmptyUtil.isEmpty(exchangeRate)) {
            exchangeRate = BigDecimal.ONE;
            long currencyId = this.getDynamicObject("currency").getLong("id");
            long baseCurrencyId = this.getDynamicObject("basecurrency").getLong("id");
            DynamicObject exrateTable = this.getDynamicObject("exratetable");
            if (currencyId != baseCurrencyId && CasHelper.isNotEmpty(exrateTable)) {
                java.util.Date exrateDate = (java.util.Date) this.getValue("exratedate");
                BigDecimal defaultExchangeRate = BaseDataHelper.getExchangeRateByTable(currencyId, baseCurrencyId, orgId, exrateDate, exrateTable.getLong("id"));
                this.setValue("exchangerate", defaultExchangeRate);
                return defaultExchangeRate;
            }
        }
        return exchangeRate;
    }

    /**
     * 根据参数cs117选择按应收金额或按实收金额重算分录金额及手续费
     */

    private void calculateFee(int iRow) {
        // Same cs117 switch as calculateAmt, but only the edited row's derived amount and the
        // header sums change.
        IDataModel model = this.getModel();
        Object org = model.getValue("org");
        if (org != null) {
            int cs = SystemParameterHelper.getParameterInteger(((DynamicObject) org).getLong("id"), "cs117");
            if (RecAmtTypeEnum.RECEIVABLEAMT.getValue().equals(String.valueOf(cs))) {
                calculateFeeByRec(iRow);

            } else {
                calculateFeeAct(iRow);
            }
        }

    }

    /**
     * For the edited row, actual = receivable - discount - row fee, converted to local at the
     * current rate and quotation; other rows keep their actual amounts. Header actual, local and
     * fee totals are summed over all rows. Example: receivable 100, discount 5 and fee 3 give
     * actual 92.
     */
    private void calculateFeeByRec(int iRow) {
        IFormView view = this.getView();
        BigDecimal exchangeRate = this.getBigDecimal("exchangerate");
        String quotation = this.getString("quotation");
        int round;

        DynamicObject currency = this.getDynamicObject("currency");
        if(currency == null){
            return;
        }
        DynamicObject basecurrency = this.getDynamicObject("basecurrency");
        if(basecurrency == null){
            round = 10;
        } else {
            round = basecurrency.getInt("amtprecision");
        }

        int count = this.getModel().getEntryRowCount("entry");
        BigDecimal countFee = BigDecimal.ZERO;
        java.math.BigDecimal sumAmt = BigDecimal.ZERO;
        java.math.BigDecimal actAmt = BigDecimal.ZERO;
        BigDecimal fee = BigDecimal.ZERO;
        java.math.BigDecimal sumLocalAmt = BigDecimal.ZERO;
        // The loop and the header writes all run in init mode, so only the explicit updateView
        // calls refresh the screen.
        this.getModel().beginInit();
        for (int i = 0; i < count; i++) {
            DynamicObject rowInfo = this.getModel().getEntryRowEntity("entry", i);
            //本币金额 e_receivablelocamt 折前本币金额 实收本币金额 e_localamt 折后本币金额 应收原币金额 e_receivableamt 折前原币金额  实收原币金额 e_actamt' 折后原币金额
            if (iRow == i) {
                java.math.BigDecimal recAmount = rowInfo.getBigDecimal("e_receivableamt");
                java.math.BigDecimal discountAmt = rowInfo.getBigDecimal("e_discountamt");
                actAmt = recAmount.subtract(discountAmt);
                actAmt = actAmt.subtract(rowInfo.getBigDecimal("e_fee"));
                java.math.BigDecimal actLocalAmt = QuotationHelper.callToCurrency(actAmt, exchangeRate, quotation, round);
                this.setValue("e_actamt", actAmt, i);
                this.setValue("e_localamt", actLocalAmt, i);
                view.updateView("e_actamt", i);
                view.updateView("e_localamt", i);
            } else {
                actAmt = rowInfo.getBigDecimal("e_actamt");
            }
            sumAmt = sumAmt.add(actAmt);
            sumLocalAmt = sumLocalAmt.add(rowInfo.getBigDecimal("e_localamt"));
            fee = rowInfo.getBigDecimal("e_fee");
            countFee = countFee.add(fee);
        }
        this.setValue("actrecamt", sumAmt);
        this.setValue("localamt", sumLocalAmt);
        this.setValue("fee", countFee);
        this.getModel().endInit();
        view.updateView("fee");
        view.updateView("actrecamt");
        view.updateView("localamt");
    }

    /**
     * For the edited row, receivable = actual + discount + row fee, and unsettled and unlock
     * follow it; the header fee becomes the sum of row fees. Header actual and local totals are
     * untouched because no actual amount changes. Example: actual 90, discount 5 and fee 3 give
     * receivable 98.
     */
    private void calculateFeeAct(int iRow) {
        IFormView view = this.getView();
        BigDecimal exchangeRate = this.getBigDecimal("exchangerate");
        String quotation = this.getString("quotation");
        int round;

        DynamicObject currency = this.getDynamicObject("currency");
        if(currency == null){
            return;
        }
        DynamicObject basecurrency = this.getDynamicObject("basecurrency");
        if(basecurrency == null){
            round = 10;
        } else {
            round = basecurrency.getInt("amtprecision");
        }

        int count = this.getModel().getEntryRowCount("entry");
        BigDecimal countFee = BigDecimal.ZERO;
        java.math.BigDecimal actAmt = BigDecimal.ZERO;
        BigDecimal fee = BigDecimal.ZERO;
        this.getModel().beginInit();
        for (int i = 0; i < count; i++) {
            DynamicObject rowInfo = this.getModel().getEntryRowEntity("entry", i);
            //本币金额 e_receivablelocamt 折前本币金额 实收本币金额 e_localamt 折后本币金额 应收原币金额 e_receivableamt 折前原币金额  实收原币金额 e_actamt' 折后原币金额
            if (iRow == i) {
                java.math.BigDecimal recAmount = rowInfo.getBigDecimal("e_actamt");
                java.math.BigDecimal discountAmt = rowInfo.getBigDecimal("e_discountamt");
                actAmt = recAmount.add(discountAmt);
                actAmt = actAmt.add(rowInfo.getBigDecimal("e_fee"));
                java.math.BigDecimal actLocalAmt = QuotationHelper.callToCurrency(actAmt, exchangeRate, quotation, round);
                this.setValue("e_receivableamt", actAmt, i);
                this.setValue("e_receivablelocamt", actLocalAmt, i);
                this.setValue("e_unsettledamt", actAmt, i);
                this.setValue("e_unlockamt", actAmt, i);
                view.updateView("e_unsettledamt", i);
                view.updateView("e_unlockamt", i);
                view.updateView("e_receivableamt", i);
                view.updateView("e_receivablelocamt", i);
            }

            fee = rowInfo.getBigDecimal("e_fee");
            countFee = countFee.add(fee);
        }
        this.setValue("fee", countFee);
        this.getModel().endInit();
        view.updateView("fee");
    }


    /**
     * True for the last row index and any larger one; calcEfee uses it to give the last row the
     * fee remainder.
     */
    public Boolean getLastRow(int row) {
        int entryRowCount = getModel().getEntryRowCount("entry");
        if (row < entryRowCount - 1) {
            return false;
        }
        return true;
    }

    /**
     * A chosen bank account switches currency to its default when it lacks the current one
     * (converted bills only fill an empty currency), copies its bank to payeebank and syncs the
     * settlement type. A cleared account clears payeebank and resets currency to base currency
     * except on converted bills. Either way the opening org is reset and setSettleOrg(false)
     * overwrites every row's settlement org.
     */
    private void payeeAcctBankF7Changed(PropertyChangedArgs e, Object newValue) {
        DynamicObject payeeAcctBank = (DynamicObject) newValue;
        if (payeeAcctBank != null) {
            DynamicObject currency = this.getDynamicObject("currency");
            boolean containCurrency = AccountBankHelper.isAcctBankContainCurrency("bd_accountbanks", payeeAcctBank.getPkValue(), currency);
            if (!containCurrency) {
                Long currencyId = (Long) payeeAcctBank.get("defaultcurrency.id");
                if (this.isBotpCreate()) {
                    this.setValueIfAbsent("currency", currencyId);
                } else {
                    this.setValue("currency", currencyId);
                }
            }
            this.setValue("payeebank", payeeAcctBank.getDynamicObject("bank"));
            this.setCurrencyEditable();
            setSettleTypeValue(payeeAcctBank);
        } else {
            this.setValue("payeebank", null);
            if (!this.isBotpCreate()) {
                this.setValue("currency", this.getDynamicObject("basecurrency"));
            }
        }

        setOpenOrg();
        setSettleOrg(false);

    }


    /**
     * 联动银行账户的结算方式到结算方式字段
     */
    private void setSettleTypeValue(DynamicObject accountBank) {
        if (accountBank != null) {
            DynamicObjectCollection settlementypes = accountBank.getDynamicObjectCollection("settlementtype");
            if (settlementypes != null && settlementypes.size() > 0) {
                // Example: an account allowing only type A sets A unless the bill is on a cash
                // type; one allowing A and B clears the current type when it is neither. An
                // account with no settlement types leaves the field alone.
                Set<Long> idSet = new HashSet<>();
                for (DynamicObject settlementype : settlementypes) {
                    idSet.add(((DynamicObject) settlementype.get("fbasedataid")).getLong("id"));

                }

                DynamicObject settleType = this.getDynamicObject("settletype");
                if (idSet.size() == 1) {
                    Long settleTypeId = idSet.iterator().next();
                    if (!BaseDataHelper.isSettleTypeCash(settleType)) {
                        this.setValue("settletype", settleTypeId);
                    }
                } else {
                    if (settleType != null) {
                        if (!idSet.contains((Long) settleType.getPkValue())) {
                            this.setValue("settletype", null);
                        }
                    }
                }
            }
        }
    }


    /**
     * 开户行编辑框前置F7事件， 过滤开户行
     */
    private void fillPayeeAcctBank() {
        BasedataEdit payerAcctBankF7 = this.getControl("accountbank");
        payerAcctBankF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Org isolation of the list is turned off; the usable-account filters for the header
            // org, or the general usable filter when no org is set, decide which accounts appear.
            showParameter.setIsolationOrg(false);
            DynamicObject payee = (DynamicObject) this.getModel().getValue("org");
            if (payee != null) {
                QFilter[] usableAccountFilter = AccountBankHelper.getUsableAccountFilter((Long) payee.getPkValue());
                showParameter.getListFilterParameter().getQFilters().addAll(Arrays.asList(usableAccountFilter));
            } else {
                showParameter.getListFilterParameter().setFilter(AccountBankHelper.getUsableFilter());
            }
        });
    }

    /**
     * 收款类型编辑框前置F7事件， 过滤收款类型
     */
    private void fillRecType() {
        BasedataEdit receivabletypeF7 = this.getControl("receivingtype");
        receivabletypeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            boolean multireceivingtype = (boolean) this.getModel().getValue("multireceivingtype");
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Single-type filter: enabled; part-receivable for SalesRec bills and for bills
            // sourced from sales orders or contracts, which also need biztype "101"; and biztype
            // not "110". With multiple types on, the whole filter is replaced by enabled plus
            // biztype "110".
            QFilter qFilter = new QFilter("enable", "=", "1");
            String rectype = this.getModel().getValue("biztype").toString();
            if (RecTypeEnum.SalesRec.toString().equals(rectype)) {
                qFilter.and("ispartreceivable", "=", "1");
            }
            //按源单类型增加过滤条件
            if ("sm_salorder".equals(this.getString("sourcebilltype")) || "conm_salcontract".equals(this.getString("sourcebilltype"))) {
                qFilter.and(new QFilter("biztype", "=", "101"));
                qFilter.and(new QFilter("ispartreceivable", "=", "1"));
            }
            if (multireceivingtype) {
                qFilter.and(new QFilter("biztype", "=", "110"));
            }else{
                qFilter.and(new QFilter("biztype", "!=", "110"));
            }
            //多收款类型时只按启用且业务类型为110过滤
            if (multireceivingtype) {
                QFilter multipaymenttypeqFilter = new QFilter("enable", "=", "1");
                multipaymenttypeqFilter.and(new QFilter("biztype", "=", "110"));
                qFilter = multipaymenttypeqFilter;
            }
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    /**
     * New-bill defaults are skipped when the IGNORE_RELOADDATAMODEL context variable is true and
     * for bills created by import, which get theirs in afterImportData.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object obj = getModel().getContextVariable("IGNORE_RELOADDATAMODEL");
        if (null != obj && (Boolean) obj) {
            return;
        }
        BillModel model = (BillModel) this.getModel();
        if (!model.isFromImport()) {
            createNewModel();
        }

    }

    /**
     * Sets defaults for a new bill in a fixed order: org, receiving type from recmentType, dates,
     * then the org-dependent fields. When the org's initialization check fails, save and submit
     * are disabled and the rest is skipped; with no org at all they are disabled with an error
     * tip.
     */
    private void createNewModel() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        IBillModel model = (IBillModel) this.getModel();
        Object org = model.getValue("org");
        // An empty org takes the first org the current user is authorized for on cas_recbill in
        // the form's app, or in cas when the form has no app id.
        if (org == null) {
            String appId = this.getView().getFormShowParameter().getAppId();
            if (EmptyUtil.isNotEmpty(appId)) {
                appId = AppMetadataCache.getAppInfo(appId).getId();
            } else {
                appId = AppMetadataCache.getAppInfo("cas").getId();
            }
            List<Long> authorizedBankOrgId = OrgHelper.getAuthorizedBankOrgId(Long.valueOf(RequestContext.get().getCurrUserId()), appId, "cas_recbill", "47156aff000000ac");
            if (!CollectionUtils.isEmpty(authorizedBankOrgId)) {
                this.setValue("org", authorizedBankOrgId.get(0));
            }
        }
        DynamicObject receivingtype = this.getDynamicObject("receivingtype");
        // Rows get the header type through direct entity writes, which fire no change events.
        DynamicObjectCollection entrys = this.getModel().getDataEntity().getDynamicObjectCollection("entry");
        for (DynamicObject entry : entrys) {
            entry.set("e_receivingtype", receivingtype);
        }
        // With recmentType set, OtherRec selects payer type Other and types of biztype "999",
        // hiding e_material unless multiple types are on; any other value selects Customer and
        // biztype "100", with part-receivable required for SalesRec. The first type in
        // default-then-predata order becomes the header and row type.
        if (customParams != null && customParams.containsKey("recmentType")) {
            String bizType = "999";
            String rectype = (String) customParams.get("recmentType");
            boolean multireceivingtype = (Boolean) this.getModel().getValue("multireceivingtype");
            this.getModel().setValue("biztype", rectype);
            if (rectype.equals(RecTypeEnum.OtherRec.toString())) {
                this.setValue("payertype", AsstActTypeEnum.OTHER.getValue());
                if (!multireceivingtype) {
                    this.getView().setVisible(false, "e_material");
                }
            } else {
                bizType = "100";
                this.setValue("payertype", AsstActTypeEnum.CUSTOMER.getValue());
                this.getView().setVisible(true, "e_material");
            }
            QFilter filter = new QFilter("biztype", "=", bizType).and(new QFilter("enable", "=", "1"));
            if (RecTypeEnum.SalesRec.toString().equals(this.getModel().getValue("biztype"))) {
                filter.and("ispartreceivable", "=", "1");
            }
            Map<Object, DynamicObject> recbilltypes = BusinessDataServiceHelper.loadFromCache("cas_receivingbilltype", "fid,enable,fundflowitem,number,name,biztype,ispartreceivable,description,predata,default", new QFilter[]{filter}, "default desc,predata desc");
            if (EmptyUtil.isNoEmpty(recbilltypes)) {
                Iterator<Map.Entry<Object, DynamicObject>> iterator = recbilltypes.entrySet().iterator();
                if (iterator.hasNext()) {
                    DynamicObject receivingType = iterator.next().getValue();
                    this.setValue("receivingtype", receivingType);
                    this.setEntryExpenseitemEnable();
                    for (DynamicObject entry : entrys) {
                        entry.set("e_receivingtype", receivingType);
                    }
                }
            } else {
                this.setValue("receivingtype", null);
            }

        }
        // Business and rate dates default to today only when empty.
        Date currentDate = DateUtils.getCurrentDate();
        this.setValueIfAbsent("bizdate", currentDate);
        this.setValueIfAbsent("exratedate", currentDate);

        org = model.getValue("org");
        if (org != null) {
            Long orgId = (Long) ((DynamicObject) org).getPkValue();
            this.setDefaultExratetable(orgId);
            if (!SystemStatusCtrolHelper.isInitEnable(orgId)) {
                this.getView().setEnable(Boolean.valueOf(false), new String[]{"bar_save", "bar_submit"});
                this.getView().showErrorNotification(SystemStatusCtrolHelper.getNotInitMsg(CasHelper.getLocalValue((DynamicObject) org, "name")));
                return;
            }
            this.getView().setEnable(Boolean.valueOf(true), new String[]{"bar_save", "bar_submit"});
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"payeebank"});
            // The calls below run the same logic the change handlers would apply to the defaulted
            // org, settlement type and account: default account, currency, payer types, opening
            // org and settlement orgs.
            this.setValueIfAbsent("settletype", BaseDataHelper.getDefaultSettleType());
            this.payeeF7Changed(null, this.getValue("org"));
            this.payeeAcctBankF7Changed(null, this.getDynamicObject("accountbank"));
            this.currencyF7Changed();
            this.getView().setVisible(true, new String[]{"customerf7"});
            this.setPayeeInfo4Lb();
            this.fillPayerType();
            this.setOpenOrg();
            this.setSettleOrg(false);
            this.setSettleValue(0);
            DynamicObject settleType = this.getDynamicObject("settletype");
            // A cash default settlement type swaps the bank account for the org's default payee
            // cash account.
            if (BaseDataHelper.isSettleTypeCash(settleType) && org != null) {
                Long orgId1 = (Long) ((DynamicObject) org).getPkValue();
                this.setValue("accountcash", AccountCashHelper.getDefaultAccountcash(orgId1, "payee"));
                this.setValue("accountbank", null);
            }

            this.fillFundflowItem(true);
        } else {
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"bar_save", "bar_submit"});
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择收款人。", "ReceivingBillEdit_34", "fi-cas-formplugin", new Object[0]));
        }
    }

    /**
     * For bills created by conversion, fills missing payer bank details, swaps in the default cash
     * account for a cash settlement type and defaults the rate to 1. A saved bill whose matchflag
     * is in HAD_MATCH_FLAGS and whose source type is not in EXCLUDE_SOURCE_TYPES shows the
     * field-lock error once per bill id per page.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        if (this.isBotpNew()) {
            supplePayerInfo();
            DynamicObject settleType = this.getDynamicObject("settletype");
            Object org = this.getModel().getValue("org");
            if (BaseDataHelper.isSettleTypeCash(settleType) && org != null) {
                this.setValue("accountbank", null);
                Long orgId = (Long) ((DynamicObject) org).getPkValue();
                this.setValue("accountcash", AccountCashHelper.getDefaultAccountcash(orgId, "payee"));
            }
            if (CasHelper.isEmpty(this.getModel().getValue("exchangerate"))) {
                this.getModel().setValue("exchangerate", BigDecimal.ONE);
            }
        }
        String sourcebilltype = (String) this.getModel().getValue("sourcebilltype");
        String matchflag = (String) this.getModel().getValue("matchflag");
        String hadTips = getPageCache().get("had_tip_match_" + this.getModel().getValue("id"));
        String billstatus = (String) this.getModel().getValue("billstatus");
        if (BillStatusEnum.SAVE.getValue().equals(billstatus) && !"true".equals(hadTips) && !EXCLUDE_SOURCE_TYPES.contains(sourcebilltype) && HAD_MATCH_FLAGS.contains(matchflag)) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前单据已匹配交易明细，界面字段锁定不可修改，如需维护单据信息请先取消匹配。",
                    "CAS-E-600051", "fi-cas-formplugin", new Object[0]));
            getPageCache().put("had_tip_match_" + this.getModel().getValue("id"), "true");
        }
    }

    /**
     * <p><strong>描述：</strong></p>
     * 如果付款人信息为空,需要补充付款人信息 包含银行账户、开户行
     *
     * <p><strong>使用场景：</strong></p>
     * 有来源单据的单据 根据付款人信息匹配
     */
    private void supplePayerInfo() {
        Object sourcebilltype = this.getModel().getValue("sourcebilltype");
        if (!CasHelper.isEmpty(sourcebilltype)) {
            Object payer = this.getModel().getValue("payer");
            Object payeracctbanknumMo = this.getModel().getValue("payeracctbanknum");
            Object payeebankMo = this.getModel().getValue("f7_payerbank");
            Object payertype = this.getValue("payertype");
            // Runs only when both account number and bank are empty; the account number is written
            // even when the helper returns it empty, while bank and bank name are written only
            // when a bank came back.
            if (CasHelper.isEmpty(payeracctbanknumMo) && CasHelper.isEmpty(payeebankMo)) {
                String billName = this.getModel().getDataEntityType().getName();
                Map<String, Object> resultMap = CasPayeeOrPayerHelper.getPayeeOrPayerInfo(payer, payertype, billName);
                if (resultMap.size() > 0) {
                    Object payeracctbanknum =  resultMap.get("payeracctbanknum");
                    DynamicObject f7_payerbank = (DynamicObject) resultMap.get("f7_payerbank");
                    this.getModel().setValue("payeracctbanknum", payeracctbanknum);
                    if(!CasHelper.isEmpty(f7_payerbank)){
                        this.getModel().setValue("f7_payerbank", f7_payerbank);
                        this.getModel().setValue("payerbankname", CasHelper.getLocalValue(f7_payerbank, "name"));
                    }
                }
            }
        }
    }



    /**
     * Header totals and the fee split are recomputed after any row deletion, in the mode chosen by
     * cs117.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        this.calculateAmt();
    }

    /**
     * Completes an imported bill: base currency from the org, payee bank and an empty opening org
     * from the bank account, and empty row settlement orgs from the account's opening org. Amounts
     * are then recomputed with the import variants, which honour imported row fees, and row fund
     * flow items are overwritten from the row types.
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        DynamicObject cur = OrgHelper.getBaseCurrency(this.getPk("org"));
        this.setValue("basecurrency", cur);
        DynamicObject accountBank = this.getDynamicObject("accountbank");
        if (accountBank != null) {
            this.setValue("payeebank", accountBank.getDynamicObject("bank"));
            Object openorg = this.getValue("openorg");
            if (CasHelper.isEmpty(openorg)) {
                this.setValue("openorg", accountBank.getDynamicObject("openorg"));
            }

            DynamicObjectCollection entry = this.getModel().getEntryEntity("entry");

            for (DynamicObject rowInfo : entry) {
                Object rowOpenOrg = rowInfo.get("e_settleorg");
                if (CasHelper.isEmpty(rowOpenOrg)) {
                    // seq starts at 1, so seq - 1 is the row index.
                    this.setValueIfAbsent("e_settleorg", accountBank.getDynamicObject("openorg"), rowInfo.getInt("seq") - 1);
                }
            }
        }

        this.calculateAmtImport();
        DynamicObject receivingtype = this.getDynamicObject("receivingtype");
        // 收款类型存在时填充资金流向项目
        if (receivingtype != null) {
            receivingtype = BusinessDataServiceHelper.loadSingleFromCache(receivingtype.getPkValue(), "cas_receivingbilltype", "id,fundflowitem");
            this.fillFundflowItem(true);
        }

    }

    /**
     * No operate parameter or COPY resets rows without negation; OFFSET also negates the amounts;
     * any other operate value skips create4Copy. Refund flags, draft info and log ids are reset in
     * every case.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        BillShowParameter parameter = (BillShowParameter) this.getView().getFormShowParameter();
        Object operate = parameter.getCustomParam("operate");
        if (operate != null && !operate.equals(OperateTypeEnum.COPY.name())) {
            if (operate.equals(OperateTypeEnum.OFFSET.name())) {
                this.create4Copy(true);
            }
        } else {
            this.create4Copy(false);
        }

        this.getModel().setValue("isrefund", false);
        this.getModel().setValue("isfullrefund", false);
        //复制单据，还原cas_draftinfo为初始值
        this.getModel().setValue("cas_draftinfo", null);
        //复制单据，还原日志ID为初始值
        this.getModel().setValue("logids", "");
    }

    /**
     * Rows are reset before any negation. Unlock and unsettled amounts are set to the receivable
     * amount first. For an offset copy, the receivable, unlock and unsettled amounts are then
     * negated. Example: receivable 100 gives unlock 100 and unsettled 100; after an offset this
     * becomes receivable -100, unlock -100, unsettled -100.
     */
    private void create4Copy(boolean isOffset) {
        IBillModel model = (IBillModel) this.getModel();
        int count = model.getEntryRowCount("entry");

        for (int i = 0; i < count; ++i) {
            BigDecimal e_receivableamt = (BigDecimal) model.getValue("e_receivableamt", i);
            model.setValue("e_unlockamt", e_receivableamt, i);
            model.setValue("e_unsettledamt", e_receivableamt, i);
        }

        if (isOffset) {
            this.setNegateAmt(model);
        }

        // The org of a copied bill can no longer be changed.
        this.getView().setEnable(Boolean.valueOf(false), new String[]{"org"});
        this.setPayerInfo4Lb();
        this.setPayeeInfo4Lb();
        String payeeTypeID = (String) model.getValue("payertype");
        // An employee payer without bank details is refilled from the employee's payee record, as
        // in afterLoadData.
        if (AsstActTypeEnum.EMPLOYEE.getValue().equals(payeeTypeID) && CasHelper.isEmpty(this.getModel().getValue("f7_payerbank")) && CasHelper.isEmpty(this.getModel().getValue("payeracctbanknum"))) {
            this.userF7Changed(null, model.getValue("userf7"));
        }

        DynamicObject payeeAcctBank = (DynamicObject) this.getModel().getValue("accountbank");
        // A single-currency bank account locks the currency field.
        if (payeeAcctBank != null && !(Boolean) payeeAcctBank.get("ismulcurrency")) {
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"currency"});
        }

    }

    /**
     * Every amount listed here must be non-null, otherwise negate throws. The header totals are
     * negated along with the rows. The values are set between beginInit and endInit, so the
     * amount recalculation does not run on half-negated rows.
     */
    private void setNegateAmt(IBillModel model) {
        int count = model.getEntryRowCount("entry");

        model.beginInit();
        for (int i = 0; i < count; ++i) {
            model.setValue("e_actamt", ((BigDecimal) model.getValue("e_actamt", i)).negate(), i);
            model.setValue("e_localamt", ((BigDecimal) model.getValue("e_localamt", i)).negate(), i);
            model.setValue("e_receivableamt", ((BigDecimal) model.getValue("e_receivableamt", i)).negate(), i);
            model.setValue("e_receivablelocamt", ((BigDecimal) model.getValue("e_receivablelocamt", i)).negate(), i);
            model.setValue("e_discountamt", ((BigDecimal) model.getValue("e_discountamt", i)).negate(), i);
            model.setValue("e_discountlocamt", ((BigDecimal) model.getValue("e_discountlocamt", i)).negate(), i);
            model.setValue("e_unlockamt", ((BigDecimal) model.getValue("e_unlockamt", i)).negate(), i);
            model.setValue("e_unsettledamt", ((BigDecimal) model.getValue("e_unsettledamt", i)).negate(), i);
        }

        model.setValue("actrecamt", ((BigDecimal) model.getValue("actrecamt")).negate());
        model.setValue("localamt", ((BigDecimal) model.getValue("localamt")).negate());
        model.endInit();
    }

    /*
     * 绑定数据后控制工具栏按钮及界面字段状态
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        afterBindData();
    }

    /**
     * controlRecAmt sets enablement row by row, so it runs again on every grid bind and also
     * covers rows bound later.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        EntryGridBindDataListener.super.entryGridBindData(e);
        controlRecAmt();
    }
    /*
     * 根据参数控制分录实收金额、应收金额的必录与可编辑状态
     */
    public void controlRecAmt(){
        // Decides which row amount the user types. When the org's cs117 equals the ACTAMT value,
        // e_actamt is editable and required and e_receivableamt locked; any other value, or no
        // org, makes e_receivableamt editable and required and locks e_actamt. Save and submit are
        // also enabled only when the org's initialization check passes.
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        int entryCount = model.getEntryRowCount("entry");
        Object org = model.getValue("org");
        String field = "e_actamt";
        if (org != null) {
            boolean isFinish = SystemStatusCtrolHelper.isInitEnable(((DynamicObject) org).getLong("id"));
            this.getView().setEnable(Boolean.valueOf(isFinish), new String[]{"bar_save", "bar_submit"});
            if (!isFinish) {
                this.getView().showErrorNotification(SystemStatusCtrolHelper.getNotInitMsg(CasHelper.getLocalValue((DynamicObject) org, "name")));
            }
            int cs = SystemParameterHelper.getParameterInteger(((DynamicObject) org).getLong("id"), "cs117");
            if (RecAmtTypeEnum.ACTAMT.getValue().equals(String.valueOf(cs))) {
                field = "e_receivableamt";
            }
        }

        String enableField = "e_actamt".equals(field) ? "e_receivableamt" : "e_actamt";
        ((FieldEdit)view.getControl(enableField)).setMustInput(true);

        for (int i = 0; i < entryCount; ++i) {
            view.setEnable(Boolean.valueOf(true), i, new String[]{enableField});
            view.setEnable(Boolean.valueOf(false), i, new String[]{field});
        }

    }
    /**
     * Runs after every bind: toolbar, row type reconciliation, source-based hiding, payer types,
     * extra defaults for converted bills, settlement orgs in fill-empty mode, cards, captions and
     * editability. A converted bill whose org has no base currency disables save and submit and
     * returns before the rest. The dirty flag is reset at the end, so these writes do not count as
     * edits.
     */
    public void afterBindData() {
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        IBillModel model = (IBillModel) this.getModel();
        DynamicObject editData = model.getDataEntity();
        this.fillToolBar();
        String sourcebilltype = editData.getString("sourcebilltype");
        this.fillterEntryReceType();
        if (!CasHelper.isEmpty(sourcebilltype)) {
            this.getView().setVisible(false, new String[]{"copyentryrow"});
        }
        if ("cas_paybill".equals(sourcebilltype)) {
            this.getView().setVisible(false, new String[]{"changepayee"});
            this.getView().setVisible(false, new String[]{"changepayer"});
        }

        this.fillPayerType();
        if (this.isBotpNew()) {
            DynamicObject cur = OrgHelper.getBaseCurrency(this.getPk("org"));
            if (cur == null) {
                this.getView().setEnable(Boolean.valueOf(false), new String[]{"bar_save", "bar_submit"});
                this.getView().showErrorNotification(SystemStatusCtrolHelper.notFinishInitSetMsg(CasHelper.getLocalValue(this.getDynamicObject("org"), "name")));
                return;
            }

            DynamicObject accountBank = this.getDynamicObject("accountbank");
            if (accountBank != null) {
                this.setValueIfAbsent("payeebank", accountBank.getDynamicObject("bank"));
                this.setValueIfAbsent("openorg", accountBank.getDynamicObject("openorg"));
            }

            this.fillFundflowItem(false);
        }

        this.setSettleOrg(true);
        this.setPayerInfo4Lb();
        this.setPayeeInfo4Lb();
        this.setCurrencyEditable();
        this.setEntryAmountCaption();
        this.setExchangerateEditable();
        this.setEcorebilltype();
        this.showChargeReason();
        if ("cas_recbill".equals(sourcebilltype)) {
            this.getView().setVisible(false, new String[]{"changepayer"});
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"e_actamt"});
        }

        // An empty book date is set from the org; otherwise only the minimum selectable date is
        // applied.
        Date bookDate = (Date) this.getModel().getValue("bookdate");
        if(bookDate == null){
            BookDateHelper.setBookDate(this.getPk("org"),this.getModel(),this.getView());
        }else{
            BookDateHelper.setMiniDate(this.getPk("org"),this.getView(),false);
        }
        this.getModel().setDataChanged(false);

    }

    /*
     * 收款类型实体收款类型属性填充
     */
    private void fillterEntryReceType() {
        // Reconciles the header type with the row types. More than one distinct row type switches
        // multiple types on and fills an empty header with the type loaded by its fixed id.
        // Exactly one distinct type switches multiple types off unless some row has no type, and
        // fills an empty header from it. With no row types, a header type is copied to every row
        // and multiple types are switched off.
        boolean ishavenull = false;
        DynamicObject defaultPayMentBillType = BusinessDataServiceHelper.loadSingle(1833464176371407872L, "cas_receivingbilltype");
        DynamicObject receivingtype = (DynamicObject) this.getModel().getValue("receivingtype");
        Set<DynamicObject> entryReceTypes = new HashSet<>(4);
        DynamicObjectCollection entrys = (DynamicObjectCollection) this.getModel().getValue("entry");
        //收集分录已选收款类型
        for (DynamicObject entry : entrys) {
            DynamicObject e_paymenttype = entry.getDynamicObject("e_receivingtype");
            if (e_paymenttype != null) {
                entryReceTypes.add(e_paymenttype);
            } else {
                ishavenull = true;
            }
        }

        if (entryReceTypes != null && entryReceTypes.size() > 0) {
            if (entryReceTypes.size() > 1) {
                this.getModel().setValue("multireceivingtype", true);
                if (receivingtype == null) {
                    this.getModel().setValue("receivingtype", defaultPayMentBillType);
                }
            } else {
                if (!ishavenull) {
                    this.getModel().setValue("multireceivingtype", false);
                }

                if (receivingtype == null) {
                    Iterator<DynamicObject> iterator = entryReceTypes.iterator();
                    if (iterator.hasNext()) {
                        this.getModel().setValue("receivingtype", iterator.next());
                    }
                }
            }
        } else if (receivingtype != null) {
            for (int i = 0; i < entrys.size(); ++i) {
                this.getModel().setValue("e_receivingtype", receivingtype, i);
            }

            this.getModel().setValue("multireceivingtype", false);
        }

    }

    /**
     * Shows the charge-back reason once per page; the chargereason page cache flag stops repeats
     * on later binds.
     */
    private void showChargeReason() {
        Object chargereason = this.getModel().getValue("reason");
        if (chargereason != null && !"".equals(chargereason) && this.getPageCache().get("chargereason") == null) {
            String msg = String.format(ResManager.loadKDString("收款单“%1$s”已退单。退单原因：%2$s", "ReceivingBillEdit_17", "fi-cas-formplugin", new Object[0]), this.getModel().getValue("billno"), String.valueOf(chargereason));
            this.getView().showMessage(msg);
            this.getPageCache().put("chargereason", "yes");
        }

    }

	/**
	 * Builds the row core bill type choices. With multiple types on, the settle and unsettle lists
	 * are concatenated, skipping mscon_performplanin in the second; otherwise one list is chosen
	 * by the header type's part-receivable flag. CoreBillSettingHelper then adjusts the list from
	 * configured settings before it is set on the combo.
	 */
	private void setEcorebilltype() {
        List<ComboItem> coreComboItem = new ArrayList<>();
        boolean isPartReceivable = false;
        boolean multireceivingtype = (Boolean)this.getModel().getValue("multireceivingtype");
        if (multireceivingtype) {
            ComboProp property = (ComboProp)EntityMetadataCache.getDataEntityType("cas_recbill").getProperty("settlecorebilltype");
            ComboProp propertyUn = (ComboProp)EntityMetadataCache.getDataEntityType("cas_recbill").getProperty("unsettlecorebilltype");
            this.getCoreComboItem(coreComboItem, property, false);
            this.getCoreComboItem(coreComboItem, propertyUn, true);
        } else {
            DynamicObject recType = this.getDynamicObject("receivingtype");
            isPartReceivable = recType != null && recType.getBoolean("ispartreceivable");
            String selectType = isPartReceivable ? "settlecorebilltype" : "unsettlecorebilltype";
            ComboProp property = (ComboProp)EntityMetadataCache.getDataEntityType("cas_recbill").getProperty(selectType);
            this.getCoreComboItem(coreComboItem, property, false);
        }

        CoreBillSettingHelper.setCoreBillTypeComboItem("cas_recbill", multireceivingtype, isPartReceivable, coreComboItem);
        ComboEdit coreCbo = (ComboEdit)this.getView().getControl("e_corebilltype");
        coreCbo.setComboItems(coreComboItem);
	}

	private void getCoreComboItem(List<ComboItem> coreComboItem, ComboProp property, boolean isRepeat) {
		if (EmptyUtil.isNoEmpty(property)) {
            List<ValueMapItem> comboItems = property.getComboItems();
            if (EmptyUtil.isNoEmpty(comboItems)) {
                for (ValueMapItem valueMapItem : comboItems) {
                    // 重复添加时跳过履约计划项
                    if (!isRepeat || !"mscon_performplanin".equals(valueMapItem.getValue())) {
                        ComboItem comboItem = new ComboItem(valueMapItem.getName(), valueMapItem.getValue());
                        coreComboItem.add(comboItem);
                    }
                }
            }
        }

	}

	/**
	 * Any failure to read the org's rate table, a missing table included, stores 0 as the rate
	 * table.
	 */
	private void setDefaultExratetable(Long orgId) {
		/**
		 * 获取汇率表默认值
		 */
		Long exchangeRateTableId = 0L;
		try {
			exchangeRateTableId = SystemStatusCtrolHelper.getExrateTable(orgId).getLong("id");
		} catch (Exception e) {
			// 取不到汇率表时使用0
			exchangeRateTableId = 0L;
		}

		this.getModel().setValue("exratetable", exchangeRateTableId);
	}

	/**
	 * Shows e_settleorg for multiple types, a part-receivable type, or a single type whose biztype
	 * is agent receiving; hides it otherwise or when no type is set. Bills sourced from
	 * ar_finarbill keep their row settlement orgs. Otherwise the opening org is copied to rows:
	 * during binding only into empty rows, otherwise into every row, overwriting edits.
	 */
	private void setSettleOrg(boolean isBindData) {
		IDataModel model = this.getModel();
		DynamicObject receivingtype = (DynamicObject)this.getValue("receivingtype");
		Object openOrg = model.getValue("openorg");
        if (receivingtype != null) {
            boolean multireceivingtype = (Boolean)this.getModel().getValue("multireceivingtype");
            if (!multireceivingtype && !receivingtype.getBoolean("ispartreceivable")) {
                if (!multireceivingtype) {
                    this.getView().setVisible(false, new String[]{"e_settleorg"});
                }
            } else {
                this.getView().setVisible(true, new String[]{"e_settleorg"});
            }

            if (!multireceivingtype && RecBizTypeEnum.AGENT_RECEIVING.getValue().equals(receivingtype.getString("biztype"))) {
                this.getView().setVisible(true, new String[]{"e_settleorg"});
            }
        } else {
            this.getView().setVisible(false, new String[]{"e_settleorg"});
        }

        Object sourceBillType = model.getValue("sourcebilltype");
        if ("ar_finarbill".equals(sourceBillType)) {
            return;
        }

        if (openOrg != null) {
            DynamicObject accountOrg = (DynamicObject)openOrg;

            for(int i = 0; i < model.getEntryRowCount("entry"); ++i) {
                if (isBindData && CasHelper.isEmpty(model.getValue("e_settleorg", i))) {
                    this.setValue("e_settleorg", accountOrg.getPkValue(), i);
                }

                if (!isBindData) {
                    this.setValue("e_settleorg", accountOrg.getPkValue(), i);
                }
            }
        }

	}

	/**
	 * Disables the rate only when currency and base currency are the same; when they differ the
	 * field's current enablement is left as it is.
	 */
	protected void setExchangerateEditable() {
		DynamicObject srcCurrency = this.getDynamicObject("currency");
		DynamicObject destCurrency = this.getDynamicObject("basecurrency");
		if (srcCurrency != null && destCurrency != null) {
			if (srcCurrency.getLong("id") == destCurrency.getLong("id")) {
				this.getView().setEnable(Boolean.valueOf(false), new String[] { "exchangerate" });
			}
		}
	}

	/**
	 * Converted bills always lock currency. Otherwise a cash type locks it when the cash account
	 * is bound to a currency, a bank account unlocks it only when it is multi-currency, and no
	 * account leaves it editable.
	 */
	private void setCurrencyEditable() {
		boolean isCurrencyEditable = true;
		if (this.isBotpCreate()) {
			isCurrencyEditable = false;
		} else {
			DynamicObject settleType = this.getDynamicObject("settletype");
			boolean isCash = BaseDataHelper.isSettleTypeCash(settleType);
			if (isCash) {
				DynamicObject accountCash = this.getDynamicObject("accountcash");
				if (accountCash != null) {
					isCurrencyEditable = !accountCash.getBoolean("isbycurrency");
				}
			} else {
				DynamicObject accountBank = this.getDynamicObject("accountbank");
				if (accountBank != null) {
					isCurrencyEditable = accountBank.getBoolean("ismulcurrency");
				}
			}
		}
		this.getView().setEnable(Boolean.valueOf(isCurrencyEditable), new String[] { "currency" });
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		// Confirm answers are dispatched by callback id; the delete confirms run their operation
		// only on Yes.
		String id = messageBoxClosedEvent.getCallBackId();
		MessageBoxResult res = messageBoxClosedEvent.getResult();
		// Cancel-receipt confirm: the bill is reloaded by billno and cancelrec runs unless the
		// settlement check returns true.
		if (StringUtils.equals(id, "CONFIRM_CANCELREC_CALLBACK") && MessageBoxResult.Yes.equals(res)) {
			String billno = (String) this.getModel().getValue("billno");
			DynamicObject recObj = BusinessDataServiceHelper.loadSingle("cas_recbill", "id,billno",
					new QFilter[] { new QFilter("billno", "=", billno) });
			if (!ArApCasPluginHelper.cancelCheckSettleForRec(this, this.getView(), recObj))
				this.getView().invokeOperation("cancelrec");

		} else if (StringUtils.equals(id, "CONFIRM_CANCELPAY_SETTLE_CALLBACK") && MessageBoxResult.Yes.equals(res)) {
			this.getView().invokeOperation("cancelrec");

		} else if (id.equals("CONFIRM_DEL_CALLBACK")) {
			// Deleting a bill generated from cas_paybill passes delrecpay "1" with the operation;
			// No does nothing.
			OperateOption option = OperateOption.create();
			if (MessageBoxResult.Yes.equals(res)) {
				option.setVariableValue("delrecpay", "1");
				this.getView().invokeOperation("delete", option);
			}

		} else if (id.equals("CONFIRM_DELETE_CALLBACK")) {
			if (MessageBoxResult.Yes.equals(res))
				this.getView().invokeOperation("delete");

		} else if ("clearReceivingTypeConfirm".equals(id) && MessageBoxResult.Yes.equals(res)) {
			this.getModel().setValue("receivingtype", null);
			for (int i = 0; i < this.getModel().getEntryRowCount("entry"); i++) {
				this.setValue("e_receivingtype", null, i);
			}
		} else if ("clearReceivingTypeConfirm".equals(id) && MessageBoxResult.Cancel.equals(res)) {
			// Cancel sets multiple types back on, which runs dealMultiReceType(true) through
			// propertyChanged and reloads the default header type.
			this.getModel().setValue("multireceivingtype", true);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Checks run per operation key; the early returns in some branches also skip the
		// settlement record check at the end.
		AbstractOperate op = (AbstractOperate) args.getSource();
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		if ("copyentryrow".equals(operateKey)) {
			EntryGrid entry = (EntryGrid) this.getControl("entry");
			if (entry.getSelectRows().length == 0) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("请先选中要操作的行。", "ReceivingBillEdit_9", "fi-cas-formplugin", new Object[0]));
				return;
			}
		}

		if ("trackdown".equals(operateKey)) {
            DynamicObject settleType = (DynamicObject) this.getModel().getValue("settletype");
            if (settleType != null) {
                String settlementtype = settleType.getString("settlementtype");
                if (EmptyUtil.isNoEmpty(settlementtype) && this.settleTypes.contains(settlementtype)) {
                    op.getOption().setVariableValue("botp_track_edit_status", "true");
                }
            }
        }

		if ("deleteentry".equals(operateKey)) {
			EntryGrid entry = (EntryGrid) this.getControl("entry");
			if (entry.getSelectRows().length == 0) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("请先选中要操作的行。", "ReceivingBillEdit_9", "fi-cas-formplugin", new Object[0]));
				return;
			}
		}

		// Booking a receipt on a closed bank account is refused with an exception.
		if ("recbook".equals(operateKey)) {
			DynamicObject accountBank = this.getDynamicObject("accountbank");
			if (null != accountBank && AccountBankHelper.isClosed(accountBank.getLong("id"))) {
				throw new KDBizException(
						String.format(
								ResManager.loadKDString("账户%s已销户，无法进行业务处理。", "PaymentErrorCode_47",
										"fi-cas-business", new Object[0]),
								accountBank.getString("number")));
			}
		}
        // receivingrec requires the stored bill, read from the database rather than the form, to
        // be audited; a bill without an id skips that check. Bills from cas_claimcenterbill then
        // return without draft handling.
        if ("receivingrec".equals(operateKey)) {
            Object recPkValue = this.getModel().getDataEntity().getPkValue();
            if (!CasHelper.isEmpty(recPkValue)) {
                DynamicObject recdb = BusinessDataServiceHelper.loadSingle(recPkValue, "cas_recbill", "id,billstatus");
                String billstatus = recdb.getString("billstatus");
                if (!billstatus.equals(BillStatusEnum.AUDIT.getValue())) {
                    throw new KDBizException((new ReceivErrorCode()).STATUS_CANNOT_REC(), new Object[0]);
                }
            }
            String sourceBillType = (String)this.getValue("sourcebilltype");
            if ("cas_claimcenterbill".equals(sourceBillType)) {
                return;
            }

            // With no draftids passed: if no drafts are linked, cs123 is on and the bill needs a
            // draft, the selection dialog opens and the operation is cancelled, and closedCallBack
            // later re-invokes receivingrec with draftids. If drafts are linked, their ids go out
            // as draftids JSON.
            String draftIds = op.getOption().getVariableValue("draftids", "");
            // draftIds为空，才去查询。
            if (StringUtils.isEmpty(draftIds)) {
                // 获取收款单关联的草稿票据信息集合
                List<DynamicObject> fillDraft = RecDraftHelper.fillDraft(new Object[]{recPkValue}, false);
                // 如果fillDraft不大于0，则说明单据并未关联草稿票据。
                if (fillDraft == null || fillDraft.size() <= 0) {
                    DynamicObject orgData = (DynamicObject)this.getValue("org");
                    Long pkValue = (Long)orgData.getPkValue();
                    // 是否启用选择草稿票据功能。
                    boolean selectDraftFlag = SystemParameterHelper.getParameterBoolean(pkValue, "cs123");
                    DynamicObject data = this.getModel().getDataEntity(true);
                    // 启用选择功能且单据需要选择草稿票据时，打开选择界面。
                    if (selectDraftFlag && PaymentBillPluginHelper.needSelectedDraft(data)) {
                        FormShowParameter showParameter = new FormShowParameter();
                        showParameter.setAppId("cas");
                        showParameter.setFormId("cas_receiver_selectdraft");
                        showParameter.setCustomParam("recBillId", data.getPkValue());
                        showParameter.getOpenStyle().setShowType(ShowType.Modal);
                        showParameter.setCloseCallBack(new CloseCallBack(this, "CALLBACK_SELECTDRAFT"));
                        this.getView().showForm(showParameter);
                        args.setCancel(true);
                    }
                } else {
                    // 将草稿列表json.
                    DynamicObjectCollection draftDataColl = fillDraft.get(0).getDynamicObjectCollection("draftbill");

                    List<Object> draftNoList = (List)draftDataColl.stream().map((o) -> {
                        return o.getDynamicObject("fbasedataid").getPkValue();
                    }).collect(Collectors.toList());
                    // draftids 将选中的关联单据返回，以供后续查询使用。
                    op.getOption().setVariableValue("draftids", JSON.toJSONString(draftNoList));
                    return;
                }
            }
        }

		if ("submit".equals(operateKey)) {
			op.getOption().setVariableValue("showwarnmsg", "true");
		}

		// Unaudit, chargeback, delete and receivingrec are cancelled while settlement records
		// exist for the bill.
		boolean settleRecordCheck = ArApSettleRecordCheck.getViewSettle(this.getModel().getDataEntity()).size() > 0;
		if (Arrays.asList(new String[] { "unaudit", "chargeback", "delete", "receivingrec" })
				.contains(operateKey) && settleRecordCheck) {
			this.getView().showErrorNotification(String.format(
					ResManager.loadKDString("%s已存在结算记录。请先反结算后再继续操作。", "PaymentBillList_36", "fi-cas-formplugin", new Object[0]),
					new Object[] { "" }));
			args.setCancel(true);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs arg) {
		// Follows up successful operations: submit warnings, the receivingrec message,
		// recomputation after a row copy, draft view, the new row's type, and for any success the
		// payee and payer buttons, amount locks and toolbar.
		super.afterDoOperation(arg);
		String operateKey = arg.getOperateKey();
		OperationResult operationResult = arg.getOperationResult();
		if ("beforesubmit".equals(operateKey) && operationResult != null && operationResult.isSuccess()) {
			DynamicObject dataEntity = this.getModel().getDataEntity();
			RecWarningHelper.submitValidate(dataEntity, this);
		}
		// After a successful receivingrec the form refreshes, and the message depends on whether
		// the payer maps to an internal company. Supplier or customer payers with an
		// internal_company, and Company payers whose id is the company, get a period check; every
		// other payer gets the plain success message.
		if ("receivingrec".equals(operateKey) && operationResult != null && operationResult.isSuccess()) {
			this.getView().invokeOperation("refresh", OperateOption.create());

			// 付款方及其类型
			long payer = (Long) getModel().getValue("payer");
			String payerType = (String) getModel().getValue("payertype");
			Object companyId = null;
			boolean showSuccess = Boolean.FALSE;
			if (AsstActTypeEnum.SUPPLIER.getValue().equals(payerType)) { // 供应商
				QFilter filter = new QFilter("id", "in", payer);
				DynamicObject supplierDO = BusinessDataServiceHelper.loadSingle(AsstActTypeEnum.SUPPLIER.getValue(),
						"id,internal_company", filter.toArray());
				if (EmptyUtil.isEmpty(supplierDO)) { // 供应商为空
					showSuccess = Boolean.TRUE;
				} else { // 供应商不为空
					DynamicObject internal_company = supplierDO.getDynamicObject("internal_company");
					if (CasHelper.isEmpty(internal_company)) {// 内部公司为空
						showSuccess = Boolean.TRUE;
					} else {
						companyId = internal_company.getPkValue();
					}
				}
			} else if (AsstActTypeEnum.CUSTOMER.getValue().equals(payerType)) { // 客户
				QFilter filter = new QFilter("id", "in", payer);
				DynamicObject customerDO = BusinessDataServiceHelper.loadSingle(AsstActTypeEnum.CUSTOMER.getValue(),
						"id,internal_company", filter.toArray());
				if (EmptyUtil.isEmpty(customerDO)) {// 客户为空
					showSuccess = Boolean.TRUE;
				} else { // 客户不为空
					DynamicObject internal_company = customerDO.getDynamicObject("internal_company");
					if (CasHelper.isEmpty(internal_company)) {// 内部公司为空
						showSuccess = Boolean.TRUE;
					} else {
						companyId = internal_company.getPkValue();
					}
				}
			} else if (AsstActTypeEnum.COMPANY.getValue().equals(payerType)) {
				companyId = payer;
			} else { // 其他付款方类型直接提示成功
				showSuccess = Boolean.TRUE;
			}

			if (showSuccess) {
				this.getView()
						.showSuccessNotification(ResManager.loadKDString("确认收款成功。", "ReceivingBillEdit_38", "fi-cas-formplugin", new Object[0]));
				return;
			} else {
				// Example: a bizdate before the company's current period begins, with cs048 true
				// and cs103 false, shows the tip that receipt succeeded but generating the payment
				// bill failed; cs103 true, cs048 false or a date inside the period shows plain
				// success.
				if (EmptyUtil.isNoEmpty(companyId)) {
					Date bizDate = (Date) getModel().getValue("bizdate");
					DynamicObject currentPeriod = SystemStatusCtrolHelper.getCurrentPeriod((Long) companyId);
					if (EmptyUtil.isNoEmpty(bizDate) && EmptyUtil.isNoEmpty(currentPeriod)
							&& bizDate.before(currentPeriod.getDate("begindate"))) {
						Object CS048 = SystemParameterHelper.getCASParamByOrgIds((Long) companyId, "cs048");
						if (EmptyUtil.isNoEmpty(CS048)) {
							boolean isCheck = (Boolean) CS048;
							if (isCheck) {
								Object allowObj = SystemParameterHelper.getCASParamByOrgIds((Long) companyId, "cs103");// 是否允许业务日期为已结账期间的业务日期
								if (EmptyUtil.isNoEmpty(allowObj)) {
									boolean allow = (Boolean) allowObj;
									if (!allow) {
										this.getView().showTipNotification(ResManager.loadKDString(
												"确认收款成功。因付款方设置不允许新增已结账期间的付款业务，因此收付协同生成付款单失败。",
												"ReceivingBillEdit_37", "fi-cas-formplugin", new Object[0]));
									} else {
										this.getView().showSuccessNotification(
												ResManager.loadKDString("确认收款成功。", "ReceivingBillEdit_38", "fi-cas-formplugin", new Object[0]));
									}
								}
							} else {// 不检查已结账期间
								this.getView().showSuccessNotification(
										ResManager.loadKDString("确认收款成功。", "ReceivingBillEdit_38", "fi-cas-formplugin", new Object[0]));
							}
						} else {
							this.getView().showSuccessNotification(
									ResManager.loadKDString("确认收款成功。", "ReceivingBillEdit_38", "fi-cas-formplugin", new Object[0]));
						}
					} else {
						this.getView().showSuccessNotification(
								ResManager.loadKDString("确认收款成功。", "ReceivingBillEdit_38", "fi-cas-formplugin", new Object[0]));
					}
				}
			}
		}

        if ("copyentryrow".equals(operateKey)) {
            this.calculateAmt();
        }

        if ("viewdraftbill".equals(operateKey) && operationResult != null && operationResult.isSuccess()) {
            this.viewDrafBill();
        }

        // With a single receiving type the new last row takes the header type.
        if ("newentry".equals(operateKey)) {
            boolean multireceivingtype = this.getModel().getDataEntity().getBoolean("multireceivingtype");
            DynamicObject receivingtype = this.getModel().getDataEntity().getDynamicObject("receivingtype");
            if (!multireceivingtype) {
                int index = this.getModel().getEntryRowCount("entry") - 1;
                this.getModel().setValue("e_receivingtype", receivingtype, index);
            }
        }

		// After any successful operation, the change payee and payer buttons are hidden once the
		// bill leaves the saved status; a saved bill shows them by source type, and the credit
		// settlement fields are locked again when a number is present.
		if (operationResult != null && operationResult.isSuccess()) {
			String billStatus = (String) this.getModel().getValue("billstatus");
			if (!BillStatusEnum.SAVE.getValue().equals(billStatus)) {
				this.getView().setVisible(false, new String[] { "changepayee", "changepayer" });// 不显示
			} else {
				Object sourceBillType = this.getModel().getValue("sourcebilltype");
				if ("cas_recbill".equals(sourceBillType)) {
					this.getView().setVisible(false, new String[] { "changepayer" });// 不显示
					this.getView().setVisible(true, new String[] { "changepayee" });// 可见按钮
				} else if ("cas_paybill".equals(sourceBillType)) {
					this.getView().setVisible(false, new String[] { "changepayee", "changepayer" });// 不显示
				} else {
					this.getView().setVisible(true, new String[] { "changepayee", "changepayer" });// 可见按钮
				}
				this.setAbleLcArrivalSettletnumber();
			}

            // Amount locks are reapplied after submit, unsubmit and unaudit.
            if ("submit".equals(operateKey) || "unsubmit".equals(operateKey) || "unaudit".equals(operateKey)) {
                this.controlRecAmt();
            }

			// Save and submit refresh the type cells and the row settlement org cells.
			if ("save".equals(operateKey) || "submit".equals(operateKey)) {
				this.getView().updateView("multireceivingtype");
				this.getView().updateView("receivingtype");
                for(int i = 0; i < this.getModel().getEntryRowCount("entry"); ++i) {
                    this.getView().updateView("e_receivingtype", i);
                    this.getView().updateView("e_settleorg", i);
                }
            }

            this.fillToolBar();
		}
	}


    @Override
    public void itemClick(ItemClickEvent evt) {
        // bar_cancelrec goes through cancelRec; viewarsettle shows this bill's AR settlement
        // records.
        super.itemClick(evt);
        String fieldKey = evt.getItemKey().toLowerCase();
        switch (fieldKey) {
            case "bar_cancelrec":
                cancelRec();
                break;
            case "viewarsettle":
                ArApCasPluginHelper.viewArSettleRec((Long) getModel().getDataEntity().getPkValue(), this.getView());
                break;
            default:
                break;
        }
    }

    /**
     * Opens the linked drafts in a new-tab lookup list filtered by their ids; with none linked, a
     * tip is shown instead.
     */
    private void viewDrafBill() {
        DynamicObjectCollection draftbills = (DynamicObjectCollection) this.getModel().getValue("draftbill");
        if (draftbills == null || draftbills.size() <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无关联的票据记录。", "PaymentBillDraftEditPlugin_9", "fi-cas-formplugin"));
            return;
        }
        Set<Long> idSet = new HashSet<>();
        for (DynamicObject draft : draftbills) {
            idSet.add(draft.getDynamicObject("fbasedataid").getLong("id"));
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("cdm_payandrecdraft_f7");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setLookUp(true);
        QFilter qFilter = new QFilter("id", "in", idSet);
        showParameter.getListFilterParameter().getQFilters().add(qFilter);
        this.getView().showForm(showParameter);

    }

    /**
     * @description 取消收款
     */
    public void cancelRec() {
        String billno = (String) this.getModel().getValue("billno");
        // The stored status is read by billno. Any status other than "D" invokes cancelrec at
        // once. For "D", an org cs114 of 3 on a bill with a voucher asks for confirmation first,
        // handled in confirmCallBack; otherwise the settlement check runs and cancelrec follows
        // unless it returns true. No org stops without action.
        DynamicObject recObj = BusinessDataServiceHelper.loadSingle("cas_recbill", "id,billno,isvoucher,billstatus,receivingtype", new QFilter[]{new QFilter("billno", "=", billno)});
        String billstatus = recObj.getString("billstatus");
        if (!billstatus.equals("D")) {
            this.getView().invokeOperation("cancelrec");
            return;
        }
        Object org = this.getModel().getValue("org");
        if (org == null) {
            return;
        }
        int CS114 = SystemParameterHelper.getParameterInteger(((DynamicObject) org).getLong("id"), "cs114");
        Boolean isv = recObj.getBoolean("isvoucher");
        if (3 == CS114 && isv) {
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("CONFIRM_CANCELREC_CALLBACK", this);
            this.getView().showConfirm(
                    String.format(ResManager.loadKDString("“%s”单据已经生成凭证，是否继续取消收款？", "ReceivingBillEdit_10", "fi-cas-formplugin",
                            new Object[]{}), billno),
                    MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener);
        } else {
            if (!ArApCasPluginHelper.cancelCheckSettleForRec(this, this.getView(), recObj)) {
                this.getView().invokeOperation("cancelrec");
            }
        }
        this.getView().updateView("entry");
        this.getView().updateView("flex_amountinfo");
    }

    /**
     * 界面的显示和隐藏
     */
    private void fillToolBar() {

        boolean isSuppleContract = (boolean) this.getModel().getValue("issupplecontract");  //是否源自主合同补充协议单(是为true)
        boolean isOrgsDivide = (boolean) this.getModel().getValue("isorgsdivide");  //是否源自组织间清分(是为true)
        String sourcebiltype = (String) this.getModel().getValue("sourcebilltype");  //源单类型

        // contractnumber is hidden unless the bill comes from a supplementary contract, an org
        // divide or pmct_incomeapply.
        if (!isSuppleContract && !isOrgsDivide && !"pmct_incomeapply".equals(sourcebiltype)) {
            this.getView().setVisible(false, "contractnumber");   //是否源自主合同补充协议单为false,隐藏补充协议合同号
        }
        // For ordinary bills all standard buttons are hidden and then re-shown by status: saved
        // shows save, submit, delete and row buttons; submitted shows unsubmit and audit; audited
        // shows unaudit, receipt and voucher buttons; "D" shows cancel receipt and voucher
        // buttons. Bills with either flag set keep their buttons as they are.
        if (!isSuppleContract && !isOrgsDivide) {
            this.getView().setVisible(false, "bar_new", "bar_save", "bar_submit", "bar_unsubmit",
                    "bar_submitandnew", "bar_del", "bar_audit", "bar_unaudit", "bar_rec",
                    "bar_cancelrec", "genvoucher", "deletevoucher",
                    "addrow", "copyentryrow", "deleterow", "moveentrydown", "moveentryup"
            );

            String billstatus = this.getModel().getDataEntity().getString("billstatus");  //单据状态
            if (billstatus.equals(BillStatusEnum.SAVE.getValue())) {        //保存

                this.getView().setVisible(true, "changepayee", "changepayer");

                if ("cas_recbill".equals(sourcebiltype)) {
                    this.getView().setVisible(false, "changepayer");
                } else if ("cas_paybill".equals(sourcebiltype)) {
                    this.getView().setVisible(false, "changepayee", "changepayer");
                }
                this.getView().setVisible(true,
                        "bar_save", "bar_submit", "bar_del",
                        "addrow", "copyentryrow", "deleterow", "moveentrydown", "moveentryup");
            } else if (billstatus.equals(BillStatusEnum.SUBMIT.getValue())) { //提交

                this.getView().setVisible(false, "changepayee", "changepayer");

                this.getView().setVisible(true, "bar_unsubmit", "bar_audit");
            } else if (billstatus.equals(BillStatusEnum.AUDIT.getValue())) { //审核

                this.getView().setVisible(false, "changepayee", "changepayer");
                this.getView().setVisible(true, "bar_unaudit", "bar_rec", "genvoucher", "deletevoucher");
            } else if (billstatus.equals("D")) { //已收款

                this.getView().setVisible(false, "changepayee", "changepayer");
                this.getView().setVisible(true, "bar_cancelrec", "genvoucher", "deletevoucher", "baritemap");

            }
        }

    }


    /**
     * 设置收款人信息
     */
    private void setPayeeInfo4Lb() {
        DynamicObject org = getDynamicObject("org");
        ((Label) this.getControl("orgv")).setText(CasHelper.getLocalValue(org, "name"));
        Image orgpic = (Image) this.getControl("orgpic");
        String defaultUrl = "/kingdee/tmc/images/pc/icon/entrance/sky_skf_80_80.png";
        orgpic.setUrl(defaultUrl);
        // Cash settlement shows the cash account number; other types show the bank account number
        // in groups of four. Bank name labels are hidden for cash.
        boolean isCash = BaseDataHelper.isSettleTypeCash((DynamicObject) this.getModel().getValue("settletype")); //结算方式是否为现金
        DynamicObject payerAcctBank = getDynamicObject("accountbank");
        DynamicObject accountCash = getDynamicObject("accountcash");
        String v_payeebanknum = "";
        if (isCash && accountCash != null) {
            v_payeebanknum = accountCash.getString("number");
        }
        if (!isCash && payerAcctBank != null) {
            v_payeebanknum = StringUtils.splitString(payerAcctBank.getString("bankaccountnumber"), 4, " ");
        }
        ((Label) this.getControl("payeebanknumv")).setText(v_payeebanknum);

        DynamicObject payerBank = getDynamicObject("payeebank");
        String v_payerbankname = "";
        if (payerBank != null) {
            v_payerbankname = CasHelper.getLocalValue(payerBank, "name");
        }
        ((Label) this.getControl("payeebanknamev")).setText(v_payerbankname);


        this.getView().setVisible(!isCash, "payerbanknamelb", "payeebanknamev");
    }

    @Override
    protected String recPayAccount() {
        return "accountbank";
    }

    /**
     * New rows of the main entry without a settlement org get the default from setSettleValue and,
     * with a single type, the header type; amount locks are then reapplied to all rows.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        EntryProp entryProp = e.getEntryProp();
        boolean multireceivingtype = (boolean) this.getModel().getValue("multireceivingtype");  //是否多收款类型
        DynamicObject receivingtype = (DynamicObject) this.getModel().getValue("receivingtype");
        if ("entry".equals(entryProp.getName())) {

            RowDataEntity[] rows = e.getRowDataEntities();
            for (RowDataEntity row : rows) {
                //新增行,带出界面的值
                if (row.getDataEntity().get("e_settleorg") == null) {   //结算组织
                    setSettleValue(row.getRowIndex());
                }
                if (!multireceivingtype) {  //如果为false
                    getModel().setValue("e_receivingtype", receivingtype, row.getRowIndex());
                }
            }
        }
        controlRecAmt();
    }


    /**
     * Deleting a bill generated from cas_paybill, or a virtual bill sourced from cas_recbill, is
     * cancelled and replaced by a confirm whose Yes runs delete in confirmCallBack.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String opKey = evt.getOperationKey();
        if ("delete".equals(opKey)) {
            if ("cas_paybill".equals(this.getString("sourcebilltype"))) {
                evt.setCancel(true);
                String billno = this.getString("billno");
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("CONFIRM_DEL_CALLBACK", this);
                this.getView().showConfirm(
                        String.format(ResManager
                                .loadKDString("%s收款单由内部收付协同业务自动生成，是否确认删除？", "ReceivingBillEdit_19", "fi-cas-formplugin",
                                        new Object[]{}), billno),
                        MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener);
            }
            DynamicObject dataEntity = this.getModel().getDataEntity();
            boolean isvirtual = dataEntity.getBoolean("isvirtual");
            if ("cas_recbill".equals(this.getString("sourcebilltype")) && isvirtual) {
                evt.setCancel(true);
                String billno = dataEntity.getString("billno");
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("CONFIRM_DELETE_CALLBACK", this);
                this.getView().showConfirm(
                        String.format(ResManager
                                        .loadKDString("%s虚拟收款单由组织间清分业务触发自动下推的单据，请确认是否删除？", "ReceivingBillEdit_33", "fi-cas-formplugin",
                                                new Object[]{}),
                                billno), MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener);
            }
        }
    }

    /**
     * Reloads the header org's fisaccounting flag: an accounting org becomes the row's settlement
     * org, otherwise the bank account's opening org does. Without a bank account the row is left
     * unchanged.
     */
    private void setSettleValue(int index) {
        DynamicObject recOrg = getModel().getDataEntity().getDynamicObject("org");
        recOrg = BusinessDataServiceHelper.loadSingle(recOrg.getPkValue(), recOrg.getDynamicObjectType().getName(), "fisaccounting");
        if (recOrg.getBoolean("fisaccounting")) {
            getModel().setValue("e_settleorg", getValue("org"), index);
            return;
        }
        DynamicObject recAccount = getModel().getDataEntity().getDynamicObject("accountbank");
        if (recAccount != null) {
            getModel().setValue("e_settleorg", recAccount.get("openorg"), index);
        }
    }


    /**
     * Hw control is on whenever the page cache holds the key isHwControl, whatever its value.
     */
    private boolean isHwControl() {
        return getPageCache().getAll().containsKey("isHwControl");
    }

    /**
     * 根据表体收款类型的资金流量项目填充表体资金流量项目
     */
    private void fillFundflowItem(boolean isCover) {

        for (int i = 0; i < this.getModel().getEntryRowCount("entry"); i++) {
            DynamicObject e_receivingtype = (DynamicObject) this.getModel().getValue("e_receivingtype", i);
            if (!EmptyUtil.isEmpty(e_receivingtype)) {
                DynamicObject fundflowitem = e_receivingtype.getDynamicObject("fundflowitem");
                if (!EmptyUtil.isEmpty(fundflowitem)) {
                    // isCover true overwrites each row's fund flow item; false only fills empty
                    // ones. Rows whose type has no fund flow item keep theirs.
                    if (isCover) {
                        this.setValue("e_fundflowitem", fundflowitem.getPkValue(), i);
                    } else {
                        this.setValueIfAbsent("e_fundflowitem", fundflowitem.getPkValue(), i);
                    }

                }
            }
        }
    }

    /**
     * Payer type Other counts as filled when payername is not blank; other types when the payer
     * id, 0 if unset, passes CasHelper.isNotEmpty.
     */
    private boolean hasPayerInfo() {

        Long payerId = Long.parseLong(this.getValue("payer") == null ? "0" : this.getValue("payer").toString());
        String payertype = this.getString("payertype");

        if (AsstActTypeEnum.OTHER.getValue().equals(payertype)) {
            return !StringUtils.isBlank(this.getString("payername"));
        } else {
            return CasHelper.isNotEmpty(payerId);
        }
    }

    /**
     * 二开扩展点：设置过滤条件
     */
    private void setIFilters(ListFilterParameter lfp, DynamicObject recBill) {
        logger.info("开始进行二开扩展字段对外服务业务埋点 - kd.sdk.fi.cas.extpoint.recbill.IRecbillFilter");
        // Calls the IRecbillFilter extensions registered under fi.cas.filter.recbill with the list
        // filter and the bill; they work on lfp in place, and the returned null is ignored.
        PluginProxy<IRecbillFilter> pluginProxy = PluginProxy.create(IRecbillFilter.class, "fi.cas.filter.recbill");
        pluginProxy.callReplace(proxy ->
        {
            proxy.setIFilters(lfp, recBill);
            return null;
        });
    }

    //如果修改的组织不为空,取组织对应的汇率表
    private void resetExrateTableWhenSwitchOrg(Object newValue) {
        // The new org's rate table replaces the current one; a cleared org leaves it as it is.
        if (EmptyUtil.isNoEmpty(newValue)) {
            DynamicObject org = (DynamicObject) newValue;
            long orgId = org.getLong("id");
            if (EmptyUtil.isNoEmpty(orgId)) {
                long exchangeRateTableId = SystemStatusCtrolHelper.getExrateTable(orgId).getLong("id");
                this.getModel().setValue("exratetable", exchangeRateTableId);  //汇率表
            }
        }

    }


    /**
     * 设置信用证到单,信用证管理,结算方式控制编辑
     */
    private void setAbleLcArrivalSettletnumber() {
        DynamicObject settlementtypeObj = getDynamicObject("settletype");  //结算方式
        // Applies only to a credit settlement type with a settlement number; it locks settletype
        // and settletnumber and never unlocks them.
        if (settlementtypeObj == null || !SettleMentTypeEnum.CREDIT.getValue().equals(settlementtypeObj.getString("settlementtype"))) {
            return;
        }
        if (EmptyUtil.isNoEmpty(getString("settletnumber"))) {
            this.getView().setEnable(false, "settletype", "settletnumber");
        }
    }

    /**
     * 计算手续费
     * @param actAmtAndDisc 核销本币+核销折扣本币
     * @param fee 本币手续费
     * @param amount 总本币金额
     * @param currency 币别
     * @return pair first=手续费 second=是否为计算
     * */
    private Pair<BigDecimal,Boolean> calcEfee(BigDecimal actAmtAndDisc,BigDecimal fee, BigDecimal amount,DynamicObject currency,BigDecimal countFee,int i){
        PluginProxy<IRecBillCalcEFee> pluginProxy = PluginProxy.create(IRecBillCalcEFee.class,
                     "kd.sdk.fi.cas.extpoint.recbill.IRecBillCalcEFee.calcEFee");
        // An IRecBillCalcEFee extension result wins: its first value is row i's fee and the flag
        // is false. Otherwise fee = share * fee / total, rounded down to the currency's
        // amtprecision, and the last row takes fee minus the fees already split. Example: fee 10
        // over three equal shares at precision 2 gives 3.33, 3.33 and 3.34.
        List<BigDecimal> eFees = pluginProxy.callReplace(proxy -> proxy.calcEFee(this.getModel().getDataEntity(true),i));
        if (EmptyUtil.isNoEmpty(eFees)) {
            logger.info("IRecBillCalcEFee.calcEFee: {}", eFees.get(0));
            return new Pair(eFees.get(0),Boolean.FALSE);
        } else {
            BigDecimal efee = actAmtAndDisc.multiply(fee).divide(amount, currency.getInt("amtprecision"), RoundingMode.DOWN);
            if (this.getLastRow(i)) {
                efee = fee.subtract(countFee);
            }
            return new Pair(efee,Boolean.TRUE);
        }
    }
}
