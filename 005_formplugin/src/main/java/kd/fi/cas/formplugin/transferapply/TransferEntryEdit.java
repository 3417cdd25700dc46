/*
 * Drives the entry grid of a transfer application bill form: it wires F7 selection filters, button
 * and hyperlink handlers, and reacts to field changes in each entry row by filling dependent
 * fields such as account numbers, opening banks, payment channels and account names. Payer and
 * payee account balances are fetched in batches from a remote balance service and written into
 * e_balance, e_rbalance and e_lastmodifytime. New rows, account or currency changes and the
 * refreshbalance operation trigger these fetches. Account numbers typed by hand are resolved back
 * to account records by lookups filtered on organization, currency and status, while choosing an
 * account fills in its number. registerListener has to run before any F7, click or hyperlink
 * handler can fire.
 */
package kd.fi.cas.formplugin.transferapply;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.BankAcctStatusEnum;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.enums.TransferTypeEnum;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.DcepConverHelper;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.helper.PermissionHelper;
import kd.fi.cas.helper.SystemParameterFcsHelper;
import kd.fi.cas.pojo.BizBalanceModelBean;
import kd.fi.cas.pojo.ModelRequestBean;
import kd.fi.cas.util.EmptyUtil;

public class TransferEntryEdit extends BillEditPlugin implements ClickListener, HyperLinkClickListener {

    /**
     * Used only to log the payee account filter built in the payee account F7.
     */
    private static final Log LOGGER = LogFactory.getLog(TransferEntryEdit.class);
    /**
     * Resource project key passed to every ResManager.loadKDString call in this class; the
     * localized tip texts are looked up under it.
     */
    private static final String SYSTEM_TYPE = "fi-cas-formplugin";
    //状态下拉框
    protected static String[] temp = {"normal", "freeze", "closing"};

    /**
     * Registers this plugin with the grid and its fields so later clicks, F7 openings and
     * hyperlinks reach the handlers below. Each helper called here only adds a before-F7 listener;
     * the filter itself is computed when the list opens, so it sees the row values current at that
     * moment.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //添加账号无录入按钮监听
        TextEdit payeeBankNum = this.getView().getControl("e_payeeaccbanknum");
        // The account number text fields carry a button; routing its click here lets click() open
        // the matching account F7 instead of typing a number.
        payeeBankNum.addButtonClickListener(this);

        TextEdit payerBankNum = this.getView().getControl("e_payeraccbanknum");
        payerBankNum.addButtonClickListener(this);

        //收款方内部账户F7监听
        eUserAccBankF7();
        //收款人f7监听
        payeeF7();
        //付款方账号进行账户过滤
        setPayerAccBankListener();
        //收款方银行账号进行账户过滤
        ePayeeAccBankF7();
        //结算方式过滤
        settlementTypeF7();
        //付款组织F7
        payOrgF7();

        EntryGrid entry = this.getView().getControl("cas_transferapply_entry");
        // Grid hyperlink clicks go to hyperLinkClick, which acts only on the payment bill number
        // column.
        entry.addHyperClickListener(this);
        // Clicks on the payee bank name field are sent to click(), which opens the payee bank F7.
        addClickListeners("e_payeebankname");


    }



    /**
     * 按钮监听
     */
    @Override
    public void click(EventObject evt) {
        // Each handled key simulates a click on a related base data field, so the button or name
        // field opens that field's selection list; other keys do nothing here.
        super.click(evt);
        Control control = (Control) evt.getSource();
        // The key is lower-cased before matching, so the case labels below must stay in lower
        // case.
        String key = control.getKey().toLowerCase();
        switch (key){
            case "e_payeeaccbanknum"://收款方账户按钮监听
                BasedataEdit payeeAcctBank = (BasedataEdit)getControl("e_payeeaccbank");
                payeeAcctBank.click();
                break;
            case "e_payeraccbanknum"://付款方账户按钮监听
                BasedataEdit payerAcctBank = (BasedataEdit)getControl("e_payeraccbank");
                payerAcctBank.click();
                break;
            case "e_payeebankname":
                BasedataEdit payeeBankF7 = (BasedataEdit)getControl("e_payeebank");
                payeeBankF7.click();
                break;
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String opKey = source.getOperateKey();
        if ("refreshbalance".equals(opKey)) {
            EntryGrid entryEntity = this.getView().getControl("cas_transferapply_entry");
            int[] selectRows = entryEntity.getSelectRows();
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "TransferEntryEdit_9", SYSTEM_TYPE, new Object[0]));
                args.setCancel(true);
                return;
            }
            // Keys are accountId;currencyId, so one account in several rows counts once while one
            // account in two currencies counts twice. Example: rows with payer accounts 7, 7 and
            // 9, all in currency 1, give two keys, 7;1 and 9;1.
            Set<String> keySet = new HashSet<>();
            for (int i : selectRows) {
                DynamicObject payerAccBank = (DynamicObject) this.getModel().getValue("e_payeraccbank", i);
                DynamicObject currency = (DynamicObject) this.getModel().getValue("paycurrency");
                if (payerAccBank != null && currency != null) {
                    String accountBankId = String.valueOf(payerAccBank.getLong("id"));
                    String currencyId = String.valueOf(currency.getLong("id"));
                    keySet.add(accountBankId.concat(";").concat(currencyId));
                }
                //收款账户
                if ("B".equals(this.getModel().getValue("transfertype"))) {
                    DynamicObject payeeAccBank = (DynamicObject) this.getModel().getValue("e_payeeaccbank", i);
                    DynamicObject payeeCurrency = (DynamicObject) this.getModel().getValue("payeecurrency");
                    if (payeeAccBank != null && payeeCurrency != null) {
                        String accountBankId = String.valueOf(payeeAccBank.getLong("id"));
                        String currencyId = String.valueOf(payeeCurrency.getLong("id"));
                        keySet.add(accountBankId.concat(";").concat(currencyId));
                    }
                }
            }
            // More than 100 keys cancels the operation; exactly 100 is still allowed.
            if (keySet.size() > 100) {
                this.getView().showTipNotification(ResManager.loadKDString("所选账户过多会导致更新时间较长，因此系统控制每次更新账户数量（重复账户算1个，同一账户不同币种算多个）不超过100个，请选择不超过100个账户进行手动刷新。", "TransferEntryEdit_10", SYSTEM_TYPE, new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        if ("refreshbalance".equals(opKey)) {
            EntryGrid entryEntity = this.getView().getControl("cas_transferapply_entry");
            int[] selectRows = entryEntity.getSelectRows();
            // Both passes write e_lastmodifytime, so each row ends up holding the time from the
            // payee pass, which is null when that row has no payee balance.
            updateBalance(selectRows, true);
            updateBalance(selectRows, false);
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        int[] selectRows = Arrays.stream(e.getRowDataEntities()).mapToInt(RowDataEntity::getRowIndex).toArray();
        updateBalance(selectRows, true);
        updateBalance(selectRows, false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        IDataModel model = this.getModel();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        switch (fieldKey) {
            // Changing the paying organization invalidates the row's payer account data, so
            // number, balance, time, bank, channel and short name are cleared.
            case "e_payorg":
                //切换付款组织，清空原来的值
                this.getModel().setValue("e_payeraccbanknum", null, rowIndex);
                this.getModel().setValue("e_balance", 0, rowIndex);
                this.getModel().setValue("e_lastmodifytime", null, rowIndex);
                this.getModel().setValue("e_payerbank", null, rowIndex);
                this.getModel().setValue("e_paymentchannel", null, rowIndex);
                this.getModel().setValue("e_acctshort", null, rowIndex);
                String type = (String) this.getModel().getValue("transfertype");
                // For a same-type transfer the payee follows the paying organization, so the new
                // organization value is copied into e_payee.
                if (TransferTypeEnum.SAME_TRANSFER.getValue().equals(type)) {
                    this.getModel().setValue("e_payee", newValue, rowIndex);
                }
                break;
            // A new settlement type can change the default channel, which is recomputed from the
            // row's current payer account; both typed account numbers are then cleared.
            case "e_settlementtype"://结算方式修改 支付渠道更改
                //更新支付渠道值
                DynamicObject payerAcctBank = (DynamicObject) model.getValue("e_payeraccbank", rowIndex);
                this.setPaymentChannelValue(payerAcctBank, model, rowIndex);
                this.getModel().setValue("e_payeraccbanknum", null, rowIndex);
                this.getModel().setValue("e_payeeaccbanknum", null, rowIndex);
                break;
            case "e_payeraccbank"://更新开户行
                // The (int, Object) overload is chosen here. With no returned selection it reads
                // the row's payer account and writes that account's bank account number into
                // e_payeraccbanknum.
                fillPayerAccountBank(rowIndex, null);
                DynamicObject settlementType = (DynamicObject) this.getModel().getValue("e_settlementtype", rowIndex);
                // With no settlement type, or with the account itself cleared, the payer account
                // and every field derived from it are reset.
                if (EmptyUtil.isEmpty(settlementType) || EmptyUtil.isEmpty(newValue)) {
                    this.getModel().setValue("e_payeraccbank", null, rowIndex);
                    this.getModel().setValue("e_balance", 0, rowIndex);
                    this.getModel().setValue("e_lastmodifytime", null, rowIndex);
                    this.getModel().setValue("e_payerbank", null, rowIndex);
                    this.getModel().setValue("e_paymentchannel", null, rowIndex);
                    this.getModel().setValue("e_acctshort", null, rowIndex);
                }else {
                    DynamicObject ePayerAccountBank = (DynamicObject) newValue;
                    DynamicObject bank = (DynamicObject) ePayerAccountBank.get("bank");
                    setPaymentChannelValue(ePayerAccountBank, model, rowIndex);
                    this.getModel().setValue("e_payerbank", bank, rowIndex);
                    this.getModel().setValue("e_acctshort", ePayerAccountBank.get("name"), rowIndex);
                    this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"e_paymentchannel"});
                    updateBalance(new int[]{rowIndex}, true);
                }
                break;
            case "e_payeeaccbank":
                // A payee account change refills the payee name fields from the account and
                // refreshes only this row's payee balance.
                fillAccountName(rowIndex, null);
                updateBalance(new int[]{rowIndex}, false);
                break;
            case "entrypaycurrency":
                // entrypaycurrency is the per-row payer currency used in the balance key, so only
                // this row's payer balance is re-read.
                updateBalance(new int[]{rowIndex}, true);
                break;
            case "payeecurrency":
                // payeecurrency is a header field shared by all rows, so passing null makes
                // updateBalance reload the payee balance of every row.
                updateBalance(null, false);
                break;
            case "e_useraccbank":
                // Choosing an internal user account replaces any earlier payee account: the old
                // values are cleared before the account number, id and bank are copied from the
                // selected record.
                setValue("e_payeeaccbank", null, rowIndex);
                setValue("e_payeeaccbankid", null, rowIndex);
                setValue("e_payeeaccbanknum", null, rowIndex);
                setValue("e_payeebank", null, rowIndex);
                DynamicObject erPayee = (DynamicObject) changeData[0].getNewValue();
                if (erPayee != null) {
                    setValue("e_payeeaccbanknum", erPayee.getString("payeraccount"), rowIndex);
                    setValue("e_payeeaccbankid", erPayee.getPkValue(), rowIndex);
                    setValue("e_payeebank", erPayee.getDynamicObject("payerbank"), rowIndex);
                }
                // e_payeeaccbank is empty at this point, so fillAccountName looks the account up
                // by the number just copied, under the row's payee.
                fillAccountName(rowIndex, null);
                break;
            case "e_payeraccbanknum":
                // A typed payer number goes to the (Object, int) overload with a null key, which
                // looks the account up by number and sets e_payeraccbank.
                fillPayerAccountBank(null, rowIndex);
                break;

            case "e_payeeaccbanknum":
                // A typed payee number with a null key makes the lookup search by number among the
                // row's payee accounts.
                fillAccountNameByBankAccount(null, rowIndex);
                break;
            case "e_payeebankname":
                //按名称带出收款银行
                getModel().beginInit();
                if (StringUtils.isNotBlank(newValue)) {
                    QFilter enableFilter = new QFilter("enable", "=", "1");
                    DynamicObject bank = BusinessDataServiceHelper.loadSingle("bd_finorginfo", "id,number,name",
                            new QFilter[]{new QFilter("name", "=", newValue), enableFilter});
                    setValue("e_payeebank", bank);
                } else {
                    setValue("e_payeebankname", null);
                }
                getModel().endInit();
                getView().updateView("e_payeebank", rowIndex);
                break;
            case "e_paymentchannel":
                //支付渠道范围校验
                DynamicObject payerAccBank = (DynamicObject) model.getValue("e_payeraccbank", rowIndex);
                DynamicObject settlementType1 = (DynamicObject) model.getValue("e_settlementtype", rowIndex);
                String result = checkPaymentChannel(payerAccBank, settlementType1, newValue);
                if (result != null) {
                    model.setValue("e_paymentchannel", oldValue, rowIndex);
                    this.getView().showErrorNotification(result);
                }
                break;

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent){
        super.closedCallBack(closedCallBackEvent);
        String actionId=closedCallBackEvent.getActionId();
        if("e_payeeaccbank".equals(actionId)){
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData!=null){
                // The returned selection is passed on, so fillAccountName reads the first selected
                // primary key and fills the row from that account.
                fillAccountName(this.getModel().getEntryCurrentRowIndex("cas_transferapply_entry"), returnData);
                ListSelectedRowCollection rowInfo = (ListSelectedRowCollection) returnData;
                Object entryKey = rowInfo.getPrimaryKeyValues()[0];
                this.setValue("e_payeeaccbank", entryKey);
            }

        }else if("e_useraccbank".equals(actionId)){
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData!=null){
                // For the internal account list the name fields are refilled from the row before
                // the selected primary key is written to e_useraccbank.
                fillAccountName(this.getModel().getEntryCurrentRowIndex("cas_transferapply_entry"), null);
                ListSelectedRowCollection rowInfo = (ListSelectedRowCollection) returnData;
                Object entryKey = rowInfo.getPrimaryKeyValues()[0];
                this.setValue("e_useraccbank", entryKey);
            }

        }
    }

    //收款方内部账户F7监听，如果选中收款人，只能选这个收款人的银行账号
    private void eUserAccBankF7() {
        // The filter is built each time the list opens. With a payee set, only accounts of that
        // payer are listed; when a payee currency exists, accounts with no currency, currency id
        // 0, or that currency are allowed.
        BasedataEdit eUserAccBankF7 = this.getControl("e_useraccbank");
        eUserAccBankF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject ePayee = getDynamicObject("e_payee");
            if (ePayee != null) {
                QFilter qFilter = new QFilter("payer", "=", ePayee.getPkValue());
                ListShowParameter showPara = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                DynamicObject currency = (DynamicObject) getModel().getValue("payeecurrency");
                if (currency != null) {
                    qFilter.and(new QFilter("currency.id", "is null", null).or(new QFilter("currency.id", "=", 0).or(new QFilter("currency.id", "=", currency.getPkValue()))));
                }
                showPara.getListFilterParameter().setFilter(qFilter);
                List<QFilter> qFilters = showPara.getListFilterParameter().getQFilters();
                // Preset filters whose text contains the given string are dropped, so they do not
                // narrow the list beyond the payer filter set above.
                qFilters.removeIf(q -> q.toString().contains("t_er_Payee_U"));
                // The choice returns through closedCallBack under action id e_useraccbank. Without
                // a payee the list opens with no change to its parameters.
                showPara.setCloseCallBack(new CloseCallBack(this, "e_useraccbank"));
            }
        });
    }

    //收款人F7
    private void payeeF7(){
        // Only when the payee type is company is the list narrowed to records with fisbankroll set
        // to 1; other payee types open unfiltered.
        BasedataEdit payee = (BasedataEdit) this.getControl("e_payee");
        payee.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            if(AsstActTypeEnum.COMPANY.getValue().equals(this.getValue("e_payeetype"))){
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                QFilter qFilter=new QFilter("fisbankroll","=","1");
                showParameter.getListFilterParameter().setFilter(qFilter);
            }
        });
    }

    /**
     * Builds the payer account F7 filter at open time, for the grid's current row.
     */
    private void setPayerAccBankListener() {
        //监听付款账号
        BasedataEdit payerAccBankBillEdit = (BasedataEdit)getControl("e_payeraccbank");
        IDataModel model = this.getModel();
        payerAccBankBillEdit.addBeforeF7SelectListener(evt ->{
            DynamicObject payCurrency = (DynamicObject)model.getValue("paycurrency");
            int index = model.getEntryCurrentRowIndex("cas_transferapply_entry");
            DynamicObject payOrg = (DynamicObject)model.getValue("e_payorg", index);

            DynamicObject settleMentType = (DynamicObject)model.getValue("e_settlementtype", index);
            // Organization, header currency and settlement type must all be set first; otherwise
            // the list is not opened and a tip is shown.
            if (EmptyUtil.isEmpty(payOrg) || EmptyUtil.isEmpty(payCurrency) || EmptyUtil.isEmpty(settleMentType)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写付款组织、付款币种、结算方式。", "TransferEntryEdit_0", SYSTEM_TYPE, new Object[0]));
                evt.setCancel(true);
                return;
            }
            //权限控制
            boolean isView = PermissionHelper.checkCurrentUserPermission(this.getView().getFormShowParameter().getAppId(),
                    payOrg.getLong("id"),"am_accountbank", "47150e89000000ac");
            if (!isView) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("当前用户没有%s的银行账户查询权限。", "TransferEntryEdit_7", SYSTEM_TYPE, new Object[0]),payOrg.getString("name")));
                evt.setCancel(true);
                return;
            }
            QFilter usableAccountFilter = AccountBankHelper.getAccountBankFilterByOrg((Long) payOrg.getPkValue());
            ListShowParameter parameter = (ListShowParameter)evt.getFormShowParameter();
            // Closed and frozen accounts are excluded, accounts must list the payer currency among
            // their currencies, and the visible virtual account condition is added.
            QFilter qFilter = new QFilter("acctstatus", "not in", new String[]{BankAcctStatusEnum.CLOSED.getValue(), BankAcctStatusEnum.FREEZE.getValue()});
            DynamicObject currency = (DynamicObject) getModel().getValue("paycurrency");
            if(currency != null){
                qFilter.and(new QFilter("currency.fbasedataid.id","in", currency.getPkValue()));
            }
            //虚拟账号过滤
            qFilter.and(VisibleVirtualAcctHelper.virtualAcctQfNew());
            // Filters are appended to the list's existing ones, so any preset filters stay in
            // force.
            parameter.getListFilterParameter().getQFilters().add(usableAccountFilter);
            parameter.getListFilterParameter().getQFilters().add(qFilter);
            DynamicObject settlementType = (DynamicObject) model.getValue("e_settlementtype", index);
            // Digital currency settlement lists only electronic payment accounts; every other
            // settlement type lists only non-electronic ones.
            if (settlementType != null
                    && SettleMentTypeEnum.DCEP.getValue().equals(settleMentType.getString("settlementtype"))) {
                parameter.getListFilterParameter().getQFilters().add(new QFilter("iselecpayment", "=", '1'));
            }else {
                //若非数字货币结结算方式  数字货币账户不必显示
                parameter.getListFilterParameter().getQFilters().add(new QFilter("iselecpayment", "=", '0'));
            }
        });
    }




    //收款账户过滤
    private void ePayeeAccBankF7() {

        // The payee account F7 needs the header payee currency and the row's payee; missing either
        // cancels the list with a tip.
        BasedataEdit payeeAcctBankF7 = (BasedataEdit) this.getControl("e_payeeaccbank");
        payeeAcctBankF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            //收款人
            int index = this.getModel().getEntryCurrentRowIndex("cas_transferapply_entry");
            ListShowParameter showPara = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            QFilter qFilter = new QFilter("acctstatus", "<>", BankAcctStatusEnum.CLOSED.getValue());
            DynamicObject currency = (DynamicObject) getModel().getValue("payeecurrency");
            if(currency == null){
                this.getView().showTipNotification(ResManager.loadKDString("请先填写收款币种。", "TransferApplyEdit_3", SYSTEM_TYPE, new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            showPara.getListFilterParameter().setFilter(new QFilter("currency.fbasedataid.id","in",currency.getPkValue()));
            DynamicObject payee = (DynamicObject)this.getValue("e_payee",index);
            if (payee != null) {
                //权限控制
                boolean isView = PermissionHelper.checkCurrentUserPermission(this.getView().getFormShowParameter().getAppId(),
                        payee.getLong("id"),"am_accountbank", "47150e89000000ac");
                if (!isView) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("当前用户没有%s的银行账户查询权限。", "TransferEntryEdit_8", SYSTEM_TYPE, new Object[0]), payee.getString("name")));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Accounts must be usable by the payee as base data, not closed, and must pass the
                // visible virtual account condition.
                QFilter useOrgFilter = AccountBankHelper.getAccountBankFilterByOrg((Long) payee.getPkValue());
                qFilter.and(useOrgFilter);
                //虚拟账号过滤
                qFilter.and(VisibleVirtualAcctHelper.virtualAcctQfNew());
                LOGGER.info("收款账号过滤条件为：{}", qFilter);
                showPara.getListFilterParameter().setFilter(qFilter);
                // The choice returns through closedCallBack under action id e_payeeaccbank, which
                // fills the row's payee account fields.
                showPara.setCloseCallBack(new CloseCallBack(this, "e_payeeaccbank"));
                //若结算方式为数字货币，收款账户带入数字货币账户；非数字货币，不带入
                DynamicObject settlementType = (DynamicObject) getModel().getValue("e_settlementtype", index);
                // Same electronic payment split as the payer list: digital currency settlement
                // shows only electronic accounts, other types only non-electronic ones.
                if (settlementType != null
                        && SettleMentTypeEnum.DCEP.getValue().equals(settlementType.getString("settlementtype"))) {
                    showPara.getListFilterParameter().getQFilters().add(new QFilter("iselecpayment", "=", Character.valueOf('1')));
                }else{
                    showPara.getListFilterParameter().getQFilters().add(new QFilter("iselecpayment", "=", Character.valueOf('0')));
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择收款人。", "TransferApplyEdit_4", SYSTEM_TYPE, new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            }
        });

    }

    //结算方式过滤
    private void settlementTypeF7() {
        // Cash and virtual settlement types are never offered in this list.
        BasedataEdit settlementTypeEdit = (BasedataEdit)getControl("e_settlementtype");
        settlementTypeEdit.addBeforeF7SelectListener(evt ->{
            ListShowParameter parameter = (ListShowParameter)evt.getFormShowParameter();
            //现金类、虚拟类结算方式不能选择
            QFilter qFilter = new QFilter("settlementtype","not in", Arrays.asList(
                    new String[]{SettleMentTypeEnum.MONEY.getValue(),  SettleMentTypeEnum.VIRTUAL.getValue()}));
            parameter.getListFilterParameter().getQFilters().add(qFilter);
            //判断其他明细分录里有没数字货币结算方式，若有，只展示数字货币的结算方式

            List<DynamicObject> entry = new ArrayList<>(getModel().getEntryEntity("cas_transferapply_entry"));
            if(entry.size()-1 >= evt.getRow()){
                entry.remove(evt.getRow());
            }
            // If any other row already uses digital currency settlement, only digital currency
            // types are offered. Example: with rows 0 to 2 and row 2 set to digital currency,
            // editing row 0 offers only digital currency; if only row 0 had it, editing row 0
            // offers every allowed type.
            Optional<DynamicObject> optional = entry.stream().filter(e -> e.getDynamicObject("e_settlementtype") != null && SettleMentTypeEnum.DCEP.getValue().equals(e.getDynamicObject("e_settlementtype").getString("settlementtype"))).findFirst();

            if(optional.isPresent()){
                parameter.getListFilterParameter().getQFilters().add(new QFilter("settlementtype","=",SettleMentTypeEnum.DCEP.getValue()));
            }
        });
    }

    //付款组织F7
    private void payOrgF7() {
        // Paying organizations are limited to those with a qualifying cash management init record:
        // under the init-only-set configuration a standard currency is enough, otherwise the init
        // must be finished.
        BasedataEdit payOrgF7 = (BasedataEdit) this.getControl("e_payorg");
        payOrgF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showPara = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            QFilter filter;
            if(ExtendConfigHelper.isInitOnlySet()){
                filter = new QFilter("standardcurrency", "is not null", null);
            }else {
                filter = new QFilter("isfinishinit", "=", "1");
            }
            DynamicObject[] finishInitArrays = BusinessDataServiceHelper.load("cas_cashmgtinit", "id, org", filter.toArray());
            // Init records without an org are skipped; if none qualify, the list filters on an
            // empty id set.
            List<Long> finishInitOrgIds = Arrays.stream(finishInitArrays).filter(f -> f.getDynamicObject("org") != null).
                    map(f -> f.getDynamicObject("org").getLong("id")).collect(Collectors.toList());

            showPara.getListFilterParameter().setFilter(new QFilter("id", "in", finishInitOrgIds));
        });
    }




    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        String key = evt.getFieldName();
        if (rowIndex > -1 && StringUtils.equals(key,"e_paybillno")) {
            DynamicObject entryRowEntity = getModel().getEntryRowEntity("cas_transferapply_entry", rowIndex);
            String eBillNo = entryRowEntity.getString("e_paybillno");
            QFilter billNo = new QFilter("billno", "=",eBillNo);
            // The bill is found by number, and the primary key of the first match is used.
            DynamicObject[] ids = BusinessDataServiceHelper.load("cas_paybill", "id", new QFilter[]{billNo});

            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("cas_paybill");
            showParameter.setPkId(ids[0].getPkValue());
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(showParameter);


        }

    }

    /**
     * Writes the default channel for the row only when a payer account is given; with null the
     * channel is left as it is.
     */
    private void setPaymentChannelValue(DynamicObject payerAcctBank, IDataModel model, int rowIndex){
        if (payerAcctBank != null) {
            String defChannel = getPaymentChannelValue(payerAcctBank, model, rowIndex);
            this.getModel().setValue("e_paymentchannel", defChannel, rowIndex);
        }
    }

    /**
     * Computes a row's default payment channel: it starts from the settlement type's default and
     * drops it when the payer account cannot use it. Example: an online banking default with
     * isopenbank false returns null; a BEI default with issetbankinterface true is kept.
     * payerAcctBank must not be null; the caller in this class checks this.
     */
    public static String getPaymentChannelValue(DynamicObject payerAcctBank, IDataModel model, int rowIndex){
        DynamicObject settlementType = (DynamicObject) model.getValue("e_settlementtype", rowIndex);
        String defaultPaymentChannel = null;
        if (settlementType != null) {
            defaultPaymentChannel = settlementType.getString("defaultpaymentchannel");
        }
        if (PaymentChannelEnum.ONLINEBANK.getValue().equals(defaultPaymentChannel)
                && !payerAcctBank.getBoolean("isopenbank")){
            //若网银不支持，支付渠道设置为空
            defaultPaymentChannel = null;
        }
        if (PaymentChannelEnum.BEI.getValue().equals(defaultPaymentChannel)
                && !payerAcctBank.getBoolean("issetbankinterface")){
            //若银企不支持，支付渠道设置为空
            defaultPaymentChannel = null;
        }
        return defaultPaymentChannel;
    }

    //收款方账户带值
    private void fillAccountName(int rowIndex, Object returnData) {

        // Fills a row's payee account, id and name fields. A returned F7 selection wins; otherwise
        // the row's current payee account is used, and with neither the lookup falls back to the
        // typed number. Both name fields are locked in every case, so they can only come from the
        // account.
        if (returnData != null) {
            ListSelectedRowCollection rowInfo = (ListSelectedRowCollection) returnData;
            Object entryKey = rowInfo.getPrimaryKeyValues()[0];
            // Only the first selected row of the F7 is used, and the account fields are filled
            // before the key is written to e_payeeaccbank and e_payeeaccbankid.
            fillAccountNameByBankAccount(entryKey, rowIndex);
            this.setValue("e_payeeaccbank", entryKey, rowIndex);
            this.setValue("e_payeeaccbankid", entryKey, rowIndex);
        } else {
            DynamicObject payeeAccBank = (DynamicObject) getValue("e_payeeaccbank", rowIndex);
            if (payeeAccBank != null) {
                fillAccountNameByBankAccount(payeeAccBank.getPkValue(), rowIndex);
                this.setValue("e_payeeaccbankid", payeeAccBank.getPkValue(), rowIndex);
            } else {
                fillAccountNameByBankAccount(null, rowIndex);
            }
        }
        this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"e_accountname"});
        this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"e_accountacctname"});
    }

    /**
     * Loads a payee account by primary key or, when the key is null, by the typed number among the
     * payee's usable, non-closed accounts in the payee currency; it then fills or clears the row.
     */
    private void fillAccountNameByBankAccount(Object entryKey, int rowIndex){
        DynamicObject accountBank;
        if(entryKey != null){
            accountBank = BusinessDataServiceHelper.loadSingle(entryKey, "bd_accountbanks");
        }else{
            String number = (String) getValue("e_payeeaccbanknum", rowIndex);
            DynamicObject payee = (DynamicObject) this.getValue("e_payee", rowIndex);
            // A lookup by number needs a payee; without one the typed number is cleared and
            // nothing else changes.
            if(payee == null){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择收款人。", "TransferApplyEdit_4", SYSTEM_TYPE, new Object[0]));
                setValue("e_payeeaccbanknum", null, rowIndex);
                return;
            }

            QFilter qFilter = new QFilter("acctstatus", "<>", BankAcctStatusEnum.CLOSED.getValue());
            DynamicObject currency = (DynamicObject) getModel().getValue("payeecurrency");
            if(currency != null){
                qFilter.and(new QFilter("currency.fbasedataid.id","in", currency.getPkValue()));
            }
            // Restricts the search to accounts the payee may use as base data; loadSingle then
            // returns one record or null.
            QFilter useOrgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountbanks", payee.getLong("id"));
            accountBank = BusinessDataServiceHelper.loadSingle("bd_accountbanks", "id,name,acctname,bankaccountnumber,bank,iselecpayment", new QFilter[]{new QFilter("number", "=", number)
                    , useOrgFilter, qFilter});
        }

        // No match clears every payee account field of the row, including the typed number, so an
        // unknown number does not stay in the grid.
        if(accountBank == null){
            setValue("e_payeeaccbank", null, rowIndex);
            setValue("e_payeeaccbankid", null, rowIndex);
            setValue("e_accountname", null, rowIndex);
            setValue("e_accountacctname", null, rowIndex);
            setValue("e_payeebank", null, rowIndex);
            setValue("e_institutioncode", null, rowIndex);
            setValue("e_payeeaccbanknum", null, rowIndex);
        } else {
            // A match fills number, account, id, both names and bank. Digital currency accounts
            // also get an institution code; for other accounts the code is cleared.
            setValue("e_payeeaccbanknum", accountBank.get("bankaccountnumber"), rowIndex);
            setValue("e_payeeaccbank", accountBank, rowIndex);
            setValue("e_payeeaccbankid", accountBank.getPkValue(), rowIndex);
            setValue("e_accountname", accountBank.get("name"), rowIndex);
            setValue("e_accountacctname", accountBank.get("acctname"), rowIndex);
            setValue("e_payeebank", accountBank.get("bank"), rowIndex);
            if (accountBank.getBoolean("iselecpayment")) {//数字货币账户带出机构号
                String institutionCode = DcepConverHelper.getInstitUtionCode(accountBank);
                setValue("e_institutioncode", institutionCode, rowIndex);
            }else{
                setValue("e_institutioncode", null, rowIndex);
            }
        }
    }

    //付款方账户带值
    private void fillPayerAccountBank(int rowIndex, Object returnData) {
        // Picks the account key from the returned selection, else from the row's payer account,
        // then delegates to the (Object, int) overload. A returned selection is written into
        // e_payeraccbank first.
        Object entryKey = null;
        if (returnData != null) {
            ListSelectedRowCollection rowInfo = (ListSelectedRowCollection) returnData;
            entryKey = rowInfo.getPrimaryKeyValues()[0];
            this.setValue("e_payeraccbank", entryKey, rowIndex);
        } else {
            DynamicObject payerAccBank = (DynamicObject) getValue("e_payeraccbank", rowIndex);
            if (payerAccBank != null) {
                entryKey = payerAccBank.getPkValue();
            }
        }
        // A null key here falls through to the lookup by number, for example when the payer
        // account was just cleared.
        fillPayerAccountBank(entryKey, rowIndex);
    }

    /**
     * With a key, only bankaccountnumber is loaded and written as the row's payer number. Without
     * one, the typed number is resolved to an account among those usable by the paying
     * organization.
     */
    private void fillPayerAccountBank(Object entryKey, int rowIndex){
        if (entryKey != null) {
            DynamicObject accountBank = BusinessDataServiceHelper.loadSingle(entryKey, "bd_accountbanks", "bankaccountnumber");
            setValue("e_payeraccbanknum", accountBank.get("bankaccountnumber"), rowIndex);
        } else {
            String number = (String)getValue("e_payeraccbanknum", rowIndex);
            DynamicObject payCurrency = (DynamicObject)getValue("paycurrency");
            DynamicObject payOrg = (DynamicObject)getValue("e_payorg", rowIndex);
            DynamicObject settlementType = (DynamicObject)getValue("e_settlementtype", rowIndex);
            // The lookup by number needs organization, header currency and settlement type;
            // missing any clears the typed number and stops.
            if (EmptyUtil.isEmpty(payOrg) || EmptyUtil.isEmpty(payCurrency) || EmptyUtil.isEmpty(settlementType)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写付款组织、付款币种、结算方式。", "TransferEntryEdit_0", SYSTEM_TYPE, new Object[0]));
                setValue("e_payeraccbanknum", null, rowIndex);
                return;
            }

            // Same account conditions as the payer F7: not closed or frozen, in the payer
            // currency, and passing the visible virtual account condition.
            QFilter qFilter = new QFilter("acctstatus", "not in", new String[]{BankAcctStatusEnum.CLOSED.getValue(), BankAcctStatusEnum.FREEZE.getValue()});
            DynamicObject currency = (DynamicObject) getModel().getValue("paycurrency");
            if(currency != null){
                qFilter.and(new QFilter("currency.fbasedataid.id","in", currency.getPkValue()));
            }
            //虚拟账号过滤
            qFilter.and(VisibleVirtualAcctHelper.virtualAcctQfNew());
            QFilter useOrgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountbanks", payOrg.getLong("id"));
            DynamicObject[] accountBank = BusinessDataServiceHelper.load("bd_accountbanks", "id,name,acctname,bank", new QFilter[]{new QFilter("number", "=", number), useOrgFilter, qFilter});

            // No match clears the payer account; when several match, the first one returned is
            // taken.
            if(accountBank == null || accountBank.length == 0){
                setValue("e_payeraccbank", null, rowIndex);
            } else {
                setValue("e_payeraccbank", accountBank[0], rowIndex);
            }
        }
    }

    /**
     * Validates a channel picked for a row and returns an error text or null. Checks run in order
     * and stop at the first failure: online banking needs isopenbank, BEI needs
     * issetbankinterface, and otherwise a non-blank channel must be in the settlement type's
     * comma-separated range when that range is set. With no payer account every channel passes.
     */
    public static String checkPaymentChannel(DynamicObject payerAccBank, DynamicObject settlementType, Object newValue){
        // 校验支付渠道
        if (payerAccBank != null){
            if(PaymentChannelEnum.ONLINEBANK.getValue().equals(newValue)
                    && !payerAccBank.getBoolean("isopenbank")){
                return ResManager.loadKDString("付款账户未开通网上银行。", "TransferEntryEdit_2", SYSTEM_TYPE, new Object[0]);
            } else if (PaymentChannelEnum.BEI.getValue().equals(newValue)
                    && !payerAccBank.getBoolean("issetbankinterface")){
                return ResManager.loadKDString("付款账户未开通银企接口。", "TransferEntryEdit_3", SYSTEM_TYPE, new Object[0]);
            }else if (settlementType != null && StringUtils.isNotBlank(newValue)){
                String paymentChannelRange = settlementType.getString("paymentchannel");
                if (StringUtils.isNotEmpty(paymentChannelRange)){
                    // Empty pieces are dropped, so a range such as A,,B, gives the set A and B,
                    // and a channel C is then rejected.
                    Set<String> paymentChannels = Arrays.stream(paymentChannelRange.split(",")).filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
                    if(!paymentChannels.contains(newValue)){
                        return ResManager.loadKDString("支付渠道必须在结算方式限定范围内。", "TransferEntryEdit_11", SYSTEM_TYPE, new Object[0]);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Reloads payer balances (isPay true) or payee balances for the given rows: one batch request
     * covers all distinct account, currency and balance type keys, then each row is written. A
     * null row array means every grid row; an empty array does nothing.
     */
    private void updateBalance(int[] selectRows, boolean isPay) {
        Set<String> keySet = new HashSet<>();
        if (selectRows == null) {
            DynamicObjectCollection entry = this.getModel().getDataEntity().getDynamicObjectCollection("cas_transferapply_entry");
            selectRows = new int[entry.size()];
            for (int i = 0; i < entry.size(); i++) {
                selectRows[i] = i;
            }
        }
        if (selectRows.length == 0) {
            return;
        }
        for (int i : selectRows) {
            DynamicObject account = null;
            DynamicObject currency = null;
            // The payer side uses the row's own currency. The payee side uses the header currency
            // and only for transfer type B, so other types send no payee keys and every row's
            // e_rbalance becomes zero.
            if (isPay) {
                account = (DynamicObject) this.getModel().getValue("e_payeraccbank", i);
                currency = (DynamicObject) this.getModel().getValue("entrypaycurrency", i);
            } else if ("B".equals(this.getModel().getValue("transfertype"))) {
                account = (DynamicObject) this.getModel().getValue("e_payeeaccbank", i);
                currency = (DynamicObject) this.getModel().getValue("payeecurrency");
            }
            DynamicObject org = (DynamicObject) this.getModel().getValue("e_payorg", i);

            // Rows missing account, currency or paying organization add no key, but they still get
            // the per-row write below, which sets zero.
            if (account != null && currency != null && org != null) {
                String payerAccBankId = String.valueOf(account.getLong("id"));
                String currencyId = String.valueOf(currency.getLong("id"));
                // 余额类型
                String balanceType = SystemParameterFcsHelper.getParameterString(org.getLong("id"), "balancevalue");
                // Example: account 501, currency 1 and balance type T give the key 501;1;T.
                keySet.add(payerAccBankId.concat(";").concat(currencyId).concat(";").concat(balanceType));

            }
        }
        List<BizBalanceModelBean> bizBeanList = new ArrayList<>(keySet.size());
        for (String key : keySet) {
            BizBalanceModelBean bizBean = new BizBalanceModelBean();
            String[] keys = key.split(";");
            bizBean.setAccountId(Long.parseLong(keys[0]));
            bizBean.setCurrencyId(Long.parseLong(keys[1]));
            // A key without a third part leaves the bean's balance type unset.
            if (keys.length == 3) {
                bizBean.setBalanceType(keys[2]);
            }
            bizBeanList.add(bizBean);
        }
        Map<String, BizBalanceModelBean> bizBalanceModelBeanMap = new HashMap<>(16);
        if (!bizBeanList.isEmpty()) {
            ModelRequestBean modelRequestBean = new ModelRequestBean();
            modelRequestBean.setBizBeans(bizBeanList);
            // The request goes as JSON to getRunningBalanceBatch of balanceModelService in
            // tmc/fbp; the result is serialized and parsed again to read it back as a
            // ModelRequestBean.
            Object result = DispatchServiceHelper.invokeBizService("tmc", "fbp",
                    "balanceModelService", "getRunningBalanceBatch",
                    new Object[]{SerializationUtils.toJsonString(modelRequestBean)});
            modelRequestBean = (ModelRequestBean) SerializationUtils.fromJsonString(SerializationUtils.toJsonString(result), ModelRequestBean.class);
            if (modelRequestBean != null && modelRequestBean.getBizBeans() != null) {
                // The answer is indexed by account;currency without the balance type, matching the
                // lookup in the per-row method. Beans missing either id are skipped, and when two
                // beans share a key the later one wins.
                bizBalanceModelBeanMap = modelRequestBean
                        .getBizBeans()
                        .stream()
                        .filter(d -> d != null && EmptyUtil.isNoEmpty(d.getAccountId()) && EmptyUtil.isNoEmpty(d.getCurrencyId()))
                        .collect(Collectors.toMap(e -> e.getAccountId() + ";" + e.getCurrencyId(), e -> e, (v1, v2) -> v2));
            }
        }

        // Every requested row is written, including those that added no key.
        for (int i:selectRows){
            updateBalance(i, bizBalanceModelBeanMap, isPay);
        }

    }

    /**
     * Writes one row's balance. A bean for the row's account and currency supplies amount and last
     * time; without a match the balance is zero and the time is null. Payer amounts go to
     * e_balance and payee amounts to e_rbalance, and both sides write the shared e_lastmodifytime.
     */
    private void updateBalance(int i, Map<String, BizBalanceModelBean> bizBalanceModelBeanMap, boolean isPay) {
        DynamicObject account ;
        DynamicObject currency ;
        if (isPay){
            account = (DynamicObject) this.getModel().getValue("e_payeraccbank", i);
            currency = (DynamicObject) this.getModel().getValue("entrypaycurrency", i);
        } else {
            account = (DynamicObject) this.getModel().getValue("e_payeeaccbank", i);
            currency = (DynamicObject) this.getModel().getValue("payeecurrency");
        }
        BigDecimal balance = BigDecimal.ZERO;
        Date accountBankLastModifyTime = null;
        if (account != null && currency != null) {
            if (bizBalanceModelBeanMap != null) {
                BizBalanceModelBean bizBalanceModelBean = bizBalanceModelBeanMap.get(account.getLong("id") + ";" + currency.getLong("id"));
                if (bizBalanceModelBean != null){
                    balance = bizBalanceModelBean.getAmount();
                    accountBankLastModifyTime = bizBalanceModelBean.getLastTime();
                }
            }
        }
        if (isPay){
            this.getModel().setValue("e_balance", balance, i);
        } else {
            this.getModel().setValue("e_rbalance", balance, i);
        }
        this.getModel().setValue("e_lastmodifytime", accountBankLastModifyTime, i);
    }
}
