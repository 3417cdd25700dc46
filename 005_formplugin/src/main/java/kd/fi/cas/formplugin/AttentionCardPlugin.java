/*
 * Shows the bank accounts the current user follows as a list of cards. Each card gives the bank
 * picture, the last four digits of the account number, the company and the balance. On form
 * creation the user's cas_attentionsetting rows, sorted by order, are loaded and each account
 * becomes one row of acctbankcardentry. The first balances come from one batch call to a remote
 * balance model service, and the refresh-all button uses the same call. A card's own refresh
 * button runs an online update for that account only. Picking accounts in accountbankf7 saves new
 * follow rows and adds cards, deleting a card removes its row after a confirm, and closing the
 * settings form rebuilds every card.
 */
package kd.fi.cas.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.fi.cas.business.helper.AcctBalanceHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.formplugin.common.DynamicFormPlugin;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.LspWapper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.PermissionHelper;
import kd.fi.cas.helper.SettingMapperHelper;
import kd.fi.cas.helper.SystemParameterFcsHelper;
import kd.fi.cas.pojo.BizBalanceModelBean;
import kd.fi.cas.pojo.ModelRequestBean;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.FiCacheHelper;

import org.apache.commons.lang.StringUtils;

/**
 * @Desc: 重点关注
 */


public class AttentionCardPlugin extends DynamicFormPlugin implements ClickListener {
    /**
     * Key of the button that opens the modal settings form; click matches it to route the event.
     */
    private static final String ATTENTIONCARDSET_BTN = "attentioncardset_btn";
    /**
     * Action id passed to the settings form's close callback; closedCallBack compares against it
     * to decide whether to rebuild the cards.
     */
    private static final String ADD_ATTENTION_SETTING = "addAttentionSetting";

    private static final Log logger = LogFactory.getLog(AttentionCardPlugin.class);

    /**
     * Written by formatAmount from the last currency it formatted, and read by initFormat
     * afterwards, so formatAmount must run first on each card.
     */
    private String labCurrencySign;
    /**
     * Amount precision of the last formatted currency, set together with labCurrencySign in
     * formatAmount.
     */
    private int currencyAmtprecision;

    /**
     * Loads the current user's format settings and puts the cached currency sign and precision
     * into its currency format. It relies on formatAmount having filled both fields just before.
     */
    private void initFormat() {
        FormatObject fobj = InteServiceHelper.getUserFormat(RequestContext.get().getCurrUserId());
        fobj.getCurrencyFormat().setCurrencySymbols(labCurrencySign);
        fobj.getCurrencyFormat().setMinimumFractionDigits(currencyAmtprecision);
    }

    @Override
    public void registerListener(EventObject e) {
        // Listens to the card buttons plus the empty-state add controls and the per-card delete
        // control. It also hooks the account selector and asks the form to raise timer events.
        super.registerListener(e);
        // 刷新
        addClickListeners("refresh_btn", "lookupjournal_btn", "lookuptransaction_btn", "addaccountbank_btn", "closeup_btn", "refreshall_btn", "open_btn", ATTENTIONCARDSET_BTN);
        // 添加账户
        addClickListeners("add_pic", "add_label", "delete");
        // Registered here so the filter and preselection are in place before any selector opens,
        // including the programmatic click in showAddAcctBankView.
        initF7();
        this.getView().getFormShowParameter().setListentimerElapsed(true);
    }

    /**
     * 银行账户过滤，有权限组织的非虚拟银行账户
     */
    private void initF7() {
        // Each time the selector opens, the org list is fetched again. This keeps the filter
        // current with the user's permissions at that moment.
        BasedataEdit acctBankF7 = getControl("accountbankf7");
        acctBankF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            String appId = AppMetadataCache.getAppInfo("cas").getId();
            Set<Long> orgList = OrgHelper.getAuthBankOrgIds(RequestContext.get().getCurrUserId(), appId, "am_accountbank", "47150e89000000ac");
            QFilter[] acctFilter = getAcctFilter(orgList);
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            // Org isolation is turned off because the explicit org filter from getAcctFilter
            // already limits the list to permitted companies.
            showParameter.setIsolationOrg(false);
            showParameter.getListFilterParameter().setQFilters(Arrays.asList(acctFilter));
            // Marks the accounts the user already follows as selected in the list that is about to
            // open.
            setF7SelectedItem(showParameter);
        });
    }

    /**
     * Builds two filters that the list applies together: accounts of the given orgs, and accounts
     * that are not virtual. They are returned as an array because setQFilters is fed through
     * Arrays.asList.
     */
    protected QFilter[] getAcctFilter(Set<Long> orgPks) {
        QFilter[] accountFilter = {AccountBankHelper.getAccountBankFilterByOrg(orgPks)};
        ArrayList<QFilter> qFilterArrayList = new ArrayList<>(2);
        Collections.addAll(qFilterArrayList, accountFilter);
        qFilterArrayList.add(VisibleVirtualAcctHelper.notVirtualAcctQf());
        return qFilterArrayList.toArray(new QFilter[qFilterArrayList.size()]);
    }

    /**
     * Builds the first set of cards from the saved follow rows, keeping their order value. With no
     * saved rows the list passed on is empty, so no card is added.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        List<DynamicObject> userSettings = getUserSetting();
        List<Long> acctBankIds = new ArrayList<>(userSettings.size());
        for(int i=0; i<userSettings.size(); i++) {
            // Ids may repeat if several follow rows point at the same account; addAttentionCard
            // removes duplicates.
            Long acctBankId = userSettings.get(i).getLong("accountbank.id");
            acctBankIds.add(acctBankId);
        }

        addAttentionCard(acctBankIds);

        // Both controls start hidden on a new form.
        getView().setVisible(Boolean.FALSE, "lastupdatetime", "open_btn");
    }

    /**
     * Loads every follow row of the current user, sorted ascending by order, and returns them as a
     * list that callers may change. Three callers use it: form creation, the settings close
     * callback and the selector preselection.
     */
    private List<DynamicObject> getUserSetting() {
        Long userId = RequestContext.get().getCurrUserId();
        String selectors = "user,accountbank,currency,order";
        QFilter userFilter = new QFilter("user", "=", userId);
        DynamicObject[] userSettings = BusinessDataServiceHelper.load("cas_attentionsetting", selectors, new QFilter[]{userFilter}, "order");
        List<DynamicObject> attentionSettings = new ArrayList<>(userSettings.length);
        attentionSettings.addAll(Arrays.asList(userSettings));
        return attentionSettings;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Routes by the clicked control's key. Keys that no case names are ignored here, because
        // the superclass call has already run.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch(key) {
            case "refresh_btn":
                refreshSingle();
                break;
            case "lookupjournal_btn":
                lookUpJournal();
                break;
            case "lookuptransaction_btn":
                lookUpTransDetail();
                break;
            // The toolbar button and the two empty-state controls all open the account selector.
            case "addaccountbank_btn":
            case "add_pic":
            case "add_label":
                showAddAcctBankView();
                break;
            case "refreshall_btn":
                refreshAll();      // 全部更新
                break;
            case "delete":
                confirmBeforeDelete();
                break;
            case ATTENTIONCARDSET_BTN:
                showAttentionCardSetView();
                break;
        }
    }

    /**
     * Asks for confirmation before removing the current card. The message shows that card's
     * banknumber value, which is already wrapped as "(1234)" by addAttentionCard.
     */
    private void confirmBeforeDelete()
    {
        int rowIndex = getModel().getEntryCurrentRowIndex("acctbankcardentry");
        String bankNumber = (String)getModel().getValue("banknumber",rowIndex);
        String confirmMessage = String.format(ResManager.loadKDString("确认不再关注尾号为%s的银行账户？","AttentionCardPlugin_0","fi-cas-formplugin",new Object[0]),bankNumber);
        // The callback id "delete" is what confirmCallBack matches to run the removal.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("delete",this);
        getView().showConfirm(confirmMessage, MessageBoxOptions.OKCancel,confirmCallBacks);
    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId=messageBoxClosedEvent.getCallBackId();
        // Removal runs only when the dialog result equals Yes and the callback id is "delete"; any
        // other result leaves the card alone.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())){
            if("delete".equals(callBackId)){
                deleteAttentionItem();
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only the settings form's action id is handled here; other callbacks go straight to the
        // superclass.
        String actionId = closedCallBackEvent.getActionId();

        if(ADD_ATTENTION_SETTING.equals(actionId)) {
            // 关闭页面后刷新
            getModel().deleteEntryData("acctbankcardentry");
            List<DynamicObject> userSettings = getUserSetting();
            // With no follow rows left, the add placeholder is shown and no card is built.
            if(EmptyUtil.isEmpty(userSettings)) {
                getView().setVisible(Boolean.TRUE, "add_card");
                return;
            } else {
                List<Long> acctBankIds = new ArrayList<>(userSettings.size());
                for(int i=0; i<userSettings.size(); i++) {
                    Long acctBankId = userSettings.get(i).getLong("accountbank.id");
                    acctBankIds.add(acctBankId);
                }
                addAttentionCard(acctBankIds);
                // Refreshes the whole view so the rebuilt card list and the hidden placeholder are
                // drawn.
                getView().updateView();
            }
        }
        super.closedCallBack(closedCallBackEvent);
    }

    /**
     * Removes the current card in two places. The stored follow rows of this user matching the
     * card's account and currency are deleted first, then the card row is removed.
     */
    private void deleteAttentionItem()
    {
        int rowIndex = getModel().getEntryCurrentRowIndex("acctbankcardentry");
        DynamicObject acctBank = this.getDynamicObject("accountbank", rowIndex);
        DynamicObject currency = this.getDynamicObject("currency", rowIndex);
        Long userId = RequestContext.get().getCurrUserId();
        QFilter acctBankFilter = new QFilter("accountbank", "=", acctBank.getPkValue());
        QFilter currencyFilter = new QFilter("currency", "=", currency.getPkValue());
        QFilter userFilter = new QFilter("user", "=", userId);
        // The filter covers user, account and currency, so one account followed under another
        // currency stays saved.
        DeleteServiceHelper.delete("cas_attentionsetting", new QFilter[]{userFilter, acctBankFilter, currencyFilter});
        getModel().deleteEntryRow("acctbankcardentry", rowIndex);
        int rowCount = getModel().getEntryRowCount("acctbankcardentry");
        // Once the last card is gone, the add placeholder is shown again.
        if(rowCount == 0) {
            getView().setVisible(Boolean.TRUE, "add_card");
        }
    }

    /**
     * 批量更新余额
     */
    private void refreshAll() {
        // With no cards there is nothing to refresh, so an error notice is shown instead.
        int rowCount = getModel().getEntryRowCount("acctbankcardentry");
        if(rowCount == 0) {
            getView().showErrorNotification(ResManager.loadKDString("请添加重点关注账户。", "AttentionCardPlugin_6", "fi-cas-formplugin"));
            return;
        }

        // Collects every row index, for example 0, 1 and 2 for three cards, so refreshBalance
        // handles all cards in one batch.
        int[] indexArr = new int[rowCount];
        for(int i=0; i<rowCount; i++) {
            indexArr[i] = i;
        }

        refreshBalance(indexArr);

        getView().updateView("acctbankcardentry");
    }

    /**
     * Refreshes only the selected card, through the online update and not the balance model.
     */
    private void refreshSingle() {
        int index = getModel().getEntryCurrentRowIndex("acctbankcardentry");
        queryBalanceByOnline(new int[]{index});
    }

    /**
     * Batch refresh through the balance model. Each card's company is checked for the
     * bei_bankbalance view right, and denied cards are collected as warnings and skipped. The
     * cards that pass are sent in one queryBalanceModel call, and the results are written back to
     * their rows.
     */
    private void refreshBalance(int[] rowIndexs) {
        List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
        Map<Long, Boolean> rightMap = new HashMap<>();
        // Keyed by account id; the value packs "currencyId_rowIndex_orgId". For example, account
        // 101 with currency 1 on row 2 in org 5 maps to "1_2_5". The row index travels in the
        // value because the key holds only the account.
        Map<Long, String> accountCurrencyIdMap = new LinkedHashMap<>();
        Map<Long, DynamicObject> accountMap = new HashMap<>(rowIndexs.length);
        Set<Long> orgIds = new HashSet<>(rowIndexs.length);
        for(int i=0; i< rowIndexs.length; i++) {
            int rowIndex = rowIndexs[i];
            DynamicObject acctBank = this.getDynamicObject("accountbank", rowIndex);
            Long orgId = acctBank.getLong("company.id");
            // rightMap caches the permission result per org, so several cards of one company
            // trigger a single check.
            Boolean hasViewRight = rightMap.get(orgId);
            if(hasViewRight == null) {
                hasViewRight = PermissionHelper.hasViewRight(orgId, "bei_bankbalance");
                rightMap.put(orgId, hasViewRight);
            }

            if(!hasViewRight) {
                // The warning names the company through company.name, the same field the
                // permission check used.
                String message = String.format(ResManager.loadKDString("没有组织%s银行账户余额的更新权限，请分配后再进行操作。", "AttentionCardPlugin_2", "fi-cas-formplugin"), acctBank.getString("company.name"));
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                errorInfo.setLevel(ErrorLevel.Warning);
                errorInfo.setMessage(message);
                allErrorInfo.add(errorInfo);
                continue;
            }

            Long currencyId = this.getPk("currency", rowIndex);
            accountCurrencyIdMap.put(acctBank.getLong("id"), currencyId + "_" + rowIndex + "_" + orgId);
            orgIds.add(orgId);
            accountMap.put(acctBank.getLong("id"), acctBank);
        }

        // The result is keyed "accountId;currencyId", for example "101;1". A missing entry reaches
        // showBalanceByModel as null and leaves that card's balance unchanged.
        Map<String, BizBalanceModelBean> balanceModelMap = queryBalanceModel(accountCurrencyIdMap, orgIds);
        for(Map.Entry<Long, String> entry : accountCurrencyIdMap.entrySet()) {
            // Splits the packed value back apart. In "1_2_5", part 0 is the currency and part 1 is
            // the row to update.
            Long currencyId = Long.valueOf(entry.getValue().split("_")[0]);
            int rowIndex = Integer.parseInt(entry.getValue().split("_")[1]);
            showBalanceByModel(rowIndex, balanceModelMap.get(entry.getKey() + ";" + currencyId));

            Long accountId = entry.getKey();
            DynamicObject acctBank = accountMap.get(accountId);
            // The refresh button's visibility is set again for each refreshed card from the
            // account's bank interface flag.
            setVisibleByRefreshBtn(acctBank, rowIndex);
        }

        // If any card was denied, an operation result lists the warnings, with the permitted
        // account ids as the successes; otherwise a success notice is shown.
        if(!allErrorInfo.isEmpty()) {
            OperationResult operationResult = new OperationResult();
            operationResult.setSuccess(false);
            operationResult.setBillCount(rowIndexs.length);
            operationResult.setSuccessPkIds(new ArrayList<>(accountCurrencyIdMap.keySet()));
            operationResult.setShowMessage(true);
            operationResult.setAllErrorInfo(allErrorInfo);
            getView().showOperationResult(operationResult);
        } else {
            getView().showSuccessNotification(ResManager.loadKDString("余额更新成功。", "AttentionCardPlugin_13", "fi-cas-formplugin"));
        }
    }

    /**
     * Opens the bank journal report for the selected card. It needs the view right on
     * cas_bankjournal for the account's company and an accounting period that covers today.
     */
    private void lookUpJournal() {
        int index = getModel().getEntryCurrentRowIndex("acctbankcardentry");
        DynamicObject acctBank = this.getDynamicObject("accountbank", index);
        Long orgId = acctBank.getLong("company.id");
        boolean hasViewRight = PermissionHelper.hasViewRight(orgId, "cas_bankjournal");
        if(!hasViewRight) {
            String message = String.format(ResManager.loadKDString("没有组织%s银行日记账的查看权限，请分配后再进行操作。", "AttentionCardPlugin_3", "fi-cas-formplugin"), acctBank.getString("org.name"));
            getView().showErrorNotification(message);
            return;
        }

        // A null period for today is treated as cashier initialization not being finished for that
        // org, and the report is not opened.
        DynamicObject period = PeriodHelper.getPeriodByDate(orgId, new Date());
        if(period == null) {
            String message = String.format(ResManager.loadKDString("组织“%s”未进行初始化，如需继续查询，请前往“初始化>出纳初始化”菜单完成设置及结束初始化。", "AttentionCardPlugin_11", "fi-cas-formplugin"), acctBank.getString("org.name"));
            getView().showErrorNotification(message);
            return;
        }

        // The report opens with its default filters replaced by this account, its default currency
        // and the current period as both begin and end.
        ReportShowParameter fsp = new ReportShowParameter();
        fsp.setFormId("cas_bankjournalformrpt");
        fsp.setCustomParam("setDefaultFilters", Boolean.TRUE);
        fsp.setCustomParam("org", orgId);
        fsp.setCustomParam("accountBank", acctBank.getPkValue());
        fsp.setCustomParam("currency", acctBank.getLong("defaultcurrency.id"));
        fsp.setCustomParam("datatype", 1);
        fsp.setCustomParam("beginperiod", period.getPkValue());
        fsp.setCustomParam("endperiod", period.getPkValue());

        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.MainNewTabPage);
        fsp.setOpenStyle(openStyle);

        getView().showForm(fsp);
    }

    /**
     * Opens the transaction detail list for the selected card in a new main tab. It first requires
     * the view right on bei_transdetail_cas for the account's company.
     */
    private void lookUpTransDetail() {
        int index = getModel().getEntryCurrentRowIndex("acctbankcardentry");
        DynamicObject acctBank = this.getDynamicObject("accountbank", index);
        Long orgId = acctBank.getLong("company.id");
        boolean hasViewRight = PermissionHelper.hasViewRight(orgId, "bei_transdetail_cas");
        if(!hasViewRight) {
            String message = String.format(ResManager.loadKDString("没有组织%s交易明细的查看权限，请分配后再进行操作。", "AttentionCardPlugin_4", "fi-cas-formplugin"), acctBank.getString("org.name"));
            getView().showErrorNotification(message);
            return;
        }

        // The custom params preset the list filters to the account's company, the account itself
        // and its default currency. The company and account filters are passed as single-element
        // lists.
        ListShowParameter fsp = new ListShowParameter();
        fsp.setBillFormId("bei_transdetail_cas");
        fsp.setCustomParam("setDefaultFilters", Boolean.TRUE);
        fsp.setCustomParam("company.id", Collections.singletonList(orgId));
        fsp.setCustomParam("accountbank.id", Collections.singletonList(acctBank.getPkValue()));
        fsp.setCustomParam("currency.id", acctBank.getLong("defaultcurrency.id"));
        fsp.setCustomParam("bizdate", 63);

        // Through the LspWapper wrapper the list's plugins are cleared and one hyperlink list
        // plugin class is registered by name.
        LspWapper lspWapper = new LspWapper(fsp);
        lspWapper.clearPlugins();
        lspWapper.registerPlugin("kd.tmc.bei.formplugin.detail.TransDetailHyperlinkList");

        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.MainNewTabPage);
        fsp.setOpenStyle(openStyle);

        fsp.setCaption(ResManager.loadKDString("交易明细列表", "AttentionCardPlugin_5", "fi-cas-formplugin"));

        getView().showForm(fsp);
    }

    /**
     * Opens the account selector only when the user has at least one permitted org. The org lookup
     * uses the same arguments as the selector's own filter in initF7.
     */
    private void showAddAcctBankView() {
        String appId = AppMetadataCache.getAppInfo("cas").getId();
        Set<Long> orgList = OrgHelper.getAuthBankOrgIds(RequestContext.get().getCurrUserId(), appId, "am_accountbank", "47150e89000000ac");
        if(orgList.size() == 0) {
            getView().showMessage(ResManager.loadKDString("您当前没有有权限的资金组织。", "PaymentCalendarPlugin_0", "fi-cas-formplugin"));
            return;
        }
        BasedataEdit acctBankF7 = getControl("accountbankf7");
        // A programmatic click opens the selector as if the user had pressed it, so the
        // before-select listener from initF7 runs.
        acctBankF7.click();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // Only the accountbankf7 selector is handled; the first change entry carries the newly
        // selected accounts.
        String key = e.getProperty().getName();

        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();

        if("accountbankf7".equals(key)) {
            acctBankChanged(newValue);
        }
    }

    /**
     * Each picked account gets a follow row saved and its id collected, then cards are added for
     * the whole batch. A null value, as when nothing was picked, does nothing.
     */
    private void acctBankChanged(Object newValue) {
        if(newValue == null) {
            return;
        }

        DynamicObjectCollection acctBanks = (DynamicObjectCollection)newValue;
        List<Long> acctBankIds = new ArrayList<>(acctBanks.size());
        for(DynamicObject acctBank : acctBanks) {
            // Entries of the multi-select field are link rows; the account itself sits under
            // fbasedataid.
            acctBank = acctBank.getDynamicObject("fbasedataid");
            // Each save reads the current highest order again, so a batch of picks gets increasing
            // order values.
            saveAttentionSetting(acctBank);
            acctBankIds.add(acctBank.getLong("id"));
        }

        addAttentionCard(acctBankIds);

        // The selector is emptied after use, so it holds no value between picks.
        getModel().setValue("accountbankf7", new Object[0]);
    }

    private void addAttentionCard(List<Long> acctBankIds) {
        // 去重，因为设置的ID可能有重复的ID
        acctBankIds = acctBankIds.stream().distinct().collect(Collectors.toList());
        // Loads the accounts with the bank, default currency and company fields the cards need. An
        // empty result stops here and no card is added.
        DynamicObject[] acctBanks = BusinessDataServiceHelper.load("bd_accountbanks", "bank,defaultcurrency,company", new QFilter("id", "in", acctBankIds).toArray());
        if(acctBanks == null || acctBanks.length <= 0) {
            return;
        }

        DynamicObject[] acctBanksOrder = getOrderlyAcctBanks(acctBankIds, acctBanks);

        // Bank ids are collected once so the bank records and their categories come from a single
        // query.
        Set<Long> bankIds = Arrays.asList(acctBanksOrder).stream().map(o -> o.getLong("bank.id")).collect(Collectors.toSet());

        // 查询银行信息
        DynamicObjectCollection banks = QueryServiceHelper.query("bd_finorginfo", "id,bank_cate", new QFilter[]{new QFilter("id", "in", bankIds)});
        // Banks are indexed by id; on a duplicate id the first record is kept.
        Map<Long, DynamicObject> idToBankMap = banks.stream().collect(Collectors.toMap(o -> o.getLong("id"), o -> o, (a, b) -> a));

        // 查询机构图片
        DynamicObject[] finOrgImgs = SettingMapperHelper.queryAll("finorgimg");
        // Bank pictures are keyed by bank category; addAttentionCard(Object, …) uses the picture
        // value as its background path.
        Map<String, DynamicObject> idToFinOrgImgMap = Arrays.asList(finOrgImgs).stream().collect(Collectors.toMap(o -> o.getString("key"), o -> o, (a, b) -> a));

        Map<Long, String> accountCurrencyIdMap = new LinkedHashMap<>(acctBanksOrder.length);
        Set<Long> orgIds = new HashSet<>(acctBanksOrder.length);
        for(DynamicObject acctBank : acctBanksOrder) {
            Long currencyId = acctBank.getLong("defaultcurrency.id");
            // The row index is fixed at "0" because this map only feeds queryBalanceModel, which
            // reads parts 0 and 2 of the value and never the row.
            String rowIndex = "0";
            Long orgId = acctBank.getLong("company.id");
            accountCurrencyIdMap.put(acctBank.getLong("id"), currencyId + "_" + rowIndex + "_" + orgId);
            orgIds.add(orgId);
        }

        // One batch balance query covers every account in this call; each card then picks its own
        // entry by "accountId;currencyId".
        Map<String, BizBalanceModelBean> balanceModelBeanMap = queryBalanceModel(accountCurrencyIdMap, orgIds);

        // Cards are created in saved order. The picture url stays null when the bank record or a
        // picture for its category is missing.
        for(DynamicObject acctBank : acctBanksOrder) {
            DynamicObject bank = idToBankMap.get(acctBank.getLong("bank.id"));
            String url = null;
            if(bank != null) {
                DynamicObject finOrgImg = idToFinOrgImgMap.get(bank.getString("bank_cate"));
                if(finOrgImg != null) {
                    url = finOrgImg.getString("value");
                }
            }
            addAttentionCard(acctBank.getLong("id"), bank, url, balanceModelBeanMap);
        }

        getView().updateView("acctbankcardentry");
    }

    @SuppressWarnings("rawtypes")
    private void addAttentionCard(Object accountBank, DynamicObject bank, String url, Map<String, BizBalanceModelBean> balanceModelBeanMap) {
        if(accountBank == null) {
            return;
        }

        if(existCard(accountBank)) {
            return;
        }

        int newIndex = getModel().createNewEntryRow("acctbankcardentry");
        // The account is written to the new row first. For a Long id, the row's own accountbank
        // value is then read back to get the account object.
        setValue("accountbank", accountBank, newIndex);

        DynamicObject acctBank = null;
        if(accountBank instanceof DynamicObject) {
            acctBank = (DynamicObject)accountBank;
        } else if(accountBank instanceof Long) {
            acctBank = this.getDynamicObject("accountbank", newIndex);
        }

        // If the account cannot be resolved, the row that was just created is removed again so no
        // empty card remains.
        if(acctBank == null) {
            getModel().deleteEntryRow("acctbankcardentry", newIndex);
            return;
        }

        // The card's currency is the account's default currency; balance lookups later use this
        // row value.
        setValue("currency", acctBank.getLong("defaultcurrency.id"), newIndex);
        String bankName = acctBank.getString("bank.name");
        setValue("bankname", bankName, newIndex);
        if(bank != null) {
            // Without a category picture, a fixed default background is used. The background is
            // only set when the bank record was found.
            String bkImg = url != null ? url : "/images/pc/cardbackground/card_otherbank_280_150.png";
            String rootUrl = UrlService.getDomainContextUrl();
            // A trailing slash on the domain context url is dropped before the picture path is
            // appended, because the path starts with "/".
            if (rootUrl.endsWith("/")) {
                rootUrl = rootUrl.substring(0, rootUrl.length() - 1);
            }
            setValue("backgroundimg", rootUrl + bkImg, newIndex);
        }
        String acctBankNumber = acctBank.getString("bankaccountnumber");
        // Only the last four digits are kept. For example, "6222021234567890" becomes "(7890)",
        // while a number of four digits or fewer, such as "123", is kept whole as "(123)".
        if (acctBankNumber.length() > 4) {
            acctBankNumber = acctBankNumber.substring(acctBankNumber.length() - 4);
        }
        acctBankNumber = String.format("(%s)", acctBankNumber);
        setValue("banknumber", acctBankNumber, newIndex);
        DynamicObject bankOrg = acctBank.getDynamicObject("company");
        String bankOrgName = null;
        // When the company is empty, the org name stays null.
        if(EmptyUtil.isNoEmpty(bankOrg)) {
            bankOrgName = bankOrg.getLocaleString("name").toString();
        }
        setValue("bankorg", bankOrgName, newIndex);

        Long currencyId = this.getPk("currency", newIndex);

        // The lookup key matches the format built in queryBalanceModel. A card whose account has
        // no entry keeps an empty balance.
        showBalanceByModel(newIndex, balanceModelBeanMap.get(acctBank.getLong("id")+";"+currencyId));
        setVisibleByRefreshBtn(acctBank, newIndex);

        // Any added card hides the empty-state add placeholder.
        getView().setVisible(Boolean.FALSE, "add_card");
    }

    /**
     * Shows the card's refresh button only when the account has issetbankinterface set; otherwise
     * the button is hidden, because the online update depends on the bank interface.
     */
    private void setVisibleByRefreshBtn(DynamicObject acctBank, int newIndex) {
        if(EmptyUtil.isEmpty(acctBank)) {
            return;
        }

        boolean visible = false;
        if(acctBank.getBoolean("issetbankinterface")) {
            visible = true;
        }
        CardEntry cardEntry = this.getView().getControl("acctbankcardentry");
        cardEntry.setChildVisible(visible, newIndex, "refresh_btn");
    }

    /**
     * Writes the result of an online balance update to the card: the amount field becomes the
     * formatted balance and modifytime the update time. A null record leaves the card as it was.
     */
    private void showBalanceByOnline(int newIndex, DynamicObject lastestBalanceInquire) {
        if(lastestBalanceInquire != null) {
            BigDecimal balance = lastestBalanceInquire.getBigDecimal("amount");
            DynamicObject currency = this.getDynamicObject("currency", newIndex);

            String balanceStr = formatAmount(balance, currency);
            this.setValue("balance", balanceStr, newIndex);
            initFormat();
            Date lastUpdateTime =  lastestBalanceInquire.getDate("modifytime");
            setValue("updatetime", lastUpdateTime, newIndex);
        }
    }

    /**
     * Writes a balance model result to the card. The update time is shown only for balance types
     * other than book that also carry a last time; otherwise the time child of that card is
     * hidden.
     */
    private void showBalanceByModel(int newIndex, BizBalanceModelBean bizBalanceModelBean) {
        if(bizBalanceModelBean != null) {
            BigDecimal balance = bizBalanceModelBean.getAmount();
            DynamicObject currency = this.getDynamicObject("currency", newIndex);
            String balanceStr = formatAmount(balance, currency);
            this.setValue("balance", balanceStr, newIndex);
            initFormat();
            Date lastUpdateTime =  bizBalanceModelBean.getLastTime();
            String balanceType = bizBalanceModelBean.getBalanceType();
            if(!"book".equals(balanceType) && lastUpdateTime != null) {
                setValue("updatetime", lastUpdateTime, newIndex);
            } else {
                CardEntry cardEntry = this.getView().getControl("acctbankcardentry");
                cardEntry.setChildVisible(false, newIndex, "updatetime");
            }
        }
    }

    /**
     * Saves a new follow row for the current user whose order is one past the highest existing
     * value. With saved orders 0, 1 and 2 the new row gets 3; with none it gets 0.
     */
    private void saveAttentionSetting(DynamicObject acctBank) {
        Long userId = RequestContext.get().getCurrUserId();
        QFilter userFilter = new QFilter("user", "=", userId);
        DynamicObject[] userSettings = BusinessDataServiceHelper.load("cas_attentionsetting", "order", new QFilter[]{userFilter}, "order");
        int order = 0;
        if(userSettings.length > 0) {
            // Rows are loaded ascending by order, so the last one holds the largest value.
            order = userSettings[userSettings.length - 1].getInt("order") + 1;
        }

        MainEntityType dt = MetadataServiceHelper.getDataEntityType("cas_attentionsetting");
        DynamicObject attentionItem = new DynamicObject(dt);
        attentionItem.set("user", userId);
        attentionItem.set("accountbank", acctBank.getPkValue());
        // The follow row stores the account's default currency, the same currency the card uses
        // and that deletion filters on.
        attentionItem.set("currency", acctBank.getLong("defaultcurrency.id"));
        attentionItem.set("order", order);
        SaveServiceHelper.save(new DynamicObject[]{attentionItem});
    }

    @SuppressWarnings("rawtypes")
    private boolean existCard(Object acctBank) {
        int rowCount = getModel().getEntryRowCount("acctbankcardentry");
        Long acctBankId = null;
        if(acctBank instanceof DynamicObject) {
            acctBankId = Long.valueOf(((DynamicObject) acctBank).getPkValue().toString());
        } else if(acctBank instanceof Long) {
            acctBankId = (Long) acctBank;
        }

        for(int i=0; i<rowCount; i++) {
            DynamicObject entryAccountBank = this.getDynamicObject("accountbank", i);
            if(entryAccountBank != null && acctBankId != null && acctBankId.equals(entryAccountBank.getLong("id"))) {
                return true;
            }
        }

        return false;
    }

    /**
     * 格式化字符串，精度为每个币别自己设置的精度
     */
    private String formatAmount(BigDecimal amount, DynamicObject currency) {
        // With no currency, the defaults apply: no sign and four decimal places.
        String currencySign = "";
        int amountPrecition = 4;
        // A null amount is shown as zero instead of failing.
        if(amount == null) {
            amount = BigDecimal.ZERO;
        }
        if(currency != null) {
            currencySign = currency.getString("sign");
            amountPrecition = currency.getInt("amtprecision");
            // The amount is rounded half up to the currency's precision before formatting. For
            // example, 1234.565 with precision 2 becomes 1234.57.
            amount = amount.setScale(amountPrecition, RoundingMode.HALF_UP);
            // The sign and precision are also kept in fields for the initFormat call that follows.
            labCurrencySign = currency.getString("sign");
            currencyAmtprecision = amountPrecition;
        }

        // Grouped thousands with a fixed count of decimals. With sign "¥" and precision 2, 1234.5
        // gives pattern "###,##0.00" and the result "¥1,234.50".
        String formatStr = "###,##0." + StringUtils.repeat("0", amountPrecition);
        DecimalFormat decimalFormat=new DecimalFormat(formatStr);
        String amountStr = decimalFormat.format(amount);
        return currencySign + amountStr;
    }

    /**
     * 由于银行设置数据(cas_attentionsetting)中账户排序了，因此需要将账户查询结果重新排序
     */
    @SuppressWarnings("rawtypes")
    private static DynamicObject[] getOrderlyAcctBanks(List<Long> acctBankIds, DynamicObject[] acctBanks) {
        // Accounts are indexed by primary key. Walking the ids list then puts them in the saved
        // settings order, because the load query does not keep that order.
        Map<Object, DynamicObject> acctBankMap = Arrays.stream(acctBanks).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));

        DynamicObject[] acctBanksOrder = new DynamicObject[acctBanks.length];
        int index = 0;
        for (Long acctbankId : acctBankIds) {
            DynamicObject dynamicObject = acctBankMap.get(acctbankId);
            // Ids with no loaded account are skipped, so the filled slots are packed at the front
            // of the array.
            if(EmptyUtil.isNoEmpty(dynamicObject)) {
                acctBanksOrder[index++] = dynamicObject;
            }
        }

        return acctBanksOrder;
    }

    /**
     * Opens the settings form as a 960×580 modal. Its close callback carries
     * ADD_ATTENTION_SETTING, so closedCallBack rebuilds the cards once it is closed.
     */
    private void showAttentionCardSetView() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCaption(ResManager.loadKDString("账户设置", "AttentionCardPlugin_12", "fi-cas-formplugin"));
        showParameter.setFormId("cas_attentionsettingform");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        showParameter.getOpenStyle().setInlineStyleCss(css);

        showParameter.getPageId();

        CloseCallBack closeCallBack = new CloseCallBack(this, ADD_ATTENTION_SETTING);
        showParameter.setCloseCallBack(closeCallBack);

        getView().showForm(showParameter);
    }

    /**
     * 将关注设置带入银行账户F7
     * @param showParameter
     */
    private void setF7SelectedItem(ListShowParameter showParameter) {
        // Each followed account becomes a preselected row by primary key. Rows whose account is
        // empty are skipped, and with no settings no selection is set.
        List<DynamicObject> userSetting = getUserSetting();

        if (EmptyUtil.isNoEmpty(userSetting)) {
            ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
            for (DynamicObject dynamicObject : userSetting) {
                DynamicObject accountbank = dynamicObject.getDynamicObject("accountbank");
                if(EmptyUtil.isNoEmpty(accountbank)) {
                    long accountbankId = accountbank.getLong("id");
                    ListSelectedRow listSelectedRow = new ListSelectedRow();
                    listSelectedRow.setPrimaryKeyValue(accountbankId);
                    listSelectedRows.add(listSelectedRow);
                }
            }
            showParameter.setListSelectedRowCollection(listSelectedRows);
        }
    }

    /**
     * Online update for a single card, using only the first index given. The account's company
     * needs the bei_bankbalance view right. When the update succeeds, the latest balance record is
     * read back and shown; failures add the update's own errors.
     */
    private void queryBalanceByOnline(int[] rowIndexs) {
        int rowIndex = rowIndexs[0];

        List<OperateErrorInfo> allErrorInfo = new ArrayList<>(2);
        DynamicObject acctBank = this.getDynamicObject("accountbank", rowIndex);

        Long orgId = acctBank.getLong("company.id");
        // Unlike the batch refresh, a denied right here is an Error level entry, and the update is
        // not run.
        boolean hasViewRight = PermissionHelper.hasViewRight(orgId, "bei_bankbalance");
        if(!hasViewRight) {
            String message = String.format(ResManager.loadKDString("没有组织%s银行账户余额的更新权限，请分配后再进行操作。", "AttentionCardPlugin_2", "fi-cas-formplugin"), acctBank.getString("company.name"));
            OperateErrorInfo errorInfo = new OperateErrorInfo();
            errorInfo.setLevel(ErrorLevel.Error);
            errorInfo.setMessage(message);
            allErrorInfo.add(errorInfo);
        }

        Long currencyId = this.getPk("currency", rowIndex);
        List<Object> successPkIds = new ArrayList<>(2);

        if(hasViewRight) {
            // 缓存一分钟
            DistributeSessionlessCache cache = FiCacheHelper.getSessionlessCacheInstance();
            long acctBankId = acctBank.getLong("id");
            // A per-user key is placed in the distributed cache for sixty seconds before the
            // update runs.
            String cacheKey = "refreshBalance-" + RequestContext.get().getCurrUserId();
            cache.put(cacheKey, cacheKey, 60, TimeUnit.SECONDS);

            OperationResult onlineUpdateOperationResult = AcctBalanceHelper.onlineUpdate(acctBankId, currencyId);
            if(onlineUpdateOperationResult.isSuccess()) {
                successPkIds.add(acctBankId);
                // The card shows the newest stored balance for the account and currency, read
                // after the update.
                DynamicObject lastestBeBalance = AcctBalanceHelper.getLastestBeBalance(acctBankId, currencyId);

                logger.info(String.format("==银行信息{%s}==", acctBank));
                logger.info(String.format("==余额查询{%s}==", lastestBeBalance));
                showBalanceByOnline(rowIndex, lastestBeBalance);
                setVisibleByRefreshBtn(acctBank, rowIndex);
            } else {
                allErrorInfo.addAll(onlineUpdateOperationResult.getAllErrorInfo());
            }

            // The log records the row index and the update's result.
            logger.info(String.format("==更新次数{%s},更新结果{%s}==", rowIndex, onlineUpdateOperationResult.toString()));
        }

        // 有错误信息，显示错误信息
        if(allErrorInfo.size() > 0) {
            OperationResult operationResult = new OperationResult();
            operationResult.setSuccess(false);
            operationResult.setBillCount(rowIndexs.length);
            operationResult.setSuccessPkIds(successPkIds);
            operationResult.setShowMessage(true);
            operationResult.setAllErrorInfo(allErrorInfo);

            // 显示错误
            this.getView().showOperationResult(operationResult);
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("查询成功。", "AttentionCardPlugin_8", "fi-cas-formplugin"));
        }

        this.getView().updateView("acctbankcardentry");
    }

    /**
     * Builds one request bean per account, with currency id and balance type, and sends all of
     * them to the remote balance model service in one call. The result is a map keyed
     * "accountId;currencyId".
     */
    private Map<String, BizBalanceModelBean> queryBalanceModel(Map<Long, String> accountCurrencyIdMap, Set<Long> orgIds) {
        // Reads the balancevalue system parameter for all orgs at once. The map is keyed by org id
        // as text, so part 2 of the packed value can be used directly as the key.
        Map<String, String> balancevalueMap = SystemParameterFcsHelper.getBatchParameterString(new ArrayList<>(orgIds), "balancevalue");

        List<BizBalanceModelBean> bizBeanList = new ArrayList<>(accountCurrencyIdMap.size());
        for(Map.Entry<Long, String> entry : accountCurrencyIdMap.entrySet()) {
            BizBalanceModelBean bizBean = new BizBalanceModelBean();
            String[] keys = entry.getValue().split("_");
            bizBean.setAccountId(entry.getKey());
            bizBean.setCurrencyId(Long.parseLong(keys[0]));
            // The balance type comes from the account's org parameter and may be null when the org
            // has no value.
            bizBean.setBalanceType(balancevalueMap.get(keys[2]));
            bizBeanList.add(bizBean);
        }

        Map<String, BizBalanceModelBean> bizBalanceModelBeanMap = new HashMap<>(bizBeanList.size());
        if(!bizBeanList.isEmpty()) {
            try {
                ModelRequestBean modelRequestBean = new ModelRequestBean();
                modelRequestBean.setBizBeans(bizBeanList);

                // The request is sent as JSON to getRunningBalanceBatch of balanceModelService in
                // the tmc app, service group fbp.
                Object result = DispatchServiceHelper.invokeBizService("tmc", "fbp",
                        "balanceModelService", "getRunningBalanceBatch",
                        new Object[]{SerializationUtils.toJsonString(modelRequestBean)});

                // The reply is turned into JSON and parsed back into ModelRequestBean, giving
                // typed beans whatever object type the call returned.
                modelRequestBean = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(result), ModelRequestBean.class);
                if (modelRequestBean != null && modelRequestBean.getBizBeans() != null) {
                    // Beans without an account or currency id are dropped; if two beans share a
                    // key, the later one is kept.
                    bizBalanceModelBeanMap = modelRequestBean.getBizBeans().stream().filter(d -> d != null
                            && EmptyUtil.isNoEmpty(d.getAccountId()) && EmptyUtil.isNoEmpty(d.getCurrencyId()))
                            .collect(Collectors.toMap(e -> e.getAccountId() + ";" + e.getCurrencyId(), e -> e, (v1, v2) -> v2));
                }
            } catch (Exception e) {
                // A failed call shows its cause's message, or its own when there is no cause, and
                // the method still returns a map. In that case the cards keep their balances
                // unchanged.
                getView().showErrorNotification(e.getCause() == null ? e.getMessage() : e.getCause().getMessage());
            }
        }

        return bizBalanceModelBeanMap;
    }
}
