/*
 * Drives a manual write-off screen that pairs bank transaction details, selected in an inherited
 * list, with business bills shown in tab pages that are added at run time, one tab per configured
 * bill type. Tab visibility is rebuilt from write-off configs that the current user has permission
 * for. Each tab's embedded bill list opens lazily the first time the tab is selected, tracked
 * through '#'-joined key lists in the page cache. Before the manualwriteoff or autowriteoff
 * operation, both selections are copied into "entryentity" rows and checked for direction, rule
 * start dates, bill conditions and amounts. After success the plugin calls a business service and
 * refreshes every list, while the filter button narrows one side from a single selection on the
 * other.
 */
package kd.fi.cas.formplugin.writeoff;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.service.GenericServiceResult;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.bos.util.Pair;
import kd.fi.cas.business.helper.ClaimWriteOffHelper;
import kd.fi.cas.helper.ManualWriteOffHelper;
import kd.fi.cas.helper.PermissionHelper;
import kd.fi.cas.model.WriteOffBillAmountConfig;
import kd.fi.cas.param.WriteOffParam;
import kd.fi.cas.util.ConditionFactory;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 手工核销
 */
public class ManualWriteOffPlugin extends WriteOffTransDetailList implements TabSelectListener {
    private static final Log logger = LogFactory.getLog(ManualWriteOffPlugin.class);
    /**
     * Page-cache key holding the '#'-joined keys of tabs whose bill list has already been opened.
     * checkBillTabKeyLoad appends to it, removePageTabKey trims it, and forceLoadAllTab drops it
     * so that every tab reopens its list on its next selection.
     */
    private static final String CACHE_TABKEY = "c_tabkey";
    /**
     * 自动核销结果页面
     */
    public static final String CAS_AUTOWRITEOFFRESULTV = "cas_autowriteoffresultv";
    /**
     * 重置按钮清空的字段编码
     */
    private static final String[] RESET_FIELDS = {"filter_org", "filter_accountbank", "filter_currency",
            "fitler_direction", "bizstartdate", "bizenddate",
            "sourcebill"};

    /**
     * Routes tab selection to tabSelected, and clicks on the registered buttons to beforeClick and
     * then click.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);
        this.addClickListeners("btn_filter", "btn_query", "btn_reset");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Tabs are built only after the new data exists, because setBillTabVisible reads
        // "sourcebill" and "fitler_direction" from the model.
        super.afterCreateNewData(e);
        this.setBillTabVisible();
    }

    /**
     * Decides which bill tabs exist, show and are active. When "sourcebill" names a recognised
     * write-off bill, configs come from that bill type and only the first surviving config gets a
     * tab. Otherwise every config for the chosen direction contributes its tab. Configs are first
     * cut down to bill types that pass the permission check for the current user.
     */
    private void setBillTabVisible() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        String sourceBill = (String) model.getValue("sourcebill");
        // 所有的tab字段
        Tab tab = this.getControl("tabap");
        // Design-time tab keys; the list later collects every key that should be hidden.
        List<String> tabKeyList = tab.getItems().stream().map(Control::getKey).collect(Collectors.toList());

        List<WriteOffBillAmountConfig> configs;
        boolean isFromBill = StringUtils.isNotBlank(sourceBill)
                && ManualWriteOffHelper.isWriteOffBill(getTransOrgId(), sourceBill, getDirectFilter());
        if (isFromBill) {
            configs = ManualWriteOffHelper.getConfigByBillType(getTransOrgId(), sourceBill, getDirectFilter());
        } else {
            String direct = (String) model.getValue("fitler_direction");
            configs = ManualWriteOffHelper.getConfigByDirection(getTransOrgId(), direct, getDirectFilter());
        }
        long userId = RequestContext.get().getCurrUserId();
        // 只保留当前用户有权限的单据类型
        Set<String> allBillType = configs.stream()
                .map(t -> new Pair<>(t.getBillType(), t.getAppId()))
                .collect(Collectors.toSet())
                .stream()
                .filter(t -> PermissionHelper.checkPermission(userId, t.getValue(), t.getKey(), "47150e89000000ac"))
                .map(Pair::getKey)
                .collect(Collectors.toSet());
        // A bill type is kept when any of its (bill type, app id) pairs passed, because the set
        // keeps bill types only. Example: configs A/app1, A/app2 and B/app1 where only A/app2
        // passes give allBillType {A}, and both A configs remain.
        configs = configs.stream().filter(t -> allBillType.contains(t.getBillType())).collect(Collectors.toList());
        // The permitted bill-type set is stored in the page cache through the helper, so it is
        // available to later requests of this page.
        ManualWriteOffHelper.putAllBillType(this.getPageCache(), allBillType);

        Set<String> visibleTabs = new HashSet<>(16);
        List<WriteOffBillAmountConfig> visibleConfigs = new ArrayList<>(10);
        String activeTab = null;
        // With no permitted config, no tab becomes visible or active, and every known tab is
        // hidden below.
        if (!configs.isEmpty()) {
            activeTab = configs.get(0).getTabKey();
            if (isFromBill) {
                visibleConfigs.add(configs.get(0));
                visibleTabs.add(activeTab);
            } else {
                visibleConfigs = configs;
                visibleTabs = configs.stream().map(WriteOffBillAmountConfig::getTabKey).collect(Collectors.toSet());
            }
        }
        // Creates the controls for visible tabs that are not on the form yet, before visibility is
        // applied to them.
        this.addTabByConfig(tab, tabKeyList, visibleConfigs);
        // Tabs added in earlier calls are listed under "Tab_Add". They are merged in so that a
        // dynamic tab that drops out of visibleTabs, for example after a direction change, is
        // hidden too.
        String addedTabs = this.getPageCache().get("Tab_Add");
        if (StringUtils.isNotBlank(addedTabs)) {
            for (String addedKey : StringUtils.split(addedTabs, "#")) {
                if (!tabKeyList.contains(addedKey)) {
                    tabKeyList.add(addedKey);
                }
            }
        }
        // What remains is exactly the set of tabs to hide. Their keys also leave CACHE_TABKEY, so
        // a hidden tab that shows again reopens its list with fresh filters.
        tabKeyList.removeAll(visibleTabs);
        if (!tabKeyList.isEmpty()) {
            this.removePageTabKey(tabKeyList);
            view.setVisible(false, tabKeyList.toArray(new String[0]));
        }
        if (!visibleTabs.isEmpty()) {
            view.setVisible(true, visibleTabs.toArray(new String[0]));
        }
        if (StringUtils.isNotBlank(activeTab)) {
            tab.activeTab(activeTab);
        }
    }

    /**
     * 按配置添加尚未存在的tab页
     *
     * @param tab
     * @param allTabKeyList 存量tab页
     * @param visibleConfigs 可见的配置
     */
    private void addTabByConfig(Tab tab, List<String> allTabKeyList, List<WriteOffBillAmountConfig> visibleConfigs) {
        // Rebuilds the list of keys added earlier from "Tab_Add", so that a tab is never created
        // twice across calls.
        List<String> tabAddList = new ArrayList<>(10);
        IPageCache pageCache = this.getPageCache();
        String addTab = pageCache.get("Tab_Add");
        if (StringUtils.isNotBlank(addTab)) {
            tabAddList.addAll(Arrays.stream(StringUtils.split(addTab, "#")).collect(Collectors.toList()));
        }
        // Several configs can share a tab key. The merge keeps the last config per key, so that
        // config supplies the tab's caption. Keys already on the form or already added are
        // skipped.
        List<Map<String, Object>> items = visibleConfigs.stream()
                .collect(Collectors.toMap(WriteOffBillAmountConfig::getTabKey, Function.identity(), (p, q) -> q))
                .entrySet().stream()
                .filter(t -> !allTabKeyList.contains(t.getKey()) && !tabAddList.contains(t.getKey()))
                .map(t -> {
                    // Recording the key inside the stream lets the joined list written back below
                    // include every tab created in this call.
                    tabAddList.add(t.getKey());
                    TabPageAp tabPage = new TabPageAp();
                    tabPage.setId(t.getKey());
                    tabPage.setKey(t.getKey());
                    tabPage.setName(new LocaleString(t.getValue().getTabName()));
                    return tabPage.createControl();
                }).collect(Collectors.toList());
        // The cache is rewritten only when at least one control was actually added.
        if (!items.isEmpty()) {
            tab.addControls(items);
            pageCache.put("Tab_Add", StringUtils.join(tabAddList, "#"));
        }
    }

    @Override
    public void tabSelected(TabSelectEvent event) {
        String tabKey = event.getTabKey();
        if (checkBillTabKeyLoad(tabKey)) {
            this.showTabForm(tabKey);
        }
    }

    /**
     * 判断tab对应的页面是否加载过
     *
     * @param tabKey tab编码
     * @return true代表未加载过
     */
    private boolean checkBillTabKeyLoad(String tabKey) {
        IPageCache pageCache = this.getPageCache();
        String tabKeyStr = pageCache.get(CACHE_TABKEY);
        // Membership is tested against the individual keys of the '#'-joined key list.
        if (!StringUtils.isBlank(tabKeyStr) && Arrays.asList(StringUtils.split(tabKeyStr, "#")).contains(tabKey)) {
            return false;
        }
        // Only a null value starts a fresh list. An empty value left by removePageTabKey yields
        // "#t1", and StringUtils.split skips the empty token, so later lookups still find t1.
        tabKeyStr = null == tabKeyStr ? tabKey : tabKeyStr + "#" + tabKey;
        pageCache.put(CACHE_TABKEY, tabKeyStr);
        return true;
    }

    /**
     * 强制加载所有tab页面
     */
    private void forceLoadAllTab() {
        // Clears all load marks. The current tab is not reopened here; callers follow with
        // refreshCurrentBillForm.
        IPageCache pageCache = this.getPageCache();
        pageCache.remove(CACHE_TABKEY);
    }

    /**
     * 将tab从页面缓存中删除
     *
     * @param tabKeys tab数组
     */
    private void removePageTabKey(List<String> tabKeys) {
        IPageCache pageCache = this.getPageCache();
        String tabKeyStr = pageCache.get(CACHE_TABKEY);
        if (StringUtils.isNotBlank(tabKeyStr)) {
            String[] split = StringUtils.split(tabKeyStr, "#");
            String leftTabKey = Arrays.stream(split).filter(t -> !tabKeys.contains(t)).collect(Collectors.joining("#"));
            pageCache.put(CACHE_TABKEY, leftTabKey);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("fitler_direction".equals(name)) {
            // 收付标识改变，需要重新设置tab可见
            this.setBillTabVisible();
        } else if ("autofilter".equals(name)) {
            IFormView view = this.getView();
            DynamicObject dataEntity = this.getModel().getDataEntity();
            if ("transdetail".equals(dataEntity.getString("autofilter"))) {
                BillList transDetailList = this.getTransDetailList();
                // 切换为以交易明细为主过滤，选中条数为0或1时可见
                view.setVisible(transDetailList.getSelectedRows().size() <= 1, new String[]{"accufilterap"});
            } else if ("bizbill".equals(dataEntity.getString("autofilter"))) {
                List<Pair<IFormView, BillList>> selectedBillList = ManualWriteOffHelper.getSelectedBillList(view);
                List<ListSelectedRow> selectedRows = selectedBillList.stream()
                        .flatMap(t -> t.getValue().getSelectedRows().stream())
                        .collect(Collectors.toList());
                // 切换为以业务单据为主过滤，选中条数为0或1时可见
                view.setVisible(selectedRows.size() <= 1, new String[]{"accufilterap"});
            }
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        if ("btn_filter".equals(control.getKey())) {
            if (!this.validateFilter()) {
                evt.setCancel(true);
            }
        }
    }

    /**
     * 选单校验
     *
     * @return if true代表校验通过
     */
    private boolean validateFilter() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String autoFilter = dataEntity.getString("autofilter");
        if (!dataEntity.getBoolean("amtprecisematch") && !dataEntity.getBoolean("bizdateprecisematch")) {
            this.getView().showTipNotification(ResManager.loadKDString("请勾选精准查询选项。", "ManualWriteOffEdit_9", "fi-cas-formplugin", new Object[0]));
            return false;
        }
        // The check methods only append rows, so clearing first keeps rows from earlier checks out
        // of the single-row tests later on.
        this.cleanSelectBillEntry();
        if ("transdetail".equals(autoFilter)) {
            // 检查交易明细的选择
            return this.checkTransDetailSelected();
        } else if ("bizbill".equals(autoFilter)) {
            // 检查业务单据页签的手工选单
            return this.checkAllBillPageSelected();
        }
        return false;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        if ("btn_filter".equals(control.getKey())) {
            dataEntity.set("isaccuquery", Boolean.TRUE);
            String autoFilter = dataEntity.getString("autofilter");
            if ("transdetail".equals(autoFilter)) {
                this.queryBillForm();
            } else if ("bizbill".equals(autoFilter)) {
                this.queryTranDetail();
            }
        } else if ("btn_reset".equals(control.getKey())) {
            this.reset();
        }
    }

    /**
     * 重置界面条件
     */
    private void reset() {
        IDataModel model = this.getModel();
        for (String field : RESET_FIELDS) {
            model.setValue(field, null);
        }
        model.setValue("isaccuquery", Boolean.FALSE);
    }

    /**
     * 查询当前页签的业务单据列表
     */
    private void queryBillForm() {
        BillList transList = this.getTransDetailList();
        ListSelectedRowCollection rows = transList.getSelectedRows();
        if (rows.size() == 1) {
            ManualWriteOffHelper.invalidAllPage(this.getPageCache());
            this.forceLoadAllTab();
            this.refreshCurrentBillForm();
        }
    }

    /**
     * 查询业务单据对应的交易明细列表
     */
    private void queryTranDetail() {
        DynamicObjectCollection selectEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        if (selectEntry.size() == 1) {
            List<QFilter> filters = new ArrayList<>(10);
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObject selectObj = selectEntry.get(0);
            if (dataEntity.getBoolean("amtprecisematch")) {
                filters.add(new QFilter("currency", "=", selectObj.getLong("currency")));
                BigDecimal amount = selectObj.getBigDecimal("writeoffamount");
                filters.add(new QFilter("creditamount", "=", amount)
                        .or(new QFilter("debitamount", "=", amount)));
            }
            if (dataEntity.getBoolean("bizdateprecisematch")) {
                Date bizDate = selectObj.getDate("wfbizdate");
                // A bill row without a business date adds no date condition, even with date
                // matching ticked.
                if (Objects.nonNull(bizDate)) {
                    bizDate = DateUtils.getDataFormat(bizDate, true);
                    filters.add(new QFilter("bizdate", "=", bizDate));
                }
            }
            this.refreshTransDetailList(filters);
        }
    }

    /**
     * 刷新当前业务单据列表
     */
    private void refreshCurrentBillForm() {
        Tab tab = this.getControl("tabap");
        this.showTabForm(tab.getCurrentTab());
    }

    /**
     * 设置业务单据过滤条件
     *
     * @param filters
     * @param configs tab页对应的配置
     */
    private void setBillAccountFilter(List<QFilter> filters, List<WriteOffBillAmountConfig> configs) {
        // 同一个tab页的字段取第一个配置
        WriteOffBillAmountConfig config = configs.get(0);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // Here the entry row comes from the selected transaction, and its currency, amount and
        // date are compared against the bill fields named by the config.
        if (dataEntity.getBoolean("isaccuquery")) {
            DynamicObjectCollection selectEntry = dataEntity.getDynamicObjectCollection("entryentity");
            if (selectEntry.size() == 1) {
                DynamicObject selectObj = selectEntry.get(0);
                if (dataEntity.getBoolean("amtprecisematch")) {
                    filters.add(new QFilter(config.getSourceCurrency(), "=", selectObj.getLong("currency")));
                    BigDecimal amount = selectObj.getBigDecimal("writeoffamount");
                    filters.add(new QFilter(config.getSourceAmount(), "=", amount));
                }
                if (dataEntity.getBoolean("bizdateprecisematch")) {
                    filters.add(new QFilter(config.getSourceDate(), "=", selectObj.getDate("wfbizdate")));
                }
            }
        }
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String sourceBill = dataEntity.getString("sourcebill");
        List<Object> billIds = (List<Object>) parameter.getCustomParam("billids");
        // Explicit ids apply only when the "billids" parameter is non-empty and the source bill is
        // neither "bei_intelpay" nor "bei_intelrec". In that case the screen's account, currency
        // and date conditions are not applied.
        boolean isFromBill = EmptyUtil.isNoEmpty(billIds) && StringUtils.isNotBlank(sourceBill)
                && !StringUtils.equalsAny(sourceBill, new CharSequence[]{"bei_intelpay", "bei_intelrec"});
        if (!isFromBill) {
            Long transOrgId = this.getTransOrgId();
            // Example: a transaction org id of 0, no source bill and no precise query add id = 0,
            // so the list is empty even when accounts or currencies are chosen.
            if (((0L == transOrgId) || !StringUtils.isNotBlank(config.getBizOrg()))
                    && StringUtils.isBlank(sourceBill) && !dataEntity.getBoolean("isaccuquery")) {
                // 条件不足时不展示任何单据
                filters.add(new QFilter("id", "=", 0L));
            }
            // Multi-select base-data fields keep each chosen record under "fbasedataid", and its
            // id feeds an "in" condition. The condition is added only when the config names the
            // matching source field.
            List<Long> accountIds = dataEntity.getDynamicObjectCollection("filter_accountbank").stream()
                    .map(t -> t.getDynamicObject("fbasedataid").getLong("id"))
                    .collect(Collectors.toList());
            List<Long> currIds = dataEntity.getDynamicObjectCollection("filter_currency").stream()
                    .map(t -> t.getDynamicObject("fbasedataid").getLong("id"))
                    .collect(Collectors.toList());
            if (!accountIds.isEmpty() && StringUtils.isNotBlank(config.getSourceAccount())) {
                filters.add(new QFilter(config.getSourceAccount(), "in", accountIds));
            }
            if (!currIds.isEmpty() && StringUtils.isNotBlank(config.getSourceCurrency())) {
                filters.add(new QFilter(config.getSourceCurrency(), "in", currIds));
            }
            Date startDate = dataEntity.getDate("bizstartdate");
            Date endDate = dataEntity.getDate("bizenddate");
            // Both date bounds are inclusive, and either may be left empty on its own.
            if (EmptyUtil.isNoEmpty(startDate)) {
                filters.add(new QFilter(config.getSourceDate(), ">=", startDate));
            }
            if (EmptyUtil.isNoEmpty(endDate)) {
                filters.add(new QFilter(config.getSourceDate(), "<=", endDate));
            }
        } else {
            filters.add(new QFilter("id", "in", billIds));
        }
        // True only when the config has no bill condition and some config of the tab has no
        // business condition. A blank business condition admits every bill, so no config condition
        // is added at all. Example: bill condition B with business conditions F1 and F2 adds B and
        // (F1 or F2).
        boolean hasNoneCondition = StringUtils.isBlank(config.getBillFilter())
                && configs.stream().anyMatch(t -> StringUtils.isBlank(t.getBizFilter()));
        // 如果合并的条件，某一个为空，则说明为全过滤
        if (!hasNoneCondition) {
            if (StringUtils.isNotBlank(config.getBillFilter())) {
                filters.add(this.getFilter(config.getBillType(), config.getBillFilter()));
            }
            // Each business condition is parsed against the first config's bill type. Blank ones
            // give null and are skipped, and the others are OR-ed into one filter.
            configs.stream()
                    .map(t -> this.getFilter(config.getBillType(), t.getBizFilter()))
                    .filter(Objects::nonNull)
                    .reduce((p, q) -> p.or(q))
                    .ifPresent(filters::add);
        }
    }

    /**
     * 获取过滤条件
     *
     * @param entity 实体编码
     * @param filter 配置的条件
     * @return QFilter
     */
    private QFilter getFilter(String entity, String filter) {
        if (StringUtils.isBlank(filter)) {
            return null;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        CRCondition condition = SerializationUtils.fromJsonString(filter, CRCondition.class);
        FilterCondition filterCondition = condition.getFilterCondition();
        FilterBuilder filterBuilder = new FilterBuilder(type, filterCondition);
        filterBuilder.setUserService(new UserService());
        filterBuilder.setTimeService(new TimeService());
        filterBuilder.buildFilter(false);
        return filterBuilder.getFilterObject().getQFilter();
    }

    /**
     * 展示tab中业务单据列表
     *
     * @param tabKey tab页key
     */
    private void showTabForm(String tabKey) {
        List<WriteOffBillAmountConfig> configs = ManualWriteOffHelper.getConfigByTabKey(this.getTransOrgId(), tabKey, getDirectFilter());
        if (configs.isEmpty() || StringUtils.isBlank(configs.get(0).getWriteOffBill())) {
            return;
        }
        WriteOffBillAmountConfig config = configs.get(0);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(config.getWriteOffBill());
        parameter.setLookUp(false);
        parameter.setMultiSelect(true);
        parameter.setShowTitle(false);
        parameter.setHasRight(false);
        parameter.setFormId("cas_writeoff_list");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(tabKey);
        parameter.setCustomParam("ismergerows", Boolean.FALSE);
        // The filter list belongs to the show parameter, so setBillAccountFilter fills it in place
        // before the form opens.
        List<QFilter> qFilters = parameter.getListFilterParameter().getQFilters();
        setBillAccountFilter(qFilters, configs);
        this.getView().showForm(parameter);
        ManualWriteOffHelper.addBillFormPage(this.getPageCache(), parameter.getPageId());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        if ("manualwriteoff".equals(op.getOperateKey())) {
            this.cleanSelectBillEntry();
            if (!this.checkManualWriteOff()) {
                args.setCancel(true);
                return;
            }
            this.getView().updateView("entryentity");
        } else if ("autowriteoff".equals(op.getOperateKey())) {
            this.cleanSelectBillEntry();
            if (!this.checkTransDetailSelected()) {
                args.setCancel(true);
            }
        }
    }

    /**
     * Bill rows are appended first and transaction rows second, and the rows are then split by
     * "billtype". The check rejects many-to-many pairs. It then requires, for each transaction and
     * each selected bill type, a matching config whose enable date neither side predates, with
     * every bill also meeting any business condition. Finally it compares amounts and currencies,
     * unless some applied config waives that.
     */
    private boolean checkManualWriteOff() {
        // 检查明细交易和业务单据都是已选择，并且检查数据
        boolean isCheck = this.checkAllBillPageSelected() && this.checkTransDetailSelected();
        if (!isCheck) {
            return false;
        }
        DynamicObjectCollection entrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        Map<String, List<DynamicObject>> billTypeMap = entrys.stream()
                .collect(Collectors.groupingBy(t -> t.getString("billtype")));
        // 交易明细 清单
        List<DynamicObject> transList = billTypeMap.get("bei_transdetail_cas");
        // 业务单据 清单
        List<DynamicObject> billList = billTypeMap.entrySet().stream()
                .filter(t -> !"bei_transdetail_cas".equals(t.getKey()))
                .flatMap(t -> t.getValue().stream())
                .collect(Collectors.toList());
        // 交易明细和业务单据都是多条，则无法支持核销
        if (transList.size() > 1 && billList.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("不支持多对多核销，请重新选择。", "ManualWriteOffEdit_2", "fi-cas-formplugin"));
            return false;
        }
        // 检查核销规则，是否在开始时间之后
        Set<String> allBillType = billList.stream().map(t -> t.getString("billtype")).collect(Collectors.toSet());
        // 按单据类型分组的业务单据集合
        Map<String, List<DynamicObject>> billGroupMap = billList.stream()
                .collect(Collectors.groupingBy(t -> t.getString("billtype")));
        // Loads the configs of the selected bill types only. Each config is then keyed once per
        // org it lists, as org_direction_billtype, and the first config wins on a duplicate key.
        List<WriteOffBillAmountConfig> configs = ManualWriteOffHelper.loadConfigFromDb(this.getTransOrgId(),
                getDirectFilter(), new QFilter("writeoffbill", "in", allBillType));
        // key:org_direction_billtype
        Map<String, WriteOffBillAmountConfig> configMap = configs.stream()
                .flatMap(t -> t.getOrgIds().stream()
                        .map(w -> new Pair<>(this.getConfigKey(w, t.getDirection(), t.getBillType()), t)))
                .collect(Collectors.toMap(Pair::getKey, Pair::getValue, (p, q) -> p));
        // Stays true only while every applied config requires equal amounts; one waiving config
        // turns the amount check off.
        boolean isRequiredEqual = true;
        String setRuleTip = ResManager.loadKDString("请先设置核销规则。", "ManualWriteOffEdit_5", "fi-cas-formplugin");
        for (DynamicObject trans : transList) {
            Date transDate = trans.getDate("wfbizdate");
            for (Map.Entry<String, List<DynamicObject>> entry : billGroupMap.entrySet()) {
                String billType = entry.getKey();
                WriteOffBillAmountConfig config = this.getBillConfig(trans, billType, configMap);
                if (null == config) {
                    return this.returnTip(setRuleTip);
                }
                for (DynamicObject bill : entry.getValue()) {
                    // A missing transaction date, bill date or enable date passes. A date equal to
                    // the enable date passes, while a date one day earlier fails the pair with the
                    // rule tip.
                    boolean isConfigCheck = Objects.isNull(transDate)
                            || Objects.isNull(config.getEnableDate())
                            || !transDate.before(config.getEnableDate());
                    Date billDate = bill.getDate("wfbizdate");
                    isConfigCheck = isConfigCheck && (Objects.isNull(billDate)
                            || Objects.isNull(config.getEnableDate())
                            || !billDate.before(config.getEnableDate()));
                    if (isConfigCheck) {
                        // 只要有一条配置不要求金额一致，则不校验金额
                        isRequiredEqual = isRequiredEqual && config.getCheckAmountEqual();
                    } else {
                        return this.returnTip(setRuleTip);
                    }
                }
                if (StringUtils.isNotBlank(config.getBizFilter())) {
                    Set<Long> srcIds = entry.getValue().stream()
                            .map(t -> Long.valueOf(t.getString("billid")))
                            .collect(Collectors.toSet());
                    CRCondition targetCondition = SerializationUtils.fromJsonString(config.getBizFilter(), CRCondition.class);
                    ConditionFactory conditionFactory = new ConditionFactory();
                    conditionFactory.init(targetCondition, billType);
                    // ConditionFactory returns the ids that meet the condition. Example: 3
                    // selected bills of which 2 match give sizes 2 and 3, and the check fails.
                    Set<Long> dstIds = conditionFactory.runCondition(srcIds);
                    if (dstIds.size() != srcIds.size()) {
                        return this.returnTip(setRuleTip);
                    }
                }
            }
        }
        // Totals are compared with compareTo, so 150 and 150.00 count as equal, and the currency
        // sets must match exactly. Example: transactions of 100 and 50 against one bill of 150
        // pass; a bill in another currency fails even with equal totals.
        if (isRequiredEqual) {
            Set<Long> transCurr = transList.stream().map(t -> t.getLong("currency")).collect(Collectors.toSet());
            Set<Long> billCurr = billList.stream().map(t -> t.getLong("currency")).collect(Collectors.toSet());
            BigDecimal transAmount = transList.stream()
                    .map(t -> t.getBigDecimal("writeoffamount"))
                    .reduce(BigDecimal::add)
                    .orElse(BigDecimal.ZERO);
            BigDecimal billAmount = billList.stream()
                    .map(t -> t.getBigDecimal("writeoffamount"))
                    .reduce(BigDecimal::add)
                    .orElse(BigDecimal.ZERO);
            boolean equalAmount = transAmount.compareTo(billAmount) == 0 && transCurr.equals(billCurr);
            if (!equalAmount) {
                return this.returnTip(ResManager.loadKDString("核销金额不一致。", "ManualWriteOffEdit_6", "fi-cas-formplugin"));
            }
        }
        return true;
    }

    /**
     * Shows the tip and returns false, so a check can report and fail in a single return.
     */
    private boolean returnTip(String tip) {
        this.getView().showTipNotification(tip);
        return false;
    }

    /**
     * 优先使用带组织的配置，若没有则使用无组织的配置
     *
     * @param trans
     * @param billType
     * @param configMap key: org_direction_billtype
     * @return 某一个配置，如果组织维度和全局维度都没有，则返回空
     */
    private WriteOffBillAmountConfig getBillConfig(DynamicObject trans, String billType, Map<String, WriteOffBillAmountConfig> configMap) {
        String transDire = trans.getString("transdirec");
        long transOrgId = trans.getLong("transorg");
        String configKey = this.getConfigKey(transOrgId, transDire, billType);
        WriteOffBillAmountConfig orgMap = configMap.get(configKey);
        return null != orgMap ? orgMap : configMap.get(this.getConfigKey(0L, transDire, billType));
    }

    /**
     * Keys must be built the same way for the config map and for every lookup, for example
     * "0_rec_X".
     */
    private String getConfigKey(Long orgId, String direction, String billType) {
        return orgId + "_" + direction + "_" + billType;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        boolean isOpSuccess = null != args.getOperationResult() && args.getOperationResult().isSuccess();
        if (isOpSuccess) {
            String operateKey = args.getOperateKey();
            if ("manualwriteoff".equals(operateKey)) {
                this.doManualWriteOff();
            } else if ("transquery".equals(operateKey)) {
                this.refreshCurrentBillForm();
            } else if ("autowriteoff".equals(operateKey)) {
                this.doAutoWriteOff();
            }
        }
    }

    /**
     * 自动核销
     */
    private void doAutoWriteOff() {
        IDataModel model = this.getModel();
        String dire = (String) model.getValue("transdirec", 0);
        BillList detailList = this.getTransDetailList();
        String thisOpnumber = ClaimWriteOffHelper.genWriteOffBatchId();
        ListSelectedRowCollection selectedRows = detailList.getSelectedRows();
        Boolean isHasMatch = (Boolean) ManualWriteOffHelper.invokeBizService("AUTO_WRITE_OFF",
                new Object[]{selectedRows, thisOpnumber, dire});
        if (null != isHasMatch && isHasMatch) {
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId(CAS_AUTOWRITEOFFRESULTV);
            fsp.setCustomParam("thisOpnumber", thisOpnumber);
            fsp.setCustomParam("selectedSize", selectedRows.size() + "");
            CloseCallBack callBack = new CloseCallBack(this, CAS_AUTOWRITEOFFRESULTV);
            fsp.setCloseCallBack(callBack);
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(fsp);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("无自动核销结果。可能是未配置自动核销规则，或根据规则未匹配到业务单据。",
                    "ManualWriteOffEdit_8", "tmc-bei-formplugin"));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        if (CAS_AUTOWRITEOFFRESULTV.equals(actionId)) {
            // 自动核销结果，刷新页面
            if (null != returnData) {
                this.refreshPage();
            }
        }
    }

    /**
     * Builds one WriteOffParam per entry row under one new batch id, parsing the bill id back from
     * its stored string. checkManualWriteOff allows several transactions only against a single
     * bill, which may then take the combined transaction amount.
     */
    private void doManualWriteOff() {
        String batchId = ClaimWriteOffHelper.genWriteOffBatchId();
        DynamicObjectCollection entrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        List<WriteOffParam> params = entrys.stream()
                .map(t -> new WriteOffParam(batchId, t.getString("billtype"), Long.parseLong(t.getString("billid")),
                        t.getString("wfbilno"), t.getLong("entryid"),
                        t.getLong("currency"), t.getBigDecimal("writeoffamount")))
                .collect(Collectors.toList());
        Map<String, List<WriteOffParam>> billMap = params.stream()
                .collect(Collectors.groupingBy(WriteOffParam::getBillType));
        List<WriteOffParam> transList = billMap.get("bei_transdetail_cas");
        // 多条交易明细合并金额，视为一条交易明细
        if (null != transList && transList.size() > 1) {
            Set<Long> transCur = transList.stream().map(WriteOffParam::getCurrencyId).collect(Collectors.toSet());
            List<WriteOffParam> billList = params.stream()
                    .filter(t -> !"bei_transdetail_cas".equals(t.getBillType()))
                    .collect(Collectors.toList());
            Set<Long> billCur = billList.stream().map(WriteOffParam::getCurrencyId).collect(Collectors.toSet());
            // Example: transactions of 100 and 50 in the bill's currency against a bill row of 200
            // send the bill with amount 150. With different currency sets the amounts stay as
            // selected.
            if (transCur.equals(billCur)) {
                BigDecimal sumAmt = transList.stream()
                        .map(WriteOffParam::getBillAmount)
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                billList.get(0).setBillAmount(sumAmt);
            }
        }

        GenericServiceResult<Map<String, Object>> result = (GenericServiceResult<Map<String, Object>>) ManualWriteOffHelper.invokeBizService("WRITE_OFF",
                new Object[]{"cas_writeoff", "handwriteoff", params});
        if (null != result && result.getSuccess()) {
            // 重新加载交易明细和业务单据列表
            this.refreshPage();
            this.getView().showSuccessNotification(ResManager.loadKDString("手工核销成功。", "ManualWriteOffEdit_3", "fi-cas-formplugin"));
        } else {
            // The failure tip falls back to an empty detail when the service returned no result.
            String msg = null != result ? result.getMessage() : "";
            this.getView().showTipNotification(ResManager.loadKDString("手工核销失败。%s", "ManualWriteOffEdit_4", "fi-cas-formplugin", msg));
        }
    }

    /**
     * Reloads the transaction list and reopens the current bill tab after invalidating every bill
     * page. Other tabs reload on their next selection because their load marks are gone.
     */
    private void refreshPage() {
        this.refreshTransDetailList();
        ManualWriteOffHelper.invalidAllPage(this.getPageCache());
        this.forceLoadAllTab();
        this.refreshCurrentBillForm();
    }

    /**
     * 清除业务单据选择的内容
     */
    private void cleanSelectBillEntry() {
        // "entryentity" holds only the selection being checked, so it is emptied before each check
        // refills it.
        DynamicObjectCollection entrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        entrys.clear();
    }

    /**
     * 将业务单据页签中手工选中的单据写入分录
     *
     * @return true 代表存在手工选单
     */
    private boolean checkAllBillPageSelected() {
        IFormView view = this.getView();
        List<Pair<IFormView, BillList>> allBillList = ManualWriteOffHelper.getSelectedBillList(view);
        DynamicObjectCollection entrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        String fitler_direction = (String) this.getModel().getValue("fitler_direction");
        Map<String, WriteOffBillAmountConfig> allConfigMap = ManualWriteOffHelper.getAllConfigMapByDirection(0L, fitler_direction);

        for (Pair<IFormView, BillList> pair : allBillList) {
            IFormView billView = pair.getKey();
            ListShowParameter listShowParameter = (ListShowParameter) (billView.getFormShowParameter());
            WriteOffBillAmountConfig config = allConfigMap.get(listShowParameter.getBillFormId());
            // 配置不存在不予选中
            if (null != config) {
                this.addSelectedBillToEntry(billView, config, pair.getValue(), entrys);
            }
        }
        if (allBillList.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请选择业务单据。", "ManualWriteOffEdit_0", "fi-cas-formplugin"));
            logger.info("业务单据勾选为空");
            return false;
        }
        return true;
    }

    /**
     * 将选中的交易明细写入分录，并校验流水方向一致
     *
     * @return true 代表存在手选
     */
    private boolean checkTransDetailSelected() {
        IFormView view = this.getView();
        BillList transList = this.getTransDetailList();
        if (transList.getSelectedRows().isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请选择交易明细。", "ManualWriteOffEdit_1", "fi-cas-formplugin"));
            return false;
        }
        DynamicObjectCollection entrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        List<Object> transIds = transList.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue)
                .collect(Collectors.toList());
        List<DynamicObject> objList = QueryServiceHelper.query("bei_transdetail_cas",
                "id,billno,bizdate,currency,debitamount,creditamount,company", new QFilter("id", "in", transIds).toArray());
        Boolean preDirection = null;
        for (DynamicObject billObj : objList) {
            String billId = billObj.get("id").toString();
            DynamicObject obj = entrys.addNew();
            obj.set("billtype", "bei_transdetail_cas");
            obj.set("wfbilno", billObj.getString("billno"));
            obj.set("billid", billId);
            obj.set("currency", billObj.getLong("currency"));
            BigDecimal amount = billObj.getBigDecimal("debitamount");
            // 借方金额不为零视为付款方向
            boolean isDebit = amount.compareTo(BigDecimal.ZERO) != 0;
            if (null == preDirection) {
                preDirection = isDebit;
            } else if (Boolean.logicalXor(preDirection, isDebit)) {
                // 与前一条的方向不同
                view.showTipNotification(ResManager.loadKDString("请选择同一流水方向的交易明细。", "ManualWriteOffEdit_7", "fi-cas-formplugin"));
                return false;
            }
            amount = isDebit ? amount : billObj.getBigDecimal("creditamount");
            String dire = isDebit ? "pay" : "rec";
            obj.set("writeoffamount", amount);
            obj.set("wfbizdate", billObj.getDate("bizdate"));
            obj.set("transdirec", dire);
            obj.set("transorg", billObj.getLong("company"));
        }
        return true;
    }

    /**
     * Loads the selected bills through the config's field mapping. Each one gets its own row, with
     * an entry id only for entry-level configs. The write-off amount is resolved by the helper
     * from the bill record and the amount map held in that list page's cache.
     */
    private void addSelectedBillToEntry(IFormView billView, WriteOffBillAmountConfig config, BillList list, DynamicObjectCollection entrys) {
        List<DynamicObject> objList = ManualWriteOffHelper.querySelectedBill(list.getSelectedRows(), config);
        Map<String, Map<String, Object>> billAmountMap = ManualWriteOffHelper.getAmountFormCacheMap(billView.getPageCache());
        for (DynamicObject billObj : objList) {
            String billId = billObj.get("id").toString();
            DynamicObject obj = entrys.addNew();
            obj.set("billtype", config.getBillType());
            obj.set("wfbilno", billObj.getString("billno"));
            obj.set("billid", billId);
            if (config.isEntry()) {
                obj.set("entryid", billObj.getLong(config.getSourceEntryId()));
            }
            obj.set("currency", billObj.getLong(config.getSourceCurrency()));
            obj.set("writeoffamount", ManualWriteOffHelper.getWriteOffAmount(billAmountMap, billObj, config));
            obj.set("wfbizdate", billObj.getDate(config.getSourceDate()));
        }
    }
}
