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

/**
 * description 手动匹配
 */
public class ManualMatchPlugin extends AbstractListPlugin implements TabSelectListener, ItemClickListener, SetFilterListener,
        BeforeF7SelectListener {

    private static final String CURR_TAB_NAME_KEY = "currTabName";
    private static final String BIZ_BILL_NO_QUERY = "bizBillNoQuery"; // 业务单据列表及单据id
    private static final String TRANS_DETAIL_NO_QUERY = "transDetailNoQuery"; // 资金流水id
    private static final String MULTIPLESELECTEDDETAIL = "multipleSelectedDetail";
    private static final String MULTIPLESELECTEDBIZBILL = "multipleSelectedBizBill";
    private static final String PREFIX_DATE = "date_";
    private static final String PREFIX_RANGE_QFILTER = "range_qfilter_";
    /**
     * This is PREFIX_DATE joined with the flow list key and "_", giving
     * "date_list_bei_transdetail_cas_".
     */
    private static final String DETAIL_DATE = "date_" + "list_bei_transdetail_cas" + "_";
    private static final String AGENTSELECTEDTYPE = "agent_selected_type";
    private static final String CONFIRM_HAD_NOTICE_KEY = "hadNoticeConfirm";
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
        // Insertion order is kept, so loops over these keys visit the flow list last. Every key
        // must be a BillList control on the form, because registerListener casts and uses each
        // one.
        billListFieldMap = new LinkedHashMap<>(16);
        billListFieldMap.put("list_cas_paybill", Arrays.asList("org", "payeracctbank", "dpcurrency", "bizdate"));
        billListFieldMap.put("list_cas_recbill", Arrays.asList("org", "accountbank", "currency", "bizdate"));
        billListFieldMap.put("list_cas_agentpaybill", Arrays.asList("org", "payeracctbank", "dpcurrency", "bizdate"));
        billListFieldMap.put("list_fca_transupbill", Arrays.asList("company", "accountbank", "currency", "transbilldate"));
        billListFieldMap.put("list_fca_transdownbill", Arrays.asList("company", "accountbank", "currency", "transbilldate"));
        billListFieldMap.put("list_ifm_transhandlebill", Arrays.asList("org", "agentpayeraccount", "currency", "bizdate"));
        // Each list holds four fields in a fixed position. The exchange bill leaves the second and
        // third positions as empty strings.
        billListFieldMap.put("list_cas_exchangebill", Arrays.asList("org", "", "", "bizdate"));
        billListFieldMap.put("list_bei_transdetail_cas", Arrays.asList("company", "accountbank", "currency", "bizdate"));

        // The flow list has no entry here, so fromBillToHere never switches to its tab. The left
        // side lists match fields, with two alternatives joined by '#'. The right side is a
        // comma-separated field string.
        matchFieldMap = new LinkedHashMap<>(16);
        matchFieldMap.put("list_cas_paybill", Pair.of(Arrays.asList(
                "unmatchamountrec#unmatchamountpay", "payeename#recaccbankname", "payeebanknum"),
                "id, billno, dpcurrency, payeracctbank, billtype, unmatchamountrec, unmatchamountpay,"
                        + " payeename, recaccbankname, payeebanknum, relateotherflow, org.name, payeracctbank.bankaccountnumber"));
        matchFieldMap.put("list_cas_recbill", Pair.of(Arrays.asList(
                "unmatchamountrec#unmatchamountpay", "payername", "payeracctbanknum"),
                "id, billno, currency, accountbank, unmatchamountrec, unmatchamountpay, payername,"
                        + " payeracctbanknum, relateotherflow, org.name,accountbank.bankaccountnumber"));
        matchFieldMap.put("list_cas_agentpaybill", Pair.of(Arrays.asList(
                "entry.entryunmatchamount#unmatchamount", "entry.payeename#entry.payee", "entry.payeeacctbank"),
                "id, billno, dpcurrency, payeracctbank, ismatchbyhead, isdiffcur, entry.id, entry.seq, isencryption,"
                        + " entry.entryunmatchamount, unmatchamount, entry.payeename, entry.payee, entry.payeeacctbank"));
        matchFieldMap.put("list_fca_transupbill", Pair.of(Arrays.asList(
                "entrys.entryunmatchamount#unmatchamount", "entrys.subacct_company.name", "entrys.subacct.bankaccountnumber"),
                "id, billno, currency, accountbank, ismatchbyhead, entrys.id, entrys.seq, entrys.state, entrys.entryunmatchamount,"
                        + "unmatchamount, entrys.subacct_company.name, entrys.subacct.bankaccountnumber"));
        matchFieldMap.put("list_fca_transdownbill", Pair.of(Arrays.asList(
                "entrys.entryunmatchamount#unmatchamount", "entrys.subacct_company.name", "entrys.subacct.bankaccountnumber"),
                "id, billno, currency, accountbank, ismatchbyhead, entrys.id, entrys.seq, entrys.state, entrys.entryunmatchamount,"
                        + " unmatchamount, entrys.subacct_company.name, entrys.subacct.bankaccountnumber"));
        matchFieldMap.put("list_ifm_transhandlebill", Pair.of(Arrays.asList(
                "unmatchamountpay", "payeename#recaccbankname", "payeebanknum"),
                "id, billno, unmatchamountpay, payeename, recaccbankname, currency, payeracctbank, agentpayeraccount, payeebanknum"));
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
        super.registerListener(e);
        // btn_query and btn_filter are handled in both beforeClick and click, so the work is split
        // across the two events.
        this.addClickListeners("btn_reset", "btn_query", "btn_filter");
        this.addItemClickListeners("toolbarap");

        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);

        for(String listBill : billListFieldMap.keySet()) {
            BillList billList = this.getControl(listBill);
            billList.addSetFilterListener(this);
            billList.addListRowClickListener(this);
        }

        BasedataEdit accountBankCtrl = this.getControl("filter_accountbank");
        accountBankCtrl.addBeforeF7SelectListener(this);

        BasedataEdit currencyBankCtrl = this.getControl("filter_currency");
        currencyBankCtrl.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        this.initFilterOrgF7();

        // 代发单列表是否按单据头选择
        BillList billList = this.getControl("list_cas_agentpaybill");
        // If the agent pay list shows "entry.id", rows are selected per entry. The cache stores
        // "true" only when selection is by bill header, and stores it as a string.
        boolean selectEntry = billList.getCachedListFields().contains("entry.id");
        this.getPageCache().put(AGENTSELECTEDTYPE, Boolean.toString(!selectEntry));

        // This is the default tab when bizbillname has no matching list.
        String currTabName = "tab_cas_paybill";
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();

        // 赋值过滤条件
        this.getModel().setValue("filter_org", customParams.get("filter_org"));

        Object acctBankParam = customParams.get("filter_accountbank");
        if(acctBankParam != null) {
            // Ids are expected as a fastjson JSONArray. Any other type throws ClassCastException.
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
        // With neither business bills nor flows passed in, the lists stay empty. The tab key is
        // still cached.
        if(StringUtils.isEmpty(bizBillName) && transDetailParam == null) {
            // 无业务单据和资金流水传参时列表不查询数据
            this.queryNoDataList();
            this.getPageCache().put(CURR_TAB_NAME_KEY, currTabName);
            return;
        }

        // 过滤条件校验不通过时列表不查询数据
        String errorMsg = this.validateFilterField();
        // When validation fails, the lists are left empty and fromBillToHere / fromTransDetail are
        // skipped.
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

    private String fromBillToHere(Map<String, Object> customParams, String currTabName) {
        String curListKey = null;
        Object[] bizBillId = null;
        String bizBillName = (String) customParams.get("bizbillname");
        if(StringUtils.isNotEmpty(bizBillName)) {
            curListKey = "list_" + bizBillName;
            // The tab switches only for lists with a matchFieldMap entry, but the list key is
            // cached either way.
            if(matchFieldMap.containsKey(curListKey)) { // 有对应页签时切换到该单据页签
                currTabName = "tab_" + bizBillName;
            }

            Object bizBillIdParam = customParams.get("bizbillid");
            if(bizBillIdParam != null) {
                bizBillId = ((JSONArray) bizBillIdParam).toArray();
            }

            // 业务单据过滤后禁止修改过滤条件，只用于当前单据匹配
            this.getModel().setValue("autofilter", "bizbill");
            // Filters are locked so the page stays bound to the passed bills until btn_reset
            // re-enables them.
            this.getView().setEnable(false, "filter_org", "filter_accountbank", "filter_currency", "autofilter");

            Map<String, Object[]> noQueryBizBillMap = new HashMap<>();
            noQueryBizBillMap.put(curListKey, bizBillId);
            // The cache holds a one-entry map of list key to bill ids. setFilter rebuilds the id
            // filter from it on every refresh, so it must stay a single entry.
            this.getPageCache().put(BIZ_BILL_NO_QUERY, JSON.toJSONString(noQueryBizBillMap));

            // 业务单据列表过滤
            for(String listKey : ManualMatchPlugin.billListFieldMap.keySet()) {
                QFilter qFilter;
                // The flow list is never restricted by id here. It is passed a null filter.
                if("list_bei_transdetail_cas".equals(listKey) && StringUtils.isNotEmpty(bizBillName)) {
                    qFilter = null;
                } else {
                    // A null or empty bizbillid leaves even the current list on the id = 0 filter,
                    // so no rows are shown.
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

    private void fromTransDetail(Map<String, Object> customParams) {
        Object[] transDetailId = null;
        Object transDetailParam = customParams.get("transdetailid");
        if(transDetailParam != null) {
            // 资金流水匹配过滤后禁止修改过滤条件
            transDetailId = ((JSONArray) transDetailParam).toArray();

            this.getModel().setValue("autofilter", "transdetail");
            this.getView().setEnable(false, "filter_org", "filter_accountbank", "filter_currency", "autofilter");
            // Flow ids are cached as a JSON array even when empty. Filters are then still
            // disabled, but the flow list is not refreshed here.
            this.getPageCache().put(TRANS_DETAIL_NO_QUERY, JSON.toJSONString(transDetailId));

            // 资金流水列表过滤并刷新
            if(transDetailId.length > 0) {
                BillList billList = this.getControl("list_bei_transdetail_cas");
                QFilter qFilter = new QFilter("id", "in", transDetailId);
                billList.setFilter(qFilter);
                billList.refresh();
            }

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
        // filter_org is a single basedata value. filter_accountbank is read below as a collection.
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
                // Accounts are limited to the selected organization and to non-virtual ones
                // ("isvirtual" = "0").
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
                // Currency choices depend on the chosen accounts, so both an organization and at
                // least one account are required.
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

        if(qFilter != null) {
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            // The filter is appended to the F7 list's existing filters, not replacing them.
            showParameter.getListFilterParameter().getQFilters().add(qFilter);
        }
    }

    @Override
    public void setFilter(SetFilterEvent evt) {
        // This listener is registered only on billListFieldMap lists, so the source is always a
        // BillList.
        String listKey = ((BillList) evt.getSource()).getKey();
        List<QFilter> qFilters = evt.getQFilters();
        QFilter queryFilter;

        // When filter validation fails, every list refresh gets id = 0 and returns no rows,
        // whatever the cached bill or flow ids are.
        String errorMsg = this.validateFilterField();
        if(StringUtils.isNotEmpty(errorMsg)) {
            queryFilter = new QFilter("id", "=", 0);
        } else {
            // 按照业务单据或流水还原过滤条件
            String bizBillNoQuery = this.getPageCache().get(BIZ_BILL_NO_QUERY);
            String transDetailNoQuery = this.getPageCache().get(TRANS_DETAIL_NO_QUERY);
            // The business bill cache takes precedence for every list except the flow list. The
            // flow list falls through to the flow id cache or to getBillListQFilter.
            if(StringUtils.isNotEmpty(bizBillNoQuery) && !"list_bei_transdetail_cas".equals(listKey)) {
                Map<String, JSONArray> map = JSON.parseObject(bizBillNoQuery, Map.class);
                String key = null;
                Object[] value = null;
                // The cache is written with exactly one entry, so this loop leaves key and value
                // set to that entry. Lists other than that key get the id = 0 filter and show
                // nothing.
                for(Map.Entry<String, JSONArray> m : map.entrySet()) {
                    key = m.getKey();
                    value = m.getValue().toArray();
                }

                if(listKey.equals(key)) {
                    queryFilter = new QFilter("id", "in", value);
                } else {
                    queryFilter = new QFilter("id", "=", 0); // 不查询单据
                }
            } else if(StringUtils.isNotEmpty(transDetailNoQuery) && "list_bei_transdetail_cas".equals(listKey)) {
                List<Long> transDetailId = JSON.parseObject(transDetailNoQuery, List.class);
                queryFilter = new QFilter("id", "in", transDetailId);
            } else {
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
            case "filter_org":
                // Accounts and currencies are filtered by organization, so both are cleared when
                // it changes.
                this.getModel().setValue("filter_accountbank", null);
                this.getModel().setValue("filter_currency", null);
                break;
            case "filter_accountbank":
                this.filterAccountBankChg();
                break;
            case "autofilter": // 筛选依据切换时候处理
                ChangeData[] changeData = e.getChangeSet();
                // Only the first change row is read.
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
            case "btn_query":
                // 查询校验,查询条件正确性校验
                String errorMsg = this.validateFilterField();
                if(StringUtils.isNotEmpty(errorMsg)) {
                    // beforeQueryAndRefresh still runs after a cancel, so selections, amount sums
                    // and control enabling are reset even when validation fails.
                    evt.setCancel(true);
                }
                this.beforeQueryAndRefresh();
                break;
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
        // This is recomputed from the current list columns before every query, using the same rule
        // as afterBindData.
        Boolean headSelected = !new HashSet<>(billList.getCachedListFields()).contains("entry.id");
        this.getPageCache().put(AGENTSELECTEDTYPE, headSelected.toString());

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

        // The checks run in the same order as in setFilter: business bill ids win over flow ids,
        // and plain queryBillList runs only when neither is cached.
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
            // Clearing both cache keys makes later refreshes use getBillListQFilter again. The
            // autofilter value itself is kept.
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
            // beforeClick has already filtered by the chosen basis. This clears selection on the
            // opposite side.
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

}
