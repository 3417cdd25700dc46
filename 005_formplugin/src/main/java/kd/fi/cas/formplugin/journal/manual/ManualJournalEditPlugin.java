/*
 * Runs the edit form shared by the bank and cash manual journal bills. Subclasses supply the bill
 * type and the account filter, and that bill type picks the target journal entity, the account
 * field and the settlement-type filter. Rows in the manualentry grid react to amount edits: the
 * opposite amount is cleared, the local amount, the header totals and the receipt/payment base
 * type are recomputed, and a blank row is appended after the last one. Saving starts from the
 * bar_save toolbar item. Trailing empty rows are dropped, checkSaveInfo validates the data and may
 * fill exchange rates, and saveEvent writes one journal record per row inside a new transaction.
 */
package kd.fi.cas.formplugin.journal.manual;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.balancemodel.log.enums.OperateType;
import kd.fi.cas.business.balancemodel.log.helper.BalanceModelLogHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.BalanceAccHelper;
import kd.fi.cas.helper.BalanceAdjustHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasBankJournalHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CodeRuleHelper;
import kd.fi.cas.helper.ManualJournalHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

/**
 *
 * @Description 银行手工日记账和现金手工日记账编辑页面
 *
 */
abstract class ManualJournalEditPlugin extends AbstractBillPlugIn {
    /**
     * Used to log failures raised by extension plugins during save, and the bill numbers passed to
     * the balance-model log.
     */
    private static final Log logger = LogFactory.getLog(ManualJournalEditPlugin.class);

    protected final String BTN_MANUAL_ADD = "btn_add";
    protected final String BTN_MANUAL_DEL = "btn_del";

    /**
     * Page-cache key read by isAutoFilling; the string "true" under this key makes propertyChanged
     * ignore every field change.
     */
    protected final String IS_AUTO_FILLSTATUS = "isAutoFillStatus";

    @Override
    public void initialize(){
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        addListener();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // The cast is unchecked, so the elements may not really be Long at runtime;
        // removeNonManualModeOrg re-reads each one through toString for that reason.
        List<Long> orgs = (List<Long>) fsp.getCustomParam("filtersCacheOrgsKey");
        removeNonManualModeOrg(orgs);
        if(orgs != null && orgs.size() >0){
            this.getModel().setValue("org", orgs.get(0));
            if(orgs.size() == 1) {
                this.getView().setEnable(Boolean.valueOf(false), new String[]{"org"});
            }
        }
        // Read back from the model rather than from the org list, so any org already on the data
        // also gets its org id, period type and base currency filled.
        Object org = this.getModel().getValue("org");
        if(org != null){
            fillOrgAndPeriodInfo(((DynamicObject)org).getLong("id"));
        }
        // 删除分录末尾的空行
        this.reviseData();
        // 新建一行分录
        int rowIndex = this.getModel().createNewEntryRow("manualentry");
        // The new row gets rate 1 only when currency and base currency are both set and equal;
        // otherwise its rate is left as is.
        this.setExchangerate(rowIndex);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * Subclasses return their bill form id. Only "cas_manualbankjournal" (case-insensitive) is
     * treated as bank; any other value makes every helper below pick the cash variant.
     */
    protected abstract String getBillType();

    private  Boolean isBankBillType(){
        return  "cas_manualbankjournal".equalsIgnoreCase(getBillType());
    }

    private String getMainEntity() {
        // Journal entity that handleSaveMainInfo creates records in and whose metadata type is
        // used for the save.
        return isBankBillType() ? "cas_bankjournal" : "cas_cashjournal";
    }

    private String getFoundEntity() {
        return isBankBillType() ? "cas_bankjournalentry" : "cas_cashjournalentry";
    }

    private String getAccountName() {
        // The header account field: accountbank for bank bills, accountcash for cash bills. It is
        // used for F7 filtering, validation and copying onto saved records.
        return isBankBillType() ? "accountbank" : "accountcash";
    }

    protected void addListener(){
        // Registers the F7 filters for org, account, settlement type and currency. All of them
        // read the caller's filtersCacheOrgsKey and filtersCacheCONTAINKey parameters, or the
        // current model values, at the moment the selector opens.
        this.addItemClickListeners(new String[]{"advcontoolbarap"});

        FormShowParameter fsp = this.getView().getFormShowParameter();

        List<Object> orgIds = (List<Object>) fsp.getCustomParam("filtersCacheOrgsKey");
        //排除非手工模式的组织
        List<Long> orgs = new ArrayList<>();
        if(orgIds != null && orgIds.size() >0){
            // Each id is parsed through its string form, so ids passed as strings, Integer or Long
            // all end up as Long. The list is built once here and captured by the org selector
            // below.
            orgIds.forEach(o -> orgs.add(Long.parseLong(String.valueOf(o))));
        }
        removeNonManualModeOrg(orgs);
        BasedataEdit org = (BasedataEdit)this.getControl("org");
        org.addBeforeF7SelectListener(evt ->{
            // If no manual-mode org remains, no range is set and the org selector is not narrowed.
            if(orgs != null && orgs.size() >0){
                ListShowParameter lsp = (ListShowParameter)evt.getFormShowParameter();
                lsp.setCustomParam("range", orgs);
            }
        });


        BasedataEdit acct = (BasedataEdit)this.getControl(getAccountName());
        acct.addBeforeF7SelectListener(evt ->{
            DynamicObject mainOrg = (DynamicObject) this.getModel().getValue("org");
            // The account list depends on the org, so opening the account selector without an org
            // is cancelled with a prompt.
            if(mainOrg ==null){
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先选择组织", "RevPayRuleEditPlugin_0", "fi-cas-formplugin", new Object[0]));
                return;
            }

            // The include-closed-accounts flag comes from the caller's parameters. The subclass
            // builds the actual filters for that flag and the single selected org.
            boolean isContainClosed = (Boolean)fsp.getCustomParam("filtersCacheCONTAINKey");
            QFilter[] filters =this.getAcctFilter(isContainClosed, Collections.singletonList(mainOrg.getLong("id")));
            // A null or empty filter array leaves the account selector unfiltered.
            if(filters ==null || filters.length <1){
                return;
            }
            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            param.getListFilterParameter().getQFilters().addAll(Arrays.asList(filters));
        });

        BasedataEdit settleType = (BasedataEdit)this.getControl("settlementtype");
        settleType.addBeforeF7SelectListener(evt ->{
            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();

            // Bank bills allow a fixed set of settlement type codes through an "in" filter, while
            // cash bills allow exactly one code through "=".
            String filterKey = isBankBillType() ? "in" : "=";
            Object filterValue = isBankBillType() ?
                    Arrays.asList(new String[]{"1","2","3","4","5","6","7","8","9","10","11","12","13"})
                    : "0";
            QFilter filter = new QFilter("settlementtype", filterKey,filterValue);
            param.getListFilterParameter().getQFilters().add(filter);
        });

        BasedataEdit currency = (BasedataEdit)this.getControl("currency");
        currency.addBeforeF7SelectListener(evt ->{
            // Limits the currency selector to the currencies configured on the chosen account.
            // Without an account, or with no usable currency entries, the selector is left
            // unfiltered.
            DynamicObject account = this.getModel().getDataEntity().getDynamicObject(getAccountName());
            if (account == null || account.getDynamicObjectCollection("currency") == null) {
                return;
            }
            DynamicObjectCollection currencys = account.getDynamicObjectCollection("currency");
            List<Object> currencyIds = new ArrayList<>(currencys.size());
            for (int i = 0; i < currencys.size(); i++) {
                DynamicObject item = currencys.get(i);
                if (item != null) {
                    // Each item in the account's currency collection holds the currency object as
                    // its property at index 1; its primary key is collected for the id filter.
                    DynamicObject data = item.getDynamicObject(1);
                    if (data != null && EmptyUtil.isNoEmpty(data)) {
                        currencyIds.add(data.getPkValue());
                    }
                }
            }
            if (currencyIds.isEmpty()) {
                return;
            }
            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            // Single select is forced so only one header currency can be picked.
            param.setMultiSelect(false);
            QFilter filter = new QFilter("id", "in", currencyIds);
            param.getListFilterParameter().getQFilters().add(filter);
        });
    }

    private void removeNonManualModeOrg(List<Long> orgs){
        // Removes, in place, every org id for which none of the three manual journal parameters
        // (manual, voucher mixed book, trade mixed manual) is set. Null entries are skipped and
        // kept. A null or empty list is left untouched.
        if(orgs == null || orgs.isEmpty()){
            return;
        }
        for (Iterator<Long> it = orgs.iterator(); it.hasNext(); ) {
            Object object = it.next();
            if(object == null) continue;
            Long orgId = Long.valueOf(object.toString());
            boolean isManual = SystemParameterHelper.isManualJournal(orgId)
                    || SystemParameterHelper.isVoucherMixBookJournal(orgId)
                    || SystemParameterHelper.isTradeMixHandJournal(orgId);
            if (!isManual) {
                // The iterator's remove is used because removing through the list while looping
                // would throw a concurrent modification error.
                it.remove();
            }
        }
    }

    private void fillOrgAndPeriodInfo(Long orgId){
        // Ids that are null, zero or negative are ignored, so orgid, periodtype and basecurrency
        // keep their previous values.
        if(orgId == null || orgId <1) {
            return;
        }
        this.getModel().setValue("orgid", orgId);
        QFilter filter = new QFilter("org", "=", orgId);
        // Period type and base currency come from the org's cash management init record; if the
        // org has none, both fields are left unchanged.
        DynamicObject initOrg = QueryServiceHelper.queryOne("cas_cashmgtinit", "id,standardcurrency,periodtype", filter.toArray());
        if(initOrg != null){
            this.getModel().setValue("periodtype", initOrg.get("periodtype"));
            this.getModel().setValue("basecurrency", initOrg.get("standardcurrency"));
        }
    }

    /**
     * 是否自动填充中，避免影响属性变更事件的正常执行
     */
    protected boolean isAutoFilling(){
        String isAutoFillStatus = this.getPageCache().get(IS_AUTO_FILLSTATUS);
        // A missing or empty cache entry counts as false; any text other than "true"
        // (case-insensitive) also counts as false.
        if(StringUtils.isNotEmpty(isAutoFillStatus) && Boolean.parseBoolean(isAutoFillStatus)){
            return true;
        }
        return false;
    }

    @Override
    public void itemClick(ItemClickEvent evt){
        super.itemClick( evt);
        String key = evt.getItemKey();
        switch(key){
            // No handling for bar_new here; confirming unsaved changes before a new bill is done
            // in beforeDoOperation.
            case "bar_new":
                //新增事件
                break;
            case "bar_save":
                //保存
                save();
                break;
        }
    }

    /**
     * Returns the filters applied to the account selector for the given orgs; a null or empty
     * array means no filtering.
     */
    protected abstract QFilter[] getAcctFilter(boolean containClosed, List<Long> orgIds);

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // While the auto-fill flag is set, none of the dependent recalculations below run. This
        // keeps programmatic fills from triggering them.
        if(this.isAutoFilling()){
            return;
        }

        String name = e.getProperty().getName();
        // Only the first change in the set is handled; its row index is used for the
        // receipt/payment base type.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();

        switch(name){
            case "debitamount":
                // For a debit edit: validate account and currency, clear credit on the row if
                // debit is positive, update totals and maybe add a row. Then recompute the local
                // amount, zero it if debit became zero, and set rpbasetype to the receiving bill
                // type.
                changeX("debit","debitamount","creditamount", newValue, oldValue);
                localAmount();
                localAmountIsNull(newValue);
                processRpTypeBaseData(name,newValue,rowIndex);
                break;
            case "creditamount":
                changeX("credit","creditamount","debitamount", newValue, oldValue);
                localAmount();
                localAmountIsNull(newValue);
                processRpTypeBaseData(name,newValue,rowIndex);
                break;
            case "billstatus":
                // The view is refreshed and trailing zero rows are removed. saveEvent changes this
                // field to the audited status after a successful save, so this handler also runs
                // then.
                this.getView().updateView();
                reviseData();
                break;
            case "exchangerate":
                localAmount();
                break;
            case "currency":
                IDataModel model = getModel();
                Object currency = model.getValue("currency");
                Object basecurrency = model.getValue("basecurrency");
                // The ids are compared as primitive longs, so equal ids match even though the
                // objects differ. A header currency equal to base currency sets rate 1 on every
                // row. Any other currency, or a missing one, resets every row to 0, which
                // checkSaveInfo later fills from the rate table.
                if ((currency != null && basecurrency != null) && ((DynamicObject) currency).getLong("id") == ((DynamicObject) basecurrency).getLong("id")) {
                    for(int i = 0; i<model.getEntryRowCount("manualentry");i++){
                        model.setValue("exchangerate", Integer.valueOf(1),i);
                    }
                } else {
                    for(int i = 0; i<model.getEntryRowCount("manualentry");i++){
                        model.setValue("exchangerate", BigDecimal.ZERO,i);
                    }
                }
                break;
            case "org":
                if(newValue != null){
                    fillOrgAndPeriodInfo(((DynamicObject)newValue).getLong("id"));
                }
                // Account and currency are cleared on every org change, because the account
                // selector is filtered by org and the currency selector by account.
                this.getModel().setValue(getAccountName(), null);
                this.getModel().setValue("currency", null);
                break;
            default:
                break;
        }
    }

    public void processRpTypeBaseData(String key, Object newValue,int rowIndex){
        // Sets the row's receipt/payment base type from the amount column that changed. An empty
        // new amount clears it; for example, a debit of 100 on row 2 sets row 2 to the receiving
        // bill type.
        String rpBaseType = this.getRpBaseType(key);
        if (EmptyUtil.isEmpty(newValue)){
            this.getModel().setValue("rpbasetype",null,rowIndex);
        } else {
            this.getModel().setValue("rpbasetype",rpBaseType,rowIndex);
        }
    }

    public String getRpBaseType(String key){
        return "debitamount".equals(key) ? "cas_receivingbilltype" : "cas_paymentbilltype";
    }

    public void localAmount(){
        // Works on the grid's current row, not the row in the change set, so it assumes the edited
        // row is the focused one.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("manualentry");
        IDataModel model = this.getModel();
        Object exchangerate = model.getValue("exchangerate",rowIndex);
        if(exchangerate == null){
            model.setValue("localamount", BigDecimal.ZERO,rowIndex);
        } else {
            Object debit = model.getValue("debitamount",rowIndex);
            Object credit = model.getValue("creditamount",rowIndex);
            // Debit takes priority: with debit 100 and rate 7.1 the local amount becomes 710.
            // Credit is used only when debit is zero, and if both are zero the local amount is
            // left unchanged.
            if ((((BigDecimal) debit).compareTo(BigDecimal.ZERO)) != 0) {
                model.setValue("localamount", ((BigDecimal) debit).multiply((BigDecimal) exchangerate), rowIndex);
            } else if ((((BigDecimal) credit).compareTo(BigDecimal.ZERO)) != 0) {
                model.setValue("localamount", ((BigDecimal) credit).multiply((BigDecimal) exchangerate), rowIndex);
            }
        }
    }

    public void localAmountIsNull(Object newValue){
        // Complements localAmount, which leaves the local amount untouched when both sides are
        // zero. An amount edited to exactly zero forces the current row's local amount back to 0.
        if((((BigDecimal) newValue).compareTo(BigDecimal.ZERO)) == 0){
            int rowIndex = this.getModel().getEntryCurrentRowIndex("manualentry");
            IDataModel model = this.getModel();
            model.setValue("localamount",BigDecimal.ZERO,rowIndex);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // A copied row changes the column totals, so the header debit and credit sums are
        // recalculated.
        if("copyentryrow".equals(operateKey)){
            calculateXSum();
        }
    }

    @Override
    public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
        super.afterDeleteEntry(e);
        calculateXSum();
    }

    /**
     * Warns about a missing account or currency and resets the edited amount field to 0. When both
     * are missing an error notification is shown; when only one is missing a tip names it.
     */
    private void checkAccountAndCurrency(String amountField) {
        Object dynamicObjectBank = this.getModel().getValue(this.getAccountName());
        Object dynamicObjectCurr = this.getModel().getValue("currency");
        if (dynamicObjectBank == null && dynamicObjectCurr == null) {
            this.getView().showErrorNotification(isBankBillType() ? ResManager.loadKDString("请先选择银行账户和币种。", "BankStatementManualEdit_2", "fi-cas-formplugin", new Object[0]) : ResManager.loadKDString("请先选择现金账户和币种。", "ManualJournalEditPlugin_23", "fi-cas-formplugin", new Object[0]));
            this.getModel().setValue(amountField, BigDecimal.ZERO);
        } else {
            if (dynamicObjectBank == null) {
                this.getView().showTipNotification(isBankBillType() ? ResManager.loadKDString("请先选择银行账户。", "BankStatementManualEdit_12", "fi-cas-formplugin", new Object[0]) : ResManager.loadKDString("请先选择现金账户。", "ManualJournalEditPlugin_24", "fi-cas-formplugin", new Object[0]));
                this.getModel().setValue(amountField, BigDecimal.ZERO);
                return;
            } else if (dynamicObjectCurr == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择币种。", "BankStatementManualEdit_13", "fi-cas-formplugin", new Object[0]));
                this.getModel().setValue(amountField, BigDecimal.ZERO);
                return;
            }
        }
    }

    /**
     * 切换银行账号时，刷新币别
     * @param newValue 新选择的账号
     */
    protected void changeAccount(Object newValue){
        // Presets the header currency from the account's default currency, or else from its first
        // configured currency. It then recomputes the totals.
        if(newValue == null){
            return;
        }
        DynamicObject acct = (DynamicObject)newValue;
        DynamicObject defaultCurrency = acct.getDynamicObject("defaultcurrency");
        if(defaultCurrency == null){
            DynamicObjectCollection currencys = acct.getDynamicObjectCollection("currency");
            // An account with an empty currency collection fails here with an index error rather
            // than reaching the null check below.
            defaultCurrency = currencys.get(0);
        }
        if(defaultCurrency ==null){
            // No usable currency clears the account again, so a journal is never left with an
            // account but no currency.
            this.getView().showTipNotification(ResManager.loadKDString("请先设置币种。", "ManualJournalEditPlugin_1", "fi-cas-formplugin", new Object[0]));
            this.getModel().setValue(this.getAccountName(), null);
            return;
        }

        this.getModel().setValue("currency", defaultCurrency.getPkValue());
        calculateXSum();
    }

    private void changeX(String filedKey, String amountField, String disableField, Object newValue, Object oldValue){
        // Runs before the amount logic, so a missing account or currency resets the typed amount
        // to 0 but the steps below still run.
        checkAccountAndCurrency(amountField);
        BigDecimal amount = (BigDecimal)newValue;
        int rowIndex = this.getModel().getEntryCurrentRowIndex("manualentry");
        // Only a positive amount clears the opposite column. This keeps at most one side filled on
        // the row; a zero or negative entry leaves the other side as it was.
        if(amount.doubleValue() > 0){
            this.getModel().setValue(disableField, BigDecimal.ZERO, rowIndex);
        }
        calculateXSum();

        autoCreateLastEntry();
    }

    private void autoCreateLastEntry(){
        // Appends a blank row only when the focused row is the last row and it holds a non-zero
        // debit or credit. For example, with 3 rows and focus on row index 2 holding debit 50, row
        // index 3 is created.
        int size = this.getModel().getEntryRowCount("manualentry");
        if(size < 1) {return;}
        int currentIndex = this.getModel().getEntryCurrentRowIndex("manualentry");
        if(currentIndex != size -1) return;

        DynamicObject lastEntry = this.getModel().getEntryRowEntity("manualentry",size -1);
        if(lastEntry == null) return;
        BigDecimal debit = lastEntry.getBigDecimal("debitamount");
        BigDecimal credit = lastEntry.getBigDecimal("creditamount");
        if(debit.doubleValue() != 0 || credit.doubleValue() != 0){
            int rowIndex = this.getModel().createNewEntryRow("manualentry");
            // 自动设置新增后的汇率
            this.setExchangerate(rowIndex);
        }
    }

    public void setExchangerate(int index){
        // Presets rate 1 on the given row when the header currency and base currency are both set
        // and have the same id; other cases are left for the user or for checkSaveInfo.
        IDataModel model = this.getModel();
        Object currency = model.getValue("currency");
        Object basecurrency =  model.getValue("basecurrency");
        if((currency != null && basecurrency != null) && ((DynamicObject)currency).getLong("id") == ((DynamicObject)basecurrency).getLong("id")){
            model.setValue("exchangerate", Integer.valueOf(1), index);
        }
    }

    private Long getOrgId(){
        // Reads the org id from the orgid field that fillOrgAndPeriodInfo sets, not from the org
        // field; it returns null when orgid is empty.
        DynamicObject org = (DynamicObject)this.getModel().getValue("orgid");
        if(org != null){
            return org.getLong("id");
        }
        return null;
    }

    private void calculateXSum(){
        // Sums every row's debit and credit and writes them to debitsum and creditsum. A total is
        // written only when positive, so a total that drops to zero is not written back.
        BigDecimal debitSum =new BigDecimal(0);
        BigDecimal creditSum =new BigDecimal(0);

        DynamicObjectCollection manualEntrys = this.getModel().getEntryEntity("manualentry");
        for(DynamicObject entry : manualEntrys){
            debitSum = debitSum.add(entry.getBigDecimal("debitamount"));
            creditSum = creditSum.add(entry.getBigDecimal("creditamount"));
        }
        if(debitSum.doubleValue() >0){
            this.getModel().setValue("debitsum",debitSum);
        }
        if(creditSum.doubleValue() >0){
            this.getModel().setValue("creditsum",creditSum);
        }
    }

    /**
     * 保存前校验分录信息
     */
    private boolean checkSaveInfo() {
        // Returns false at the first failed check after showing a tip. Header checks come first:
        // account, at least one row, initialised org, start period, current period and rate table.
        // Each row is then checked, and rates may be written into the model along the way.
        IDataModel model = this.getModel();
        DynamicObject acct = (DynamicObject)model.getValue(isBankBillType() ? "accountbank":"accountcash");
        if(acct == null){
            this.getView().showTipNotification(ResManager.loadKDString("保存失败。请先选择账号。", "ManualJournalEditPlugin_6", "fi-cas-formplugin", new Object[0]));
            return false;
        }
        // Runs after reviseData in save, so trailing rows with both amounts zero are already gone
        // before this count and the per-row amount check.
        int size = model.getEntryRowCount("manualentry");
        if(size < 1){
            this.getView().showTipNotification(ResManager.loadKDString("保存失败。分录信息为空。", "ManualJournalEditPlugin_7", "fi-cas-formplugin", new Object[0]));
            return false;
        }

        //校验第一条记账日期，之后所有记账日期，小于初始化启用期间时，给出提示
        Date startPeriod = null;
        Date currentPeriodBegin = null;
        Date currentPeriodEnd = null;
        DynamicObject org = (DynamicObject)this.getModel().getValue("orgid");
        Long orgId = getOrgId();
        DynamicObject exratetable = null;

        if(!SystemStatusCtrolHelper.isInitEnable(orgId)){
            this.getView().showTipNotification(SystemStatusCtrolHelper.getNotInitMsg(CasHelper.getLocalValue(org, "name")));
            return false;
        }

        // The org's status record gives the start period, the current period and the rate table.
        // When there is no current period, the start period's dates are used as the current
        // period.
        DynamicObject initDy = SystemStatusCtrolHelper.getSystemStatusCtrol(orgId.longValue());
        startPeriod = initDy.getDate("startperiod.begindate");
        DynamicObject currentperiod = initDy.getDynamicObject("currentperiod");
        if (currentperiod != null) {
            currentPeriodBegin = currentperiod.getDate("begindate");
            currentPeriodEnd = currentperiod.getDate("enddate");
        } else {
            currentPeriodBegin = initDy.getDate("startperiod.begindate");
            currentPeriodEnd = initDy.getDate("startperiod.enddate");
        }
        exratetable = initDy.getDynamicObject("exratetable");

        if (startPeriod == null) {
            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("组织的启用期间为空。", "ManualJournalEditPlugin_30", "fi-cas-formplugin", new Object[0])));
            return false;
        }
        if (currentPeriodBegin == null || currentPeriodEnd == null) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("组织的当前期间为空！", "ManualJournalEditPlugin_31", "fi-cas-formplugin", new Object[0])));
            return false;
        }
        if (exratetable == null) {
            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("组织的初始化汇率表为空。", "ManualJournalEditPlugin_34", "fi-cas-formplugin", new Object[0])));
            return false;
        }

        Object account = model.getValue(getAccountName());
        Object currency = model.getValue("currency");
        Date balanceDate = null;
        String billNo = "";

        // When parameter cs095 is false, a currency is required and the latest balance adjustment
        // for the account and currency is looked up. Only one in submitted or audited status
        // blocks earlier book dates below.
        boolean parameterBoolean = SystemParameterHelper.getParameterBoolean(orgId, "cs095");
        if(!parameterBoolean){
            if(currency == null){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择币种。", "BankStatementManualEdit_13", "fi-cas-formplugin", new Object[0]));
                return false;
            }
            // The account is not null here because the same account field was checked at the start
            // of the method.
            DynamicObject balanceAdust = BalanceAdjustHelper.getLastBalanceAdjust(orgId, ((DynamicObject)account).getLong("id"), ((DynamicObject) currency).getLong("id"));
            if(balanceAdust != null && (BillStatusEnum.AUDIT.getValue().equals(balanceAdust.getString("billstatus")) || BillStatusEnum.SUBMIT.getValue().equals(balanceAdust.getString("billstatus")))){
                balanceDate = balanceAdust.getDate("bizdate");
                billNo = balanceAdust.getString("billno");
            }
        }

        boolean diffCurr = false;
        Object basecurrency =  model.getValue("basecurrency");
        // A different currency from the base currency means rows with rate 0 must get their rate
        // from the org's rate table. With no currency, or the same currency, zero rates become 1.
        if((currency != null && basecurrency != null) && ((DynamicObject)currency).getLong("id") != ((DynamicObject)basecurrency).getLong("id")) {
            diffCurr = true;
        }

        for(int i = 0; i< size; i++){
            DynamicObject entry = model.getEntryRowEntity("manualentry",i);
            Date bookDate = entry.getDate("bookdate");
            Date bizDate = entry.getDate("bizdate");
            // The date check returns an empty text when the row is fine; otherwise its text is
            // shown with the 1-based row number.
            String dateCheckCode = ManualJournalHelper.checkDate(bizDate, bookDate);
            if(StringUtils.isNotEmpty(dateCheckCode)){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("保存失败，第%1$s行：%2$s。", "ManualJournalEditPlugin_9", "fi-cas-formplugin", new Object[0]),i+1, dateCheckCode));
                return false;
            }
            BigDecimal debit = entry.getBigDecimal("debitamount");
            BigDecimal credit = entry.getBigDecimal("creditamount");
            // A result of -1 means both amounts are empty and -2 means both have a value; any
            // other result passes.
            int code = ManualJournalHelper.checkAmount(debit, credit);
            if(code == -1){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("保存失败，第%s行：借方金额与贷方金额不能同时为空。", "ManualJournalEditPlugin_10_1", "fi-cas-formplugin", new Object[0]),i+1));
                return false;
            }
            if (code == -2) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("保存失败，第%s行：借方金额与贷方金额不能同时有值。", "ManualJournalEditPlugin_10", "fi-cas-formplugin", new Object[0]),i+1));
                return false;
            }

            if (startPeriod != null && bookDate.before(startPeriod)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("保存失败，第%s行：不允许新增初始化日期之前的日记账。", "ManualJournalEditPlugin_25", "fi-cas-formplugin", new Object[0]),i+1));
                return false;
            }

            // 币种与本位币不同且汇率为0时，按汇率表取汇率
            if(diffCurr && entry.getBigDecimal("exchangerate").compareTo(BigDecimal.ZERO) == 0){
                // The rate is looked up for the row's business date in the org's init rate table.
                // Rates and local amounts written for earlier rows stay in the model even if a
                // later row fails. For example, credit 200 with rate 0.5 stores local amount 100.
                BigDecimal exchangeRate = BaseDataHelper.getExchangeRateByTable(((DynamicObject)currency).getLong("id"), ((DynamicObject)basecurrency).getLong("id"), orgId,bizDate, exratetable.getLong("id"));
                if(exchangeRate  == null){
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("保存失败，第%s行：请维护当前日期的汇率。", "ManualJournalEditPlugin_35", "fi-cas-formplugin", new Object[0]),i+1));
                    return false;
                }else{
                    this.getModel().setValue("exchangerate", exchangeRate,i);
                    if ((debit.compareTo(BigDecimal.ZERO)) != 0) {
                        model.setValue("localamount", debit.multiply(exchangeRate), i);
                    } else if ((credit.compareTo(BigDecimal.ZERO)) != 0) {
                        model.setValue("localamount", credit.multiply(exchangeRate), i);
                    }
                }
            }

            // 币种与本位币相同且汇率为0时，设置汇率=1
            if(!diffCurr && entry.getBigDecimal("exchangerate").compareTo(BigDecimal.ZERO) == 0) {
                this.getModel().setValue("exchangerate",BigDecimal.ONE, i);
            }

            //校验记账日期对应的期间是否已结账
            if(bookDate.compareTo(currentPeriodBegin) < 0){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("保存失败。第%s行记账日期对应的期间已结账。", "ManualJournalEditPlugin_33", "fi-cas-formplugin", new Object[0]),i+1));
                return false;
            }

            //校验是否已经生成了资金余额调节表
            if(balanceDate != null && balanceDate.compareTo(bookDate) > 0){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("保存失败，第%1$s行： 记账日期之后已生成余额调节表[%2$s]", "ManualJournalEditPlugin_27", "fi-cas-formplugin", new Object[0]),i+1, billNo));
                return false;
            }
        }

        return true;
    }

    /**
     * 保存方法
     */
    private void save() {
        // Trailing blank rows, such as the one auto-added after the last edit, are removed first
        // so they do not fail the empty-amount check.
        this.reviseData();
        //校验信息是否填写完全
        if(!checkSaveInfo()) return;

        if(saveEvent()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ManualJournalEditPlugin_12", "fi-cas-formplugin", new Object[0]));
            // After a successful save the form is marked unchanged, so the confirm prompt in
            // beforeDoOperation does not appear for a following new.
            this.getModel().setDataChanged(false);
            //刷新列表数据
            IFormView view = this.getView().getParentView();
            if (view != null) {
                List<String> formrpt =  Arrays.asList("cas_cashjournalformrpt","cas_bankjournalformrpt");
                // The parent view is refreshed unless it is one of the two journal report forms.
                if (formrpt.indexOf(view.getFormShowParameter().getFormId()) < 0) {
                    this.getView().getParentView().updateView();
                }
            }
        }
    }

    private void reviseData(){
        // 以分录最后一行为基准，借方金额与贷方金额同时为0的末尾行删除
        int size = this.getModel().getEntryRowCount("manualentry");
        // A single row is never removed. For larger grids, rows are deleted from the end while
        // both amounts are zero; a non-zero last row stops further deletion because lastIndex then
        // stays the same.
        if (size < 2) {
            return;
        }
        int lastIndex =  size - 1;
        for (int i = 0;i < size;i++){
            DynamicObject lastRow = this.getModel().getEntryRowEntity("manualentry",lastIndex);
            BigDecimal debit = lastRow.getBigDecimal("debitamount");
            BigDecimal credit = lastRow.getBigDecimal("creditamount");
            if ( (debit.compareTo(BigDecimal.ZERO)) == 0 && (credit.compareTo(BigDecimal.ZERO)) == 0 ){
                this.getModel().deleteEntryRow("manualentry",lastIndex);
                lastIndex = lastIndex - 1;
            }
        }
    }

    /**
     * 保存执行
     */
    protected boolean saveEvent() {
        // handleSaveMainInfo runs in its own new transaction. Any exception marks it for rollback
        // and is rethrown as a business exception carrying the same message, and the transaction
        // is always closed.
        TXHandle tx = TX.requiresNew();
        try {
            handleSaveMainInfo();
            // The bill is set to the audited status only after the journal records are built and
            // saved. This change also runs the billstatus branch of propertyChanged.
            this.getModel().setValue("billstatus", BillStatusEnum.AUDIT.getValue());
            return true;
        } catch (Exception e) {
            tx.markRollback();
            throw new KDBizException(e.getMessage());
        } finally {
            if (tx != null) {
                tx.close();
            }
        }
    }

    public void handleSaveMainInfo(){
        // Turns each manualentry row into one new journal record on the bank or cash journal
        // entity. Header values fill the org, currency, account and base currency; row values fill
        // dates, amounts and counterparty fields. All records are then saved together.
        IDataModel model =this.getModel();
        DynamicObject baseInfo = model.getDataEntity();
        String entity = this.getMainEntity();
        DynamicObjectCollection manualEntrys = model.getEntryEntity("manualentry");
        // An empty grid saves nothing and returns without error.
        if(manualEntrys == null || manualEntrys.isEmpty()) return;

        if(model.getValue("org") ==null){
            throw new KDBizException(ResManager.loadKDString("组织不存在", "ManualJournalEditPlugin_36", "fi-cas-formplugin", new Object[0]));
        }
        DynamicObject account = (DynamicObject)baseInfo.get(getAccountName());
        // 账户开户组织的对账期间
        DynamicObject recPeriod = null;
        // For bank bills, the reconciliation period of the account's opening org is fetched once.
        // It is later compared with each row's book-date period to decide whether the record is
        // valid.
        if (this.isBankBillType()) {
            if (EmptyUtil.isNoEmpty(account)){
                DynamicObject accountOrg = account.getDynamicObject("openorg");
                Long accountOrgId = accountOrg.getLong("id");
                DynamicObject balanceAccount = BalanceAccHelper.balanceAcc(accountOrgId);
                if (EmptyUtil.isNoEmpty(balanceAccount)){
                    recPeriod = balanceAccount.getDynamicObject("recperiod");
                }
            }
        }

        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        Date createTime = new Date();
        List<DynamicObject> journalList = new ArrayList<>(10);
        //查询当前组织的账期
        DynamicObject periodType = null;
        // The org's period type is used to derive each record's period from its book date; without
        // a status record, no period is set.
        DynamicObject initDy = SystemStatusCtrolHelper.getSystemStatusCtrol((Long)baseInfo.getDynamicObject("org").getPkValue());
        if (CasHelper.isNotEmpty(initDy)) {
            periodType = initDy.getDynamicObject("periodtype");
        }

        // One timestamp is shared by every record in this save, as both the batch number and an
        // input to bill number generation.
        String timeStr = DateUtils.formatString(createTime, "yyyyMMddhhmmss");
        for(int i =0; i< manualEntrys.size();i++){
            Boolean isValid = true;
            DynamicObject manual = manualEntrys.get(i);
            DynamicObject saveInfo = BusinessDataServiceHelper.newDynamicObject(entity);
            saveInfo.set("createtime",createTime);
            saveInfo.set("creator",Long.valueOf(RequestContext.get().getUserId()));
            saveInfo.set("cashier",Long.valueOf(RequestContext.get().getUserId()));
            //来源类型 = 手工新增
            saveInfo.set("source", 1);
            saveInfo.set("sourcebilltype", this.getBillType());
            //批次号
            saveInfo.set("batchno",timeStr);
            saveInfo.set("billstatus",BillStatusEnum.AUDIT.getValue());

            saveInfo.set("org",getOrgId());
            saveInfo.set("currency",baseInfo.get("currency"));
            saveInfo.set("basecurrency",baseInfo.get("basecurrency"));
            saveInfo.set("settlementtype",manual.get("settlementtype"));
            saveInfo.set("description",manual.get("description"));
            saveInfo.set("bizdate",manual.get("bizdate"));
            saveInfo.set("modifier", Long.valueOf(RequestContext.get().getUserId()));
            saveInfo.set("modifytime", new Date());
            // 记账日期
            Date bookDate = manual.getDate("bookdate");
            saveInfo.set("bookdate", bookDate);
            //期间
            if (null != periodType) {
                // Period id looked up from the book date and the org's period type.
                long period = ManualJournalHelper.getPeriodIdByDate(bookDate, periodType.getLong("id"));
                saveInfo.set("period", period);
            }

            if(this.isBankBillType() && EmptyUtil.isNoEmpty(recPeriod) ){
                //记账日期所在期间早于对账期间时置为无效
                DynamicObject periodByDate = PeriodHelper.getPeriodByDate(getOrgId(),bookDate);
                if(EmptyUtil.isNoEmpty(periodByDate)){
                    // A row whose book-date period comes before the account's reconciliation
                    // period is saved with isvalid false; rows with no matching period stay valid.
                    if (PeriodHelper.before(periodByDate,recPeriod)){
                        isValid = false;
                    }
                }
            }

            if(isBankBillType()){
                //银行日记账记录是否有效
                saveInfo.set("isvalid", isValid);
            }
            BigDecimal debit = manual.getBigDecimal("debitamount");
            BigDecimal credit = manual.getBigDecimal("creditamount");

            saveInfo.set("debitamount",debit);
            saveInfo.set("creditamount",credit);
            saveInfo.set("exchangerate",manual.getBigDecimal("exchangerate"));

            BigDecimal amount = BigDecimal.ZERO;
            BigDecimal localamount = BigDecimal.ZERO;

            // A positive debit gives direction 1 and a positive credit gives direction 2. The
            // amount and local amount follow that side, for example debit 100 at rate 7.1 gives
            // 100 and 710. If neither side is positive, no direction is set and both stay 0.
            if((debit != null) && debit.compareTo(BigDecimal.ZERO) > 0){
                saveInfo.set("direction",1);
                amount =debit;
                localamount = debit.multiply(manual.getBigDecimal("exchangerate"));
            } else if(credit != null && credit.compareTo(BigDecimal.ZERO) >0 ){
                saveInfo.set("direction",2);
                amount = credit;
                localamount = credit.multiply(manual.getBigDecimal("exchangerate"));
            }
            saveInfo.set("localamount", localamount);
            saveInfo.set("oppunit",manual.get("oppunit"));
            saveInfo.set(getAccountName(),baseInfo.get(getAccountName()));
            // 开户组织从账号带出
            if ("accountbank".equals(getAccountName())) {
                // Only bank bills use accountbank, so the opening org is copied from the bank
                // account onto the record.
                saveInfo.set("openorg", ((DynamicObject) baseInfo.get(getAccountName())).get("openorg"));
            }
            if(isBankBillType()){
                saveInfo.set("settlementnumber",manual.get("settlementnumber"));
                saveInfo.set("oppbank",manual.get("oppbank"));
                saveInfo.set("oppacctnumber",manual.get("oppacctnumber"));
                // 银行是否已勾兑也记录下
                saveInfo.set("ischeck", manual.get("ischeck"));
            }

            //生成单据编号
            if(getOrgId() != null){
                // The bill number is built from the code rule of the journal entity for this org
                // and batch timestamp. The source bill number falls back to this generated number
                // when the row has none.
                String code = CodeRuleHelper.generateNumber(this.getMainEntity(), saveInfo, String.valueOf(this.getOrgId()),timeStr);
                saveInfo.set("billno",code);
                String sourcebillnumber = manual.getString("sourcebillnumber");
                if(CasHelper.isEmpty(sourcebillnumber)){
                    sourcebillnumber = code;
                }
                saveInfo.set("sourcebillnumber",sourcebillnumber);
            }
            saveInfo.set("rpbasetype",manual.get("rpbasetype"));
            saveInfo.set("rptype",manual.get("rptype"));

            // Each journal record gets exactly one sub-entry mirroring its amount, local amount,
            // counterparty, org, currency and fund flow item.
            DynamicObjectCollection entrys = saveInfo.getDynamicObjectCollection("entry");
            DynamicObject entry = entrys.addNew();
            entry.set("e_fundflowitem", manual.get("fundflowitem"));
            entry.set("e_amount",amount);
            entry.set("e_localamount",localamount);
            entry.set("e_oppunit", manual.get("oppunit"));
            entry.set("e_org",baseInfo.get("org"));
            entry.set("e_currency",baseInfo.get("currency"));

            //调用扩展插件补充保存信息
            try {
                // Every plugin of this form that implements ManualJournalExtend may add fields to
                // the record, receiving the header data and row index. Any exception is only
                // logged, so a failing extension does not stop the save.
                Iterator pluginIterator = this.getView().getFormShowParameter().createPlugin().iterator();
                while (pluginIterator.hasNext()) {
                    Object plugin = pluginIterator.next();
                    if (plugin instanceof ManualJournalExtend) {
                        ((ManualJournalExtend) plugin).extendSaveInfo(saveInfo, baseInfo, i);
                    }
                }
            } catch (Exception e) {
                logger.error(e);
            }
            journalList.add(saveInfo);
        }

        if(!journalList.isEmpty()){
            // For bank journals, bill values and balances are updated before the records are
            // saved. This happens within the same transaction opened by saveEvent.
            if("cas_bankjournal".equals(entity)){
                CasBankJournalHelper.updateBillValue(journalList.toArray(new DynamicObject[0]));
                CasBankJournalHelper.updateBalance(journalList.toArray(new DynamicObject[0]));
            }
            // The new records are logged to the balance model as additions before they are
            // persisted.
            BalanceModelLogHelper.doBalanceModelLog(journalList.toArray(new DynamicObject[0]), OperateType.ADD);
            logger.info("casBalanceModelLog_needBalanceModelBillNo:{}:",journalList.stream().map(o->o.get("billno")).collect(Collectors.toSet()).toString());
            SaveServiceHelper.save(type, journalList.toArray(new DynamicObject[0]));

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        // Continues the new operation cancelled in beforeDoOperation when the user confirms.
        // Clearing the changed flag first lets the re-invoked new pass the check instead of
        // prompting again.
        if (callBackId.equals("new_call") && mbce.getResult().equals(MessageBoxResult.Yes)) {
            this.getModel().setDataChanged(false);
            this.getView().invokeOperation("new");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        if(e.getSource() instanceof FormOperate){
            String opKey = ((FormOperate) e.getSource()).getOperateKey();
            //数据已修改时，新增前先确认
            if (opKey.equals("new")) {
                // Unsaved changes cancel the new operation and ask for confirmation.
                // confirmCallBack re-invokes new under the new_call id when the user answers yes.
                if(this.getModel().getDataChanged()){
                    this.getView().showConfirm(ResManager.loadKDString("数据已经改变，是否继续新增？", "ManualJournalEditPlugin_22", "fi-cas-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("new_call", this));
                    e.setCancel(true);
                }
            }
        }
    }
}
