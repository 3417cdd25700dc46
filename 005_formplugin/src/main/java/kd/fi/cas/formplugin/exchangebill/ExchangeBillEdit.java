/*
 * Edit-form plugin for a currency exchange bill. It limits the account and currency pickers by
 * org, account type and the currency or account already chosen. It fills in currencies, exchange
 * rate table and rate date from the org, and recomputes local amounts whenever an amount, rate or
 * quotation changes. It sets the toolbar from the bill status. It blocks or asks before saving a
 * bill whose amounts or currencies differ from those of the transaction details it is linked to.
 * The confirm dialog and its callback share state through the page cache key "handlink", which
 * beforeDoOperation writes before showing the dialog and confirmCallBack reads after the user
 * answers.
 */
package kd.fi.cas.formplugin.exchangebill;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.business.opservice.helper.HandLinkBillHelper;
import kd.fi.cas.enums.AutoMatchFlagEnum;
import kd.fi.cas.enums.BankAcctStatusEnum;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.AccountCashHelper;
import kd.fi.cas.helper.BookDateHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;

/**
 * The toolbar item "bar_cancelexchange" is handled in itemClick; every other item goes only to the
 * base class.
 */
public class ExchangeBillEdit extends BillEditPlugin implements ClickListener {

    /**
     * Callback id passed to the unlink confirm in beforeDoOperation and matched in
     * confirmCallBack, where it is told apart from the "CONFIRM_CANCELPAY_CALLBACK" id used by
     * cancelExc.
     */
    private static final String CONFIRM_DELBOTP_CALLBACK = "CONFIRM_DELBOTP_CALLBACK";

    /**
     * The picker filters are registered here but read model values only when a picker opens, so
     * they follow whatever org, currency and account the user has set by then.
     */
    @Override
    public void registerListener(EventObject evt){
        super.registerListener(evt);
        accountClickFilter();
        currencyFilter();
    }

    /**
     * Each of the three account fields gets its own listener, which passes that field's key on to
     * queryAccount.
     */
    private void accountClickFilter(){
        for (String accountType : getAccountTypeList()){
            BasedataEdit accountF7 = (BasedataEdit)this.getControl(accountType);
            accountF7.addBeforeF7SelectListener(beforeF7SelectEvent -> queryAccount(accountType,beforeF7SelectEvent));
        }
    }

    /**
     * Builds the list filter for one account picker. The account field key is mapped to the
     * currency field of the same leg, for example "sellingaccount" to "sellingcurrency". Bank
     * accounts are limited to those not closed and not virtual, and cash accounts to the org's
     * usable accounts. Both kinds are further limited to the chosen currency when one is set. With
     * no org on the bill no filter is set at all.
     */
    private void queryAccount(String accountType,BeforeF7SelectEvent beforeF7SelectEvent){
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        String currencyTypeName = "";
        // Lowercasing with Locale.ENGLISH keeps the match on the fixed keys independent of the
        // server's default locale.
        switch (accountType.toLowerCase(Locale.ENGLISH)){
            case "buyingaccount":
                currencyTypeName = "buyingcurrency";
                break;
            case "sellingaccount":
                currencyTypeName = "sellingcurrency";
                break;
            case "paycommissionaccount":
                currencyTypeName = "commissioncurrency";
                break;
            default:
                break;
        }
        DynamicObject currencyType = (DynamicObject)this.getModel().getValue(currencyTypeName);
        List<QFilter> filters = new ArrayList<>();
        if (org != null) {
            // qfs stays null on the bank-account path, so only the cash path contributes an array
            // of filters, and the emptiness check below also guards the null.
            QFilter[] qfs = null;
            if ("bd_accountbanks".equals(this.getModel().getValue("accounttype"))) {
                filters.add(new QFilter("acctstatus", "<>",BankAcctStatusEnum.CLOSED.getValue()));
                filters.add(VisibleVirtualAcctHelper.notVirtualAcctQf());
            } else if ("cas_accountcash".equals(this.getModel().getValue("accounttype"))) {
                qfs = AccountCashHelper.getUsableAccountFilter((Long)org.getLong("id"));
            }
            if (!CasHelper.isEmpty(qfs))
                filters.addAll(Arrays.asList(qfs));
            // Skipped when the leg has no currency yet, so the picker then lists accounts of every
            // currency.
            if (currencyType != null)
                filters.add(new QFilter("currency.fbasedataid.id", "=", currencyType.get("id")));
            showParameter.getListFilterParameter().setQFilters(filters);
            showParameter.setCustomParam("filterTransferViewOrg", "1");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            Long pkId = (Long)this.getModel().getDataEntity().getPkValue();
            // A bill pushed down from an upstream transaction detail may not have its amounts or
            // currencies changed from this form; this check runs before the manual-link checks so
            // that source blocks outright instead of offering to unlink.
            Set<Long> newsrcBill = CasBotpHelper.getSrcBillByDestBill(pkId,"cas_exchangebill","bei_transdetail");
            // Returning here whatever the comparison shows means the manual-link checks below
            // never run for a pushed-down bill.
            if(!CasHelper.isEmpty(newsrcBill)){
                DynamicObject[] storedBills = BusinessDataServiceHelper.load("cas_exchangebill", "id,buyingcurrency,sellingcurrency,commissioncurrency,buyamount,sellamount,commissionamount",
                        new QFilter[]{new QFilter("id", "=", pkId)});
                // A bill not yet stored loads nothing, so a new bill is never blocked by this
                // check.
                if (storedBills.length > 0 && isAmountOrCurrencyChanged(storedBills[0])) {
                    getView().showErrorNotification(ResManager.loadKDString("操作数据由上游交易明细下推生成，无法修改金额与币种，请检查。","CasBillEdit_1_1", "fi-cas-formplugin"));
                    args.setCancel(true);
                }
                return;
            }
            // Manual links can come from three source entities, and they are merged into one id
            // set before any check.
            Set<Long> handsrcBill = CasBotpHelper.getSrcBillByDestBill(pkId,"cas_exchangebill","bei_transdetail_cas");
            Set<Long> handRecsrcBill = CasBotpHelper.getSrcBillByDestBill(pkId,"cas_exchangebill","bei_intelrec");
            Set<Long> handPaysrcBill = CasBotpHelper.getSrcBillByDestBill(pkId,"cas_exchangebill","bei_intelpay");
            handsrcBill = HandLinkBillHelper.mergerSet(handsrcBill,handPaysrcBill,handRecsrcBill);
            // No manually linked detail means nothing to protect, so the operation continues.
            if(!CasHelper.isNotEmpty(handsrcBill) || handsrcBill.size()<=0){
                return;
            }
            // Only bankcheckflag is read from these details below; it decides which leg of the
            // bill each detail belongs to.
            DynamicObject[] detailDatas = BusinessDataServiceHelper.load("bei_transdetail_cas", "id,ishandlink,bankcheckflag,receredtype,isreced,smartmatch,recedbillnumber,autorecorpay,recedbilltype",
                    new QFilter[]{new QFilter("id", "in", handsrcBill)});
            QFilter idQf = new QFilter("id", "=", pkId);
            Set<String> propertys = EntityPropertyHelper.getPropertys("cas_exchangebill");
            // Joins every property key into one select list, e.g. {"id","billno"} gives
            // "id,billno"; an empty set falls back to "id".
            String fileds = propertys.stream().reduce((a, b)->a+','+b).orElse("id");
            DynamicObject[] bizBills = BusinessDataServiceHelper.load("cas_exchangebill", fileds, new QFilter[]{idQf});
            if (bizBills.length <= 0) return;
            DynamicObject bizBill = bizBills[0];
            // These come from the stored bill, not the form, so the leg a detail belongs to is
            // judged by the saved flags.
            String buybankcheckflag = bizBill.getString("buybankcheckflag");
            String sellingbankcheckflag = bizBill.getString("sellingbankcheckflag");
            String feebankcheckflag = bizBill.getString("feebankcheckflag");
            DynamicObject oldcurrency = bizBill.getDynamicObject("buyingcurrency");
            DynamicObject oldsellingcurrency = bizBill.getDynamicObject("sellingcurrency");
            DynamicObject oldcommissioncurrency = bizBill.getDynamicObject("commissioncurrency");
            DynamicObject newcurrency = (DynamicObject)this.getModel().getValue("buyingcurrency");
            DynamicObject newsellingcurrency = (DynamicObject) this.getModel().getValue("sellingcurrency");
            DynamicObject newcommissioncurrency = (DynamicObject) this.getModel().getValue("commissioncurrency");
            Boolean changed=false;
            BigDecimal newbuyamount = (BigDecimal)this.getModel().getValue("buyamount");
            BigDecimal newsellamount = (BigDecimal)this.getModel().getValue("sellamount");
            BigDecimal newcommissionamount = (BigDecimal)this.getModel().getValue("commissionamount");
            BigDecimal oldbuyamount = bizBill.getBigDecimal("buyamount");
            BigDecimal sellamount = bizBill.getBigDecimal("sellamount");
            BigDecimal oldcommissionamount = bizBill.getBigDecimal("commissionamount");
            // Each detail is matched to a leg when that leg's stored flag string contains the
            // detail's flag. Legs are checked in the order buy, sell, fee, and the loop stops at
            // the first matched leg whose currency or amount differs. For example, if the stored
            // buy flag contains a detail's flag and the form's buy amount went from 100 to 120,
            // changed becomes true and no further details are examined.
            for(DynamicObject detailData:detailDatas){
                String bankcheckflag = detailData.getString("bankcheckflag");
                if (CasHelper.isNotEmpty(buybankcheckflag) && buybankcheckflag.contains(bankcheckflag)) {
                    Boolean currencyFlag = HandLinkBillHelper.recognitionBillChange(oldcurrency, newcurrency);
                    Boolean amountFlag = HandLinkBillHelper.recognitionBillChange(newbuyamount, oldbuyamount);
                    if (currencyFlag || amountFlag) {
                        changed=true;
                        break;
                    }
                }
                if (CasHelper.isNotEmpty(sellingbankcheckflag) && sellingbankcheckflag.contains(bankcheckflag)) {
                    Boolean currencyFlag = HandLinkBillHelper.recognitionBillChange(oldsellingcurrency, newsellingcurrency);
                    Boolean amountFlag = HandLinkBillHelper.recognitionBillChange(newsellamount,sellamount);
                    if (currencyFlag || amountFlag) {
                        changed=true;
                        break;
                    }
                }
                if (CasHelper.isNotEmpty(feebankcheckflag) && feebankcheckflag.contains(bankcheckflag)) {
                    Boolean currencyFlag = HandLinkBillHelper.recognitionBillChange(oldcommissioncurrency, newcommissioncurrency);
                    Boolean amountFlag = HandLinkBillHelper.recognitionBillChange(newcommissionamount,oldcommissionamount);
                    if (currencyFlag || amountFlag) {
                        changed=true;
                        break;
                    }
                }
            }
            // When a linked leg changed, the linked ids go to the page cache as JSON for
            // confirmCallBack. The detail bill numbers are joined with commas for the message, and
            // the save or submit is cancelled; the callback reissues a save only after unlinking.
            if(changed){
                boolean handnotEmpty = CasHelper.isNotEmpty(handsrcBill);
                String billnoMesg = "";
                if(handnotEmpty){
                    getPageCache().put("handlink", JSON.toJSONString(handsrcBill));
                }
                DynamicObject[] billnos = BusinessDataServiceHelper.load("bei_transdetail_cas", "billno",
                        new QFilter[]{new QFilter("id", "in", handsrcBill)});
                // With several details this gives "no1,no2"; no rows gives an empty string.
                billnoMesg = Arrays.stream(billnos).map(o -> o.getString("billno")).reduce((a, b) -> a + ',' + b).orElse("");
                if(handnotEmpty){
                    this.getView().showConfirm(String.format(ResManager.loadKDString("当前业务单据已关联了交易明细（交易明细编号：%s），如需修改币种和金额，将自动取消与交易明细的关联关系，确定要修改吗？",
                            "HandSelectBillPlugin_3_1", "fi-cas-formplugin"), billnoMesg), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_DELBOTP_CALLBACK, this));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    /**
     * Compares the form with the stored bill. Currencies are compared by primary key, and a value
     * on only one side counts as a change. Amounts use compareTo, so scale is ignored (100.00
     * equals 100), and an empty form amount counts as zero.
     */
    private boolean isAmountOrCurrencyChanged(DynamicObject storedBill) {
        // A field empty on both sides (no fee: no commission currency, a zero amount) is unchanged.
        for (String key : new String[]{"buyingcurrency", "sellingcurrency", "commissioncurrency"}) {
            DynamicObject newValue = (DynamicObject) this.getModel().getValue(key);
            DynamicObject oldValue = storedBill.getDynamicObject(key);
            if (newValue == null ? oldValue != null : oldValue == null || !newValue.getPkValue().equals(oldValue.getPkValue())) {
                return true;
            }
        }
        for (String key : new String[]{"buyamount", "sellamount", "commissionamount"}) {
            BigDecimal newValue = (BigDecimal) this.getModel().getValue(key);
            if ((newValue == null ? BigDecimal.ZERO : newValue).compareTo(storedBill.getBigDecimal(key)) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The three account field keys, in buy, sell, fee order, used to attach the account picker
     * filters.
     */
    private List<String> getAccountTypeList(){
        List<String> accountList = new ArrayList<>();
        accountList.add("buyingaccount");
        accountList.add("sellingaccount");
        accountList.add("paycommissionaccount");
        return accountList;
    }

    /**
     * Only the selling and commission currency pickers are filtered; the buying currency picker is
     * left unrestricted.
     */
    private void currencyFilter(){
        currencyClickListener("sellingcurrency","sellingaccount");
        currencyClickListener("commissioncurrency","paycommissionaccount");
    }

    /**
     * Limits a currency picker to the currencies held by the account already chosen on the same
     * leg, using the bank or cash helper according to "accounttype". With no account chosen, the
     * picker is not filtered.
     */
    private void currencyClickListener(String currencyType,String accountType){
        BasedataEdit buyingCurrencyF7 = (BasedataEdit)this.getControl(currencyType);
        buyingCurrencyF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject sellingAccount = (DynamicObject)this.getModel().getValue(accountType);
            QFilter qFilter;
            if (sellingAccount != null){
                if ("bd_accountbanks".equals(this.getModel().getValue("accounttype"))) {
                    qFilter = new QFilter("id","in", AccountBankHelper.getCurrencyPks((Long)sellingAccount.getLong("id")));
                    showParameter.getListFilterParameter().setFilter(qFilter);
                }
                if ("cas_accountcash".equals(this.getModel().getValue("accounttype"))) {
                    qFilter = new QFilter("id", "in", AccountCashHelper.getCurrencyListByCashAcct((Long)sellingAccount.getLong("id")));
                    showParameter.getListFilterParameter().setFilter(qFilter);
                }
            }
        });
    }

    /**
     * orgChanged fills the rate table and rate date when an org is present. The two checks after
     * it also cover a new bill with no org, for which orgChanged returns at once.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        orgChanged(this.getDynamicObject("org"));
        if(null == this.getValue("exratetable")) {
            Long orgId = this.getPk("org");
            setDefaultExratetable(orgId);
        }
        if(null == this.getValue("exratedate")) {
            this.setValue("exratedate",this.getValue("bizdate"));
        }
    }

    /**
     * When the org's initialisation is enabled, base, buying, selling and commission currencies
     * all default to the org's standard currency, and the commission rate is fixed at 1 and made
     * read-only. The rate table and rate date are filled only if still empty, so values already on
     * the bill are kept.
     */
    private void orgChanged(DynamicObject org) {
        if(org == null){
            return;
        }
        if(SystemStatusCtrolHelper.isInitEnable((Long)org.getLong("id"))) {
            DynamicObject initOrg = SystemStatusCtrolHelper.getSystemStatusCtrol((Long)org.getLong("id"));
            DynamicObject standardCurrency = initOrg.getDynamicObject("standardcurrency");
            this.setValue("basecurrency", standardCurrency);
            this.setValue("buyingcurrency", standardCurrency);
            this.setValue("sellingcurrency", standardCurrency);
            this.setValue("commissioncurrency", standardCurrency);
            this.setValue("commissionexchangerate", BigDecimal.valueOf(1.0));
            this.getView().setEnable(false, new String[]{"commissionexchangerate"});
        }
        setOpenOrg();
        if (null == getDynamicObject("exratetable")) {
            Long orgId = this.getPk("org");
            this.setDefaultExratetable(orgId);
        }
        if(null == this.getValue("exratedate")){
            this.setValue("exratedate",this.getValue("bizdate"));
        }
    }

    /**
     * Reacts to field edits. Only the first entry of the change set is read, which suits these
     * single-value header fields.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        switch (key) {
            case "org":
                setOpenOrg();
                break;
            // A new buying currency may not be held by the chosen account, so the buying account
            // is cleared and must be picked again; selling behaves the same below.
            case "buyingcurrency":
                accountClickFilter();
                this.getModel().setValue("buyingaccount",null);
                break;
            case "exchangedate":
                exratedateChanged(newValue);
                break;
            case "sellingcurrency":
                accountClickFilter();
                this.getModel().setValue("sellingaccount",null);
                break;
            // Unlike the buy and sell legs, a new commission currency leaves
            // "paycommissionaccount" as it is.
            case "commissioncurrency":
                accountClickFilter();
                break;
            // This case has no break, so a status change also runs the sell-side recomputation
            // below.
            case "billstatus":
                setToolbarVisible();
            case "sellamount":
            case "sellingexchangerate":
            case "salequotation":
                // With isForce false, buyamount is derived from sellamount only while buyamount is
                // still zero, so a buy amount the user typed is kept; the selling local amount is
                // always recomputed.
                setLocalAmount("sellamount", "buyamount", "sellingexchangerate", "salequotation", false);
                setLocalAmount("sellamount", "sellinglocalamount", "sellingexchangerate", "salequotation", true);
                break;
            case "buyamount":
            case "buyingexchangerate":
            case "quotation":
            case "commission":
                setLocalAmount("buyamount", "buyinglocalamount", "buyingexchangerate", "quotation", true);
                // Net received amount is buy amount minus commission, e.g. 1000 − 15 = 985; it is
                // refreshed on a commission change as well.
                this.setValue("actualrecamount",this.getBigDecimal("buyamount").subtract(this.getBigDecimal("commission")));
                break;
            case "otherquotation":
            case "commissionamount":
            case "commissionexchangerate":
                setLocalAmount("commissionamount", "commissionlocalamount", "commissionexchangerate", "otherquotation",true);
                break;
            case "accounttype":
                setMatchFlag(newValue);
                break;
        }
    }

    /**
     * The approval-record panel is hidden when the bill has no workflow records or when the caller
     * passes showConer as false; with no such parameter it defaults to true. The book date is
     * filled when empty; otherwise only its earliest allowed date is set.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setToolbarVisible();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Boolean showConer = true;
        if(customParams.get("showConer")!=null){
            showConer = (Boolean)customParams.get("showConer");
        }
        List<IApprovalRecordGroup> workflowlist = WorkflowServiceHelper
                .getAllApprovalRecord(this.getModel().getDataEntity().getPkValue().toString());
        if (CollectionUtils.isEmpty(workflowlist)||!showConer){
            SplitContainer control = (SplitContainer) this.getControl("splitcontainerap");
            control.hidePanel(SplitDirection.right, true);
            control.setCollapse("splitpanelap1", true);
        }
        String sourceBillType = (String)this.getModel().getValue("sourcebilltype");
        DynamicObject exrateTable = (DynamicObject)this.getModel().getValue("exratetable");
        // For bills from these two source types, the rate date and exchange date are editable only
        // once a rate table is set.
        if("tm_businessbill".equals(sourceBillType) || "tm_rateswap".equals(sourceBillType)) {
            //判断报价单随交易日期是否可编辑
            if (null == exrateTable) {
                this.getView().setEnable(false, new String[]{"exratedate","exchangedate"});
            }else{
                this.getView().setEnable(true, new String[]{"exratedate","exchangedate"});
            }
        }
        Date bookDate = (Date)this.getModel().getValue("bookdate");
        if(bookDate==null) {
            BookDateHelper.setBookDate(this.getPk("org"), this.getModel(),this.getView());
        }else{
            BookDateHelper.setMiniDate(this.getPk("org"),this.getView(), false);
        }
        // Clears the modified flag so values written while binding do not count as user edits.
        this.getModel().setDataChanged(false);
    }

    /**
     * These four operations are the ones that change the bill status, so the toolbar is refreshed
     * after each of them.
     */
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs){
        super.afterDoOperation(afterDoOperationEventArgs);
        AbstractOperate op = (AbstractOperate)afterDoOperationEventArgs.getSource();
        String key = op.getOperateKey();
        if(isExchangeBtnVisible(key)) {
            setToolbarVisible();
        }
    }

    private boolean isExchangeBtnVisible(String key) {
        return "submit".equals(key) || "audit".equals(key) || "exchange".equals(key) || "cancelexchange".equals(key);
    }

    /**
     * Maps status to toolbar state. "C" shows audit and exchange, with audit disabled, unaudit and
     * exchange enabled, and cancel-exchange disabled. "F" hides audit, shows exchange disabled and
     * enables cancel-exchange. "B" shows and enables audit. Any other status leaves the toolbar
     * unchanged.
     */
    private void setToolbarVisible(){
        String billStatus = this.getModel().getDataEntity().getString("billstatus");
        if("C".equals(billStatus)) {
            this.getView().setVisible(true,"bar_audit","bar_exchange");
            this.getView().setEnable(false, "bar_audit");
            this.getView().setEnable(true, "bar_unaudit");
            this.getView().setEnable(false, "bar_cancelexchange");
            this.getView().setEnable(true, "bar_exchange");
        }else if("F".equals(billStatus)){
            this.getView().setVisible(false, "bar_audit");
            this.getView().setVisible(true, "bar_exchange");
            this.getView().setEnable(false, "bar_exchange");
            this.getView().setEnable(true, "bar_cancelexchange");
        }else if ("B".equals(billStatus)){
            this.getView().setVisible(true,"bar_audit");
            this.getView().setEnable(true, "bar_audit");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Cancel-exchange goes through cancelExc so that a bill with a voucher asks for
        // confirmation first.
        if ("bar_cancelexchange".equals(itemKey)) {
            cancelExc();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult res = messageBoxClosedEvent.getResult();
        if (callBackId.equals("CONFIRM_CANCELPAY_CALLBACK")) {
            if (MessageBoxResult.Yes.equals(res)) {
                getView().invokeOperation("cancelexchange");
            }
        }else if(StringUtils.equals(callBackId,CONFIRM_DELBOTP_CALLBACK)&& MessageBoxResult.Yes.equals(res)){
            String handlink= this.getPageCache().get("handlink");
            HandLinkBillHelper.dealHandLinkExChange(handlink, "cas_exchangebill",this.getModel().getDataEntity().getPkValue());
            this.getView().invokeOperation("save");
        }
    }

    /**
     * Cash accounts set all three match flags to NONEED; any other account type leaves the flags
     * as they are.
     */
    private void setMatchFlag(Object newValue) {
        String accountType = (String)newValue;
        if ("cas_accountcash".equals(accountType)){
            getModel().setValue("matchflag", AutoMatchFlagEnum.NONEED.getValue());
            getModel().setValue("buymatchflag", AutoMatchFlagEnum.NONEED.getValue());
            getModel().setValue("sellmatchflag", AutoMatchFlagEnum.NONEED.getValue());
        }
    }

    /**
     * Reads the stored status by bill number rather than the form's status. Only a stored "F" bill
     * with a voucher asks for confirmation; every other stored bill runs cancel-exchange at once.
     * If nothing is stored under this number, nothing happens.
     */
    private void cancelExc() {
        String billno = (String)this.getModel().getValue("billno");
        DynamicObject payObj = BusinessDataServiceHelper.loadSingle("cas_exchangebill", "id,billno,isvoucher,billstatus", new QFilter[]{new QFilter("billno", "=", billno)});
        if (payObj != null) {
            String billstatus = payObj.getString("billstatus");
            if (!billstatus.equals("F")) {
                getView().invokeOperation("cancelexchange");
                return;
            }
            Boolean isv = payObj.getBoolean("isvoucher");
            if (isv) {
                getView().showConfirm(String.format(ResManager.loadKDString("单据（%s）已经生成凭证，是否继续取消兑换？", "ExchangeBillEdit_15", "fi-cas-formplugin"), billno), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_CANCELPAY_CALLBACK", this));
            } else {
                getView().invokeOperation("cancelexchange");
            }
        }
    }

    /**
     * Writes amountField converted by exchangeRateField into localAmountField. The conversion
     * follows the quotation mode in quotationField and is rounded to the base currency's
     * "amtprecision". With isForce false it writes only when the target is currently zero. Without
     * a base currency it writes nothing.
     */
    private void setLocalAmount(String amountField, String localAmountField, String exchangeRateField, String quotationField, boolean isForce) {
        BigDecimal localamt = this.getBigDecimal(localAmountField);
        if (isForce || BigDecimal.ZERO.compareTo(localamt) == 0) {
            DynamicObject basecurrency = this.getDynamicObject("basecurrency");
            if (CasHelper.isEmpty(basecurrency)) {
                return;
            }
            BigDecimal exchangeRate = this.getBigDecimal(exchangeRateField);
            String quotation = this.getString(quotationField);
            int round = basecurrency.getInt("amtprecision");
            BigDecimal amount = this.getBigDecimal(amountField);
            getModel().setValue(localAmountField, QuotationHelper.callToCurrency(amount, exchangeRate, quotation, round));

        }
    }

    /**
     * Copies a new exchange date into the rate date; clearing the exchange date leaves the rate
     * date as it is.
     */
    private void exratedateChanged(Object newValue) {
        if (newValue == null) {
            return;
        } else {
            getModel().setValue("exratedate", newValue);
        }
    }

    /**
     * Gets the org's exchange rate table and writes its id into "exratetable".
     */
    private void setDefaultExratetable(Long orgId) {
        Long exchangeRateTableId = 0L;
        try{
            exchangeRateTableId = SystemStatusCtrolHelper.getExrateTable(orgId).getLong("id");
        } catch(Exception ignored){
            // no exchange rate table available, fall back to 0
        }
        this.getModel().setValue("exratetable", exchangeRateTableId);
    }
}
