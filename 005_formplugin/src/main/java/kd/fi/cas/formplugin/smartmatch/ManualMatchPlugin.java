/*
 * Drives a manual-match page where bank transaction details in list_bei_transdetail_cas are
 * matched against seven business-bill lists, each on its own tab. The filter fields (org, bank
 * accounts, currencies, date range) feed getBillListQFilter, which builds each list's query. The
 * page cache holds the shared state: ids passed in by the opener, each list's date field and range
 * filter, enable dates, and each tab's selected sums and currencies. Row clicks update tab badges
 * and unmatched totals and can narrow the opposite list through the precise-match switches. Match
 * operations are checked in beforeDoOperation, sent as AutoMatchInfoParam lists to a remote
 * service, and the lists named in the "refreshBizList" option variable are refreshed afterwards.
 */
package kd.fi.cas.formplugin.smartmatch;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.util.StringUtils;

import org.apache.commons.lang3.tuple.Pair;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import kd.bos.db.DB;
import kd.bos.entity.BadgeInfo;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.util.EmptyUtil;
import java.util.Date;
import java.util.Iterator;
import kd.bos.context.RequestContext;
import kd.bos.entity.AppMetadataCache;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.util.DateUtils;
import java.util.Collections;
import kd.bos.form.ConfirmTypes;
import kd.fi.cas.business.helper.CasFlowConfirmLogHelper;
import kd.fi.cas.business.helper.ManualMatchHelper;
import kd.fi.cas.dao.MatchRangeInfo;
import kd.fi.cas.enums.ReceredWayEnum;
import kd.fi.cas.helper.ManualWriteOffHelper;
import kd.fi.cas.param.AutoMatchInfoParam;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.cas.dao.ManualMatchCheck;
import java.util.concurrent.atomic.AtomicBoolean;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.fi.cas.enums.SourceBillTypeEnum;

/**
 * description 手动匹配
 * List plugin for manual matching of bank transaction details against business bills, with one tab
 * per bill list showing selected counts and unmatched totals.
 * Manual match list plugin. Validates the selected transaction details and business bills
 * before a routine or reverse match is run, and builds the check result for each business bill list.
 * Manual-match list plugin: checks selected business bills, collects unmatched amounts,
 * reads the selected rows and refreshes the lists after the match dialogs close.
 */
public class ManualMatchPlugin extends AbstractListPlugin implements TabSelectListener, ItemClickListener, SetFilterListener,
        BeforeF7SelectListener {

    /**
     * Page-cache key for the key of the active tab. afterBindData writes it with the default or
     * opener tab, and tabSelected overwrites it on every tab switch.
     */
    private static final String CURR_TAB_NAME_KEY = "currTabName";
    private static final String BIZ_BILL_NO_QUERY = "bizBillNoQuery"; // 业务单据列表及单据id
    private static final String TRANS_DETAIL_NO_QUERY = "transDetailNoQuery"; // 资金流水id
    /**
     * Same text as the cache flag that filterByTransDetailByMultipleChg sets when several selected
     * details share direction, counterparty, account and day. filterByTransDetail only filters
     * with more than one row while this flag is present.
     */
    private static final String MULTIPLESELECTEDDETAIL = "multipleSelectedDetail";
    /**
     * Same text as the cache flag that filterByBizBillByMultipleChg sets when several rows
     * selected on one bill list can be matched together. filterByBizBill needs it to filter with
     * more than one selected row.
     */
    private static final String MULTIPLESELECTEDBIZBILL = "multipleSelectedBizBill";
    /**
     * Prefix of the cache key that holds a list's date field. The code builds the key as "date_" +
     * listKey + orgId, for example "date_list_cas_paybill123" for org id 123.
     */
    private static final String PREFIX_DATE = "date_";
    /**
     * Prefix of the cache key that holds a business list's serialized range filter, built as this
     * prefix + listKey + orgId by getDateFieldAndRangeFilter.
     */
    private static final String PREFIX_RANGE_QFILTER = "range_qfilter_";
    /**
     * Prefix of the per-org key that collects the enable dates of the business lists. The detail
     * list reads it to set its lower date bound.
     */
    private static final String DETAIL_DATE = "date_" + "list_bei_transdetail_cas" + "_";
    /**
     * Cache key holding "true" when the agent pay list is selected by bill head and "false" when
     * its columns include entry.id, so rows are picked per entry.
     */
    private static final String AGENTSELECTEDTYPE = "agent_selected_type";
    /**
     * Callback id of the message box that lists details which already have a claim notice.
     * confirmCallBack refreshes the detail list when that box closes.
     */
    private static final String CONFIRM_HAD_NOTICE_KEY = "hadNoticeConfirm";
    /**
     * Prefixes of the per-list cache keys that keep a tab's selected unmatched sums and currency
     * id sets. sumSelectedBizBillAmt adds these up across all tabs, and setBizBillTabCnt removes
     * them when a tab's selection is cleared.
     */
    private static final String SUM_AMT_PAY = "sumamtpay_";
    private static final String SUM_AMT_REC = "sumamtrec_";
    private static final String SUM_CNY_REC = "sumcnyrec_";
    private static final String SUM_CNY_PAY = "sumcnypay_";

    // 页面列表单据体数据最大条数
    public static final Long maxSizeHandMatch = 500000L;

    // 页面列表显示字段（columnList）
    /**
     * 单据列表名称 list_tab名称
     */
    public static final Map<String, List<String>> billListFieldMap;

    /**
     * key: 列表名称 list_
     */
    public static final Map<String, Pair<List<String>, String>> matchFieldMap;

    static {
        // Value lists are positional. Index 0 is the org field, 1 the bank account field, 2 the
        // currency field and 3 the default date field. getBillListQFilter uses indexes 1 to 3, and
        // sumSelectedBizBillAmt and matchValidate read 1 and 2. The exchange bill leaves account
        // and currency empty because its filters use buying and selling fields. The LinkedHashMap
        // keeps insertion order, so loops over the keys query the detail list last.
        billListFieldMap = new LinkedHashMap<>(16);
        billListFieldMap.put("list_cas_paybill", Arrays.asList("org", "payeracctbank", "dpcurrency", "bizdate"));
        billListFieldMap.put("list_cas_recbill", Arrays.asList("org", "accountbank", "currency", "bizdate"));
        billListFieldMap.put("list_cas_agentpaybill", Arrays.asList("org", "payeracctbank", "dpcurrency", "bizdate"));
        billListFieldMap.put("list_fca_transupbill", Arrays.asList("company", "accountbank", "currency", "transbilldate"));
        billListFieldMap.put("list_fca_transdownbill", Arrays.asList("company", "accountbank", "currency", "transbilldate"));
        billListFieldMap.put("list_ifm_transhandlebill", Arrays.asList("org", "agentpayeraccount", "currency", "bizdate"));
        billListFieldMap.put("list_cas_exchangebill", Arrays.asList("org", "", "", "bizdate"));
        billListFieldMap.put("list_bei_transdetail_cas", Arrays.asList("company", "accountbank", "currency", "bizdate"));

        // Keys are the business-bill lists only; the detail list is absent, so containsKey tells a
        // bill list from the detail list. The left list holds the unmatched amount field(s), the
        // counterparty name field(s) and the counterparty account number field, with '#' between
        // two alternatives. The right string lists the fields getBizBillSelectedData reads for the
        // selected rows.
        matchFieldMap = new LinkedHashMap<>(16);
        // For pay bills, index 0 of the amount pair is the unmatched receipt amount and index 1
        // the unmatched payment amount. getRecFlowBizAmtField and getUnMatchBizAmtList pick
        // between them by direction.
        matchFieldMap.put("list_cas_paybill", Pair.of(Arrays.asList(
                "unmatchamountrec#unmatchamountpay", "payeename#recaccbankname", "payeebanknum"),
                "id, billno, dpcurrency, payeracctbank, billtype, unmatchamountrec, unmatchamountpay,"
                        + " payeename, recaccbankname, payeebanknum, relateotherflow, org.name, payeracctbank.bankaccountnumber"));
        matchFieldMap.put("list_cas_recbill", Pair.of(Arrays.asList(
                "unmatchamountrec#unmatchamountpay", "payername", "payeracctbanknum"),
                "id, billno, currency, accountbank, unmatchamountrec, unmatchamountpay, payername,"
                        + " payeracctbanknum, relateotherflow, org.name,accountbank.bankaccountnumber"));
        // For agent pay bills, index 0 is the entry-level unmatched amount and index 1 the
        // head-level one. Because entry fields are selected, a query returns one row per entry.
        matchFieldMap.put("list_cas_agentpaybill", Pair.of(Arrays.asList(
                "entry.entryunmatchamount#unmatchamount", "entry.payeename#entry.payee", "entry.payeeacctbank"),
                "id, billno, dpcurrency, payeracctbank, ismatchbyhead, isdiffcur, entry.id, entry.seq, isencryption,"
                        + " entry.entryunmatchamount, unmatchamount, entry.payeename, entry.payee, entry.payeeacctbank"));
        // Both fund transfer lists match per entry (entrys.*), and index 0 of the amount pair (the
        // entry amount) is the one the code uses for them.
        matchFieldMap.put("list_fca_transupbill", Pair.of(Arrays.asList(
                "entrys.entryunmatchamount#unmatchamount", "entrys.subacct_company.name", "entrys.subacct.bankaccountnumber"),
                "id, billno, currency, accountbank, ismatchbyhead, entrys.id, entrys.seq, entrys.state, entrys.entryunmatchamount,"
                        + "unmatchamount, entrys.subacct_company.name, entrys.subacct.bankaccountnumber"));
        matchFieldMap.put("list_fca_transdownbill", Pair.of(Arrays.asList(
                "entrys.entryunmatchamount#unmatchamount", "entrys.subacct_company.name", "entrys.subacct.bankaccountnumber"),
                "id, billno, currency, accountbank, ismatchbyhead, entrys.id, entrys.seq, entrys.state, entrys.entryunmatchamount,"
                        + " unmatchamount, entrys.subacct_company.name, entrys.subacct.bankaccountnumber"));
        // This list has a single payment amount field with no '#', so getRecFlowBizAmtField
        // returns it unchanged.
        matchFieldMap.put("list_ifm_transhandlebill", Pair.of(Arrays.asList(
                "unmatchamountpay", "payeename#recaccbankname", "payeebanknum"),
                "id, billno, unmatchamountpay, payeename, recaccbankname, currency, payeracctbank, agentpayeraccount, payeebanknum"));
        // Exchange bills pair buy (index 0, receipt side) with sell (index 1, payment side)
        // amounts. The account number field is empty, so the target-account filters skip it.
        matchFieldMap.put("list_cas_exchangebill", Pair.of(Arrays.asList(
                "buyunmatchamount#sellunmatchamount", "org.name", ""),
                "id, billno, buyingcurrency, sellingcurrency, buyingaccount," +
                        "sellingaccount, buyunmatchamount, sellunmatchamount, org.name"));
    }

    // 借方符合同向的列表
    private static final Set<String> REC_FLOW_DIRECTION_SAME = Stream.of("list_cas_recbill",
            "list_fca_transupbill", "list_cas_exchangebill",
            "list_cas_paybill").collect(Collectors.toSet());

    // 借方符合异向的列表
    private static final Set<String> REC_FLOW_DIRECTION_DIFF = Stream.of("list_cas_paybill",
            "list_cas_agentpaybill", "list_ifm_transhandlebill",
            "list_fca_transdownbill", "list_cas_exchangebill")
            .collect(Collectors.toSet());

    // 贷方符合同向的列表
    private static final Set<String> PAY_FLOW_DIRECTION_SAME = Stream.of("list_cas_paybill",
            "list_cas_agentpaybill", "list_ifm_transhandlebill",
            "list_fca_transdownbill", "list_cas_exchangebill",
            "list_cas_recbill").collect(Collectors.toSet());

    // 贷方符合异向的列表
    private static final Set<String> PAY_FLOW_DIRECTION_DIFF = Stream.of("list_cas_recbill",
            "list_fca_transupbill", "list_cas_exchangebill")
            .collect(Collectors.toSet());

    @Override
    public void registerListener(EventObject e) {
        // Lets the base list plugin register its own listeners before this plugin's.
        super.registerListener(e);
        // The three filter-panel buttons get both beforeClick and click, which split the work:
        // validation and filtering run first, then clearing or refreshing.
        this.addClickListeners("btn_reset", "btn_query", "btn_filter");
        this.addItemClickListeners("toolbarap");

        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);

        // Every list, including the detail list, gets setFilter so the current query filter is
        // added on each refresh, and a row-click listener so badges, sums and multi-select checks
        // follow the selection.
        for(String listBill : billListFieldMap.keySet()) {
            BillList billList = this.getControl(listBill);
            billList.addSetFilterListener(this);
            billList.addListRowClickListener(this);
        }

        // beforeF7Select narrows these two pickers by the chosen org and bank accounts.
        BasedataEdit accountBankCtrl = this.getControl("filter_accountbank");
        accountBankCtrl.addBeforeF7SelectListener(this);

        BasedataEdit currencyBankCtrl = this.getControl("filter_currency");
        currencyBankCtrl.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Limits the org picker to the orgs the user may use before the opener's org value is
        // applied.
        this.initFilterOrgF7();

        // 代发单列表是否按单据头选择
        BillList billList = this.getControl("list_cas_agentpaybill");
        // When the agent pay list shows entry.id, selection is per entry and the cached flag is
        // "false". getBillListQFilter and getDateFieldAndRangeFilter read this flag.
        boolean selectEntry = billList.getCachedListFields().contains("entry.id");
        this.getPageCache().put(AGENTSELECTEDTYPE, Boolean.toString(!selectEntry));

        // Default tab when the opener names no bill, or names one that has no tab.
        String currTabName = "tab_cas_paybill";
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();

        // 赋值过滤条件
        this.getModel().setValue("filter_org", customParams.get("filter_org"));

        // Account and currency ids arrive from the opener as JSON arrays and are set as
        // multi-select values from a plain array.
        Object acctBankParam = customParams.get("filter_accountbank");
        if(acctBankParam != null) {
            Object[] acctBankId = ((JSONArray) acctBankParam).toArray();
            this.getModel().setValue("filter_accountbank", acctBankId);
        }

        Object currencyParam = customParams.get("filter_currency");
        if(currencyParam != null) {
            Object[] currencyId = ((JSONArray) currencyParam).toArray();
            this.getModel().setValue("filter_currency", currencyId);
        }

        // 交易时间从到
        this.getModel().setValue("bizstartdate", customParams.get("bizstartdate"));
        this.getModel().setValue("bizenddate", customParams.get("bizenddate"));

        String bizBillName = (String) customParams.get("bizbillname");
        Object transDetailParam = customParams.get("transdetailid");
        // The page was opened without a bill or a detail to match. Every list is forced to return
        // no rows and no further setup is done.
        if(StringUtils.isEmpty(bizBillName) && transDetailParam == null) {
            // 无业务单据和资金流水传参时列表不查询数据
            this.queryNoDataList();
            this.getPageCache().put(CURR_TAB_NAME_KEY, currTabName);
            return;
        }

        // 过滤条件校验不通过时列表不查询数据
        String errorMsg = this.validateFilterField();
        // validateFilterField also shows the tip itself. At this point a param is always present,
        // so an incomplete filter alone empties the lists.
        if((StringUtils.isNotEmpty(bizBillName) || (transDetailParam != null)) && StringUtils.isNotEmpty(errorMsg)) {
            this.getPageCache().put(CURR_TAB_NAME_KEY, currTabName);
            this.queryNoDataList();
            return;
        }

        // 方式一，从业务单据进入
        currTabName = this.fromBillToHere(customParams, currTabName);

        // 方式二，从交易流水进入
        this.fromTransDetail(customParams);

        this.getPageCache().put(CURR_TAB_NAME_KEY, currTabName);

        // 设置默认展示的单据类型
        Tab tab = this.getControl("tabap");
        tab.activeTab(currTabName);

        // 界面勾选状态回显及过滤条件
        this.getView().updateView("filter_org");
        this.getView().updateView("filter_accountbank");
        this.getView().updateView("filter_currency");
        this.getView().updateView("bizstartdate");
        this.getView().updateView("bizenddate");
        this.getView().updateView("autofilter");
    }

    /**
     * Handles the page being opened from business bills. The named list shows only the passed ids,
     * every other business list shows nothing, and the id map is cached so setFilter can restore
     * this filter on later refreshes. Returns the tab to activate, for example "tab_cas_recbill"
     * for bizbillname "cas_recbill".
     */
    private String fromBillToHere(Map<String, Object> customParams, String currTabName) {
        String curListKey = null;
        Object[] bizBillId = null;
        String bizBillName = (String) customParams.get("bizbillname");
        if(StringUtils.isNotEmpty(bizBillName)) {
            curListKey = "list_" + bizBillName;
            if(matchFieldMap.containsKey(curListKey)) { // 有对应页签时切换到该单据页签
                currTabName = "tab_" + bizBillName;
            }

            Object bizBillIdParam = customParams.get("bizbillid");
            if(bizBillIdParam != null) {
                bizBillId = ((JSONArray) bizBillIdParam).toArray();
            }

            // 业务单据过滤后禁止修改过滤条件，只用于当前单据匹配
            this.getModel().setValue("autofilter", "bizbill");
            this.getView().setEnable(false, "filter_org", "filter_accountbank", "filter_currency", "autofilter");

            // A one-entry map from list key to the id array (null if no ids were passed).
            // setFilter and successCallBackRefresh read it back from the cache.
            Map<String, Object[]> noQueryBizBillMap = new HashMap<>();
            noQueryBizBillMap.put(curListKey, bizBillId);
            this.getPageCache().put(BIZ_BILL_NO_QUERY, JSON.toJSONString(noQueryBizBillMap));

            // 业务单据列表过滤
            for(String listKey : ManualMatchPlugin.billListFieldMap.keySet()) {
                QFilter qFilter;
                if("list_bei_transdetail_cas".equals(listKey) && StringUtils.isNotEmpty(bizBillName)) {
                    qFilter = null;
                } else {
                    if(listKey.equals(curListKey) && bizBillId != null && bizBillId.length > 0) {
                        qFilter = new QFilter("id", "in", bizBillId);
                    } else {
                        qFilter = new QFilter("id", "=", 0); // 不查询单据
                    }
                }

                this.queryBillListByQFilter(listKey, qFilter, null);
            }
        }

        return currTabName;
    }

    /**
     * Handles the page being opened from transaction details. It locks the filters, caches the id
     * array for setFilter and successCallBackRefresh, shows only those details and runs the
     * business lists on the common filter.
     */
    private void fromTransDetail(Map<String, Object> customParams) {
        Object[] transDetailId = null;
        Object transDetailParam = customParams.get("transdetailid");
        if(transDetailParam != null) {
            // 资金流水匹配过滤后禁止修改过滤条件
            transDetailId = ((JSONArray) transDetailParam).toArray();

            this.getModel().setValue("autofilter", "transdetail");
            this.getView().setEnable(false, "filter_org", "filter_accountbank", "filter_currency", "autofilter");
            this.getPageCache().put(TRANS_DETAIL_NO_QUERY, JSON.toJSONString(transDetailId));

            // 资金流水列表过滤并刷新
            if(transDetailId.length > 0) {
                BillList billList = this.getControl("list_bei_transdetail_cas");
                QFilter qFilter = new QFilter("id", "in", transDetailId);
                billList.setFilter(qFilter);
                billList.refresh();
            }

            // The business lists are not narrowed by the details here; the user narrows them later
            // with btn_filter.
            this.queryBizBillList();
        }
    }

    /**
     * 银行账号和币别F7按所选资金组织及银行账号过滤
     *
     * @param evt BeforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String f7Name = evt.getProperty().getName();
        DynamicObject org = (DynamicObject) this.getModel().getValue("filter_org");
        QFilter qFilter = null;
        switch (f7Name) {
            case "filter_accountbank":
                if(org == null) {
                    this.getView().showTipNotification(ResManager
                            .loadKDString("请先选择资金组织。", "ManualMatchPlugin_0",
                                    "fi-cas-formplugin", new Object[] {}));
                    evt.setCancel(true);
                    return;
                }
                // The account picker offers only accounts that AccountBankHelper allows for the
                // chosen org, minus virtual accounts.
                qFilter = AccountBankHelper.getAccountBankFilterByOrg(org.getLong("id")).and("isvirtual", "=", "0");
                break;
            case "filter_currency":
                if(org == null) {
                    this.getView().showTipNotification(ResManager
                            .loadKDString("请先选择资金组织。", "ManualMatchPlugin_0",
                                    "fi-cas-formplugin", new Object[] {}));
                    evt.setCancel(true);
                    return;
                }
                // The currency picker requires accounts first and offers only the union of their
                // currencies, computed by getAcctBankCurrencyId.
                DynamicObjectCollection accountBank = (DynamicObjectCollection) this.getModel().getValue("filter_accountbank");
                if(accountBank == null || accountBank.isEmpty()) {
                    this.getView().showTipNotification(ResManager
                            .loadKDString("请先选择银行账号。", "ManualMatchPlugin_5",
                                    "fi-cas-formplugin", new Object[] {}));
                    evt.setCancel(true);
                    return;
                }
                Set<Long> currencyIdSet = getAcctBankCurrencyId(accountBank);
                qFilter = new QFilter("id", "in", currencyIdSet);
                break;
            default:
                break;
        }

        // The filter is appended to the picker's own list filters, so it narrows the picker and
        // replaces none of its filters.
        if(qFilter != null) {
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(qFilter);
        }
    }

    @Override
    public void setFilter(SetFilterEvent evt) {
        // Runs on each refresh of any registered list and adds exactly one filter for the list
        // that raised the event.
        String listKey = ((BillList) evt.getSource()).getKey();
        List<QFilter> qFilters = evt.getQFilters();
        QFilter queryFilter;

        // With an incomplete filter panel the list is forced to no rows rather than querying
        // without the org, account or currency limits.
        String errorMsg = this.validateFilterField();
        if(StringUtils.isNotEmpty(errorMsg)) {
            queryFilter = new QFilter("id", "=", 0);
        } else {
            // 按照业务单据或流水还原过滤条件
            String bizBillNoQuery = this.getPageCache().get(BIZ_BILL_NO_QUERY);
            String transDetailNoQuery = this.getPageCache().get(TRANS_DETAIL_NO_QUERY);
            // Bill-entry mode applies to business lists only. The detail list skips this branch
            // and falls to the detail-mode or common branch.
            if(StringUtils.isNotEmpty(bizBillNoQuery) && !"list_bei_transdetail_cas".equals(listKey)) {
                Map<String, JSONArray> map = JSON.parseObject(bizBillNoQuery, Map.class);
                String key = null;
                Object[] value = null;
                // The cached map holds the single entry written by fromBillToHere, so the loop
                // leaves key and value set to that entry.
                for(Map.Entry<String, JSONArray> m : map.entrySet()) {
                    key = m.getKey();
                    value = m.getValue().toArray();
                }

                // Only the opener's bill list shows its ids; every other business list is held at
                // no rows, as in fromBillToHere.
                if(listKey.equals(key)) {
                    queryFilter = new QFilter("id", "in", value);
                } else {
                    queryFilter = new QFilter("id", "=", 0); // 不查询单据
                }
            } else if(StringUtils.isNotEmpty(transDetailNoQuery) && "list_bei_transdetail_cas".equals(listKey)) {
                List<Long> transDetailId = JSON.parseObject(transDetailNoQuery, List.class);
                queryFilter = new QFilter("id", "in", transDetailId);
            } else {
                // No entry mode applies, so the filter comes from the panel values with no extra
                // conditions.
                queryFilter = this.getBillListQFilter(listKey, null, null);
            }
        }

        qFilters.add(queryFilter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            // Accounts and currencies depend on the org, so both are cleared whenever the org
            // changes.
            case "filter_org":
                this.getModel().setValue("filter_accountbank", null);
                this.getModel().setValue("filter_currency", null);
                break;
            case "filter_accountbank":
                // Narrows the currency choices to the new accounts' currencies and may set or trim
                // the chosen currencies.
                this.filterAccountBankChg();
                break;
            case "autofilter": // 筛选依据切换时候处理
                // Switching the filter basis re-runs the multi-select check for the new basis,
                // which may enable or disable the precise-match switches.
                ChangeData[] changeData = e.getChangeSet();
                Object newValue = changeData[0].getNewValue();
                if("bizbill".equals(newValue)) {
                    this.filterByBizBillByMultipleChg();
                } else if("transdetail".equals(newValue)) {
                    this.filterByTransDetailByMultipleChg();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();

        String key = control.getKey();
        switch (key) {
            // A failing check cancels the click, so click and afterQueryAndRefresh do not run. The
            // selection reset below still runs in both cases.
            case "btn_query":
                // 查询校验,查询条件正确性校验
                String errorMsg = this.validateFilterField();
                if(StringUtils.isNotEmpty(errorMsg)) {
                    evt.setCancel(true);
                }
                this.beforeQueryAndRefresh();
                break;
            // Filtering happens here, while the current selection is still intact. click then
            // clears the selection on the side that was just filtered.
            case "btn_filter": // 按筛选依据过滤
                String autoFilter = (String) this.getModel().getValue("autofilter");
                if("transdetail".equals(autoFilter)) {
                    this.filterByTransDetail();
                } else if("bizbill".equals(autoFilter)) {
                    this.filterByBizBill();
                }
                break;
            default:
                break;
        }
    }

    private void beforeQueryAndRefresh() {
        BillList billList = this.getControl("list_cas_agentpaybill");
        // Re-reads whether the agent list selects by head, because its column set can change
        // between queries. The cached flag changes the next query's filter.
        Boolean headSelected = !new HashSet<>(billList.getCachedListFields()).contains("entry.id");
        this.getPageCache().put(AGENTSELECTEDTYPE, headSelected.toString());

        // Clears every business-list selection together with its badge and cached sums, so totals
        // from before the query are not carried over.
        this.clearAllBizBillSelected();

        // 交易明细列表清空选中行
        BillList listBizBill = this.getControl("list_bei_transdetail_cas");
        listBizBill.clearSelection();

        // 清空未匹配金额合计
        this.getModel().setValue("unmatchrecamtsum", "");
        this.getModel().setValue("unmatchpayamtsum", "");

        // 设置控件可编辑
        this.getView()
                .setEnable(true, "amtprecisematch", "agentamtfilter", "bizdateprecisematch", "targetacctprecisematch");
    }

    private void afterQueryAndRefresh() {
        // 查询完成后重新设置交易流水和业务单据的查询条件
        String bizBillNoQuery = this.getPageCache().get(BIZ_BILL_NO_QUERY);
        String transDetailNoQuery = this.getPageCache().get(TRANS_DETAIL_NO_QUERY);

        // In bill-entry mode the bill lists keep their restriction through setFilter, so only the
        // detail list is re-queried with the new panel values.
        if(StringUtils.isNotEmpty(bizBillNoQuery)) { // 业务单据匹配过滤后去过滤流水
            this.queryBillListByQFilter("list_bei_transdetail_cas", null, null);
        } else if(StringUtils.isNotEmpty(transDetailNoQuery)) { // 资金流水匹配过滤后去过滤业务单据
            this.queryBizBillList();
        } else {
            this.queryBillList();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();

        String key = control.getKey();
        switch (key) {
            // Clears the filter values, unlocks the filter fields and drops both entry-mode
            // caches, so setFilter falls back to the common filter. Lists are not re-queried until
            // the next query.
            case "btn_reset": // 恢复至初始状态
                List<String> filterField = Arrays.asList("filter_org", "filter_accountbank",
                        "filter_currency", "bizstartdate", "bizenddate");
                for(String ff : filterField) {
                    this.getModel().setValue(ff, null);
                }
                this.getView().setEnable(true, "filter_org", "filter_accountbank", "filter_currency", "autofilter");
                this.getPageCache().remove(BIZ_BILL_NO_QUERY);
                this.getPageCache().remove(TRANS_DETAIL_NO_QUERY);
                this.getModel().setValue("unmatchrecamtsum", "");
                this.getModel().setValue("unmatchpayamtsum", "");
                break;
            case "btn_query":
                // 查询完成后重新设置交易流水和业务单据的查询条件
                this.afterQueryAndRefresh();
                break;
            // The side that was filtered in beforeClick loses its selection: business bills after
            // filtering by details, the detail list after filtering by bills.
            case "btn_filter": // 过滤后清空选中行
                String autoFilter = (String) this.getModel().getValue("autofilter");
                if("transdetail".equals(autoFilter)) {
                    this.clearAllBizBillSelected();
                } else if("bizbill".equals(autoFilter)) {
                    BillList billList = this.getControl("list_bei_transdetail_cas");
                    billList.clearSelection();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        // 缓存当前页签
        this.getPageCache().put(CURR_TAB_NAME_KEY, tabKey);
    }
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        BillList billList = (BillList)evt.getSource();
        // The count is of selected rows in the clicked list and becomes that tab's badge.
        int size = billList.getSelectedRows().size();
        String listKey = billList.getKey();
        // Only business lists carry tab badges and unmatched totals.
        if(matchFieldMap.containsKey(listKey)){
            //设置页签标记
            String tabKey = listKey.replace("list_","tab_");
            TabPage tabPage = this.getControl(tabKey);
            BadgeInfo badgeInfo = new BadgeInfo();
            badgeInfo.setShowZero(false);
            badgeInfo.setCount(size);
            tabPage.setBadgeInfo(badgeInfo);
            //显示金额总额
            sumSelectedBizBillAmt(billList);
        }
        String autoFilter = (String) this.getModel().getValue("autofilter");
        // A detail click in detail mode re-checks whether the selected details can be filtered
        // together, and nothing else runs for that click.
        if("list_bei_transdetail_cas".equals(listKey) && "transdetail".equals(autoFilter)){
            this.filterByTransDetailByMultipleChg();
            return;
        }
        // In bill mode any list click re-checks the bill selection, including clicks on the detail
        // list.
        if("bizbill".equals(autoFilter)){
            this.filterByBizBillByMultipleChg();
        }
    }

    /**
     * 计算业务单据列表中已选择行的合计金额
     * @param billList 业务单据列表
     */
    private void sumSelectedBizBillAmt(BillList billList){
        String listKey = billList.getKey();
        // Reads the selected rows with the list's select fields, so entry-based lists return one
        // row per selected entry.
        DynamicObjectCollection data = this.getBizBillSelectedData(listKey,null);
        BigDecimal recAmtSum = BigDecimal.ZERO;
        Set<String> recSumCnySet = new HashSet<>(5);
        BigDecimal payAmtSum = BigDecimal.ZERO;
        Set<String> paySumCnySet = new HashSet<>(5);
        // Index 2 of billListFieldMap is the currency field. For the exchange bill it is empty,
        // and that branch uses the buying and selling currency fields instead.
        String currencyField = billListFieldMap.get(listKey).get(2);
        // A pay bill always adds to the payment sum, but adds to the receipt sum only when it
        // relates to another flow. Example: bill A pays 100, receives 0, not related; bill B pays
        // 50, receives 20, related. The pay sum is 150 and the receipt sum 20. Its currencies go
        // into both sets.
        if("list_cas_paybill".equals(listKey)){
            payAmtSum = data.stream().map(d->d.getBigDecimal("unmatchamountpay")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            recAmtSum = data.stream().filter(d->d.getBoolean("relateotherflow")).map(d->d.getBigDecimal("unmatchamountrec")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            Set<String> payCnySet = data.stream().map(d->d.getString(currencyField)).collect(Collectors.toSet());
            paySumCnySet.addAll(payCnySet);
            recSumCnySet.addAll(payCnySet);
        }
        else if("list_cas_recbill".equals(listKey)){
            recAmtSum = data.stream().map(d->d.getBigDecimal("unmatchamountrec")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            payAmtSum = data.stream().filter(d->d.getBoolean("relateotherflow")).map(d->d.getBigDecimal("unmatchamountpay")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            Set<String> recCnySet = data.stream().map(d->d.getString(currencyField)).collect(Collectors.toSet());
            recSumCnySet.addAll(recCnySet);
            paySumCnySet.addAll(recCnySet);
        }
        else if("list_cas_agentpaybill".equals(listKey)){
            Set<String> cnySet = data.stream().map(d->d.getString(currencyField)).collect(Collectors.toSet());
            paySumCnySet.addAll(cnySet);
            payAmtSum = data.stream().map(d->d.getBigDecimal("entry.entryunmatchamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        }
        else if("list_fca_transupbill".equals(listKey)){
            Set<String> cnySet = data.stream().map(d->d.getString(currencyField)).collect(Collectors.toSet());
            recSumCnySet.addAll(cnySet);
            recAmtSum = data.stream().map(d->d.getBigDecimal("entrys.entryunmatchamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        }
        else if("list_fca_transdownbill".equals(listKey)){
            Set<String> cnySet = data.stream().map(d->d.getString(currencyField)).collect(Collectors.toSet());
            paySumCnySet.addAll(cnySet);
            payAmtSum = data.stream().map(d->d.getBigDecimal("entrys.entryunmatchamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        }
        else if("list_ifm_transhandlebill".equals(listKey)){
            Set<String> cnySet = data.stream().map(d->d.getString(currencyField)).collect(Collectors.toSet());
            paySumCnySet.addAll(cnySet);
            payAmtSum = data.stream().map(d->d.getBigDecimal("unmatchamountpay")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        }
        else if("list_cas_exchangebill".equals(listKey)){
            Set<String> recCnySet = data.stream().map(d->d.getString("buyingcurrency")).collect(Collectors.toSet());
            Set<String> PayCnySet = data.stream().map(d->d.getString("sellingcurrency")).collect(Collectors.toSet());
            recSumCnySet.addAll(recCnySet);
            paySumCnySet.addAll(PayCnySet);
            recAmtSum = data.stream().map(d->d.getBigDecimal("buyunmatchamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            payAmtSum = data.stream().map(d->d.getBigDecimal("sellunmatchamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        }
        // Shows the multi-currency text on a side when this list alone mixes currencies. When it
        // does not, the field is left for the code below.
        setUnMatchAmtSum(recSumCnySet,"unmatchrecamtsum");
        setUnMatchAmtSum(paySumCnySet,"unmatchpayamtsum");
        // When both sides of this list mix currencies, nothing is cached for this list, so totals
        // from other tabs are not recomputed.
        if(recSumCnySet.size() > 1 && paySumCnySet.size() > 1){
            return;
        }
        //缓存当前列表所选业务单据的币别
        this.getPageCache().put("sumcnypay_"+listKey, JSON.toJSONString(paySumCnySet));
        this.getPageCache().put("sumcnyrec_"+listKey,JSON.toJSONString(recSumCnySet));
        //汇总所有列表缓存的金额和币别
        Set<String> recCnySet = new HashSet<>(8);
        Set<String> payCnySet = new HashSet<>(8);
        this.getPageCache().put("sumamtpay_"+listKey,payAmtSum.toString());
        this.getPageCache().put("sumamtrec_"+listKey,recAmtSum.toString());
        List<BigDecimal> payAmtList = new ArrayList<>(8);
        List<BigDecimal> recAmtList = new ArrayList<>(8);
        // Merges the cached sums and currencies of every business tab, including tabs other than
        // the one clicked.
        for (String key : matchFieldMap.keySet()){
            String sumPayAmt = this.getPageCache().get("sumamtpay_"+key);
            String sumRecAmt = this.getPageCache().get("sumamtrec_"+key);
            if(StringUtils.isNotEmpty(sumPayAmt)){
                payAmtList.add(new BigDecimal(sumPayAmt));
            }
            if(StringUtils.isNotEmpty(sumRecAmt)){
                recAmtList.add(new BigDecimal(sumRecAmt));
            }
            Set<String> sumPayCny = this.getJsonToSet("sumcnypay_"+key, String.class);
            Set<String> sumRecCny = this.getJsonToSet("sumcnyrec_"+key, String.class);
            if(sumPayCny != null){
                payCnySet.addAll(sumPayCny);
            }
            if(sumRecCny != null){
                recCnySet.addAll(sumRecCny);
            }
        }
        //币别金额精度和符号
        Map<String,List<DynamicObject>>  currencyMap = new HashMap<>(5);
        // Currency precision and sign are loaded only when at least one side has a single
        // currency. The cached ids are string forms of Long ids, and the map is keyed by id
        // string.
        if(recCnySet.size() == 1 || payCnySet.size() == 1){
            Set<Long> cnySet = new HashSet<>();
            cnySet.addAll(recCnySet.stream().map(Long::valueOf).collect(Collectors.toSet()));
            cnySet.addAll(payCnySet.stream().map(Long::valueOf).collect(Collectors.toSet()));
            QFilter cnyFilter = new QFilter("id", "in", cnySet);
            DynamicObjectCollection bdCurrency = QueryServiceHelper.query("bd_currency",
                    "id,amtprecision,sign", new QFilter[]{cnyFilter});
            currencyMap = bdCurrency.stream().collect(Collectors.groupingBy(c -> c.getString("id")));
        }
        //合计金额
        if(recCnySet.size() > 1){
            setUnMatchAmtSum(recCnySet,"unmatchrecamtsum");
        }
        else if(recCnySet.size() == 1){
            String recCnyId = recCnySet.toArray()[0].toString();
            DynamicObject currency = currencyMap.get(recCnyId).get(0);
            // The total is rounded HALF_UP to the currency's amount precision. Example: cached
            // sums 100.005 and 20 with precision 2 give 120.01, which is shown after the
            // currency's sign.
            BigDecimal unRecAmtSum = recAmtList.stream().reduce(BigDecimal::add).orElse(BigDecimal.ZERO).setScale(currency.getInt("amtprecision"),RoundingMode.HALF_UP);
            String value = currency.getString("sign")+unRecAmtSum;
            this.getModel().setValue("unmatchrecamtsum",value);
        }
        else{
            this.getModel().setValue("unmatchrecamtsum","");
        }

        if(payCnySet.size() > 1){
            setUnMatchAmtSum(payCnySet,"unmatchpayamtsum");
        }
        else if(payCnySet.size() == 1){
            String payCnyId = payCnySet.toArray()[0].toString();
            DynamicObject currency = currencyMap.get(payCnyId).get(0);
            BigDecimal unPayAmtSum = payAmtList.stream().reduce(BigDecimal::add).orElse(BigDecimal.ZERO).setScale(currency.getInt("amtprecision"),RoundingMode.HALF_UP);
            String value = currency.getString("sign")+unPayAmtSum;
            this.getModel().setValue("unmatchpayamtsum",value);
        }
        else{
            this.getModel().setValue("unmatchpayamtsum","");
        }
    }
    /**
     * 所选数据币别不唯一时，提示无法统计合计金额
     * @param sumCnySet 所选数据的币别
     * @param amtSum 合计金额字段
     */
    private void setUnMatchAmtSum(Set<String> sumCnySet, String amtSum) {
        // Writes only when the set mixes currencies; for zero or one currency the caller sets the
        // field itself.
        if(sumCnySet.size() > 1){
            this.getModel().setValue(amtSum, ResManager.loadKDString("所选数据包含多币种，无法统计。", "ManualMatchPlugin_31", "fi-cas-formplugin"));
        }
    }

    /**
     * Reads a cached JSON array back as a Set; the type argument does not affect the result.
     * Callers treat null as no cached currencies for that list.
     */
    private <T> Set<T> getJsonToSet(String cacheKey,Class<T> clazz){
        String listStr = this.getPageCache().get(cacheKey);
        return JSON.parseObject(listStr, Set.class);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Bill-only single matches cannot be cancelled afterwards, so they need a confirmation
        // first. Any selection that includes details runs the operation at once.
        if("beforesinglematch".equals(key)){
            BillList detailList = getControl("list_bei_transdetail_cas");
            ListSelectedRowCollection detailSelectedRows = detailList.getSelectedRows();
            Map<String, Integer> bizBillIdMap = this.getBizBillSelectedCountMap();
            if(bizBillIdMap.size() > 0 && detailSelectedRows.size() == 0){
                this.getView().showConfirm(ResManager.loadKDString("本次单边匹配的数据均为业务单据，业务单据单边匹配后暂不支持取消匹配，请务必谨慎操作。如确认无误点击确定，如返回检查点击取消。", "ManualMatchPlugin_40", "fi-cas-formplugin"),
                        MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("singlematchconfirm"));
            }
            else{
                this.getView().invokeOperation("singlematch");
            }
        }
    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String id = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult res = messageBoxClosedEvent.getResult();
        // Runs the single match only when the user confirmed the bill-only warning.
        if("singlematchconfirm".equals(id) && MessageBoxResult.Yes.equals(res)){
            this.getView().invokeOperation("singlematch");
        }
        else if(StringUtils.equals("hadNoticeConfirm", id)){
            successCallBackRefresh("list_bei_transdetail_cas");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            // Each match check returns true to cancel the operation. Checks that run the match
            // themselves leave the list keys to refresh in the operation option for
            // afterDoOperation.
            case "routinematch": {
                boolean cancel = this.routineMatch(operate);
                args.setCancel(cancel);
                break;
            }
            case "reversematch": {
                boolean cancel = this.reverseMatch(operate);
                args.setCancel(cancel);
                break;
            }
            case "differmatch": {
                boolean cancel = this.differMatch(operate);
                args.setCancel(cancel);
                break;
            }
            case "singlematch": {
                boolean cancel = this.singleMatch(operate);
                args.setCancel(cancel);
                break;
            }
            // The refresh operation follows the same check-and-reset path as the query button.
            case "refresh": {
                String errorMsg = this.validateFilterField();
                if(StringUtils.isNotEmpty(errorMsg)){
                    args.setCancel(true);
                }
                this.beforeQueryAndRefresh();
                break;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "routinematch":
            case "reversematch":
            case "differmatch":
            case "singlematch":{
                OperationResult opResult = args.getOperationResult();
                // The variable is set only by checks that ran the match directly. Those lists are
                // refreshed and the result message is shown; otherwise the result message is
                // hidden.
                if (operate.getOption().containsVariable("refreshBizList")) {
                    String refreshBizListStr = operate.getOption().getVariableValue("refreshBizList");
                    List<String> bizListArr = JSON.parseArray(refreshBizListStr,String.class);
                    this.successCallBackRefresh(bizListArr.toArray(new String[0]));
                    break;
                }
                opResult.setShowMessage(false);
                break;
            }
            case "automatch": {
                // Runs automatic matching for the selected details once the operation has
                // completed.
                this.matchEnter();
                break;
            }
            case "matchrulesetting": {
                // Opens the match rule list in a new main tab.
                ListShowParameter showPara = new ListShowParameter();
                showPara.setBillFormId("cas_smartmatch");
                showPara.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(showPara);
                break;
            }
            case "refresh": {
                // Re-applies the entry-mode restrictions after a refresh, as btn_query does.
                this.afterQueryAndRefresh();
                break;
            }
        }
    }

    /**
     * 自动匹配入口
     */
    private void matchEnter() {
        BillList billList = this.getControl("list_bei_transdetail_cas");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的交易明细数据。", "ManualMatchPlugin_26", "fi-cas-formplugin"));
            return;
        }
        //交易明细方向，请选择方向一致的交易明细，存在不一致及提示
        Object[] selectedPks = selectedRows.getPrimaryKeyValues();
        // The selected ids are read from bei_intelrec with their amounts and claim notice numbers.
        DynamicObjectCollection transDetails = QueryServiceHelper.query("bei_intelrec", "id,billno,currency,claimnoticebillno,creditamount,debitamount",
                new QFilter[]{new QFilter("id", "in", selectedPks)});
        // Each detail is tagged "r" when its credit amount is non-zero, else "p" when its debit
        // amount is non-zero, else an empty tag. More than one distinct tag means mixed
        // directions.
        Set<String> directionSet = transDetails.stream().map(o -> {
            BigDecimal creditAmount = o.getBigDecimal("creditamount");
            BigDecimal debitAmount = o.getBigDecimal("debitamount");
            if (creditAmount != null && creditAmount.compareTo(BigDecimal.ZERO) != 0) {
                return "r";
            } else if (debitAmount != null && debitAmount.compareTo(BigDecimal.ZERO) != 0) {
                return "p";
            }
            return "";
        }).collect(Collectors.toSet());
        if (directionSet.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请保证所选交易明细方向唯一，要么全部是收款流水，要么全部是付款流水。", "ManualMatchPlugin_10", "fi-cas-formplugin"));
            return;
        }
        //剔除已通知认领的交易明细
        if(transDetails.size() > 0){
            // Details that already have a claim notice number are removed from the selection
            // passed to the service.
            for (DynamicObject transDetail : transDetails){
                if (StringUtils.isNotEmpty(transDetail.getString("claimnoticebillno"))) {
                    selectedRows.removeIf(row -> row.getPrimaryKeyValue().equals(transDetail.get("id")));
                }
            }
        }
        if (EmptyUtil.isEmpty(selectedRows)) {
            this.getView().showTipNotification(ResManager.loadKDString("选择的所有交易明细都已进行通知认领，请取消通知认领后再执行操作。", "ManualMatchPlugin_27", "fi-cas-formplugin"));
            return;
        }
        //确认执行自动匹配的单据类型，请确认付款/收款流水
        boolean recFlag = "r".equals(directionSet.toArray()[0].toString());
        // A new global id groups this run's results, so the result dialog can show only them.
        String thisOpnumber = DB.genGlobalLongId() + "";
        List<String> bizTypeList;
        String direction;
        if (recFlag) {
            bizTypeList = Arrays.asList("transup", "rec", "pay","exchange");
            direction = "rec";
        } else {
            bizTypeList = Arrays.asList("transdown", "pay", "rec","exchange","transhandle","agentpay");
            direction = "pay";
        }
        //调用自动匹配服务
        boolean isHasMatch = (boolean) DispatchServiceHelper.invokeBizService(
                "tmc", "bei", "AutoMatchHelper", "autoMatchByBizType",
                new Object[]{selectedRows, bizTypeList, thisOpnumber, direction});
        if (!isHasMatch) {
            this.getView().showTipNotification(ResManager.loadKDString("无自动匹配结果。可能是未配置自动匹配规则，或根据规则未匹配到业务单据。", "ManualMatchPlugin_28", "fi-cas-formplugin"));
        } else {
            //根据thisopnumber，对本次生成的自动匹配结果进行打开
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("cas_automatchresult");
            fsp.setCustomParam("thisOpnumber", thisOpnumber);
            fsp.setCustomParam("selectedSize", selectedRows.size()+"");
            CloseCallBack callBack = new CloseCallBack(this, "automatch_callback");
            fsp.setCloseCallBack(callBack);
            // The result dialog is modal. Its close callback "automatch_callback" clears the
            // selections and re-queries every list.
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(fsp);
        }
    }

	
	private void initFilterOrgF7() {
		BasedataEdit orgCtrl = getControl("filter_org");
        // Uses the app the page was opened under, or the "cas" app when none is given.
        String appId = getView().getFormShowParameter().getAppId();
        if(EmptyUtil.isNotEmpty(appId)){
            appId = AppMetadataCache.getAppInfo(appId).getId();
        }else{
            appId = AppMetadataCache.getAppInfo("cas").getId();
        }

        // Takes the orgs the current user is authorized for on both the receipt and the payment
        // detail entities with the same permission item, and unions them.
        List<Long> recOrgIdList = OrgHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, "bei_intelrec", "43IS9F077KJM");
        List<Long> payOrgIdList = OrgHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, "bei_intelpay", "43IS9F077KJM");

        Set<Long> allOrgIdList = new HashSet<>(recOrgIdList);
        allOrgIdList.addAll(payOrgIdList);

        // The org picker offers only orgs in that union.
        QFilter qFilter = new QFilter("id", "in", allOrgIdList);
		orgCtrl.setQFilter(qFilter);
	}

	private void filterAccountBankChg() {

        DynamicObjectCollection accountBank = (DynamicObjectCollection)this.getModel().getValue("filter_accountbank");
        // Clearing the accounts leaves the currency choices and values unchanged.
        if(accountBank!=null&&!accountBank.isEmpty()){
            Set<Long> currencyIdSet = this.getAcctBankCurrencyId(accountBank);
            BasedataEdit currencyCtrl = this.getControl("filter_currency");
            currencyCtrl.setQFilter(new QFilter("id", "in", currencyIdSet));
            // When the chosen accounts share a single currency, that currency is set as the only
            // value.
            if(currencyIdSet.size()==1){
                this.getModel().setValue("filter_currency",currencyIdSet.toArray());
            }else{
                DynamicObjectCollection currency = (DynamicObjectCollection)this.getModel().getValue("filter_currency");
                Set<Long> frontCurrencySet = currency.stream().map((item) -> {
                    return ((DynamicObject)item.get("fbasedataid")).getLong("id");
                }).collect(Collectors.toSet());
                // With several currencies offered, previous choices that are no longer offered are
                // dropped. Example: chosen {1,2}, offered {1,3}, kept {1}. Nothing changes when
                // every choice is still offered.
                if (currencyIdSet.size()>1&&frontCurrencySet.size()>0&&!currencyIdSet.containsAll(frontCurrencySet)) {
                    Set<Long> retainCurrencyIdSet = new HashSet(frontCurrencySet);
                    retainCurrencyIdSet.retainAll(currencyIdSet);
                    this.getModel().setValue("filter_currency", retainCurrencyIdSet.toArray());
                }
            }
        }
	}

    /**
     * Multi-select values keep the real object under fbasedataid. Each account's own currency
     * multi-select is unioned into a set of ids. Example: account A with {1} and account B with
     * {1,2} give {1,2}.
     */
    private Set<Long> getAcctBankCurrencyId(DynamicObjectCollection accountBank) {
        Set<DynamicObject> accountBankSet = accountBank.stream().map((item) -> {
            return (DynamicObject)item.get("fbasedataid");
        }).collect(Collectors.toSet());
        Set<DynamicObjectCollection> acctBankCurrencySet = accountBankSet.stream().map((bank) -> {
            return bank.getDynamicObjectCollection("currency");
        }).collect(Collectors.toSet());
        Set<DynamicObject> allCurrencySet = new HashSet(16);
        Iterator currencyIterator = acctBankCurrencySet.iterator();

        DynamicObjectCollection acctBankCurrency;
        Set currencySet;
        while(currencyIterator.hasNext()) {
            acctBankCurrency = (DynamicObjectCollection)currencyIterator.next();
            currencySet = (Set)acctBankCurrency.stream().map((item) -> {
                return (DynamicObject)item.get("fbasedataid");
            }).collect(Collectors.toSet());
            allCurrencySet.addAll(currencySet);
        }

        return (Set)allCurrencySet.stream().map((currency) -> {
            return currency.getLong("id");
        }).collect(Collectors.toSet());
    }

	/**
	 * Collects one message for each missing org, account or currency value and shows them all in
	 * one tip, one per line. Returns null when all three are set, and callers treat any non-empty
	 * result as a failure.
	 */
	private String validateFilterField() {
		String errorMsg = null;
		List<String> errorMsgList = new ArrayList<>(4);
        DynamicObject filterOrg = (DynamicObject) this.getModel().getValue("filter_org");
		if (filterOrg == null) {
			errorMsgList.add(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u8d44\u91d1\u7ec4\u7ec7\u3002", "ManualMatchPlugin_0",
                    "fi-cas-formplugin", new Object[0]));
		}

        DynamicObjectCollection accountBank = (DynamicObjectCollection) this.getModel().getValue("filter_accountbank");
        if (accountBank == null || accountBank.isEmpty()) {
            errorMsgList.add(ResManager.loadKDString("\u8bf7\u9009\u62e9\u94f6\u884c\u8d26\u53f7\u3002",
                    "ManualMatchPlugin_1", "fi-cas-formplugin",
                    new Object[0]));
        }

        DynamicObjectCollection currency = (DynamicObjectCollection) this.getModel().getValue("filter_currency");
        if (currency == null || currency.isEmpty()) {
            errorMsgList.add(ResManager.loadKDString("\u8bf7\u9009\u62e9\u5e01\u79cd\u3002",
                    "ManualMatchPlugin_2", "fi-cas-formplugin",
                    new Object[0]));
        }

        if (errorMsgList.size() > 0) {
            errorMsg = String.join("\r\n", errorMsgList);
            this.getView().showTipNotification(errorMsg);
        }
        return errorMsg;
	}

    private void filterByTransDetail() {
        BillList billList = this.getControl("list_bei_transdetail_cas");
        int detailSize = billList.getSelectedRows().size();
        // Filtering by details needs a selection; the tip is the only outcome.
        if (detailSize == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u52fe\u9009\u4ea4\u6613\u660e\u7ec6\u3002",
                    "ManualMatchPlugin_3", "fi-cas-formplugin",
                    new Object[0]));
        } else {
            String multipleSelected = this.getView().getPageCache().get("multipleSelectedDetail");
            // Several details are accepted only when the multi-select check flagged them as
            // compatible; otherwise nothing happens.
            if (detailSize == 1 || StringUtils.isNotEmpty(multipleSelected)) {
                Object[] pkValue = billList.getSelectedRows().getPrimaryKeyValues();
                this.filterByTransDetailBySelected(pkValue, billList.getEntityId());
            }
        }

    }

    private void filterByTransDetailBySelected(Object[] pkValue, String entityId) {
        DynamicObjectCollection beiTransDetail = QueryServiceHelper.query(entityId, "id,bizdate,creditamount,debitamount,oppunit,oppbanknumber", new QFilter[]{new QFilter("id", "in", pkValue)});
        if (!beiTransDetail.isEmpty()) {
            Long orgId = ((DynamicObject)this.getModel().getValue("filter_org")).getLong("id");
            // Credit and debit amounts are summed over all selected details. A non-zero credit sum
            // marks receipts, which are checked before payments.
            BigDecimal creditAmount = beiTransDetail.stream().map((detail) -> {
                return detail.getBigDecimal("creditamount");
            }).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            BigDecimal debitAmount = beiTransDetail.stream().map((detail) -> {
                return detail.getBigDecimal("debitamount");
            }).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            Boolean recFlag = null;
            if (creditAmount.compareTo(BigDecimal.ZERO) != 0) {
                recFlag = true;
            } else if (debitAmount.compareTo(BigDecimal.ZERO) != 0) {
                recFlag = false;
            }

            Map<String, QFilter> same;
            Map<String, QFilter> diff;
            // Each direction has a same-direction and an opposite-direction list set. The filters
            // are built with the summed amount of that direction.
            if (Boolean.TRUE.equals(recFlag)) {
                same = this.getBizBillFlowQFilter(REC_FLOW_DIRECTION_SAME, creditAmount, true, recFlag);
                diff = this.getBizBillFlowQFilter(REC_FLOW_DIRECTION_DIFF, creditAmount, false, recFlag);
            } else {
                same = this.getBizBillFlowQFilter(PAY_FLOW_DIRECTION_SAME, debitAmount, true, recFlag);
                diff = this.getBizBillFlowQFilter(PAY_FLOW_DIRECTION_DIFF, debitAmount, false, recFlag);
            }

            // A list in both maps gets its same and opposite filters joined by OR. A list in
            // neither is skipped and keeps its current filter. The nested loops exit only through
            // the return after one pass over the iterator.
            Iterator entryIterator = matchFieldMap.entrySet().iterator();

            while(true) {
                while(true) {
                    while(entryIterator.hasNext()) {
                        Map.Entry<String, Pair<List<String>, String>> entry = (Map.Entry)entryIterator.next();
                        String listKey = entry.getKey();
                        Pair<List<String>, String> pairValue = (Pair)entry.getValue();
                        QFilter sameFilter = same.get(listKey);
                        QFilter diffFilter = diff.get(listKey);
                        QFilter filter;
                        if (sameFilter != null && diffFilter != null) {
                            filter = sameFilter.or(diffFilter);
                        } else if (sameFilter != null) {
                            filter = sameFilter;
                        } else {
                            if (diffFilter == null) {
                                continue;
                            }

                            filter = diffFilter;
                        }

                        List<String> fieldList = (List)pairValue.getLeft();
                        // Date and counterparty come from the first selected detail. Several
                        // details reach this point only when they share counterparty, account and
                        // day.
                        Date bizDate = beiTransDetail.get(0).getDate("bizdate");
                        this.bizDateMatchByTransDetail(filter, listKey, bizDate, orgId);
                        String oppUnit = beiTransDetail.get(0).getString("oppunit");
                        String oppBankNumber = beiTransDetail.get(0).getString("oppbanknumber");
                        // Index 1 of the list's match fields holds the counterparty name field(s)
                        // and index 2 the counterparty account number field.
                        this.targetAcctMatchByTransDetail(filter, listKey, recFlag, oppUnit, oppBankNumber, fieldList.get(1), fieldList.get(2));
                        // The built filter is added to the list's common filter as an extra AND
                        // condition.
                        this.queryBillListByQFilter(listKey, filter, (QFilter)null);
                    }

                    return;
                }
            }
        }

    }

    /**
     * Builds one amount-sign filter per list in bizList, with optional exact amount and
     * related-flow conditions. The same flag chooses between the same-direction and
     * opposite-direction rules.
     */
    private Map<String, QFilter> getBizBillFlowQFilter(Set<String> bizList, BigDecimal amt, Boolean same, Boolean recFlag) {
        QFilter qFilter = QFilter.of("1=1", new Object[0]);
        Map<String, QFilter> map = new HashMap(4);
        Iterator listKeyIterator = bizList.iterator();

        while(true) {
            while(true) {
                if (!listKeyIterator.hasNext()) {
                    return map;
                }

                String listKey = (String)listKeyIterator.next();
                List<String> fieldList = matchFieldMap.get(listKey).getLeft();
                boolean rec = recFlag;
                // For the two-sided lists the opposite-direction filter uses the other amount
                // field. Example: for a receipt, pay bills on the same side use unmatchamountrec
                // and on the opposite side unmatchamountpay.
                if (("list_cas_paybill".equals(listKey) || "list_cas_recbill".equals(listKey) || "list_cas_exchangebill".equals(listKey)) && !same) {
                    rec = !recFlag;
                }

                String bizAmtField = getRecFlowBizAmtField(listKey, fieldList.get(0), rec, false);
                String cp;
                // A positive amount wants a positive bill amount on the same side and a negative
                // one on the opposite side; a negative amount swaps both. Example: receipt 100
                // gives unmatchamountrec > 0 on the same side and unmatchamountpay < 0 on the
                // opposite side.
                if (amt.compareTo(BigDecimal.ZERO) > 0) {
                    cp = same ? ">" : "<";
                    qFilter = new QFilter(bizAmtField, cp, 0);
                }

                if (amt.compareTo(BigDecimal.ZERO) < 0) {
                    cp = same ? "<" : ">";
                    qFilter = new QFilter(bizAmtField, cp, 0);
                }

                // With exact amount on, the same side must equal the amount and the opposite side
                // its negation. Example: credit 100 requires -100 on the opposite side.
                Boolean amtMatch = (Boolean)this.getModel().getValue("amtprecisematch");
                if (amtMatch) {
                    BigDecimal bizAmt = same ? amt : BigDecimal.ZERO.subtract(amt);
                    String agentAmtFilter;
                    boolean agentEntry;
                    String agentAmtField;
                    // For agent bills the agentamtfilter value chooses entry or head amount. Entry
                    // mode also leaves out encrypted bills and bills already matched by head.
                    if ("list_cas_agentpaybill".equals(listKey)) {
                        agentAmtFilter = (String)this.getModel().getValue("agentamtfilter");
                        agentEntry = "entry".equals(agentAmtFilter);
                        agentAmtField = getRecFlowBizAmtField(listKey, fieldList.get(0), recFlag, agentEntry);
                        qFilter.and(agentAmtField, "=", bizAmt);
                        if (agentEntry) {
                            qFilter.and("isencryption", "=", false);
                            qFilter.and("ismatchbyhead", "=", false);
                        }
                    } else {
                        qFilter.and(bizAmtField, "=", bizAmt);
                    }
                }

                // On the same side, pay bills shown for receipts and rec bills shown for payments
                // must relate to another flow.
                if (qFilter != null && same && ("list_cas_paybill".equals(listKey) && recFlag || "list_cas_recbill".equals(listKey) && !recFlag)) {
                    qFilter.and("relateotherflow", "=", true);
                }

                map.put(listKey, qFilter);
            }
        }
    }

    /**
     * Picks the amount field for a list; amtField may hold two alternatives separated by '#'.
     */
    public static String getRecFlowBizAmtField(String listKey, String amtField, Boolean recFlag, boolean agentEntry) {
        String bizAmtField;
        // Pay, rec and exchange bills pick index 0 for receipts and index 1 for payments. Agent
        // bills pick 0 for entries and 1 for head. Fund transfers pick 0. Any other list uses the
        // string whole. Example: exchange with recFlag false gives sellunmatchamount.
        if (!"list_cas_paybill".equals(listKey) && !"list_cas_recbill".equals(listKey) && !"list_cas_exchangebill".equals(listKey)) {
            if ("list_cas_agentpaybill".equals(listKey)) {
                bizAmtField = agentEntry ? amtField.split("#")[0] : amtField.split("#")[1];
            } else if (!"list_fca_transupbill".equals(listKey) && !"list_fca_transdownbill".equals(listKey)) {
                bizAmtField = amtField;
            } else {
                bizAmtField = amtField.split("#")[0];
            }
        } else {
            bizAmtField = recFlag ? amtField.split("#")[0] : amtField.split("#")[1];
        }

        return bizAmtField;
    }

    private QFilter bizDateMatchByTransDetail(QFilter qFilter, String listKey, Date bizDate, Long orgId) {
        Boolean bizDateMatch = (Boolean)this.getModel().getValue("bizdateprecisematch");
        if (bizDateMatch) {
            // Uses the date field that getDateFieldAndRangeFilter cached when this list was
            // queried for the org. The caller ignores the return value and relies on the filter it
            // passed in.
            String bizDatePro = "date_" + listKey + orgId;
            String dateField = this.getPageCache().get(bizDatePro);
            qFilter.and(dateField, "=", bizDate);
        }

        return qFilter;
    }

    private void targetAcctMatchByTransDetail(QFilter qFilter, String listKey, Boolean recFlag, String oppUnit, String oppBankNumber, String targetNameField, String targetNumberField) {
        Boolean targetAcctMatch = (Boolean)this.getModel().getValue("targetacctprecisematch");
        if (targetAcctMatch) {
            QFilter targetFilter = null;
            // Pay bills and transhandle bills match the counterparty name against either of their
            // two name fields.
            if (!"list_cas_paybill".equals(listKey) && !"list_ifm_transhandlebill".equals(listKey)) {
                String[] split;
                if ("list_cas_agentpaybill".equals(listKey)) {
                    Boolean amtMatch = (Boolean)this.getModel().getValue("amtprecisematch");
                    String agentAmtFilter = (String)this.getModel().getValue("agentamtfilter");
                    // Agent bills match the entry payee name only when exact amount is off, or
                    // when it is on in entry mode. Otherwise no name condition is built.
                    if (Boolean.FALSE.equals(amtMatch) || Boolean.TRUE.equals(amtMatch) && "entry".equals(agentAmtFilter)) {
                        split = targetNameField.split("#");
                        targetFilter = new QFilter(split[0], "=", oppUnit);
                    }
                } else {
                    targetFilter = new QFilter(targetNameField, "=", oppUnit);
                }
            } else {
                String[] split = targetNameField.split("#");
                targetFilter = (new QFilter(split[0], "=", oppUnit)).or(split[1], "=", oppUnit);
            }

            // The account number is an alternative to the name, except for exchange bills, which
            // have no account number field.
            if (!"list_cas_exchangebill".equals(listKey) && targetFilter != null) {
                targetFilter.or(targetNumberField, "=", oppBankNumber);
            }

            QFilter pay;
            QFilter acct;
            QFilter payAcctFilter;
            // For receipts, pay bills that relate to another flow also qualify when their org name
            // or payer account number equals the counterparty. Rec bills are treated the same way
            // for payments.
            if (recFlag && "list_cas_paybill".equals(listKey)) {
                pay = new QFilter("relateotherflow", "=", true);
                acct = (new QFilter("org.name", "=", oppUnit)).or("payeracctbank.bankaccountnumber", "=", oppBankNumber);
                payAcctFilter = pay.and(acct);
                targetFilter = targetFilter != null ? targetFilter.or(payAcctFilter) : payAcctFilter;
            } else if (!recFlag && "list_cas_recbill".equals(listKey)) {
                QFilter rec = new QFilter("relateotherflow", "=", true);
                acct = (new QFilter("org.name", "=", oppUnit)).or("accountbank.bankaccountnumber", "=", oppBankNumber);
                QFilter recAcctFilter = rec.and(acct);
                targetFilter = targetFilter != null ? targetFilter.or(recAcctFilter) : recAcctFilter;
            }

            // The counterparty condition is added with AND only when one was built.
            if (targetFilter != null) {
                qFilter.and(targetFilter);
            }
        }

    }

    private void filterByTransDetailByMultipleChg() {
        BillList billList = this.getControl("list_bei_transdetail_cas");
        // Several details can be filtered together only if none mixes receipts with payments and
        // all share counterparty, account number and day. Example: two receipts from the same
        // counterparty account on the same day form one group.
        if (billList.getSelectedRows().size() > 1) {
            Object[] pkValues = billList.getSelectedRows().getPrimaryKeyValues();
            DynamicObjectCollection selectRows = QueryServiceHelper.query(billList.getEntityId(), "id,creditamount,debitamount,oppunit,oppbanknumber,bizdate", new QFilter[]{new QFilter("id", "in", pkValues)});
            List<DynamicObject> creditAmtList = (List)selectRows.stream().filter((row) -> {
                return row.getBigDecimal("creditamount").compareTo(BigDecimal.ZERO) > 0;
            }).collect(Collectors.toList());
            List<DynamicObject> debitAmtList = (List)selectRows.stream().filter((row) -> {
                return row.getBigDecimal("debitamount").compareTo(BigDecimal.ZERO) > 0;
            }).collect(Collectors.toList());
            Set<String> groupKey = (Set)selectRows.stream().map((row) -> {
                return row.getString("oppunit") + "#" + row.getString("oppbanknumber") + "#" + DateUtils.formatString(row.getDate("bizdate"), "yyyyMMdd");
            }).collect(Collectors.toSet());
            boolean directDiff = creditAmtList.size() > 0 && debitAmtList.size() > 0;
            // A compatible multi-selection turns the switches back on, defaults the agent amount
            // basis to entry and sets the flag that filterByTransDetail checks.
            if (!directDiff && groupKey.size() <= 1) {
                this.getModel().setValue("agentamtfilter", "entry");
                this.getView().setEnable(true, new String[]{"amtprecisematch", "agentamtfilter", "bizdateprecisematch", "targetacctprecisematch"});
                this.getView().getPageCache().put("multipleSelectedDetail", "true");
            } else {
                this.filterMultipleChg();
                this.getView().getPageCache().remove("multipleSelectedDetail");
            }
        } else {
            // One or no selected detail needs no flag, because filterByTransDetail accepts a
            // single row without it.
            this.getModel().setValue("agentamtfilter", "entry");
            this.getView().setEnable(true, new String[]{"amtprecisematch", "agentamtfilter", "bizdateprecisematch", "targetacctprecisematch"});
            this.getView().getPageCache().remove("multipleSelectedDetail");
        }

    }

    /**
     * 当在业务单据列表多选的分录或单据时，校验所选单据能否一起匹配：
     * 付款单的付款类型相同、金额方向相同、往来户名、对方账号及业务日期相同，
     * 否则清空并禁用精确匹配条件
     */
    private void filterByBizBillByMultipleChg() {
        Set<String> selectedBizBill = getBizBillSelectedCountMap().keySet();
        // The check applies only when all selected bills sit on one list. Selections on several
        // lists disable the switches, and an empty selection changes nothing.
        if (selectedBizBill.size() == 1) {
            String listKey = (String) selectedBizBill.toArray()[0];
            BillList billList = this.getControl(listKey);
            Object[] pkValues = billList.getSelectedRows().getPrimaryKeyValues();
            // More than one selected row on a business list needs the compatibility checks below.
            if (matchFieldMap.containsKey(listKey) && pkValues.length > 1) {
                List<String> fieldList = matchFieldMap.get(listKey).getLeft();
                String queryField = matchFieldMap.get(listKey).getRight();
                DynamicObject filterOrg = (DynamicObject) getModel().getValue("filter_org");
                if (filterOrg == null) {
                    filterMultipleChg();
                    getView().getPageCache().remove("multipleSelectedBizBill");
                    return;
                }
                Long orgId = filterOrg.getLong("id");
                // The date field cached for this list and org is added to the query so the rows
                // can be grouped by day.
                String dateField = getPageCache().get("date_" + listKey + orgId);
                DynamicObjectCollection selectRows = QueryServiceHelper.query(billList.getEntityId(), queryField + "," + dateField, new QFilter[]{new QFilter("id", "in", pkValues)});
                // Pay bills of different bill types cannot be matched together. This exit leaves
                // the flag as it was.
                if ("list_cas_paybill".equals(listKey)) {
                    Set<Object> billTypeSet = selectRows.stream().map(s -> s.get("billtype")).collect(Collectors.toSet());
                    if (billTypeSet.size() > 1) {
                        filterMultipleChg();
                        return;
                    }
                }
                // The distinct bill amount fields are the right-hand sides of the bizBillAmtField
                // keys.
                Map<Pair<Boolean, String>, String> amtMap = bizBillAmtField(listKey, fieldList.get(0));
                Set<String> amtFieldSet = new HashSet<>(amtMap.size());
                for (Pair<Boolean, String> pair : amtMap.keySet()) {
                    amtFieldSet.add(pair.getRight());
                }
                Set<Boolean> directDiffSet = new HashSet<>(4);
                for (String field : amtFieldSet) {
                    // A field where any row is not positive marks a mixed direction, and so does a
                    // field whose rows are all zero. Example: pay amounts 100 and 0 give one
                    // positive out of two, which disables the switches.
                    List<DynamicObject> amtList = selectRows.stream().filter(r -> r.getBigDecimal(field).compareTo(BigDecimal.ZERO) > 0).collect(Collectors.toList());
                    if (amtList.size() != selectRows.size()) {
                        directDiffSet.add(true);
                        continue;
                    }
                    directDiffSet.add(false);
                }

                // Rows group by the first name field, the account number (empty for lists without
                // one) and the day. More than one group disables the switches.
                Set<String> groupKey = selectRows.stream().map(r -> {
                    String payeeName = fieldList.get(1).split("#")[0];
                    String oppBankNumber = StringUtils.isNotEmpty(fieldList.get(2)) ? r.getString(fieldList.get(2)) : "";
                    String bizDate = DateUtils.formatString(r.getDate(dateField), "yyyyMMdd");
                    return r.getString(payeeName) + "#" + oppBankNumber + "#" + bizDate;
                }).collect(Collectors.toSet());
                if (directDiffSet.contains(true) || groupKey.size() > 1) {
                    filterMultipleChg();
                    getView().getPageCache().remove("multipleSelectedBizBill");
                } else {
                    getView().setEnable(true, new String[]{"amtprecisematch", "agentamtfilter", "bizdateprecisematch", "targetacctprecisematch"});
                    getView().getPageCache().put("multipleSelectedBizBill", "true");
                }
            } else {
                getView().setEnable(true, new String[]{"amtprecisematch", "agentamtfilter", "bizdateprecisematch", "targetacctprecisematch"});
                getView().getPageCache().remove("multipleSelectedBizBill");
            }
        } else if (selectedBizBill.size() > 1) {
            filterMultipleChg();
            getView().getPageCache().remove("multipleSelectedBizBill");
        }
    }

    /**
     * 将精确匹配条件去勾，再设置为灰色，不可勾选
     */
    private void filterMultipleChg() {
        getModel().setValue("amtprecisematch", null);
        getModel().setValue("agentamtfilter", null);
        getModel().setValue("bizdateprecisematch", null);
        getModel().setValue("targetacctprecisematch", null);
        getView().setEnable(false, new String[]{"amtprecisematch", "agentamtfilter", "bizdateprecisematch", "targetacctprecisematch"});
    }

    /**
     * 根据已选择的业务单据的值，过滤资金流水列表
     */
    private void filterByBizBill() {
        Map<String, Integer> bizBillCnt = getBizBillSelectedCountMap();
        // Counts the selected head ids over all business lists.
        int bizBillSize = bizBillCnt.values().stream().reduce(Integer::sum).orElse(0);
        if (bizBillSize == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请勾选业务单据。", "ManualMatchPlugin_4", "fi-cas-formplugin", new Object[0]));
        } else {
            String multipleSelected = getView().getPageCache().get("multipleSelectedBizBill");
            // With one row or a flagged multi-selection only one list has selections, so its key
            // is the first and only map key.
            if (bizBillSize == 1 || StringUtils.isNotEmpty(multipleSelected)) {
                String listKey = (String) bizBillCnt.keySet().toArray()[0];
                this.filterByBizBillBySelected(listKey);
            }
        }
    }

    /**
     * 业务单据具体过滤条件
     *
     * @param listKey 业务单据唯一标识key
     */
    private void filterByBizBillBySelected(String listKey) {
        Pair<List<String>, String> bizBillPair = ManualMatchPlugin.matchFieldMap.get(listKey);
        List<String> fieldList = bizBillPair.getLeft();
        // The amount map and target map are null, and the date field is null, when their
        // precise-match switch is off, so that part adds no condition.
        Map<Pair<Boolean, String>, String> amtMatchMap = amtMatchByBizBill(listKey, fieldList.get(0));
        String dateField = bizDateMatchByBizBill(listKey);
        Map<String, String> targetAcctMap = targetAcctMatchByBizBill(listKey, fieldList.get(1), fieldList.get(2));
        // 查选中的业务单据的值
        DynamicObjectCollection bizBillList = getBizBillSelectedData(listKey, dateField);
        QFilter qFilter = null;
        List<QFilter> amtFilterList = null;
        if (amtMatchMap != null && !bizBillList.isEmpty()) {
            amtFilterList = new ArrayList<>(amtMatchMap.size());
            Object[] pkValues = null;
            Object[] entryPkValues = null;
            // For fund transfer lists, the head and entry key arrays tell a whole-bill selection
            // from an entry selection.
            ListSelectedRowCollection selectedRows = ((BillList) getControl(listKey)).getSelectedRows();
            if ("list_fca_transupbill".equals(listKey) || "list_fca_transdownbill".equals(listKey)) {
                pkValues = selectedRows.getPrimaryKeyValues();
                entryPkValues = selectedRows.getEntryPrimaryKeyValues();
            }
            // Each key pairs a sign flag with a bill amount field, and each value is the detail
            // amount field to compare with.
            for (Map.Entry<Pair<Boolean, String>, String> entry : amtMatchMap.entrySet()) {
                String bizField = entry.getKey().getRight();
                BigDecimal amt = null;
                // 代付
                if ("list_cas_agentpaybill".equals(listKey)) {
                    // Entry amounts are summed over non-encrypted rows only. Head amounts are
                    // taken once per bill, because the query repeats the head on every entry row.
                    // Example: bill 7 with entries 30 and 70 and head 100 gives 100, not 200.
                    if (bizField.startsWith("entry")) {
                        List<DynamicObject> noEncrypt = bizBillList.stream().filter(b -> !b.getBoolean("isencryption")).collect(Collectors.toList());
                        if (noEncrypt.isEmpty()) {
                            continue;
                        }
                        amt = noEncrypt.stream().map(b -> b.getBigDecimal(bizField)).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                    } else {
                        Map<Long, List<DynamicObject>> idAgentBillMap = bizBillList.stream().collect(Collectors.groupingBy(b -> b.getLong("id")));
                        amt = idAgentBillMap.values().stream().map(b -> b.get(0).getBigDecimal(bizField)).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                    }
                } else if (("list_fca_transupbill".equals(listKey) || "list_fca_transdownbill".equals(listKey)) && pkValues != null && pkValues.length == 1 && entryPkValues != null && entryPkValues[0] == null && bizBillList.size() > 1) {
                    continue;
                } else {
                    amt = bizBillList.stream().map(b -> b.getBigDecimal(bizField)).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                }
                // A false sign flag negates the sum. Example: pay bills totalling 100 give
                // debitamount = 100 OR creditamount = -100.
                BigDecimal amtValue = entry.getKey().getLeft() ? amt : BigDecimal.ZERO.subtract(amt);
                String detailField = entry.getValue();
                QFilter amtFilter = new QFilter(detailField, "=", amtValue);
                amtFilterList.add(amtFilter);
            }
        }
        List<QFilter> targetFilterList = null;
        if (targetAcctMap != null && !bizBillList.isEmpty()) {
            targetFilterList = new ArrayList<>(targetAcctMap.size());
            // Counterparty values come from the first row, or the first non-encrypted row for
            // agent entry fields. Multi-selection is allowed only when the rows share them.
            for (Map.Entry<String, String> entry : targetAcctMap.entrySet()) {
                DynamicObject bizBillData;
                String bizBillField = entry.getKey();

                if ("list_cas_agentpaybill".equals(listKey) && bizBillField.startsWith("entry")) {
                    List<DynamicObject> noEncrypt = bizBillList.stream().filter(b -> !b.getBoolean("isencryption")).collect(Collectors.toList());
                    if (noEncrypt.isEmpty()) {
                        continue;
                    }
                    bizBillData = noEncrypt.get(0);
                } else {
                    bizBillData = bizBillList.get(0);
                }
                String bizValue = bizBillData.getString(bizBillField);
                String detailField = entry.getValue();
                QFilter targetFilter = new QFilter(detailField, "=", bizValue);
                targetFilterList.add(targetFilter);
            }
        }
        // Amount alternatives are joined by OR, because only one of the signed cases can apply to
        // a detail.
        if (amtFilterList != null && !amtFilterList.isEmpty()) {
            for (QFilter filter : amtFilterList) {
                qFilter = qFilter == null ? filter : qFilter.or(filter);
            }
        }
        if (targetFilterList != null && !targetFilterList.isEmpty()) {
            QFilter targetFilter = null;
            for (QFilter filter : targetFilterList) {
                targetFilter = targetFilter == null ? filter : targetFilter.or(filter);
            }
            // 收付款单按关联其他流水进行再次过滤
            QFilter specialFilter = this.getSpecialByBizBill(listKey, bizBillList);
            if (specialFilter != null) {
                targetFilter = targetFilter == null ? specialFilter : targetFilter.or(specialFilter);
            }
            qFilter = qFilter == null ? targetFilter : qFilter.and(targetFilter);
        }
        // The date condition uses the first row's date in the cached date field against the
        // detail's bizdate.
        if (dateField != null && !bizBillList.isEmpty()) {
            QFilter dateFilter = new QFilter("bizdate", "=", bizBillList.get(0).getDate(dateField));
            qFilter = qFilter == null ? dateFilter : qFilter.and(dateFilter);
        }
        // The detail list keeps its common filter, and this filter is added as an extra AND
        // condition.
        this.queryBillListByQFilter("list_bei_transdetail_cas", qFilter, null);
    }

    /**
     * 系统匹配条件 - 金额精细匹配，按已选择业务单据过滤资金流水列表
     *
     * @param listKey 业务单据唯一标识key
     * @param amtField 业务单据金额字段
     * @return 金额字段
     */
    private Map<Pair<Boolean, String>, String> amtMatchByBizBill(String listKey, String amtField) {
        Boolean amtMatch = (Boolean) getModel().getValue("amtprecisematch");
        Map<Pair<Boolean, String>, String> result = null;
        if (amtMatch) {
            result = bizBillAmtField(listKey, amtField);
        }
        return result;
    }

    /**
     * 返回单据对应金额字段的对应资金流水字段
     * @param listKey 业务单据唯一标识key
     * @param amtField 业务单据金额字段
     * @return 金额字段
     */
    public Map<Pair<Boolean, String>, String> bizBillAmtField(String listKey, String amtField) {
        String RecStr = "creditamount";
        String payStr = "debitamount";
        // payFlag true means a positive bill amount is looked for as a debit and a negative one as
        // a credit. Receipt-side lists set it to false.
        boolean payFlag = true;
        String field = null;
        Map<Pair<Boolean, String>, String> result = new HashMap<>(8);
        if ("list_cas_recbill".equals(listKey)) {
            field = amtField.split("#")[0];
            payFlag = false;
        } else if ("list_cas_paybill".equals(listKey)) {
            field = amtField.split("#")[1];
        } else if ("list_ifm_transhandlebill".equals(listKey)) {
            field = amtField;
        }else if ("list_cas_agentpaybill".equals(listKey)) {
            BillList billList = this.getControl(listKey);
            Object[] entryPkValues = billList.getSelectedRows().getEntryPrimaryKeyValues();
            // A single selected row with a null entry key means the agent bill was picked by head,
            // so the head amount field is used.
            if (entryPkValues.length == 1 && entryPkValues[0] == null) {
                field = amtField.split("#")[1];
            } else {
                field = amtField.split("#")[0];
            }
        } else if ("list_fca_transupbill".equals(listKey)) {
            field = amtField.split("#")[0];
            payFlag = false;
        } else if ("list_fca_transdownbill".equals(listKey)) {
            field = amtField.split("#")[0];
        }

        // Exchange bills get four pairs: positive buy matches credit, negative buy matches debit,
        // positive sell matches debit, and negative sell matches credit.
        if ("list_cas_exchangebill".equals(listKey)) {
            String[] split = amtField.split("#");
            result.put(Pair.of(true, split[0]), RecStr);
            result.put(Pair.of(false, split[0]), payStr);
            result.put(Pair.of(true, split[1]), payStr);
            result.put(Pair.of(false, split[1]), RecStr);
        } else if (payFlag) {
            result.put(Pair.of(false, field), RecStr);
            result.put(Pair.of(true, field), payStr);
        } else {
            result.put(Pair.of(true, field), RecStr);
            result.put(Pair.of(false, field), payStr);
        }
        return result;
    }

    /**
     * 系统匹配条件 - 日期精细匹配，按已选择业务单据过滤资金流水列表
     *
     * @param listKey 列表id
     * @return 日期字段
     */
    private String bizDateMatchByBizBill(String listKey) {
        Boolean bizDateMatch = (Boolean) getModel().getValue("bizdateprecisematch");
        // Returns the field cached for this list and org, or null when the switch is off or
        // nothing is cached.
        if (bizDateMatch) {
            Long orgId = ((DynamicObject) getModel().getValue("filter_org")).getLong("id");
            String bizDatePro = "date_" + listKey + orgId;
            return getPageCache().get(bizDatePro);
        }
        return null;
    }

    /**
     * 系统匹配条件 - 对方账号精细匹配，按已选择业务单据过滤资金流水列表
     *
     * @param listKey 列表id
     * @return 对方户名、对方账号
     */
    private Map<String, String> targetAcctMatchByBizBill(String listKey, String targetNameField, String targetNumberField) {
        Boolean targetAcctMatch = (Boolean) getModel().getValue("targetacctprecisematch");
        Map<String, String> result = null;
        if (targetAcctMatch) {
            String oppUnit = "oppunit";
            String oppBankNumber = "oppbanknumber";
            result = new HashMap<>(4);
            // Both name fields map to the detail's oppunit and the payee account number maps to
            // oppbanknumber.
            if ("list_cas_paybill".equals(listKey) || "list_ifm_transhandlebill".equals(listKey)) {
                String[] split = targetNameField.split("#");
                result.put(split[0], oppUnit);
                result.put(split[1], oppUnit);
                result.put(targetNumberField, oppBankNumber);
            } else if("list_cas_agentpaybill".equals(listKey)){
                BillList billList = this.getControl(listKey);
                Object[] entryPkValues = billList.getSelectedRows().getEntryPrimaryKeyValues();
                // With a head-only agent selection the map stays empty, so no counterparty filter
                // is built.
                if (entryPkValues.length > 0 && entryPkValues[0] != null) {
                    String[] split = targetNameField.split("#");
                    result.put(split[0], oppUnit);
                    result.put(targetNumberField, oppBankNumber);
                }
            } else {
                result.put(targetNameField, oppUnit);
                // Lists without an account number field, such as exchange bills, match the name
                // only.
                if (StringUtils.isNotEmpty(targetNumberField)) {
                    result.put(targetNumberField, oppBankNumber);
                }
            }
        }
        return result;
    }

    /**
     * 收付款单按关联其他流水进行再次过滤
     * @param listKey 列表id
     * @param bizBillList 收付款单据已选择的单据的值
     * @return 对方单位或对方账号的过滤条件，无需过滤时为null
     */
    private QFilter getSpecialByBizBill(String listKey, DynamicObjectCollection bizBillList) {
        QFilter qFilter = null;
        String oppUnit = "oppunit";
        String oppBankNumber = "oppbanknumber";
        if ("list_cas_paybill".equals(listKey)) {
            List<DynamicObject> relateOtherFlow = bizBillList.stream().filter(b -> b.getBoolean("relateotherflow")).collect(Collectors.toList());
            if (!relateOtherFlow.isEmpty()) {
                Set<Object> orgName = relateOtherFlow.stream().map(r -> r.getString("org.name")).collect(Collectors.toSet());
                Set<Object> bankAcctNumber = relateOtherFlow.stream().map(r -> r.getString("payeracctbank.bankaccountnumber")).collect(Collectors.toSet());
                // The detail's counterparty must be one of the related bills' org names, or its
                // account number one of their payer account numbers.
                qFilter = new QFilter(oppUnit, "in", orgName).or(oppBankNumber, "in", bankAcctNumber);
            }

        }
        if ("list_cas_recbill".equals(listKey)) {
            List<DynamicObject> relateOtherFlow = bizBillList.stream().filter(b -> b.getBoolean("relateotherflow")).collect(Collectors.toList());
            if (!relateOtherFlow.isEmpty()) {
                Set<Object> orgName = relateOtherFlow.stream().map(r -> r.getString("org.name")).collect(Collectors.toSet());
                Set<Object> bankAcctNumber = relateOtherFlow.stream().map(r -> r.getString("accountbank.bankaccountnumber")).collect(Collectors.toSet());
                // Rec bills offer their own receiving account numbers in the same way.
                qFilter = new QFilter(oppUnit, "in", orgName).or(oppBankNumber, "in", bankAcctNumber);
            }
        }
        return qFilter;
    }

    /**
     * 查询所有列表，结果为无数据
     */
    private void queryNoDataList() {
        // Sets id = 0 directly, without reading the filter panel, so it works before any filter
        // value exists.
        for (String listKey : billListFieldMap.keySet()) {
            QFilter qFilter = new QFilter("id", "=", 0);
            BillList billList = this.getControl(listKey);
            billList.setFilter(qFilter);
            billList.refresh();
        }
    }

    /**
     * 查询匹配业务单据列表
     */
    private void queryBizBillList() {
        for (String listKey : ManualMatchPlugin.matchFieldMap.keySet()) {
            // Only business lists are re-queried; the detail list keeps its filter.
            queryBillListByQFilter(listKey, null, null);
        }
    }

    /**
     * 查询所有列表
     */
    private void queryBillList() {
        for (String listKey : billListFieldMap.keySet()) {
            queryBillListByQFilter(listKey, null, null);
        }
    }

    /**
     * 过滤列表数据
     *
     * @param listKey 业务单据唯一标识key
     * @param and     过滤条件
     * @param or      或过滤条件
     */
    private void queryBillListByQFilter(String listKey, QFilter and, QFilter or) {
        // Builds the panel-based filter plus the extra conditions, then refreshes, which also
        // raises setFilter for the list.
        QFilter qFilter = getBillListQFilter(listKey, and, or);
        BillList billList = this.getControl(listKey);
        billList.setFilter(qFilter);
        billList.refresh();
    }


    /**
     * 根据单据列表获取对应的查询过滤条件
     *
     * @param listKey list_cas_recbill
     * @return 单据查询过滤条件
     */
    private QFilter getBillListQFilter(String listKey, QFilter and, QFilter or)
    {
        // The org, account and currency values must be set, because they are read here without
        // null checks. Callers validate the panel first.
        Long orgId = ((DynamicObject) getModel().getValue("filter_org")).getLong("id");
        // The account objects are kept because pay and rec bills also match on the accounts'
        // numbers.
        Set<DynamicObject> acctBankSet = ((DynamicObjectCollection) getModel().getValue("filter_accountbank")).stream().map(s -> (DynamicObject) s.get("fbasedataid")).collect(Collectors.toSet());
        Set<Long> acctBankIdSet = acctBankSet.stream().map(s -> s.getLong("id")).collect(Collectors.toSet());
        Set<Long> currencyIdSet = ((DynamicObjectCollection) getModel().getValue("filter_currency")).stream().map(s -> ((DynamicObject) s.get("fbasedataid")).getLong("id")).collect(Collectors.toSet());
        Date bizStartDate = (Date) getModel().getValue("bizstartdate");
        Date bizEndDate = (Date) getModel().getValue("bizenddate");
        List<String> filterField = billListFieldMap.get(listKey);
        QFilter qFilter = null;
        if ("list_bei_transdetail_cas".equals(listKey))
        {
            // Details must be in the chosen accounts and currencies, must have a blank claim
            // notice number, and must not have receredtype 1, 3 or 4.
            qFilter = new QFilter(filterField.get(1), "in", acctBankIdSet);
            qFilter.and(filterField.get(2), "in", currencyIdSet);
            qFilter.and("claimnoticebillno", "=", " ");
            qFilter.and("receredtype", "not in", Arrays.asList("1", "3", "4"));
        } else if ("list_cas_exchangebill".equals(listKey))
        {
            // An exchange bill qualifies when its own match flag is 0 or 2 and either its sell
            // side or its buy side uses a chosen account and currency with a side flag of 0 or 2.
            qFilter = new QFilter("matchflag", "in", Arrays.asList("0", "2"));
            QFilter sellCurrency = new QFilter("sellingcurrency", "in", currencyIdSet);
            QFilter sellAccount = new QFilter("sellingaccount", "in", acctBankIdSet);
            QFilter sellMatchFlag = new QFilter("sellmatchflag", "in", Arrays.asList("0", "2"));
            QFilter sellFilter = sellAccount.and(sellCurrency).and(sellMatchFlag);
            QFilter buyAccount = new QFilter("buyingaccount", "in", acctBankIdSet);
            QFilter buyCurrency = new QFilter("buyingcurrency", "in", currencyIdSet);
            QFilter buyMatchFlag = new QFilter("buymatchflag", "in", Arrays.asList("0", "2"));
            QFilter buyFilter = buyAccount.and(buyCurrency).and(buyMatchFlag);
            QFilter exchange = sellFilter.or(buyFilter);
            qFilter.and(exchange);
        } else
        {
            qFilter = new QFilter(filterField.get(1), "in", acctBankIdSet);
            // Pay bills are also found through a payee account number equal to one of the chosen
            // accounts' numbers, when they relate to another flow. Write-off bills and bills
            // waiting for scheduling are left out.
            if ("list_cas_paybill".equals(listKey))
            {
                Set<String> acctBankNumSet = acctBankSet.stream().map(s -> s.getString("bankaccountnumber")).collect(Collectors.toSet());
                qFilter.or(new QFilter("payeebanknum", "in", acctBankNumSet).and("relateotherflow", "=", true));
                qFilter.and(new QFilter("isfromwriteoff", "=", "0"));
                qFilter.and("iswaitsche", "=", false);
            } else if ("list_cas_recbill".equals(listKey))
            {
                // Rec bills are found in the same way through the payer account number.
                Set<String> acctBankNumSet = acctBankSet.stream().map(s -> s.getString("bankaccountnumber")).collect(Collectors.toSet());
                qFilter.or(new QFilter("payeracctbanknum", "in", acctBankNumSet).and("relateotherflow", "=", true));
                qFilter.and(new QFilter("isfromwriteoff", "=", "0"));
            }
            qFilter.and(filterField.get(2), "in", currencyIdSet);
            qFilter.and("matchflag", "in", Arrays.asList("0", "2"));
            // When agent entries are selectable, the entry match flag must also be 0 or 2.
            if ("list_cas_agentpaybill".equals(listKey))
            {
                String headSelected = getPageCache().get("agent_selected_type");
                if ("false".equals(headSelected))
                {
                    qFilter.and("entry.entrymatchflag", "in", Arrays.asList("0", "2"));
                }
            } else if ("list_fca_transupbill".equals(listKey) || "list_fca_transdownbill".equals(listKey))
            {
                qFilter.and("entrys.entrymatchflag", "in", Arrays.asList("0", "2"));
            }
        }
        // Picks the list's actual date field and may add a configured range or enable-date filter.
        String dateField = getDateFieldAndRangeFilter(listKey, qFilter, orgId, filterField.get(3));

        // Both ends of the date range are inclusive and optional.
        if (bizStartDate != null || bizEndDate != null)
        {
            if (bizStartDate != null)
            {
                qFilter.and(dateField, ">=", bizStartDate);
            }
            if (bizEndDate != null)
            {
                qFilter.and(dateField, "<=", bizEndDate);
            }
        }
        // Extra conditions from callers go last: one is added with AND, the other with OR.
        if (and != null)
        {
            qFilter.and(and);
        }
        if (or != null)
        {
            qFilter.or(or);
        }
        return qFilter;
    }

    /**
     * 获取单据日期字段，及日期范围过滤条件
     *
     * @param listKey          单据标识
     * @param qFilter          首页查询条件
     * @param orgId            财务组织
     * @param defaultDateField 单据模型默认单据日期字段
     * @return 实际要用的日期字段
     */
    private String getDateFieldAndRangeFilter(String listKey, QFilter qFilter, Long orgId, String defaultDateField)
    {
        // Removes the "list_" prefix to get the entity name, for example cas_paybill.
        String entryName = listKey.substring(5);
        String enableDateCacheKey = "date_" + "list_bei_transdetail_cas" + "_" + orgId;

        String dateField;
        // Business lists ask ManualMatchHelper once per list and org for their date field and
        // range filter and cache both. Later calls rebuild the range filter from its serialized
        // form.
        if (matchFieldMap.containsKey(listKey))
        {
            QFilter rangeQFilter = null;
            String rangeQFilterKey = "range_qfilter_" + listKey + orgId;
            String dateFieldKey = "date_" + listKey + orgId;
            String bizBillDateField = getPageCache().get(dateFieldKey);
            if (StringUtils.isEmpty(bizBillDateField))
            {
                String headSelected = getPageCache().get("agent_selected_type");
                Boolean headMatch = Boolean.valueOf(headSelected);
                MatchRangeInfo rangeInfo = ManualMatchHelper.getBizBillQFilter(orgId, entryName, headMatch);
                String field = rangeInfo.getDateField();
                dateField = field == null ? defaultDateField : field;
                getPageCache().put(dateFieldKey, dateField);
                rangeQFilter = rangeInfo.getRangeQFilter();
                if (rangeQFilter != null)
                {
                    getPageCache().put(rangeQFilterKey, rangeQFilter.toSerializedString());
                }
                // 只要单据日期字段不为null，就需要更新启用日期
                if (field != null)
                {
                    String enableDateCache = getPageCache().get(enableDateCacheKey);
                    Date enableDate = rangeInfo.getEnableDate();
                    // 启用日期为空时记为字符串“null”，后续据此跳过启用日期过滤
                    String enableDateStr = enableDate != null ? DateUtils.formatString(enableDate, "yyyy-MM-dd HH:mm:ss") : "null";
                    String dateStr = StringUtils.isNotEmpty(enableDateCache) ? enableDateCache + "," + enableDateStr : enableDateStr;
                    getPageCache().put(enableDateCacheKey, dateStr);
                }
            } else
            {
                dateField = bizBillDateField;
                String rangeFilterStr = getPageCache().get(rangeQFilterKey);
                if (StringUtils.isNotEmpty(rangeFilterStr))
                {
                    rangeQFilter = QFilter.fromSerializedString(rangeFilterStr);
                }
            }
            if (rangeQFilter != null)
            {
                qFilter.and(rangeQFilter);
            }
        } else
        {
            // 取已缓存启用日期的最小值作为起始日期
            dateField = defaultDateField;
            String enableDateStr = getPageCache().get(enableDateCacheKey);
            if (StringUtils.isNotEmpty(enableDateStr))
            {
                Set<String> enableDateStrSet = Stream.of(enableDateStr.split(",")).collect(Collectors.toSet());
                if (!enableDateStr.contains("null"))
                {
                    Set<Date> enableDateSet = enableDateStrSet.stream().map(dateText -> DateUtils.stringToDate(dateText, "yyyy-MM-dd HH:mm:ss")).collect(Collectors.toSet());
                    Date minEnableDate = Collections.min(enableDateSet);
                    qFilter.and(dateField, ">=", minEnableDate);
                }
            }
        }
        return dateField;
    }

    /**
     * 清空所有业务单据的选中状态
     */
    private void clearAllBizBillSelected()
    {
        for (String listKey : matchFieldMap.keySet())
        {
            clearBizBillSelected(listKey);
        }
    }

    private void clearBizBillSelected(String listKey)
    {
        BillList listBizBill = this.getControl(listKey);
        listBizBill.clearSelection();
        setBizBillTabCnt(listKey);
    }

    private void setBizBillTabCnt(String listKey)
    {
        String billTabName = listKey.replace("list_", "tab_");
        TabPage tabPage = this.getControl(billTabName);
        // A list without a matching tab is left as it is.
        if (null != tabPage)
        {
            BadgeInfo badgeInfo = new BadgeInfo();
            badgeInfo.setShowZero(false);
            badgeInfo.setCount(0);
            tabPage.setBadgeInfo(badgeInfo);
            // Dropping the cached sums and currencies removes this tab from the combined unmatched
            // totals.
            getPageCache().remove("sumamtpay_" + listKey);
            getPageCache().remove("sumamtrec_" + listKey);
            getPageCache().remove("sumcnyrec_" + listKey);
            getPageCache().remove("sumcnypay_" + listKey);
        }
    }

    /**
     * 交易明细之间或业务单据之间的单条匹配
     *
     * @return true-校验不通过，false-校验通过
     */
    private boolean singleMatch(AbstractOperate operate)
    {
        // 待刷新的业务单据列表
        List<String> bizBIllKeyList = new ArrayList<String>(10);
        // 交易明细单据行
        BillList detailList = this.getControl("list_bei_transdetail_cas");
        ListSelectedRowCollection detailSelectedRows = detailList.getSelectedRows();
        Map<String, Integer> bizBillIdMap = getBizBillSelectedCountMap();
        // Single match runs on details only or on bills only, never on a mix of the two.
        if (detailSelectedRows.size() == 0 && bizBillIdMap.size() == 0)
        {
            this.getView().showTipNotification(ResManager.loadKDString("请选择交易明细或业务单据。", "ManualMatchPlugin_41", "fi-cas-formplugin"));
            return true;
        } else if (detailSelectedRows.size() > 0 && bizBillIdMap.size() > 0)
        {
            this.getView().showTipNotification(ResManager.loadKDString("匹配失败。所选数据要么全部是流水、要么全部是单据。", "ManualMatchPlugin_32", "fi-cas-formplugin"));
            return true;
        }
        // 同一批次通用op
        String thisOpnumber = DB.genGlobalLongId() + "";

        // 1 交易明细处理
        if (detailSelectedRows.size() > 0)
        {
            List<Long> transDetailIdList = detailSelectedRows.stream().map(s -> (Long) s.getPrimaryKeyValue()).collect(Collectors.toList());
            // claimnoticebillno:认领通知记录编号
            DynamicObjectCollection transDetails = QueryServiceHelper.query("bei_transdetail_cas", "id,billno,writeoffstatus,claimnoticebillno,currency,creditamount,debitamount,bankcheckflag,bizdate",
                    new QFilter[]{new QFilter("id", "in", transDetailIdList)});
            // 是否已通知认领
            Set<String> hadNoticeDetailNoSet = ManualMatchHelper.getHadClaimNoticeDetailNoSet(transDetails.toArray(new DynamicObject[0]));
            if (EmptyUtil.isNoEmpty(hadNoticeDetailNoSet))
            {
                String msg = ResManager.loadKDString("以下交易明细已进行通知认领，请重新选择。", "ManualMatchPlugin_44", "fi-cas-formplugin");
                this.getView().showConfirm(msg, String.join("\r\n", hadNoticeDetailNoSet), MessageBoxOptions.OK, ConfirmTypes.Default, new ConfirmCallBackListener("hadNoticeConfirm", this));
                return true;
            }
            // 已核销明细
            List<String> detailNos = ManualWriteOffHelper.getWriteOffedTransDetail(transDetails.toArray(new DynamicObject[0]));
            if (!detailNos.isEmpty())
            {
                this.getView().showTipNotification(ResManager.loadKDString("交易明细（交易明细单据编号：%1$s）已核销，请重新选择。", "ManualMatchPlugin_43", "fi-cas-formplugin", String.join(",", detailNos)));
                return true;
            }
            bizBIllKeyList.add("list_bei_transdetail_cas");
            BigDecimal creditAmtSum = transDetails.stream().map(v -> v.getBigDecimal("creditamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            BigDecimal debitAmtSum = transDetails.stream().map(v -> v.getBigDecimal("debitamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            // Details balance when credits equal debits. Example: receipts of 100 and 50 against a
            // payment of 150.
            if (creditAmtSum.compareTo(debitAmtSum) != 0)
            {
                this.getView().showTipNotification(ResManager.loadKDString("匹配失败。所选数据不满足“收款金额合计=付款金额合计”。", "ManualMatchPlugin_33", "fi-cas-formplugin"));
                return true;
            }
            List<AutoMatchInfoParam> tAutoMatchInfoList = new ArrayList<>(transDetails.size());
            // 每条明细与其余明细逐一配对
            for (DynamicObject transDetail : transDetails)
            {
                // Each detail's source entity depends on whether its credit amount is non-empty.
                String tDataEntityType = EmptyUtil.isNoEmpty(transDetail.getBigDecimal("creditamount")) ? "bei_intelrec" : "bei_intelpay";
                // Each detail is paired with every other, so n details give n*(n-1) params, for
                // example 6 for 3 details. The params carry zero amount and entry id 0.
                List<DynamicObject> others = transDetails.stream().filter(v -> v.getLong("id") != transDetail.getLong("id")).collect(Collectors.toList());
                for (DynamicObject otherDetail : others)
                {
                    tAutoMatchInfoList.add(new AutoMatchInfoParam(
                            tDataEntityType, transDetail.getString("billno"), transDetail.getLong("id"),
                            "bei_transdetail", otherDetail.getString("billno"), otherDetail.getLong("id"), 0L, transDetail.getLong("currency"), "",
                            BigDecimal.ZERO, transDetail.getString("bankcheckflag"),
                            transDetail.getDate("bizdate"), thisOpnumber, ""));
                }
            }
            // 2 调用自动匹配核销接口
            DispatchServiceHelper.invokeBizService("tmc", "bei", "AutoMatchHelperService", "excute",
                    new Object[]{tAutoMatchInfoList, ReceredWayEnum.SINGLEMATCH.getValue(), null, true, null});
            // 3 记录日志
            CasFlowConfirmLogHelper.saveSingleMatchLog(tAutoMatchInfoList);
            // 传递待刷新的列表
            operate.getOption().setVariableValue("refreshBizList", JSON.toJSONString(bizBIllKeyList));
            return false;
        }

        BigDecimal recUnMatchAmtSum = BigDecimal.ZERO;
        BigDecimal payUnMatchAmtSum = BigDecimal.ZERO;
        Map<String, DynamicObjectCollection> selectedBizBillMap = new HashMap<>(bizBillIdMap.size());
        Map<String, Map<String, BigDecimal>> selectedRecUnMatchMap = new HashMap<>(bizBillIdMap.size());
        Map<String, Map<String, BigDecimal>> selectedpayUnMatchMap = new HashMap<>(bizBillIdMap.size());
        // 2 业务单据处理
        if (bizBillIdMap.size() > 0)
        {
            for (String bizBillListKey : bizBillIdMap.keySet())
            {
                DynamicObjectCollection bizBills = getBizBillSelectedData(bizBillListKey, null);
                selectedBizBillMap.put(bizBillListKey, bizBills);
                String unMatchAmtField = matchFieldMap.get(bizBillListKey).getLeft().get(0);
                BillList bizBillList = this.getControl(bizBillListKey);
                ListSelectedRowCollection bizBillSelectedRows = bizBillList.getSelectedRows();
                Object[] entryPKValues = bizBillSelectedRows.getEntryPrimaryKeyValues();
                // The first entry key tells whether this list was picked by entry.
                boolean entrySelected = entryPKValues[0] != null;
                // Receipt and payment unmatched amounts come from ManualMatchHelper and are looked
                // up below by bill id.
                Map<String, BigDecimal> recUnMatchAmtMap = ManualMatchHelper.getUnMatchAmtMap(bizBills, bizBillListKey, true, unMatchAmtField, entrySelected);
                selectedRecUnMatchMap.put(bizBillListKey, recUnMatchAmtMap);
                Map<String, BigDecimal> payUnMatchAmtMap = ManualMatchHelper.getUnMatchAmtMap(bizBills, bizBillListKey, false, unMatchAmtField, entrySelected);
                selectedpayUnMatchMap.put(bizBillListKey, payUnMatchAmtMap);

                recUnMatchAmtSum = recUnMatchAmtSum.add(recUnMatchAmtMap.values().stream().reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
                payUnMatchAmtSum = payUnMatchAmtSum.add(payUnMatchAmtMap.values().stream().reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
            }
        }
        // Selected bills must balance: the unmatched receipts total equals the unmatched payments
        // total.
        if (recUnMatchAmtSum.compareTo(payUnMatchAmtSum) != 0)
        {
            this.getView().showTipNotification(ResManager.loadKDString("匹配失败。所选数据不满足未匹配收款金额合计=未匹配付款金额合计。", "ManualMatchPlugin_34", "fi-cas-formplugin"));
            return true;
        }
        Set<Object> autoRecPayBizBillIdSet = new HashSet<>(16);
        // With auto-confirm on, the ids of the matched bills are passed so the service can confirm
        // them.
        boolean autoConfirm = (boolean) getModel().getValue("matchautoconfirm");
        List<AutoMatchInfoParam> tAutoMatchInfoList = new ArrayList<>(10);
        for (Map.Entry<String, DynamicObjectCollection> entry : selectedBizBillMap.entrySet())
        {
            String bizBillKey = entry.getKey();
            bizBIllKeyList.add(bizBillKey);
            String bizBillType = bizBillKey.substring(5);
            Map<String, BigDecimal> recUnMatchAmtMap = selectedRecUnMatchMap.get(bizBillKey);
            Map<String, BigDecimal> payUnMatchAmtMap = selectedpayUnMatchMap.get(bizBillKey);
            if (autoConfirm)
            {
                autoRecPayBizBillIdSet.addAll(entry.getValue().stream().map(v -> v.get("id")).collect(Collectors.toSet()));
            }
            for (DynamicObject bizBill : entry.getValue())
            {
                // 外汇兑换业务单，收付方向。有未匹配收款，传远端buy；否则传远端sell
                String traceType = "";
                BigDecimal recUnMatchAmt = recUnMatchAmtMap.get(bizBill.getString("id"));
                BigDecimal payUnMatchAmt = payUnMatchAmtMap.get(bizBill.getString("id"));
                if ("list_cas_exchangebill".equals(bizBillKey))
                {
                    // Exchange bills are traced as buy when they have an unmatched receipt amount
                    // and as sell otherwise.
                    traceType = EmptyUtil.isNoEmpty(recUnMatchAmt) ? "buy" : "sell";
                }
                BigDecimal amount = EmptyUtil.isNoEmpty(recUnMatchAmt) ? recUnMatchAmt : payUnMatchAmt;
                String tDataEntityType = EmptyUtil.isNoEmpty(recUnMatchAmt) ? "bei_intelrec" : "bei_intelpay";
                // Each bill is paired with itself and dated now, using its receipt amount if
                // non-empty, else its payment amount.
                tAutoMatchInfoList.add(new AutoMatchInfoParam(
                        tDataEntityType, bizBill.getString("billno"), bizBill.getLong("id"), bizBillType,
                        bizBill.getString("billno"), bizBill.getLong("id"),
                        0L, 0L, traceType, amount, "", new Date(), thisOpnumber, ""));
            }
        }
        // 2 调用自动匹配核销接口
        DispatchServiceHelper.invokeBizService("tmc", "bei", "AutoMatchHelperService", "excute",
                new Object[]{tAutoMatchInfoList, ReceredWayEnum.SINGLEMATCH.getValue(), null, true, autoRecPayBizBillIdSet});
        // 3 记录日志
        CasFlowConfirmLogHelper.saveSingleMatchLog(tAutoMatchInfoList);
        // 传递待刷新的列表
        operate.getOption().setVariableValue("refreshBizList", JSON.toJSONString(bizBIllKeyList));
        return false;
    }

	private boolean differMatch(AbstractOperate operate) {

		// Needs selected details and bills, with no claim notices or write-offs, and stays under
		// the size limit.
		ManualMatchCheck selectCheck = selectValidate();
		if (selectCheck.isCheckFail()) {
			return true;
		}

		Map<String, Integer> bizBillIdMap = selectCheck.getBizBillIdMap();
		ListSelectedRowCollection detailSelectedRows = selectCheck.getDetailSelectedRows();
		List<Long> transDetailIdList = detailSelectedRows.stream().map(r -> (Long) r.getPrimaryKeyValue()).collect(Collectors.toList());
		DynamicObjectCollection transDetails = QueryServiceHelper.query("bei_transdetail_cas",
				"id,billno,currency,creditamount,debitamount,bankcheckflag,bizdate",
				new QFilter[]{new QFilter("id", "in", transDetailIdList)});

		//交易明细收款、付款金额合计
		int creditNotNullCnt = 0;
		int debitNotNullCnt = 0;
		BigDecimal creditAmtSum = BigDecimal.ZERO;
		BigDecimal debitAmtSum = BigDecimal.ZERO;
		// Counts details that have non-empty credit or debit amounts and sums both sides.
		for (DynamicObject transDetail : transDetails) {
			BigDecimal creditAmount = transDetail.getBigDecimal("creditamount");
			BigDecimal debitAmount = transDetail.getBigDecimal("debitamount");
			if (EmptyUtil.isNoEmpty(creditAmount)) {
				creditAmtSum = creditAmtSum.add(creditAmount);
				creditNotNullCnt++;
			}
			if (EmptyUtil.isNoEmpty(debitAmount)) {
				debitAmtSum = debitAmtSum.add(debitAmount);
				debitNotNullCnt++;
			}
		}
		// True when the selected details include both receipts and payments.
		boolean transDetailSameExsit = creditNotNullCnt > 0 && debitNotNullCnt > 0;

		//业务单据未匹配收款、付款金额合计
		int recUnMatchAmtCnt = 0;
		int payUnMatchAmtCnt = 0;
		BigDecimal recUnMatchAmtSum = BigDecimal.ZERO;
		BigDecimal payUnMatchAmtSum = BigDecimal.ZERO;
		boolean isExsitRecAndPayAmt = false;
		Map<String, DynamicObjectCollection> allSelectBills = new HashMap<>(bizBillIdMap.size());
		for (String bizBillListKey : bizBillIdMap.keySet()) {
			DynamicObjectCollection bizBills = getBizBillSelectedData(bizBillListKey, null);
			String unMatchAmtField = matchFieldMap.get(bizBillListKey).getLeft().get(0);
			BillList bizBillList = (BillList) this.getControl(bizBillListKey);
			ListSelectedRowCollection bizBillSelectedRows = bizBillList.getSelectedRows();
			Object[] entryPKValues = bizBillSelectedRows.getEntryPrimaryKeyValues();
			boolean entrySelected = entryPKValues[0] != null;
			Map<String, BigDecimal> recUnMatchAmtMap = ManualMatchHelper.getUnMatchAmtMap(bizBills, bizBillListKey, true, unMatchAmtField, entrySelected);
			Map<String, BigDecimal> payUnMatchAmtMap = ManualMatchHelper.getUnMatchAmtMap(bizBills, bizBillListKey, false, unMatchAmtField, entrySelected);

			int recUnMatchAmtSize = (int) recUnMatchAmtMap.values().stream().filter(EmptyUtil::isNoEmpty).count();
			recUnMatchAmtCnt += recUnMatchAmtSize;
			recUnMatchAmtSum = recUnMatchAmtSum.add(recUnMatchAmtMap.values().stream().reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
			int payUnMatchAmtSize = (int) payUnMatchAmtMap.values().stream().filter(EmptyUtil::isNoEmpty).count();
			payUnMatchAmtCnt += payUnMatchAmtSize;
			payUnMatchAmtSum = payUnMatchAmtSum.add(payUnMatchAmtMap.values().stream().reduce(BigDecimal::add).orElse(BigDecimal.ZERO));

			//同一单据同时存在非零的未匹配收款金额和未匹配付款金额
			Map<String, BigDecimal> recFiltedData = recUnMatchAmtMap.entrySet().stream()
					.filter(entry -> entry.getValue().compareTo(BigDecimal.ZERO) != 0)
					.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
			Map<String, BigDecimal> payFiltedData = payUnMatchAmtMap.entrySet().stream()
					.filter(entry -> entry.getValue().compareTo(BigDecimal.ZERO) != 0)
					.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
			long exsitRecAndPayAmt = recFiltedData.keySet().stream().filter(v -> payFiltedData.containsKey(v)).count();
			if (!isExsitRecAndPayAmt) {
				isExsitRecAndPayAmt = exsitRecAndPayAmt > 0L;
			}
			allSelectBills.put(bizBillListKey, bizBills);
		}
		boolean bizBillSameExsit = recUnMatchAmtCnt > 0 && payUnMatchAmtCnt > 0;

		// Difference matching needs two-sided data on at least one side, in the details or in the
		// bills.
		if (!transDetailSameExsit && !bizBillSameExsit) {
			this.getView().showTipNotification(ResManager.loadKDString("匹配失败。差额匹配时，请保证所选交易明细同时存在收款流水以及付款流水 或保证 业务单据中同时存在未匹配收款金额以及未匹配付款金额。", "ManualMatchPlugin_35", "fi-cas-formplugin", new Object[] {}));
			return true;
		}

		// Two-sided bills go to the cas_differmatch dialog, which gets the serialized details and
		// bills. Its close callback refreshes the lists.
		if (isExsitRecAndPayAmt) { //弹出差额匹配页面
			FormShowParameter fsp = new FormShowParameter();
			fsp.setFormId("cas_differmatch");
			fsp.getOpenStyle().setShowType(ShowType.Modal);
			fsp.setCustomParam("transdetails", SerializationUtils.serializeToBase64(transDetails));
			fsp.setCustomParam("bizBills", SerializationUtils.serializeToBase64(allSelectBills));
			boolean autoConfirm = (Boolean) this.getModel().getValue("matchautoconfirm");
			fsp.setCustomParam("autoConfirm", autoConfirm);
			CloseCallBack callBack = new CloseCallBack(this, "differMatchConfirm");
			fsp.setCloseCallBack(callBack);
			this.getView().showForm(fsp);
			return false;
		}

		// Otherwise the nets must agree. Example: details credit 300 and debit 100 give 200; bills
		// receive 250 and pay 50 give 200, which passes.
		if (creditAmtSum.subtract(debitAmtSum).compareTo(recUnMatchAmtSum.subtract(payUnMatchAmtSum)) != 0) {
			this.getView().showTipNotification(ResManager.loadKDString("匹配失败。所选数据不满足交易明细收款金额合计-付款金额合计=业务单据未匹配收款金额合计-未匹配付款金额合计。", "ManualMatchPlugin_36", "fi-cas-formplugin", new Object[] {}));
			return true;
		}

		// Equal nets are matched directly, and the option variable triggers the refresh.
		differAmtConfirmToAcct(transDetails, allSelectBills, operate);
		return false;
	}

	private boolean routineMatch(AbstractOperate operate) {

		// One check per selected business list; any failed check cancels the operation.
		List<ManualMatchCheck> checkInfoList = matchValidate(operate.getOperateKey());
		if (checkInfoList.stream().anyMatch(ManualMatchCheck::isCheckFail)) {
			return true;
		}

		// Every check holds the same details, so the first check's detail sum applies to all of
		// them.
		BigDecimal transDetailAmtSum = checkInfoList.get(0).getTransDetailAmtSum();  //交易流水金额合计
		List<Map<String, BigDecimal>> idToUnMatchAmtList = checkInfoList.stream().map(ManualMatchCheck::getIdToUnMatchAmtMap).collect(Collectors.toList());  //各业务单据未匹配金额map
		BigDecimal unMatchBizAmtSum = BigDecimal.ZERO;  //未匹配金额合计
		for (Map<String, BigDecimal> idToUnMatchAmtMap : idToUnMatchAmtList) {
			for (Map.Entry<String, BigDecimal> entry : idToUnMatchAmtMap.entrySet()) {
				unMatchBizAmtSum = unMatchBizAmtSum.add(entry.getValue());
			}
		}

		// The signs must agree. Example: a receipt total of +100 rejects bills whose unmatched
		// total is negative.
		if ((transDetailAmtSum.compareTo(BigDecimal.ZERO) > 0 && unMatchBizAmtSum.compareTo(BigDecimal.ZERO) < 0) ||
			(transDetailAmtSum.compareTo(BigDecimal.ZERO) < 0 && unMatchBizAmtSum.compareTo(BigDecimal.ZERO) > 0)) { //常规匹配时，要保证所选单据未匹配金额合计与所选交易明细金额合计正负数方向一致
			this.getView().showErrorNotification(ResManager.loadKDString("匹配失败。常规匹配时，请保证所选单据未匹配金额合计与所选交易明细金额合计正负数方向一致。\r\n示例：如果选择收款流水金额合计为正数，那么所选业务单据未匹配收款金额合计也必须是正数。", "ManualMatchPlugin_39", "fi-cas-formplugin", new Object[] {}));
			return true;
		}
		double transDetailAmtSumAbs = Math.abs(transDetailAmtSum.doubleValue());
		double unMatchBizAmtSumAbs = Math.abs(unMatchBizAmtSum.doubleValue());

		// Matching across tabs needs equal absolute totals. A single list needs bills at least as
		// large as the details.
		if (checkInfoList.size() > 1) { //若业务单据跨tab页
			if (unMatchBizAmtSumAbs != transDetailAmtSumAbs) {
				this.getView().showErrorNotification(ResManager.loadKDString("匹配失败。跨单据匹配时，请保证一次性全额匹配完毕，不支持部分匹配。", "ManualMatchPlugin_42", "fi-cas-formplugin", new Object[] {}));
				return true;
			}

		} else {
			if (unMatchBizAmtSumAbs < transDetailAmtSumAbs) { //常规匹配时，所选业务单据未匹配合计金额绝对值不能小于交易明细金额合计绝对值
				this.getView().showErrorNotification(ResManager.loadKDString("匹配失败。常规匹配时，所选业务单据未匹配合计金额绝对值不能小于交易明细金额合计绝对值。", "ManualMatchPlugin_11", "fi-cas-formplugin", new Object[] {}));
				return true;
			}
		}

		String bizBillListKey = checkInfoList.get(0).getBizBillListKey();
		boolean recFlag = checkInfoList.get(0).isRecFlag();
		DynamicObjectCollection transDetails = checkInfoList.get(0).getTransDetails();

		// Larger bills on one list go to the cas_partamtallotconfirm allocation dialog. Cross-tab
		// selections never reach here, because they need exact equality.
		if (unMatchBizAmtSumAbs > transDetailAmtSumAbs) { //单据未匹配合计金额大于交易流水 弹出分摊金额页面
			FormShowParameter fsp = new FormShowParameter();	//分摊金额页面
			fsp.setFormId("cas_partamtallotconfirm");
			fsp.getOpenStyle().setShowType(ShowType.Modal);
			fsp.setCustomParam("transDetailType", recFlag);
			Set<Long> transDetailIdSet = transDetails.stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
			fsp.setCustomParam("transDetailId", transDetailIdSet);
			Set<String> bizBillIdSet = checkInfoList.get(0).getIdToUnMatchAmtMap().keySet();
			fsp.setCustomParam("bizBillId", bizBillIdSet);
			fsp.setCustomParam("bizBillKey", bizBillListKey);
			CloseCallBack callBack = new CloseCallBack(this, "partAmtAllotConfirm");
			fsp.setCloseCallBack(callBack);
			this.getView().showForm(fsp);
			return false;
		}

		//单据未匹配合计金额等于交易流水金额合计-走等额匹配逻辑
		checkInfoList.forEach(v -> v.setReceredWay(ReceredWayEnum.HANDMATCH.getValue()));
		// Equal totals are matched at once as a manual match.
		equalAmtMatch(checkInfoList, operate, ReceredWayEnum.HANDMATCH.getValue());

		return false;
	}

	private boolean reverseMatch(AbstractOperate operate) {

		List<ManualMatchCheck> checkInfoList = matchValidate(operate.getOperateKey());
		// matchValidate stops at the first list for a multi-list reverse selection, so the first
		// check decides the outcome.
		if (checkInfoList.get(0).isCheckFail()) {
			return checkInfoList.get(0).isCheckFail();
		}

		BigDecimal transDetailAmtSum = checkInfoList.get(0).getTransDetailAmtSum();  //交易流水金额合计
		Map<String, BigDecimal> idToUnMatchAmtMap = checkInfoList.get(0).getIdToUnMatchAmtMap();  //各业务单据未匹配金额map
		BigDecimal unMatchBizAmtSum = idToUnMatchAmtMap.values().stream().reduce(BigDecimal::add).orElse(BigDecimal.ZERO);  //未匹配金额合计
		double transDetailAmtSumAbs = Math.abs(transDetailAmtSum.doubleValue());
		double unMatchBizAmtSumAbs = Math.abs(unMatchBizAmtSum.doubleValue());

		// Reverse matching needs equal absolute totals, for example a detail of -100 against bills
		// of +100.
		if (transDetailAmtSumAbs != unMatchBizAmtSumAbs) {
			this.getView().showTipNotification(ResManager.loadKDString("匹配失败。反向匹配时，请保证所选业务单据未匹配金额与所选交易明细金额绝对值相等。", "ManualMatchPlugin_25", "fi-cas-formplugin", new Object[] {}));
			return true;
		}

		checkInfoList.forEach(v -> v.setReceredWay(ReceredWayEnum.REVERSEMATCH.getValue()));
		equalAmtMatch(checkInfoList, operate, ReceredWayEnum.REVERSEMATCH.getValue());
		return false;
	}

	private void equalAmtMatch(List<ManualMatchCheck> checkInfoList, AbstractOperate operate, String receredWay) {
		List<AutoMatchInfoParam> paramList = new ArrayList<>(10);

		List<Map<String, Object>> bizBills = new ArrayList<>(10);
		List<String> bizBillListKeys = new ArrayList<>(checkInfoList.size());
		boolean recFlag = false;
		DynamicObjectCollection transDetails = new DynamicObjectCollection();
		String direction = "pay";
		// Merges all checks' bills into uniform maps. recFlag, transDetails and direction are
		// overwritten on each pass, so the last check's values are used.
		for (ManualMatchCheck checkInfo : checkInfoList) {

			DynamicObjectCollection bizBill = checkInfo.getBizBills();
			String bizBillListKey = checkInfo.getBizBillListKey();
			bizBillListKeys.add(bizBillListKey);
			Map<String, BigDecimal> idToUnMatchAmtMap = checkInfo.getIdToUnMatchAmtMap();
			recFlag = checkInfo.isRecFlag();
			boolean entrySelected = checkInfo.isEntrySelected();

			List<Map<String, Object>> dynObjList = bizBillToSameDynObj(bizBill, bizBillListKey, idToUnMatchAmtMap, recFlag, entrySelected);
			bizBills.addAll(dynObjList);
			transDetails = checkInfo.getTransDetails();
			direction = checkInfo.getDirection();
		}

		paramList = equalAmtConfirmToAcct(recFlag, transDetails.toArray(new DynamicObject[0]), bizBills, receredWay, direction);

		Set<Object> autoRecPayBizBillIdSet = null;
		// With auto-confirm on, every merged bill id is passed so the service can confirm it.
		if ((boolean) this.getModel().getValue("matchautoconfirm")) {
			autoRecPayBizBillIdSet = bizBills.stream().map(b -> b.get("billid")).collect(Collectors.toSet());
		}

		//一次性匹配完毕，更新业务单据
		DispatchServiceHelper.invokeBizService("tmc", "bei", "AutoMatchHelperService", "excute",
				new Object[]{paramList, receredWay, null, true, autoRecPayBizBillIdSet});

		//保存日志
		CasFlowConfirmLogHelper.saveMatchLog(paramList, receredWay);

		// afterDoOperation refreshes these business lists from the variable.
		operate.getOption().setVariableValue("refreshBizList", JSON.toJSONString(bizBillListKeys));

	}


    /**
     * 将所选交易明细与业务单据转换为智能匹配参数
     */
    public List<AutoMatchInfoParam> equalAmtConfirmToAcct(boolean recFlag, DynamicObject[] details,
                                                          List<Map<String, Object>> bizBills, String receredWay,
                                                          String direction) {
        // Counts distinct bills as "billid,entryid,tracetype" strings; a missing entry id or trace
        // type is written as "null".
        Set<String> CheckCollect = bizBills.stream().map(o -> String.join(",", o.get("billid").toString(), o.get("billentryid") != null ? o.get("billentryid").toString() : null, (String) o.get("tracetype"))).collect(Collectors.toSet());
        String thisOpnumber = DB.genGlobalLongId() + "";
        String tDataEntityType;
        // Reverse matching swaps the source entity, so receipt details are sent as payments and
        // payment details as receipts.
        boolean reverse = ReceredWayEnum.REVERSEMATCH.getValue().equals(receredWay);
        if (reverse) {
            tDataEntityType = recFlag ? "bei_intelpay" : "bei_intelrec";
        } else {
            tDataEntityType = recFlag ? "bei_intelrec" : "bei_intelpay";
        }
        // The limit compares details times distinct bills. Example: 1000 details and 500 bills
        // give 500000, which throws.
        if (details.length * CheckCollect.size() >= maxSizeHandMatch) {
            throw new KDBizException(ResManager.loadKDString("手工匹配多对多（含一对多，多对一）所选交易明细和业务单据的数量积不可超过500000（其中分录记一条），请调整修改。",
                    "PartAmtAllotPlugin_5", "fi-cas-formplugin", new Object[]{}));
        }
        //反向匹配时，用此标志标识业务单据金额的正负方向
        AtomicBoolean reverseAmtDirect = new AtomicBoolean(true);

        List<AutoMatchInfoParam> tAutoMatchInfoList = new ArrayList<>(details.length * CheckCollect.size());
        // One detail against bills: each bill with a type, a positive id and a non-zero match
        // amount becomes one param carrying the bill's own amount.
        if (details.length <= 1 && !reverse) {
            //当一笔资金明细对一对多的业务单据时，业务单据的金额就是传给智能匹配参数的金额
            List<Map<String, Object>> entryEntityList = bizBills.stream().filter(dynObj -> {
                String billtype = (String) dynObj.get("billtype");
                if (billtype == null || billtype.length() < 1) {
                    return false;
                }
                if ((long) dynObj.get("billid") <= 0) {
                    return false;
                }
                if (BigDecimal.ZERO.compareTo((BigDecimal) dynObj.get("matchamount")) == 0) {
                    return false;
                }
                return true;
            }).collect(Collectors.toList());
            String bankcheckflag = details[0].getString("bankcheckflag");
            Date traceDate = details[0].getDate("bizdate");
            entryEntityList.forEach(entryEntity -> {
                tAutoMatchInfoList.add(new AutoMatchInfoParam(tDataEntityType, details[0].getString("billno"),
                        details[0].getLong("id"), (String) entryEntity.get("billtype"), (String) entryEntity.get("billno"),
                        (Long) entryEntity.get("billid"), (Long) entryEntity.get("billentryid"), details[0].getLong("currency"),
                        (String) entryEntity.get("tracetype"), (BigDecimal) entryEntity.get("matchamount"), bankcheckflag,
                        traceDate, thisOpnumber, direction));
            });
        } else if (CheckCollect.size() <= 1 && !reverse) {
            //当多笔资金明细对一张业务单据时，资金明细的金额就是传给智能匹配参数的金额
            if (CheckCollect.size() == 1 && bizBills.get(0).get("billno") != null) {
                String billtype = (String) bizBills.get(0).get("billtype");
                String billno = (String) bizBills.get(0).get("billno");
                Long billid = (long) bizBills.get(0).get("billid");
                Long billEntryId = (Long) bizBills.get(0).get("billentryid");
                String tracetype = (String) bizBills.get(0).get("tracetype");
                Date traceDate = Arrays.stream(details).map(o -> o.getDate("bizdate")).reduce((a, b) -> a.compareTo(b) > 0 ? a : b).orElse(null);
                String amountProp = recFlag ? "creditamount" : "debitamount";
                Arrays.stream(details).forEach(detail -> {
                    tAutoMatchInfoList.add(new AutoMatchInfoParam(tDataEntityType, detail.getString("billno"),
                            detail.getLong("id"), billtype, billno, billid, billEntryId, detail.getLong("currency"),
                            tracetype, detail.getBigDecimal(amountProp), detail.getString("bankcheckflag"), traceDate,
                            thisOpnumber, direction));
                });
            }
        } else {
            // Reverse matching allocates the opposite amount field of the details.
            String amountProp;
            if (reverse) {
                amountProp = recFlag ? "debitamount" : "creditamount";
            } else {
                amountProp = recFlag ? "creditamount" : "debitamount";
            }

            // Amounts are keyed by detail id. In reverse mode negative values are turned positive
            // before allocation.
            Map<String, BigDecimal> detailAmtMap = Arrays.stream(details).collect(Collectors.toMap(d -> d.getString("id"), d -> {
                BigDecimal tmpAmt = d.getBigDecimal(amountProp);
                if (reverse && tmpAmt.compareTo(BigDecimal.ZERO) < 0) {
                    tmpAmt = BigDecimal.ZERO.subtract(tmpAmt);
                }
                return tmpAmt;
            }));

            // Bill keys are "billid,entryid" (or "billid,null"). A negative reverse amount clears
            // the flag that later negates every allocated amount.
            Map<String, BigDecimal> bizBillAmtMap = bizBills.stream().collect(Collectors.toMap(b -> String.join(",", b.get("billid").toString(), b.get("billentryid") != null ? b.get("billentryid").toString() : null), b -> {
                BigDecimal tmpAmt = (BigDecimal) b.get("matchamount");
                if (reverse && tmpAmt.compareTo(BigDecimal.ZERO) < 0) {
                    tmpAmt = BigDecimal.ZERO.subtract(tmpAmt);
                    if (reverseAmtDirect.get()) {
                        //先记录此时的资金匹配金额是正是负
                        reverseAmtDirect.set(false);
                    }
                }
                return tmpAmt;
            }));

            // PartAmtAllotPlugin splits the amounts into a map keyed "detailId,billId,entryId".
            // Pairs allocated zero are left out.
            Map<String, BigDecimal> idToRecMatchAmt = PartAmtAllotPlugin.getRecMatchAmtMap(detailAmtMap, bizBillAmtMap);
            for (Map<String, Object> bizBill : bizBills) {
                for (DynamicObject detail : details) {
                    String idStr = String.join(",", detail.getString("id"), bizBill.get("billid").toString(),
                            bizBill.get("billentryid") != null ? bizBill.get("billentryid").toString() : null);
                    BigDecimal matchAmount = idToRecMatchAmt.get(idStr);
                    if (reverse && !reverseAmtDirect.get()) {
                        //再根据此时的资金匹配金额是正是负的标志，对资金匹配金额取相反数
                        //如果全为正，则不会进入if语句
                        matchAmount = BigDecimal.ZERO.subtract(matchAmount);
                    }
                    if (BigDecimal.ZERO.compareTo(matchAmount) != 0) {
                        tAutoMatchInfoList.add(new AutoMatchInfoParam(tDataEntityType, detail.getString("billno"),
                                detail.getLong("id"), (String) bizBill.get("billtype"), (String) bizBill.get("billno"),
                                (Long) bizBill.get("billid"), (Long) bizBill.get("billentryid"), detail.getLong("currency"),
                                (String) bizBill.get("tracetype"), matchAmount, detail.getString("bankcheckflag"),
                                detail.getDate("bizdate"), thisOpnumber, direction));
                    }
                }
            }

        }
        return tAutoMatchInfoList;
    }

    public void differAmtConfirmToAcct(DynamicObjectCollection transDetails,
                                       Map<String, DynamicObjectCollection> allSelectBills, AbstractOperate operate) {
        // The limit multiplies details by the number of selected lists, not by the number of bill
        // rows.
        if (transDetails.size() * allSelectBills.size() >= ManualMatchPlugin.maxSizeHandMatch) {
            throw new KDBizException(ResManager.loadKDString("手工匹配多对多（含一对多，多对一）所选交易明细和业务单据的数量积不可超过500000（其中分录记一条），请调整修改。",
                    "PartAmtAllotPlugin_5", "fi-cas-formplugin", new Object[]{}));
        }
        List<AutoMatchInfoParam> tAutoMatchInfoList = new ArrayList<>(transDetails.size() * allSelectBills.size());
        List<String> bizBIllKeyList = new ArrayList<>(10);
        String thisOpnumber = DB.genGlobalLongId() + "";
        Set<Object> autoRecPayBizBillIdSet = new HashSet<>(16);
        boolean autoConfirm = (boolean) getModel().getValue("matchautoconfirm");
        for (DynamicObject transDetail : transDetails) {
            // The detail's own direction is recorded as the difference-match source entity.
            String differMatchEntityType = EmptyUtil.isNoEmpty(transDetail.getBigDecimal("creditamount"))
                    ? "bei_intelrec" :
                    "bei_intelpay";

            for (Map.Entry<String, DynamicObjectCollection> entry : allSelectBills.entrySet()) {
                String bizBillListKey = entry.getKey();
                bizBIllKeyList.add(bizBillListKey);
                DynamicObjectCollection bizBills = entry.getValue();
                if (autoConfirm) {
                    autoRecPayBizBillIdSet.addAll(bizBills.stream().map(v -> v.get("id")).collect(Collectors.toSet()));
                }
                String unMatchAmtField = matchFieldMap.get(bizBillListKey).getLeft().get(0);
                BillList bizBillList = (BillList) getControl(bizBillListKey);
                ListSelectedRowCollection bizBillSelectedRows = bizBillList.getSelectedRows();
                Object[] entryPKValues = bizBillSelectedRows.getEntryPrimaryKeyValues();
                boolean entrySelected = (entryPKValues[0]) != null;
                Map<String, BigDecimal> recUnMatchAmtMap = ManualMatchHelper.getUnMatchAmtMap(bizBills, bizBillListKey, true, unMatchAmtField, entrySelected);
                Map<String, BigDecimal> payUnMatchAmtMap = ManualMatchHelper.getUnMatchAmtMap(bizBills, bizBillListKey, false, unMatchAmtField, entrySelected);
                for (DynamicObject bizBill : bizBills) {
                    String bizBillType = bizBillListKey.substring(5);
                    long entryId = 0;
                    // Entry-based lists pass their entry id; other lists pass 0.
                    if ("list_cas_agentpaybill".equals(bizBillListKey) || "list_fca_transupbill".equals(bizBillListKey) || "list_fca_transdownbill".equals(bizBillListKey)) {
                        String entryIdField = "list_cas_agentpaybill".equals(bizBillListKey) ? "entry.id" :
                                "entrys.id";
                        entryId = bizBill.getLong(entryIdField);
                    }
                    String traceType = "";
                    BigDecimal recUnMatchAmt = recUnMatchAmtMap.get(bizBill.getString("id"));
                    BigDecimal payUnMatchAmt = payUnMatchAmtMap.get(bizBill.getString("id"));
                    String tDataEntityType = "bei_intelpay";
                    // Payment-side lists are sent as payments and receipt-side lists as receipts.
                    // Exchange bills keep the payment default.
                    if (Arrays.asList("list_cas_paybill", "list_ifm_transhandlebill", "list_cas_agentpaybill", "list_fca_transdownbill").contains(bizBillListKey)) {
                        tDataEntityType = "bei_intelpay";
                    } else if (Arrays.asList("list_cas_recbill", "list_fca_transupbill").contains(bizBillListKey)) {
                        tDataEntityType = "bei_intelrec";
                    }
                    if ("list_cas_exchangebill".equals(bizBillListKey)) {
                        traceType = EmptyUtil.isNoEmpty(recUnMatchAmt) ? "buy" : "sell";
                    }
                    // Uses the unmatched receipt amount if non-empty, else the payment amount,
                    // looked up by bill id.
                    BigDecimal amount = EmptyUtil.isNoEmpty(recUnMatchAmt) ? recUnMatchAmt : payUnMatchAmt;
                    AutoMatchInfoParam autoMatchInfoParam = new AutoMatchInfoParam(
                            tDataEntityType,
                            transDetail.getString("billno"),
                            transDetail.getLong("id"),
                            bizBillType,
                            (String) bizBill.get("billno"),
                            bizBill.getLong("id"),
                            entryId, transDetail.getLong("currency"),
                            traceType,
                            amount,
                            transDetail.getString("bankcheckflag"),
                            transDetail.getDate("bizdate"),
                            thisOpnumber,
                            ""
                    );
                    autoMatchInfoParam.setDifferMatchSourceEntity(differMatchEntityType);
                    tAutoMatchInfoList.add(autoMatchInfoParam);
                }
            }
        }
        // 差错匹配确认
        DispatchServiceHelper.invokeBizService("tmc", "bei", "AutoMatchHelperService", "excute", new Object[]{tAutoMatchInfoList, ReceredWayEnum.DIFFERMATCH.getValue(), null, true, autoRecPayBizBillIdSet });
        // 差错写入日志
        CasFlowConfirmLogHelper.saveDifferMatchLog(tAutoMatchInfoList);
        operate.getOption().setVariableValue("refreshBizList", JSON.toJSONString(bizBIllKeyList));
    }

    /**
     * Turns bill rows into plain maps with billid, billno, billtype (the list key without
     * "list_"), billentryid for entry rows, tracetype for exchange bills and matchamount.
     * equalAmtConfirmToAcct reads only these keys.
     */
    public static List<Map<String, Object>> bizBillToSameDynObj(DynamicObjectCollection bizBills, String listKey,
                                                                Map<String, BigDecimal> idToUnMatchAmtMap, boolean recFlag, boolean entrySelected) {
        List<Map<String, Object>> resultList = new ArrayList<>(bizBills.size());
        for (DynamicObject bizBill : bizBills) {
            Map<String, Object> dynObj = new HashMap<>(16);
            Long id = bizBill.getLong("id");
            dynObj.put("billid", id);
            dynObj.put("billno", bizBill.getString("billno"));
            dynObj.put("billtype", listKey.substring(5));
            String idStr = id.toString();
            if ("list_cas_agentpaybill".equals(listKey) || "list_fca_transupbill".equals(listKey) || "list_fca_transdownbill".equals(listKey)) {
                if (entrySelected || !"list_cas_agentpaybill".equals(listKey)) {
                    String entryIdField = "list_cas_agentpaybill".equals(listKey) ? "entry.id" :
                            "entrys.id";
                    Long entryId = bizBill.getLong(entryIdField);
                    dynObj.put("billentryid", entryId);
                    // With an entry selected, idStr becomes "id,entryId". It must match the keys
                    // of idToUnMatchAmtMap. Without an entry selected, an agent pay bill leaves
                    // billentryid out, so later keys carry "null".
                    idStr = idStr + "," + entryId;
                }
            } else if ("list_cas_exchangebill".equals(listKey)) {
                // Exchange bills are traced as buy for receipts and sell for payments.
                String traceType = recFlag ? "buy" : "sell";
                dynObj.put("tracetype", traceType);
            }
            if (idToUnMatchAmtMap != null) {
                // matchamount is null when the id key has no entry in the unmatched-amount map.
                BigDecimal matchAmt = idToUnMatchAmtMap.get(idStr);
                dynObj.put("matchamount", matchAmt);
            }
            resultList.add(dynObj);
        }

        return resultList;
    }


    private ManualMatchCheck selectValidate() {
        // The check starts as passed and is marked failed on the first rule that fails.
        ManualMatchCheck selectCheck = new ManualMatchCheck(false);

        BillList detailList = (BillList) getControl("list_bei_transdetail_cas");
        ListSelectedRowCollection detailSelectedRows = detailList.getSelectedRows();

        // Details must be selected before anything else is checked.
        if (detailSelectedRows == null || detailSelectedRows.isEmpty()) {
            getView()
                    .showTipNotification(ResManager.loadKDString("请在交易明细和业务单据两个列表中分别选择需要匹配的数据。",
                            "ManualMatchPlugin_7", "fi-cas-formplugin", new Object[]{}));
            selectCheck.setCheckFail(true);
            return selectCheck;
        }

        DynamicObjectCollection transDetailList = QueryServiceHelper.query("bei_transdetail_cas",
                "id,billno,writeoffstatus,claimnoticebillno"
                , new QFilter[]{new QFilter("id", "in", detailSelectedRows.getPrimaryKeyValues())});
        // 校验已通知认领
        Set<String> hadNoticeDetailNoSet = ManualMatchHelper.getHadClaimNoticeDetailNoSet(transDetailList.toArray(new DynamicObject[0]));
        if (EmptyUtil.isNoEmpty(hadNoticeDetailNoSet)) {
            String msg = ResManager.loadKDString("以下交易明细已进行通知认领，请重新选择。", "ManualMatchPlugin_44",
                    "fi-cas-formplugin", new Object[]{});
            getView().showConfirm(msg, String.join("\r\n", hadNoticeDetailNoSet),
                    MessageBoxOptions.OK, ConfirmTypes.Default,
                    new ConfirmCallBackListener("hadNoticeConfirm", this));
            selectCheck.setCheckFail(true);
            return selectCheck;
        }

        // 校验选择范围内是否有已被核销的交易明细
        List<String> detailNos = ManualWriteOffHelper.getWriteOffedTransDetail(transDetailList.toArray(new DynamicObject[0]));
        if (!detailNos.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("交易明细（交易明细单据编号：%1$s）已核销，请重新选择。", "ManualMatchPlugin_43",
                    "fi-cas-formplugin", new Object[]{String.join(",", detailNos)}));
            selectCheck.setCheckFail(true);
            return selectCheck;
        }
        //校验交易明细列表与业务列表勾选总计数量
        Map<String, Integer> bizBillIdMap = getBizBillSelectedCountMap();
        // Throws a business exception when details times selected bill rows reach the limit.
        checkMaxCountSelected(detailSelectedRows.getPrimaryKeyValues());
        //未选中业务单据时提示重新选择
        int bizBillSizeSum = bizBillIdMap.values().stream().reduce(Integer::sum).orElse(0);
        if (bizBillSizeSum == 0) {
            getView()
                    .showTipNotification(ResManager.loadKDString("请在交易明细和业务单据两个列表中分别选择需要匹配的数据。",
                            "ManualMatchPlugin_7", "fi-cas-formplugin", new Object[]{}));
            selectCheck.setCheckFail(true);
            return selectCheck;
        }
        selectCheck.setBizBillIdMap(bizBillIdMap);
        selectCheck.setDetailSelectedRows(detailSelectedRows);
        return selectCheck;
    }

    public void checkMaxCountSelected(Object[] primaryKeyValues) {
        // Per list it counts entry keys when any are present, else head keys. Example: 10 details
        // times 50000 rows equals 500000 and throws.
        if (EmptyUtil.isNoEmpty(primaryKeyValues)) {
            long detailSize = primaryKeyValues.length;
            long bizBillCnt = 0L;
            Set<String> matchFieldMapKeys = matchFieldMap.keySet();
            for (String listKey : matchFieldMapKeys) {
                BillList listBizBill = getControl(listKey);
                Object[] primaryKey = listBizBill.getSelectedRows().getPrimaryKeyValues();
                Object[] entryPrimaryKey = listBizBill.getSelectedRows().getEntryPrimaryKeyValues();
                if (EmptyUtil.isNoEmpty(entryPrimaryKey)) {
                    bizBillCnt = bizBillCnt + entryPrimaryKey.length;
                } else if (EmptyUtil.isNoEmpty(primaryKey)) {
                    bizBillCnt = bizBillCnt + primaryKey.length;

                }
            }
            if (detailSize * bizBillCnt >= maxSizeHandMatch) {
                throw new KDBizException(ResManager.loadKDString("手工匹配多对多（含一对多，多对一）所选交易明细和业务单据的数量积不可超过500000（其中分录记一条），请调整修改。",
                        "PartAmtAllotPlugin_5", "fi-cas-formplugin", new Object[]{}));
            }
        }
    }

    public List<ManualMatchCheck> matchValidate(String opKey) {
        ManualMatchCheck selectCheck = selectValidate();
        if (selectCheck.isCheckFail()) {
            // A failed selection check is returned as the only element.
            return Collections.singletonList(selectCheck);
        }
        Map<String, Integer> bizBillIdMap = selectCheck.getBizBillIdMap();
        List<ManualMatchCheck> checkInfoList = new ArrayList<>(bizBillIdMap.size());
        ListSelectedRowCollection detailSelectedRows = selectCheck.getDetailSelectedRows();
        List<Long> transDetailIdList = detailSelectedRows.stream().map(r -> ((Long) r.getPrimaryKeyValue())).collect(Collectors.toList());

        //获取交易明细信息
        DynamicObjectCollection transDetails = QueryServiceHelper.query("bei_transdetail_cas", "id,billno,bizdate,currency,accountbank,bankcheckflag,creditamount,debitamount", new QFilter[]{
                new QFilter("id", "in", transDetailIdList)
        });
        // Each check starts failed and is marked passed only at the end, so any early return
        // leaves it failed.
        for (Map.Entry<String, Integer> bizBillIdEntry : bizBillIdMap.entrySet()) {
            ManualMatchCheck checkInfo = new ManualMatchCheck(true);
            checkInfoList.add(checkInfo);
            String bizBillListKey = bizBillIdEntry.getKey();
            BillList bizBillList = (BillList) getControl(bizBillListKey);

            ListSelectedRowCollection bizBillSelectedRows = bizBillList.getSelectedRows();
            checkInfo.setBizBillListKey(bizBillListKey);
            Set<Long> billTypeSet = null;
            // Several selected pay bills on the only selected list have their bill types gathered
            // for the reverse-match check.
            if (bizBillIdMap.size() == 1 && bizBillIdMap.containsKey("list_cas_paybill") && bizBillIdMap.get("list_cas_paybill") > 1) {
                DynamicObjectCollection payBillList = QueryServiceHelper.query("cas_paybill", "id,billtype", new QFilter[]{
                        new QFilter("id", "in", bizBillSelectedRows.getPrimaryKeyValues())
                });
                billTypeSet = payBillList.stream().map(o -> o.getLong("billtype")).collect(Collectors.toSet());
            }

            // The first tip word names the operation, and the other two fill the direction
            // message.
            List<String> tipsList = new ArrayList<>(5);
            if ("routinematch".equals(opKey)) {
                tipsList.add(ResManager.loadKDString("常规匹配", "ManualMatchPlugin_17", "fi-cas-formplugin", new Object[0]));
                tipsList.add(ResManager.loadKDString("方向一致", "ManualMatchPlugin_19", "fi-cas-formplugin", new Object[0]));
                tipsList.add(ResManager.loadKDString("未匹配收款金额", "ManualMatchPlugin_21", "fi-cas-formplugin", new Object[0]));
            } else if ("reversematch".equals(opKey)) {
                tipsList.add(ResManager.loadKDString("反向匹配", "ManualMatchPlugin_18", "fi-cas-formplugin", new Object[0]));
                tipsList.add(ResManager.loadKDString("方向相反", "ManualMatchPlugin_20", "fi-cas-formplugin", new Object[0]));
                tipsList.add(ResManager.loadKDString("未匹配付款金额", "ManualMatchPlugin_22", "fi-cas-formplugin", new Object[0]));
            }
            // Reverse matching needs a single list and, for pay bills, a single bill type.
            if ("reversematch".equals(opKey) && (bizBillIdMap.size() > 1 || (billTypeSet != null && billTypeSet.size() > 1))) {
                getView().showTipNotification(String.format(ResManager.loadKDString("匹配失败。%1$s时，请保证所选业务单据均属于同一单据类型。\r\n示例：所选单据全部都是收款单或者全部都是同名转账单。", "ManualMatchPlugin_8", "fi-cas-formplugin", new Object[0]), tipsList.get(0)));
                return checkInfoList;
            }
            List<BigDecimal> unMatchDetailAmtList = new ArrayList<>(transDetails.size());
            // 转换为：借贷方向 + 银行账户 + 币种 放入Set，用于判断
            Set<String> acctBankCurrencySet = transDetails.stream().map(o -> {
                String type = null;
                BigDecimal creditAmount = o.getBigDecimal("creditamount");
                BigDecimal debitAmount = o.getBigDecimal("debitamount");
                if (creditAmount != null && creditAmount.compareTo(BigDecimal.ZERO) != 0) {
                    type = "r";
                    unMatchDetailAmtList.add(creditAmount);
                } else if (debitAmount != null && debitAmount.compareTo(BigDecimal.ZERO) != 0) {
                    type = "p";
                    unMatchDetailAmtList.add(debitAmount);
                }
                return String.join("#", type ,o.get("accountbank").toString(),o.get("currency").toString());
            }).collect(Collectors.toSet());
            if (acctBankCurrencySet.size() > 1) {
                getView().showTipNotification(String.format(ResManager.loadKDString("匹配失败。%1$s时，请保证所选交易明细的银行账户相同、币种相同、方向唯一，要么全部是收款流水，要么全部是付款流水。", "ManualMatchPlugin_6", "fi-cas-formplugin", new Object[0]), tipsList.get(0)));
                return checkInfoList;
            }

            String acctBankCurrencyStr = acctBankCurrencySet.toArray()[0].toString();
            String[] acctBankCurrencyArr = acctBankCurrencyStr.split("#");
            String detailDirect = acctBankCurrencyArr[0];
            String detailBank = acctBankCurrencyArr[1];
            String detailCurrency = acctBankCurrencyArr[2];
            Boolean recFlag = false;

            Set<Boolean> detailAmtDirectSet = new HashSet<>(2);
            // Routine matching treats receipts as rec and reverse matching treats payments as rec.
            // Reverse matching also needs every detail amount to have the same sign.
            if ("routinematch".equals(opKey)) {
                recFlag = "r".equals(detailDirect);
            } else if ("reversematch".equals(opKey)) {
                detailAmtDirectSet = unMatchDetailAmtList.stream().map(a -> a.compareTo(BigDecimal.ZERO) > 0).collect(Collectors.toSet());
                if (detailAmtDirectSet.size() > 1) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("匹配失败。反向匹配时，请保证所选交易明细正负数唯一，要么全部是正数，要么全部是负数。", "ManualMatchPlugin_23", "fi-cas-formplugin", new Object[0]), tipsList.get(0)));
                    return checkInfoList;
                }
                recFlag = "p".equals(detailDirect);
            }

            // The list must be in the same-direction set for the resulting recFlag. Example:
            // reverse matching with payment details uses REC_FLOW_DIRECTION_SAME.
            Set<String> bizBill = recFlag ? REC_FLOW_DIRECTION_SAME : PAY_FLOW_DIRECTION_SAME;
            if (bizBill != null && !bizBill.contains(bizBillListKey)) {
                getView().showTipNotification(String.format(ResManager.loadKDString("匹配失败。%1$s时，请保证所选业务单据与交易明细%2$s。\r\n示例：如果选择收款流水进行%1$s，那么只有%3$s≠0 的业务单据才能参与匹配。", "ManualMatchPlugin_9", "fi-cas-formplugin", new Object[0]), tipsList.get(0), tipsList.get(1), tipsList.get(2)));
                return checkInfoList;
            }

            Object[] entryPKValues = bizBillSelectedRows.getEntryPrimaryKeyValues();
            boolean entrySelected = entryPKValues.length > 0 && entryPKValues[0] != null;

            String unMatchAmtField = matchFieldMap.get(bizBillListKey).getLeft().get(0);
            DynamicObjectCollection bizBills = getBizBillSelectedData(bizBillListKey, null);

            Boolean finalRecFlag = recFlag;
            // The selected bills must share account and currency. Exchange bills use the buying or
            // selling side chosen by recFlag.
            Set<String> bizBillAcctCurrency = bizBills.stream().map(b -> {
                String acctField = billListFieldMap.get(bizBillListKey).get(1);
                String currencyField = billListFieldMap.get(bizBillListKey).get(2);
                if ("list_cas_exchangebill".equals(bizBillListKey)) {
                    acctField = finalRecFlag ? "buyingaccount" : "sellingaccount";
                    currencyField = finalRecFlag ? "buyingcurrency" : "sellingcurrency";
                }
                return String.join("#", b.get(acctField).toString(), b.get(currencyField).toString());
            }).collect(Collectors.toSet());
            if (bizBillAcctCurrency.size() > 1) {
                getView().showTipNotification(String.format(ResManager.loadKDString("匹配失败。%1$s时，请保证所选业务单据的银行账户相同、币种相同。", "ManualMatchPlugin_29", "fi-cas-formplugin", new Object[0]), tipsList.get(0)));
                return checkInfoList;
            }

            String bizBillAcctCurrencyStr = bizBillAcctCurrency.toArray()[0].toString();
            String[] bizBillAcctCurrencyArr = bizBillAcctCurrencyStr.split("#");

            // 核对明细与单据的银行账号、明细与单据的币种
            boolean detailBizBillAcctCnyDiff;
            // 收款流水对付款单、付款流水对收款单时，需关联其他流水，且对方银行账号须与明细的银行账号一致
            if ((bizBillListKey.equals("list_cas_paybill") && recFlag) || (bizBillListKey.equals("list_cas_recbill") && !recFlag)) {
                Long acctBankId = transDetails.get(0).getLong("accountbank");
                DynamicObject acctBank = QueryServiceHelper.queryOne("bd_accountbanks", "id,bankaccountnumber", new QFilter[]{
                        new QFilter("id", "=", acctBankId)
                });
                String bankAcctNumber = acctBank.getString("bankaccountnumber");
                String oppBankAcctNumberPro;
                if (recFlag) {
                    oppBankAcctNumberPro = "payeebanknum";
                } else {
                    oppBankAcctNumberPro = "payeracctbanknum";
                }

                detailBizBillAcctCnyDiff = bizBills.stream().anyMatch(p -> !p.getBoolean("relateotherflow")
                        || !bankAcctNumber.equals(p.getString(oppBankAcctNumberPro))
                        || !detailCurrency.equals(bizBillAcctCurrencyArr[1]));
            } else {
                // Otherwise the bills' account and currency must equal the details'.
                detailBizBillAcctCnyDiff = (!detailBank.equals(bizBillAcctCurrencyArr[0])) || (!detailCurrency.equals(bizBillAcctCurrencyArr[1]));
            }

            if (detailBizBillAcctCnyDiff) {
                getView().showTipNotification(String.format(ResManager.loadKDString("匹配失败。%1$s时，请保证所选交易明细和业务单据的银行账户相同、币种相同。", "ManualMatchPlugin_30", "fi-cas-formplugin", new Object[0]), tipsList.get(0)));
                return checkInfoList;
            }

            List<String> errMsg = new ArrayList<>();
            // Per-bill checks on entry-level matching rules, with repeated messages removed before
            // they are shown.
            for (DynamicObject dynObj : bizBills) {
                List<String> billErrMsg = checkSelectBill(bizBillList.getEntityId(), dynObj, entrySelected);
                if (billErrMsg != null) {
                    errMsg.addAll(billErrMsg);
                }
            }

            if (errMsg != null && errMsg.size() > 0) {
                getView().showErrorNotification(errMsg.stream().distinct().reduce((s1, s2) -> String.join("\n", s1, s2)).get());
                return checkInfoList;
            }
            // 计算未匹配业务金额
            Map<String, BigDecimal> idToUnMatchAmtMap = getUnMatchBizAmtList(bizBills, bizBillListKey, recFlag, unMatchAmtField, entrySelected, checkInfo);

            boolean haveZeroAmt = idToUnMatchAmtMap.values().stream().anyMatch(amt -> amt.compareTo(BigDecimal.ZERO) == 0);
            if (haveZeroAmt) {
                getView().showTipNotification(String.format(ResManager.loadKDString("匹配失败。%1$s时，请保证所选业务单据与交易明细%2$s。\r\n示例：如果选择收款流水进行%1$s，那么只有%3$s≠0 的业务单据才能参与匹配。", "ManualMatchPlugin_9", "fi-cas-formplugin", new Object[0]), tipsList.get(0), tipsList.get(1), tipsList.get(2)));
                return checkInfoList;
            }

            // Reverse matching needs one sign across all bills, opposite to the details' sign.
            // Example: detail -100 against bills +100 passes.
            if ("reversematch".equals(opKey)) {
                // 反向匹配时，所选业务单据未匹配金额的正负是否唯一
                Set<Boolean> unMatchAmtDirectSet = idToUnMatchAmtMap.values().stream().map(a -> a.compareTo(BigDecimal.ZERO) > 0).collect(Collectors.toSet());
                if (unMatchAmtDirectSet.size() > 1) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("匹配失败。反向匹配时，请保证所选业务单据未匹配金额正负数唯一。示例：如果交易明细付款金额= -100，那么所选业务单据未匹配收款金额必须全部是正数；反之，如果交易明细付款金额=100，那么所选业务单据未匹配收款金额必须全部是负数。", "ManualMatchPlugin_24", "fi-cas-formplugin", new Object[0]), tipsList.get(0)));
                    return checkInfoList;
                }
                // 反向匹配时，交易明细金额和单据未匹配金额须正负相反
                Boolean detailAmtDirect = detailAmtDirectSet.toArray(new Boolean[0])[0];
                Boolean unMatchAmtDirect = unMatchAmtDirectSet.toArray(new Boolean[0])[0];
                if ((detailAmtDirect && unMatchAmtDirect) || (!detailAmtDirect && !unMatchAmtDirect)) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("所选交易明细与业务单据不满足反向匹配条件，请重新选择。\r\n示例：交易明细付款金额= -100，那么与之反向匹配的单据的未匹配收款金额=100。", "ManualMatchPlugin_38", "fi-cas-formplugin", new Object[0]), tipsList.get(0)));
                    return checkInfoList;
                }
            }

            checkInfo.setIdToUnMatchAmtMap(idToUnMatchAmtMap);
            checkInfo.setRecFlag(recFlag);

            BigDecimal transDetailAmtSum = unMatchDetailAmtList.stream().reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            checkInfo.setTransDetailAmtSum(transDetailAmtSum);

            //代付单进行主表操作时，去除重复的数据
            if ("list_cas_agentpaybill".equals(bizBillListKey) && !entrySelected) {
                List<DynamicObject> reDynObj = new ArrayList<>(5);
                Set<Long> idSet = new HashSet<>(5);
                for (DynamicObject agentBill : bizBills) {
                    long agentId = agentBill.getLong("id");
                    if (idSet.contains(agentId)) {
                        reDynObj.add(agentBill);
                        continue;
                    }
                    idSet.add(agentId);
                }
                bizBills.removeAll(reDynObj);
            }
            checkInfo.setBizBills(bizBills);
            checkInfo.setTransDetails(transDetails);
            checkInfo.setEntrySelected(entrySelected);
            checkInfo.setCheckFail(false);
        }
        return checkInfoList;
    }

    /**
     * billtype is the list's entity id. Returns an empty list when the bill passes; the result is
     * never null.
     */
    private List<String> checkSelectBill(String billtype, DynamicObject busnessBill, boolean fieldInEntry) {
        List<String> errMsg = new ArrayList<>(2);
        if ((SourceBillTypeEnum.AGENTPAYBILL.getValue().equals(billtype)
                || SourceBillTypeEnum.TRANSUPBILL.getValue().equals(billtype)
                || SourceBillTypeEnum.TRANSDOWNBILL.getValue().equals(billtype)) && busnessBill.getBoolean("ismatchbyhead") && fieldInEntry) {
            errMsg.add(String.format(ResManager.loadKDString("单据“%s”已经按头匹配，不支持按分录匹配。", "ManualMatchPlugin_12",
                    "fi-cas-formplugin", new Object[0]), busnessBill.getString("billno")));
        }

        if (fieldInEntry && (SourceBillTypeEnum.TRANSUPBILL.getValue().equals(billtype)
                || SourceBillTypeEnum.TRANSDOWNBILL.getValue().equals(billtype))
                && !("normal".equals(busnessBill.getString("entrys.state")))) {
            errMsg.add(String.format(ResManager.loadKDString("单据“%s”所选分录状态有误，请检查分录状态。", "ManualMatchPlugin_13",
                    "fi-cas-formplugin", new Object[0]), busnessBill.getString("billno")));
        }
        if (fieldInEntry && SourceBillTypeEnum.AGENTPAYBILL.getValue().equals(billtype)) {
            if (busnessBill.getBoolean("isencryption")) {
                errMsg.add(String.format(ResManager.loadKDString("单据（%s）所选分录金额加密，不支持按分录匹配。", "ManualMatchPlugin_14",
                        "fi-cas-formplugin", new Object[0]), busnessBill.getString("billno")));
            }
            if (busnessBill.getBoolean("isdiffcur")) {
                errMsg.add(String.format(ResManager.loadKDString("单据（%s）为异币种付款单据，不支持按分录匹配。", "ManualMatchPlugin_15",
                        "fi-cas-formplugin", new Object[0]), busnessBill.getString("billno")));
            }
        }
        return errMsg;
    }

    private Map<String, Integer> getBizBillSelectedCountMap() {
        Map<String, Integer> bizBillCnt = new HashMap<>(16);
        for (String listKey : matchFieldMap.keySet()) {
            BillList listBizBill = this.getControl(listKey);
            // Counts head keys per list, and lists with no selection are left out of the map.
            int size = listBizBill.getSelectedRows().getPrimaryKeyValues().length;
            if (size > 0) {
                bizBillCnt.put(listKey, size);
            }
        }
        return bizBillCnt;
    }

    private Map<String, BigDecimal> getUnMatchBizAmtList(DynamicObjectCollection bizBills, String bizBillListKey,
                                                         boolean recFlag, String unMatchAmtField,
                                                         boolean entrySelected, ManualMatchCheck checkInfo) {
        // Keys are the bill id, or "id,entryId" for agent entries and fund transfers. These keys
        // must line up with bizBillToSameDynObj.
        Map<String, BigDecimal> idToAmtMap = new HashMap<>(bizBills.size());
        String bizAmtFieldDir = null;
        for (DynamicObject bill : bizBills) {
            String id = bill.getString("id");
            String bizAmtField;
            // A pay bill uses its payment field for payments. For receipts it uses the receipt
            // field only when it relates to another flow; otherwise zero is stored, which fails
            // the match later.
            if ("list_cas_paybill".equals(bizBillListKey)) {
                boolean relateOtherFlow = bill.getBoolean("relateotherflow");
                if (!recFlag) {
                    bizAmtField = unMatchAmtField.split("#")[1];
                } else {
                    if (recFlag && relateOtherFlow) {
                        bizAmtField = unMatchAmtField.split("#")[0];
                    } else {
                        idToAmtMap.put(id, BigDecimal.ZERO);
                        continue;
                    }
                }
            } else if ("list_cas_recbill".equals(bizBillListKey)) {
                boolean relateOtherFlow = bill.getBoolean("relateotherflow");
                if (recFlag) {
                    bizAmtField = unMatchAmtField.split("#")[0];
                } else {
                    if (!recFlag && relateOtherFlow) {
                        bizAmtField = unMatchAmtField.split("#")[1];
                    } else {
                        idToAmtMap.put(id, BigDecimal.ZERO);
                        continue;
                    }
                }
            } else if ("list_cas_agentpaybill".equals(bizBillListKey)) {
                bizAmtField = entrySelected ? unMatchAmtField.split("#")[0] : unMatchAmtField.split("#")[1];
                if (entrySelected) {
                    String entryId = bill.getString("entry.id");
                    id = id + "," + entryId;
                }
            } else if ("list_fca_transupbill".equals(bizBillListKey) || "list_fca_transdownbill".equals(bizBillListKey)) {
                bizAmtField = unMatchAmtField.split("#")[0];
                String entryId = bill.getString("entrys.id");
                id = id + "," + entryId;
            } else if ("list_cas_exchangebill".equals(bizBillListKey)) {
                bizAmtField = recFlag ? unMatchAmtField.split("#")[0] : unMatchAmtField.split("#")[1];
            } else {
                bizAmtField = unMatchAmtField;
            }
            // The field of the last bill processed decides the direction below.
            bizAmtFieldDir = bizAmtField;
            BigDecimal unMatchAmt = bill.getBigDecimal(bizAmtField);
            idToAmtMap.put(id, unMatchAmt);
        }

        /**
         * 根据业务单类型确定匹配方向
         */
        String direction = "";
        // Pay and rec bills take "rec" only from unmatchamountrec, and exchange bills only from
        // buyunmatchamount.
        if ("list_cas_paybill".equals(bizBillListKey)
                || "list_cas_recbill".equals(bizBillListKey)) {
            direction = "unmatchamountrec".equals(bizAmtFieldDir) ? "rec" : "pay";
        } else if ("list_cas_exchangebill".equals(bizBillListKey)) {
            direction = "buyunmatchamount".equals(bizAmtFieldDir) ? "rec" : "pay";
        } else if ("list_cas_agentpaybill".equals(bizBillListKey)
                || "list_fca_transdownbill".equals(bizBillListKey)
                || "list_ifm_transhandlebill".equals(bizBillListKey)) {
            direction = "pay";
        } else if ("list_fca_transupbill".equals(bizBillListKey)) {
            direction = "rec";
        }
        checkInfo.setDirection(direction);
        return idToAmtMap;
    }

    private DynamicObjectCollection getBizBillSelectedData(String listKey, String dateField) {
        // Selects the list's match fields plus an optional date field from the entity named by the
        // list key without "list_".
        String queryField = matchFieldMap.get(listKey).getRight();
        if (dateField != null) {
            queryField = queryField + "," + dateField;
        }
        String entityId = listKey.substring(5);
        BillList billList = this.getControl(listKey);
        Object[] pkValues = billList.getSelectedRows().getPrimaryKeyValues();
        QFilter queryFilter = new QFilter("id", "in", pkValues);
        Object[] entryPkValues = billList.getSelectedRows().getEntryPrimaryKeyValues();
        // Entry-based lists picked by entry are also narrowed to the selected entry ids; otherwise
        // every entry row of the selected bills is returned.
        if (Arrays.asList("list_cas_agentpaybill", "list_fca_transupbill", "list_fca_transdownbill").contains(listKey)) {
            if (entryPkValues.length > 0 && entryPkValues[0] != null) {
                String entryId = "entry.id";
                if ("list_fca_transupbill".equals(listKey) || "list_fca_transdownbill".equals(listKey)) {
                    entryId = "entrys.id";
                }
                queryFilter.and(entryId, "in", entryPkValues);
            }
        }
        return QueryServiceHelper.query(entityId, queryField, new QFilter[]{queryFilter});
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent args) {
        super.closedCallBack(args);
        String actionId = args.getActionId();
        // The allocation dialog returns one list key as a string. A blank return means no match
        // was made.
        if ("partAmtAllotConfirm".equals(actionId) && StringUtils.isNotEmpty((String) args.getReturnData())) {
            // 手工匹配－常规匹配
            String refreshBizList = (String) args.getReturnData();
            //刷新明细和业务单
            successCallBackRefresh(refreshBizList);
            this.getView().showSuccessNotification(ResManager.loadKDString("手工匹配（常规匹配）成功。", "ManualMatchPlugin_16",
                    "fi-cas-formplugin", new Object[0]), 4000);
        } else if ("differMatchConfirm".equals(actionId) && EmptyUtil.isNoEmpty(args.getReturnData())) {
            // 手工匹配－差额匹配
            @SuppressWarnings("unchecked")
            List<String> refreshBizListStr = (List<String>) args.getReturnData();
            //刷新明细和业务单
            successCallBackRefresh(refreshBizListStr.toArray(new String[0]));
            this.getView().showSuccessNotification(ResManager.loadKDString("手工匹配（差额匹配）成功。", "ManualMatchPlugin_37",
                    "fi-cas-formplugin", new Object[0]), 4000);
        } else if ("automatch_callback".equals(actionId)) {
            //清除选中的明细单据
            BillList detailList = this.getControl("list_bei_transdetail_cas");
            detailList.clearSelection();
            //刷新明细
            queryBillListByQFilter("list_bei_transdetail_cas", null, null);
            //清空业务单据
            clearAllBizBillSelected();
            //查询业务单据
            queryBizBillList();
        }
    }

    private void successCallBackRefresh(String... bizListKey) {
        // 延迟后再刷新
        try {
            // Waits 300 ms before re-querying; an interrupt ends the wait early and the refresh
            // still runs.
            Thread.sleep(300L);
        } catch (InterruptedException ignored) {
        }
        // In detail-entry mode the detail list keeps only the opener's ids.
        String transDetailNoQuery = this.getPageCache().get("transDetailNoQuery");
        QFilter detailAnd = null;
        if (StringUtils.isNotEmpty(transDetailNoQuery)) {
            @SuppressWarnings("unchecked")
            List<Long> transDetailId = JSON.parseObject(transDetailNoQuery, List.class);
            detailAnd = new QFilter("id", "in", transDetailId);
        }
        BillList detailList = this.getControl("list_bei_transdetail_cas");
        detailList.clearSelection();
        queryBillListByQFilter("list_bei_transdetail_cas", detailAnd, null);

        // In bill-entry mode each refreshed list keeps its cached ids; other lists use the common
        // filter.
        String bizBillNoQuery = this.getPageCache().get("bizBillNoQuery");
        Map<String, JSONArray> bizIdMap = new HashMap<>(5);
        if (StringUtils.isNotEmpty(bizBillNoQuery)) {
            bizIdMap = JSON.parseObject(bizBillNoQuery, Map.class);
        }
        for (String listKey : bizListKey) {
            JSONArray idArr = bizIdMap.get(listKey);
            QFilter bizAnd = null;
            if (idArr != null) {
                bizAnd = new QFilter("id", "in", idArr.toArray());
            }
            // Clears the list's selection, badge and cached sums before re-querying it.
            clearBizBillSelected(listKey);
            queryBillListByQFilter(listKey, bizAnd, null);
        }
        // Clears the totals and both multi-select flags, since no rows are selected any more.
        this.getModel().setValue("unmatchrecamtsum", "");
        this.getModel().setValue("unmatchpayamtsum", "");
        this.getView().getPageCache().remove("multipleSelectedDetail");
        this.getView().getPageCache().remove("multipleSelectedBizBill");
    }

}
