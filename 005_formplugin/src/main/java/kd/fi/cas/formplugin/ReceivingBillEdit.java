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

public class ReceivingBillEdit extends CasBillEdit implements ClickListener, EntryGridBindDataListener {

	private static Log logger = LogFactory.getLog(ReceivingBillEdit.class);

    private static final String CONFIRM_DEL_CALLBACK = "CONFIRM_DEL_CALLBACK";
    private static final String CONFIRM_DELETE_CALLBACK = "CONFIRM_DELETE_CALLBACK";

	private static final String KEY_CLOSECALLBACK_CHARGEBACK = "CALLBACK_SELECTDRAFT";
    private static final String KEY_CLOSECALLBACK_CLEARRECEIVINGTYPECONFIRM = "clearReceivingTypeConfirm";
	private static final String ENTRY = "entry";
	
	private Set<String> settleTypes = Stream.of(SettleMentTypeEnum.PROMISSORY.getValue(), SettleMentTypeEnum.CHECK.getValue(), SettleMentTypeEnum.DRAFT.getValue(), SettleMentTypeEnum.BUSINESS.getValue(), SettleMentTypeEnum.BANK.getValue())
			.collect(Collectors.toSet());
	
	private static final Set<Object> OPEN_CORE_BILLS= Stream.of("ar_finarbill", "sm_salorder", "er_repaymentbill", "fr_glreim_recbill", "conm_salcontract", "cas_agentpaybill")
			.collect(Collectors.toSet());

    @Override
    public void initialize() {
        super.initialize();
        // Registers this class for entry grid bind events on ENTRY.
        Control entryentity = getView().getControl(ENTRY);
        EntryGrid entry = (EntryGrid) entryentity;
        entry.addDataBindListener(this);
    }

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		String payertypeTypeID = getString("payertype");
		// Employee payers with no bank details are filled from the user F7; a null event is passed
		// since no change is in progress.
		if (payertypeTypeID.equals(AsstActTypeEnum.EMPLOYEE.getValue())) {
			if(CasHelper.isEmpty(getValue("f7_payerbank")) && CasHelper.isEmpty(getValue("payeracctbanknum"))){
                userF7Changed(null, getValue("userf7"));
			}
		}
        FormShowParameter param = getView().getFormShowParameter();
        OperationStatus status = param.getStatus();
        // 查看状态下不提示未保存
        if(status.equals(OperationStatus.VIEW)){
            // Loading may mark the model dirty; in view status that would raise an unsaved-changes
            // prompt on close.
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
        addClickListeners(new String[] { "changepayee", "addpayerlb2", "addpayerlb1", "changepayer", "e_corebillno", "settletnumber" } );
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

	private void setSettleTypeF7Filter() {
		BasedataEdit settleTypeEdit = (BasedataEdit) this.getControl("settletype");
		settleTypeEdit.addBeforeF7SelectListener(event -> {
			// Red virtual bills may only pick virtual settlement types.
			if ((Boolean) getModel().getValue( "redvirtual" )) {
				ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
				QFilter filter = new QFilter("settlementtype", "=", SettleMentTypeEnum.VIRTUAL.getValue());
				showParameter.getListFilterParameter().setFilter( filter );
			}
		} );
	}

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

	protected void expenseItem(){
		BasedataEdit orgCtrl = (BasedataEdit) this.getControl("e_expenseitem");
		orgCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

			DynamicObject[] objects = BusinessDataServiceHelper.load("er_expenseitembill",
					"id,expenseitem",
					new QFilter[] { new QFilter("billtype.bill_number.number", "=", "cas_recbill") });
			// With no expense item configuration for cas_recbill the list is left unfiltered.
			if (EmptyUtil.isEmpty(objects)) {
				return;
			}
			List<Object> ids = Arrays.stream(objects).map(o -> o.get("expenseitem.id")).collect(Collectors.toList());
			QFilter qFilter = new QFilter("id", "in", ids);
			// Appended to the existing filters instead of replacing them with setFilter.
			showParameter.getListFilterParameter().getQFilters().add(qFilter);
		});
	}

	private void fillFundFlow() {
	}

	@Override
	protected String getControlBankAcctForSettleType() {
		return "accountbank";
	}

    private void fillPayerType(){
        boolean multireceivingtype = (Boolean) getModel().getValue("multireceivingtype");
        DynamicObject receivingtype = (DynamicObject) getModel().getValue("receivingtype");
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        boolean isSelectallpayertype = false;
        if(EmptyUtil.isNoEmpty(org)){
        	isSelectallpayertype = SystemParameterHelper.getParameterBoolean(org.getLong("id"), "selectallpayertype");
        }
        ComboEdit payertypeCbo = (ComboEdit) getView().getControl("payertype");

		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		String rectype = (String) customParams.get("recmentType");
		// The custom parameter wins; without it the bill's biztype is used, and with neither the
		// empty string matches no special kind.
		if (rectype == null) {
			Object type = getValue("biztype");
			rectype = type != null ? type.toString() : "";
		}
        List<ComboItem> comboItem = new ArrayList<>();
        // Payer type options depend on the receipt kind: other receipts list employee first, other
        // kinds customer first. OTHER and COMPANY come only with multiple receiving types or a
        // receiving type that allows them.
        if(rectype.equals(RecTypeEnum.OtherRec.toString())){
        	comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.EMPLOYEE.getName()), AsstActTypeEnum.EMPLOYEE.getValue()));
            comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.CUSTOMER.getName()), AsstActTypeEnum.CUSTOMER.getValue()));
            comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.SUPPLIER.getName()), AsstActTypeEnum.SUPPLIER.getValue()));
            if(multireceivingtype){
            	comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.OTHER.getName()), AsstActTypeEnum.OTHER.getValue()));
            	comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.COMPANY.getName()), AsstActTypeEnum.COMPANY.getValue()));
            }else if(EmptyUtil.isNoEmpty(receivingtype)){
            	// For other receipts a non-partial type always allows OTHER/COMPANY; a partial
            	// type needs the org parameter selectallpayertype.
            	if(!receivingtype.getBoolean("ispartreceivable") || (receivingtype.getBoolean("ispartreceivable") && isSelectallpayertype) ){
            		comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.OTHER.getName()), AsstActTypeEnum.OTHER.getValue()));
                    comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.COMPANY.getName()), AsstActTypeEnum.COMPANY.getValue()));
            	}
            }
        }else{
        	comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.CUSTOMER.getName()), AsstActTypeEnum.CUSTOMER.getValue()));
            comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.SUPPLIER.getName()), AsstActTypeEnum.SUPPLIER.getValue()));
            comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.EMPLOYEE.getName()), AsstActTypeEnum.EMPLOYEE.getValue()));
            if(multireceivingtype){
            	comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.OTHER.getName()), AsstActTypeEnum.OTHER.getValue()));
            	comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.COMPANY.getName()), AsstActTypeEnum.COMPANY.getValue()));
            }else if(EmptyUtil.isNoEmpty(receivingtype)){
            	// For other kinds only a partial type plus the org parameter adds OTHER/COMPANY,
            	// the reverse of the other-receipt rule.
            	if(receivingtype.getBoolean("ispartreceivable") && isSelectallpayertype){
            		comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.OTHER.getName()), AsstActTypeEnum.OTHER.getValue()));
                    comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.COMPANY.getName()), AsstActTypeEnum.COMPANY.getValue()));
            	}
            }
        }

        payertypeCbo.setComboItems(comboItem);
        Object value = getModel().getValue("payertype");
        boolean ishave = false;
        // A current payer type missing from the new options is cleared, so an org or receiving
        // type change cannot leave an unlisted value; a null value is set null again.
        for(ComboItem combo:comboItem){
        	if(value != null && combo.getValue().equals(value)){
        		ishave = true;
        		break;
        	}
        }
        if(!ishave)
        	getModel().setValue("payertype", null);
    }

	private void fillCurrency() {
		BasedataEdit currencyF7 = (BasedataEdit) this.getControl("currency");

		currencyF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

			// 默认过滤逻辑
			QFilter qFilter = new QFilter("enable", "=", "1");

			DynamicObject settleType = getDynamicObject("settletype");
			// Cash settlement takes currencies from the cash account, any other type from the bank
			// account.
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
			// With no cash or bank account chosen, currencyPks stays empty and the in filter is
			// still applied.
			qFilter = qFilter.and(new QFilter("id", "in",currencyPks));
			showParameter.getListFilterParameter().setFilter(qFilter);
		});
	}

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
		String key = e.getProperty().getName();
		ChangeData[] changeData = e.getChangeSet();
		Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        int iRow = changeData[0].getRowIndex();
		// Reference comparison: a repeated null or the same object ends handling here, while equal
		// but distinct values still pass. Only the first entry of the change set is read, so batch
		// changes use the first row's index.
		if (newValue == oldValue) {
			return;
		}

		switch (key) {
            case "isagent":{
                setAgent((boolean)newValue);
                break;
            }
            case "org": {
               // Order matters: fillPayerType reads the org's selectallpayertype parameter, so it
               // runs after the org is set.
               setOpenOrg();
               controlRecAmt();
               fillPayerType();
               resetExrateTableWhenSwitchOrg(newValue);
               // A new org or payer invalidates the chosen settlement number and draft.
               clearSettledNum();
                break;
            }
			case "payer": {
				clearSettledNum();
				break;
			}
            case "accountbank": {
                payeeAcctBankF7Changed(e, newValue);
                break;
            }
            case "accountcash": {
                accountCashChanged();
                break;
            }
            case "currency": {
				currencyF7Changed();
				// Changing currency or payer type drops core bill links on every row.
				updateCoreBill( true, -1 );
                break;
            }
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
            case "payertype": {
                payerTypeChanged(e, newValue, true);
				updateCoreBill( true, -1 );
                break;
            }
            case "exchangerate":
            case "quotation":
                calculateAmt();
                break;
            case "userf7": {
                userF7Changed(e, newValue);
                break;
            }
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
            case "receivingtype":
            	receivingTypeChanged(oldValue,newValue);
            	setSettleOrg(false);
            	setEcorebilltype();
            	// Runs after receivingTypeChanged so options follow the new receiving type.
            	fillPayerType();
				setEntryExpenseitemEnable();
                break;
            case "settletype":
				settleTypeChanged((DynamicObject) newValue);
				isClearSettleType((DynamicObject) oldValue,(DynamicObject) newValue);
                break;
            case "fee":
				calculateAmt();
				break;
            case "e_fee":
                calculateFee(iRow);
                break;
			case "e_corebilltype":
				// The row comes from the entry's current row, not from the change set's row index.
				int index = getModel().getEntryCurrentRowIndex( ENTRY );
				updateCoreBill( false, index );
				getModel().setValue( "e_corebillno", null,index );
				getModel().setValue( "e_corebillentryseq", null,index );
				getModel().setValue( "conbillentity", null, index );
				getModel().setValue( "conbillnumber", null, index );
                getModel().setValue( "conbillrownum", null, index );
				break;
			case "e_corebillno":
				// Only clearing the core bill number drops the row's remaining core, source and
				// contract links; choosing a new number leaves them.
				if (EmptyUtil.isEmpty(e.getChangeSet()[0].getNewValue())){
					int entryIndex = e.getChangeSet()[0].getRowIndex();
					updateCoreBill( false, entryIndex );
				}
				break;
			case "multireceivingtype":
				dealMultiReceType(newValue);
				setEntryExpenseitemEnable();
				setEcorebilltype();
				break;
			case "e_receivingtype":
				dealEntryReceType(newValue,iRow);
				break;
			case "payeracctbank":
				fillInnerAccount(newValue);
				break;
            default: {
                break;
            }

        }
    }

	private void clearSettledNum(){
		getModel().setValue("settletnumber",null);
		getModel().setValue("draftbill",null);
	}

	private void fillInnerAccount(Object newValue) {
		// 付款银行账号变更
		if (newValue == null) {
			return;
		}
		// The changed value is expected to be a Long id.
		Long payeracctbankId = (Long)newValue;

		DynamicObject accountbank = (DynamicObject) getModel().getDataEntity().getDynamicObject( "accountbank" );
		// 根据业务类型，查询关联关系
		DynamicObject receivingtype = (DynamicObject) getModel().getDataEntity().getDynamicObject( "receivingtype" );
		if (receivingtype != null && accountbank != null) {
			String biztype = receivingtype.getString( "biztype" );
			// Inner account lookup applies only to receiving type biztype 108 with both a
			// receiving type and a receiving bank account set.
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
			// The loaded relation holds all its entries, so the one matching both the payer
			// account and the parent account is searched again; if several match, the last with an
			// inner account wins.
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

	private void dealEntryReceType(Object newValue,int iRow) {
		DynamicObject e_receivingtype = (DynamicObject)newValue;
		if(EmptyUtil.isEmpty(e_receivingtype)){
			return ;
		}
		// A cleared type or one without a fund flow item leaves the row's fund flow item
		// unchanged.
		DynamicObject fundflowitem = e_receivingtype.getDynamicObject("fundflowitem");
		if(EmptyUtil.isEmpty(fundflowitem)){
			return ;
		}
		setValue("e_fundflowitem",fundflowitem.getPkValue(),iRow);
	}

	private void setEntryExpenseitemEnable(){
		String rectype = (String)getModel().getValue("biztype");
		DynamicObject receivingtype = getDynamicObject("receivingtype");
		boolean multireceivingtype = (Boolean) getModel().getValue("multireceivingtype");
		// Only ever shows e_material; this method never hides it.
		if (multireceivingtype
				|| (rectype.equals(RecTypeEnum.OtherRec.toString()) && EmptyUtil.isNoEmpty(receivingtype)
				&& !receivingtype.getBoolean("ispartreceivable"))) {
			getView().setVisible(true, "e_material");
		}
	}

	private void dealMultiReceType(Object newValue){
		boolean ishave = false;
		boolean multireceivingtype = (Boolean)newValue;
		// Turning the switch off with rows that carry a receiving type asks first; the header type
		// stays until the confirm callback under KEY_CLOSECALLBACK_CLEARRECEIVINGTYPECONFIRM runs.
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
			// Turning it on picks the enabled default type with biztype 110; if several load, the
			// first is taken, if none the header type is cleared.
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

	private void isClearSettleType(DynamicObject oldValue,DynamicObject newValue){
		// 结算方式由信用证改为其他时清空结算号及来源信息
		String settletnumber = (String) getModel().getValue("settletnumber");
		// Settlement number and source links are cleared only when a filled number came from a
		// credit settlement type and the new type is a non-null, non-credit one; clearing the type
		// keeps them.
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
			for (int i = 0; i < entrys.size(); i++) {
				// isClearAll clears every row; otherwise only the row equal to entryIndex, so -1
				// with false clears nothing.
				if (isClearAll || entryIndex == i) {
					// Writes are wrapped in beginInit/endInit so clearing e_corebillno does not
					// raise propertyChanged again and re-enter this method; because of that the
					// view is refreshed cell by cell below.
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

	private boolean isOpenSelectCorebill(Object corebilltype){
		return !OPEN_CORE_BILLS.contains(corebilltype);
	}
}
