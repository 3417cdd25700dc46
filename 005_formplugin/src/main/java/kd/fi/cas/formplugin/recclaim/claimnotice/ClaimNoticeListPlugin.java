/*
 * Drives the list view of claim notices stored as cas_claimcenterbill. It filters the list, draws
 * a pie chart of notice counts by claim status along with a count of notices awaiting
 * confirmation, and checks or follows up list operations. A search on the org filter writes the
 * chosen org ids to the page cache key selectedOrgIdList and rebuilds the ids combo list. The
 * bank-account F7, filterContainerInit and the pie chart then read those values. setFilter keeps
 * the final filter list in drawPieFilters, and afterBindData draws the chart from it, plus an org
 * condition, each time the bill list binds. Validation in beforeDoOperation and follow-ups in
 * afterDoOperation, confirmCallBack and closedCallBack chain operations through dialogs and
 * callback action ids.
 */
package kd.fi.cas.formplugin.recclaim.claimnotice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.enums.BusinessTypeEnum;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.enums.MergeStatusEnum;
import kd.fi.cas.formplugin.recclaim.CommonOperationHandler;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PermissionHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 认领中心认领通知工作台
 */
public class ClaimNoticeListPlugin extends AbstractListPlugin {

    /**
     * Filter container arguments saved by the latest filterContainerInit call, so
     * filterContainerSearchClick can run it again after rebuilding the bank account combo items.
     */
    private FilterContainerInitArgs initArgs;
    /**
     * The QFilter list from the latest setFilter call. afterBindData passes it to drawPieChart,
     * which appends an org condition to this same list.
     */
    private List<QFilter> drawPieFilters;
    /**
     * This list belongs to this plugin instance and is not shared with other instances. Each
     * search with an org filter clears and refills it, and filterContainerInit then
     * reads it into the bank account number combo.
     */
    private ArrayList<ComboItem> ids = null;
    /**
     * Page cache key for a one-time query of notices whose claim result awaits confirmation. click
     * sets it, and setFilter reads it and then removes it.
     */
    private static final String QUERYNOCONFIRM = "queryNoConfirm";

    /**
     * Pie slice colors, picked by group index modulo the array length, so with nine colors the
     * tenth status group reuses the first one.
     */
    private static final String[] colors = {"#40A9FF", "#45DAD1", "#73D13D", "#FFC53D", "#FFA940", "#F57582", "#9F69E2", "#6682F5", "#F273B5"};

    /**
     * Limits the bank account F7 in the filter panel to accounts the chosen orgs may use. The org
     * ids come from the comma-joined page cache entry written by filterContainerSearchClick; when
     * that entry is missing or empty, no filter is set here.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        String fieldName = args.getFieldName();
        if ("accountbank.id".equals(fieldName)){
            String selectedOrgIdList = this.getPageCache().get("selectedOrgIdList");
            if(EmptyUtil.isNotEmpty(selectedOrgIdList)){
                String[] splits = selectedOrgIdList.split(",");
                // Each id is trimmed and parsed to Long, matching the comma-joined form that
                // filterContainerSearchClick stores.
                List<Long> selectedOrgIdLongList = Arrays.stream(splits).map(o -> Long.parseLong(o.trim())).collect(Collectors.toList());
                QFilter idsFilter = AccountBankHelper.getUseAuthAccountBankFilterByOrg(selectedOrgIdLongList);
                idsFilter.and(VisibleVirtualAcctHelper.notVirtualAcctQf());//过滤实账户，针对收款申请组织过滤虚拟账户
                // The combined condition, usable accounts that are not virtual, becomes the F7's
                // filter list.
                args.setQfilters(Arrays.asList(idsFilter.toArray()));
            }
        }
    }
    /**
     * Runs when the panel is set up and again from filterContainerSearchClick. It saves args and,
     * only when ids holds items, replaces the combo items of the accountbank.bankaccountnumber
     * common filter with them.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        this.initArgs = args;
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilterColumns) {
            CommonFilterColumn commonFilter = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilter.getFieldName();
            // A null or empty ids leaves the column's current combo items in place.
            if (ids != null && ids.size() > 0)
                if ("accountbank.bankaccountnumber".equals(fieldName)) {
                    commonFilter.setComboItems(ids);
                }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on labelapa112, or on confirmlable, which drawPieChart fills with the
        // awaiting-confirmation count, are handled in click.
        this.addClickListeners("labelapa112","confirmlable");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // The flag must be set before refresh. Refresh reruns setFilter, which reads the flag,
        // adds the status condition and removes the flag, so only this one reload is narrowed.
        if(StringUtils.equals("labelapa112",key)||StringUtils.equals("confirmlable",key)){
            getPageCache().put(QUERYNOCONFIRM,"yes");
            getView().invokeOperation("refresh");
        }
    }

    /**
     * Adds conditions to every list load and keeps the final list for the pie chart drawn in
     * afterBindData.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        // 排除已合并的通知单
        qFilters.add(new QFilter("mergestatus", "!=", MergeStatusEnum.MARFED.getValue()));
        // 如果条件有待确认认领金额， 则查询已申诉、已认领、变更中的状态的数据
        if(EmptyUtil.isNotEmpty(this.getPageCache().get(QUERYNOCONFIRM))){
            // A partly claimed notice counts as awaiting confirmation only while its confirmamount
            // is nonzero. For example, a PART notice with confirmamount 0 is left out and one with
            // 500 is kept.
            QFilter partConfirmFilter =new QFilter("claimstatus", "=", ClaimStatusEnum.PART.getValue())
                    .and("confirmamount","!=",0);
            QFilter filter = new QFilter("claimstatus", "in", new String[]{
                    ClaimStatusEnum.CLAIMED.getValue(),
                    ClaimStatusEnum.APPEAL.getValue(),
                    ClaimStatusEnum.CHANGE.getValue()
            }).or(partConfirmFilter);
            qFilters.add(filter);
            // Removing the flag here makes the next refresh show notices of all statuses again.
            this.getPageCache().remove(QUERYNOCONFIRM);
        }
        // drawPieFilters refers to the event's own list, so it holds every condition of this load,
        // including those added above.
        drawPieFilters = qFilters;
    }

    /**
     * Counts notices per claim status under the given filters plus an org condition. It fills
     * piechartap with one slice per status and writes the awaiting-confirmation count into
     * confirmlable. That count adds the CLAIMED, APPEAL and CHANGE groups of the first query to
     * the PART notices with nonzero confirmamount found by a second query. For example, 3 claimed,
     * 1 appealed and 2 such partial notices give 6.
     */
    private void drawPieChart(List<QFilter> qFilters) {
        // 如果过滤条件没有 返回空
        if (qFilters.isEmpty()) {
            return;
        }

        // The orgs chosen in the filter panel take priority. Without them, the chart covers every
        // org that PermissionServiceHelper.getUserOrgs returns for the current user.
        String selectedOrgIdList = this.getPageCache().get("selectedOrgIdList");
        if(EmptyUtil.isNotEmpty(selectedOrgIdList)){
            String[] splits = selectedOrgIdList.split(",");
            List<Long> selectedOrgIdLongList = Arrays.stream(splits).map(o -> Long.parseLong(o.trim())).collect(Collectors.toList());
            qFilters.add(new QFilter("org", "in",selectedOrgIdLongList));
        } else {
            // The user id from the request context is a string and is parsed to Long for the
            // permission lookup.
            qFilters.add(new QFilter("org", "in", PermissionServiceHelper.getUserOrgs(Long.parseLong(RequestContext.get().getUserId()))));
        }
        List<ItemValue> items = new ArrayList<>(10);
        int sumClaim = 0;
        // 该步骤为饼图中 除了待确认通知单外的其他通知单设置
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryPie", "cas_claimcenterbill", "claimstatus",
                qFilters.toArray(new QFilter[0]), null)) {

            // groupBy with count yields one row per distinct claimstatus, with its number of
            // notices in the count column.
            try (DataSet gds = ds.groupBy(new String[]{"claimstatus"}).count().finish()) {
                int i = 0;
                while (gds.hasNext()) {
                    Row r = gds.next();
                    String status = r.getString("claimstatus");
                    // Only these three statuses add to sumClaim here, but every status, these
                    // included, gets its own slice.
                    if (status.equals(ClaimStatusEnum.CLAIMED.getValue()) || status.equals(ClaimStatusEnum.APPEAL.getValue()) || status.equals(ClaimStatusEnum.CHANGE.getValue())) {
                        sumClaim += r.getInteger("count");
                    }
                    // The slice label is the status name from ClaimStatusEnum, the value is the
                    // group count, and colors follow group order.
                    items.add(new ItemValue(ClaimStatusEnum.getName(status), r.getBigDecimal("count"), colors[i % colors.length]));
                    i++;
                }
            }
        }
        // 该步骤为饼图中 部分确认待确认的通知单设置
        List<QFilter> partConfirmFilters = new ArrayList<>(qFilters);
        // The copy already carries the org condition, so both queries cover the same orgs. The
        // PART condition goes only into the copy, so the list that was passed in does not gain it.
        partConfirmFilters.add(new QFilter("claimstatus","=",ClaimStatusEnum.PART.getValue())
                .and("confirmamount","!=",0));
        // This second query counts only notices that also pass the PART and nonzero confirmamount
        // condition; its rows add to sumClaim but create no slices.
        try (DataSet partConfirmDs = QueryServiceHelper.queryDataSet("queryPie", "cas_claimcenterbill", "claimstatus",
                partConfirmFilters.toArray(new QFilter[0]), null)) {
            try (DataSet gds = partConfirmDs.groupBy(new String[]{"claimstatus"}).count().finish()) {
                while (gds.hasNext()) {
                    Row r = gds.next();
                    String status = r.getString("claimstatus");
                    // The filter already restricts rows to PART, so this check holds for every row
                    // read here.
                    if ( status.equals(ClaimStatusEnum.PART.getValue())) {
                        sumClaim += r.getInteger("count");
                    }
                }
            }
        }

        // 每次重新画时 都需要清空上次的数据
        PieChart pieChart = (PieChart) this.getControl("piechartap");
        pieChart.clearData();
        Label confirmlable = (Label) this.getControl("confirmlable");
        // items is empty only when the first query found no notices. The PART count from the
        // second query then has no effect, because the label is set to 0.
        if (items.size() > 0) {
            pieChart.setShowTooltip(true);
            pieChart.setShowLegend(true);
            PieSeries series = pieChart.createPieSeries("piechartap");

            //定义legend布局
            pieChart.setLegendPropValue("left","60%");//legend距离左侧60%
            pieChart.setLegendPropValue("top","15%");//legend距离顶部15%
            series.setData(items.toArray(new ItemValue[0]));
            series.setRadius("0%", "60%");
            series.setCenter("40%","50%");//饼图圆心位置
            // String.format puts the localized unit word into %1$s and turns %% into a single
            // percent sign. The {b0}, {c0} and {d0} placeholders are left for the chart to fill.
            pieChart.addTooltip("formatter", String.format("{b0}: {c0}%1$s {d0}%%",ResManager.loadKDString("笔","ClaimNoticeListPlugin_21","fi-cas-formplugin")));
            pieChart.setLegendPropValue("orient","vertical");
            pieChart.setLegendPropValue("x","right");
            confirmlable.setText(String.valueOf(sumClaim));
        } else {
            // With no groups, the chart still gets one zero-valued slice labelled from resource
            // ClaimNoticeListPlugin_25, and the count label shows 0.
            PieSeries series = pieChart.createPieSeries("piechartap");
            items.add(new ItemValue(ResManager.loadKDString("无数据","ClaimNoticeListPlugin_25","fi-cas-formplugin"),
                    BigDecimal.ZERO));
            series.setData(items.toArray(new ItemValue[0]));
            confirmlable.setText("0");
        }
        pieChart.refresh();
    }

    /**
     * Hides tabap on every bind. The chart is redrawn only when the bound source is the bill list,
     * so bind events from other controls do not run the queries again.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setVisible(Boolean.FALSE, "tabap");
        if (e.getSource() instanceof BillList) {
            drawPieChart(drawPieFilters);
        }
    }

    /**
     * Runs when search is clicked in the filter panel. When the common filter includes org.id, it
     * rebuilds ids with the bank accounts usable by the chosen orgs, or by all of the user's orgs
     * when none is chosen. It also stores the chosen org ids in the page cache. Finally it reruns
     * filterContainerInit with the saved args so the account combo shows the new items.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        List<Object> selectedOrgIdList = new ArrayList<>();
        // Without an org.id field, selectedOrgIdList stays an empty list, so the account lookup
        // below is skipped and ids keeps whatever it already held.
        if (currentCommonFilter != null && currentCommonFilter.get("FieldName").contains("org.id")) {
            selectedOrgIdList = currentCommonFilter.get("Value");
            // ids is created on the first org search and cleared on later ones, so the combo never
            // mixes accounts from earlier searches.
            if(ids==null){
                ids = new ArrayList<>();
            }else{
                ids.clear();
            }
            // With no value or an empty first value, the combo lists the non-virtual accounts
            // usable by every org the user has access to.
            if(selectedOrgIdList==null ||selectedOrgIdList.size()==0 ||"".equals(selectedOrgIdList.get(0))){
                String userId = RequestContext.get().getUserId();
                List<Long> userOrgs = PermissionServiceHelper.getUserOrgs(Long.parseLong(userId));
                QFilter idsFilter = AccountBankHelper.getUseAuthAccountBankFilterByOrg(userOrgs);
                idsFilter.and(VisibleVirtualAcctHelper.notVirtualAcctQf());//过滤实账户，针对收款申请组织过滤虚拟账户
                DynamicObjectCollection accts = QueryServiceHelper.query("bd_accountbanks", "id,bankaccountnumber", new QFilter[]{idsFilter});
                for (DynamicObject acct : accts) {
                    ComboItem item = new ComboItem();
                    item.setCaption(new LocaleString(acct.getString("bankaccountnumber")));
                    item.setValue(acct.getString("id"));
                    ids.add(item);
                }
            }
            // The cache entry holds the ids joined by commas, with empty values dropped; for
            // example, values 100 and 200 give "100,200". With no selection it is set to empty,
            // and filterContainerBeforeF7Select and drawPieChart then fall back to their defaults.
            if (selectedOrgIdList != null && selectedOrgIdList.size() > 0 && !"".equals(selectedOrgIdList.get(0))) {
                this.getPageCache().put("selectedOrgIdList",String.join(",",selectedOrgIdList.stream().filter(EmptyUtil::isNoEmpty).map(Object::toString)
                        .collect(Collectors.toList())));
            } else {
                this.getPageCache().put("selectedOrgIdList","");
            }
        }
        // This lookup serves the chosen orgs. ids was cleared just above, so it ends up holding
        // only their accounts.
        if(selectedOrgIdList!=null&&selectedOrgIdList.size()>0&&!"".equals(selectedOrgIdList.get(0))){
            List<Long> selectedOrgIdListNew = new ArrayList<>(selectedOrgIdList.size());
            selectedOrgIdList.forEach(o->{
                // Empty values are skipped before parsing, as they are for the cache entry.
                if (EmptyUtil.isNoEmpty(o)) {
                    selectedOrgIdListNew.add(Long.parseLong(o.toString()));
                }
            });
            QFilter idsFilter = AccountBankHelper.getUseAuthAccountBankFilterByOrg(selectedOrgIdListNew);
            idsFilter.and(VisibleVirtualAcctHelper.notVirtualAcctQf());//过滤实账户，针对收款申请组织过滤虚拟账户
            DynamicObjectCollection accts = QueryServiceHelper.query("bd_accountbanks", "id,bankaccountnumber", new QFilter[]{idsFilter});
            for (DynamicObject acct : accts) {
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(acct.getString("bankaccountnumber")));
                item.setValue(acct.getString("id"));
                ids.add(item);
            }
            // When the chosen orgs have no usable account, one item with an empty value is added.
            // ids is then not empty, so filterContainerInit still replaces the combo's items.
            if(accts.size()<1){
                ids.add(new ComboItem(new LocaleString(ResManager.loadKDString("不限","ClaimNoticeListPlugin_1","fi-cas-formplugin")),""));
            }
        }
        // initArgs comes from the latest filterContainerInit call.
        filterContainerInit(initArgs);
    }

    /**
     * Handles toolbar items. For claimset, it requires that the user hold the given permission
     * item on cas_recpayrule in at least one org returned by OrgHelper.getAuthorizedBankOrgId.
     * Only then does it open the cas_recpayrule list in a new main tab with the custom parameter
     * flag.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String operateKey = evt.getItemKey();
        BillList list = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        Object[] selectids = selectedRows.getPrimaryKeyValues();
        // transpond and cancelnotice stop here when no row is selected.
        if ("transpond".equals(operateKey) ||"cancelnotice".equals(operateKey)) {
            if (EmptyUtil.isEmpty(selectids)) {
                return;
            }
        }
        switch (operateKey) {
            case "claimset":
                long userId = Long.parseLong(RequestContext.get().getUserId());
                String appId="47156aff000000ac";
                List<Long> orgIds = OrgHelper.getAuthorizedBankOrgId(userId, "cas_recpayrule",appId);
                Boolean flag = false;
                // The loop stops at the first org that grants the permission; one such org is
                // enough.
                for (Long orgId : orgIds) {
                    boolean hasViewPerm = PermissionHelper.checkCurrentUserPermission(orgId, "cas_recpayrule", "0QEEW5JO7058");
                    if(hasViewPerm){
                        flag = true;
                        break;
                    }
                }
                if(!flag){
                    this.getView().showErrorNotification(ResManager.loadKDString("您没有业务对象“认领中心”的“认领设置”操作的功能权限，可能是没有赋予当前“组织”的“生单/通知规则”权限项，请联系管理员。","ClaimNoticeListPlugin_7","fi-cas-formplugin"));
                    return;
                }
                ListShowParameter showPara = new ListShowParameter();
                showPara.setBillFormId("cas_recpayrule");
                showPara.setCustomParam("flag", "claimNoticeBill");
                showPara.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(showPara);
                break;
        }
    }

    /**
     * Opens formId as a modal and names its close callback callBackBtn, which closedCallBack then
     * receives as the action id.
     */
    public void showForm(String formId, String callBackBtn) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(formId);
        CloseCallBack callBack = new CloseCallBack(this, callBackBtn);
        fsp.setCloseCallBack(callBack);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(fsp);
    }

    /**
     * Opens a modal, multi-select lookup of bos_user users sized 960 by 580. afterDoOperation
     * calls it once transpond succeeds, and closedCallBack handles the picked users under action
     * id usercard_add.
     */
    private void userCardAdd() {
        ListShowParameter para = new ListShowParameter();
        para.setHasRight(true);
        para.setLookUp(true);
        para.setBillFormId("bos_user");
        para.setFormId("bos_listf7");
        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        para.getOpenStyle().setInlineStyleCss(css);
        para.getOpenStyle().setShowType(ShowType.Modal);
        //重复选择
        para.setMultiSelect(true);
        para.setShowUsed(true);
        para.setShowTitle(false);
        para.setStatus(OperationStatus.ADDNEW);
        para.setShowQuickFilter(true);
        para.setIsolationOrg(true);
        para.setCloseCallBack(new CloseCallBack(this, "usercard_add"));
        getView().showForm(para);
    }

    /**
     * Opens cas_claimaddfee as a modal, passing the notice's primary key as claimId. When the form
     * closes with data under claimaddfee, closedCallBack shows success and refreshes the list.
     */
    private void addFee(Object claimId) {
        FormShowParameter para = new FormShowParameter();
        para.setFormId("cas_claimaddfee");
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("claimId",claimId);
        para.setCustomParams(customParams);
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setShowTitle(true);
        para.setStatus(OperationStatus.ADDNEW);
        para.setCloseCallBack(new CloseCallBack(this, "claimaddfee"));
        getView().showForm(para);
    }

    /**
     * Resumes the flows started by forms this plugin opens, telling them apart by action id.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (actionId.equals("usercard_add") && e.getReturnData() != null) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
            Map<Object, String> userIdNames = new HashMap<>();
            if (!EmptyUtil.isEmpty(returnData)) {
                // Maps each picked user's primary key to its name; if a key appears twice, the
                // later name wins.
                userIdNames = returnData.stream().collect(Collectors.toMap(ListSelectedRow::getPrimaryKeyValue, ListSelectedRow::getName, (e1, e2) -> e2));
            }
            // The notices to forward are read from the list's selection at the moment the picker
            // closes.
            BillList list = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            Object[] selectids = selectedRows.getPrimaryKeyValues();
            CommonOperationHandler.transpond(userIdNames, selectids);

        } else if (StringUtils.equals(actionId, "cas_unclaimtoaccount")) {
            // returnData comes from cas_recbizinfo, which beforeDoOperation opens for unclaimacc.
            // An empty or missing map does nothing.
            Map returnData = (HashMap) e.getReturnData();
            if (!CasHelper.isEmpty(returnData)) {
                OperateOption operateOption = OperateOption.create();
                // The returned map reaches the unclaimpost operation as a JSON string in the
                // returnDataByOpHand option variable.
                String returnDataStr = SerializationUtils.toJsonString(returnData);
                operateOption.setVariableValue("returnDataByOpHand", returnDataStr);
                BillList list = (BillList) this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = list.getSelectedRows();
                Object[] selectedPks = selectedRows.getPrimaryKeyValues();
                // The result's isSuccess chooses between the detailed result form and a success
                // notice. The list is refreshed in both cases.
                OperationResult operationResult = OperateServiceHelper.execOperateWithoutThrow("unclaimpost", "cas_claimcenterbill", selectedPks, operateOption);
                if (!operationResult.isSuccess()) {
                    showOperationResultMulti(operationResult, ResManager.loadKDString("未认领入账","ClaimNoticeListPlugin_19","fi-cas-formplugin"));
                } else {
                    getView().showSuccessNotification(ResManager.loadKDString("操作成功","ClaimNoticeListPlugin_2","fi-cas-formplugin"));
                }
                getView().invokeOperation("refresh");
            }
        } else if(StringUtils.equals(actionId, "claimaddfee") && e.getReturnData() != null){
            getView().showSuccessNotification(ResManager.loadKDString("操作成功","ClaimNoticeListPlugin_2","fi-cas-formplugin"));
            getView().invokeOperation("refresh");
        }
    }

    /**
     * Checks operations before they run and stops them with args.setCancel when a rule fails. Some
     * branches instead open a dialog or form that later resumes the flow.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        // rowLen counts the selected primary keys; several cases require exactly one.
        int rowLen = listSelectedData.getPrimaryKeyValues().length;
        switch (operateKey) {
            case "addfee":
                if (rowLen != 1) {
                    getView().showTipNotification(ResManager.loadKDString("请选择一条数据。","ClaimNoticeListPlugin_5","fi-cas-formplugin"));
                    args.setCancel(true);
                    return;
                }
                // The single selected notice is loaded in full so its status, flags and entries
                // can be checked.
                DynamicObject claimcenterbill = BusinessDataServiceHelper.loadSingle(
                        listSelectedData.getPrimaryKeyValues()[0], "cas_claimcenterbill");
                String claimstatus = claimcenterbill.getString("claimstatus");
                // A receipt notice whose partconfirmflag is set is refused, naming its billno.
                if((StringUtils.equals(claimcenterbill.getString("businesstype"), BusinessTypeEnum.REC.getValue()) && claimcenterbill.getBoolean("partconfirmflag"))){
                    getView().showTipNotification(ResManager.loadKDString("认领通知单（%1$s）已经部分确认认领结果，不允许补充手续费。","ClaimNoticeListPlugin_31","fi-cas-formplugin",claimcenterbill.getString("billno")));
                    args.setCancel(true);
                    return;
                }
                // Notices in SURE or CHANGE status are refused before the entry fees are checked.
                if(StringUtils.equals(claimstatus, ClaimStatusEnum.SURE.getValue()) || StringUtils.equals(claimstatus, ClaimStatusEnum.CHANGE.getValue())){
                    getView().showTipNotification(ResManager.loadKDString("已确认和变更中状态不能补充手续费","ClaimNoticeListPlugin_15","fi-cas-formplugin"));
                    args.setCancel(true);
                    return;
                }
                //认领通知单准予认领后，认领处理单已带回手续费不可再补录
                if(!claimcenterbill.getBoolean("isaddfee")){
                    // These entry checks run only when isaddfee is false.
                    DynamicObjectCollection entrys = claimcenterbill.getDynamicObjectCollection("entryentity");
                    if(EmptyUtil.isNoEmpty(entrys)){
                        // Sums e_fee over entries whose e_billstatus is false. For example, fees
                        // 2.00 and 0 on such entries and 5.00 on an entry with e_billstatus true
                        // give 2.00, which blocks the added fee.
                        BigDecimal fee = entrys.stream().filter(dy -> !dy.getBoolean("e_billstatus"))
                                .map(dy -> dy.getBigDecimal("e_fee")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                        // This branch cancels without returning, so the pay check below can show a
                        // second notice for the same bill.
                        if(BigDecimal.ZERO.compareTo(fee) != 0){
                            getView().showTipNotification(ResManager.loadKDString("该通知单已有认领单填写手续费，不可补充手续费。","ClaimNoticeListPlugin_14","fi-cas-formplugin"));
                            args.setCancel(true);
                        }
                    }
                    if("pay".equals(claimcenterbill.getString("businesstype"))){
                        getView().showTipNotification(ResManager.loadKDString("付款认领不允许补充手续费。","ClaimNoticeListPlugin_26","fi-cas-formplugin"));
                        args.setCancel(true);
                    }
                }
                break;
            case "cancelclaim":
            case "cancelaccount":
                // Both undo operations accept one row at a time.
                if (rowLen != 1) {
                    getView().showTipNotification(ResManager.loadKDString("请重新选择数据，不支持批量操作。","ReceivingBillList_5","fi-cas-formplugin"));
                    args.setCancel(true);
                }
                break;
            case "unclaimacc":
                List<Object> selectedRows = listSelectedData.stream().map(data -> data.getPrimaryKeyValue()).collect(Collectors.toList());

                String operKeyName = ResManager.loadKDString("未认领入账", "ClaimNoticeListPlugin_19","fi-cas-formplugin");
                // The permission id used for the org lookup is read from the metadata of the
                // unclaimacc operation.
                Map<String, Object> operateMetaMap = EntityMetadataCache.getDataEntityOperate("cas_claimcenterbill", "unclaimacc");
                Object permission = operateMetaMap.get("permission");
                List<Long> orgIdList = OrgHelper.getAuthorizedBankOrgId(Long.parseLong(RequestContext.get().getUserId()), "cas_claimcenterbill", permission + "");
                if (orgIdList.size() == 0) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("当前用户没有%s的权限！","ClaimNoticeListPlugin_20","fi-cas-formplugin"),operKeyName));
                    return;
                }
                if (EmptyUtil.isEmpty(selectedRows)) {
                    return;
                }
                DynamicObjectType type = EntityMetadataCache.getDataEntityType("cas_claimcenterbill");
                // The notices are loaded in full so their amounts, statuses, flags and orgs can be
                // checked in one pass.
                DynamicObject[] claimNotices = BusinessDataServiceHelper.load(selectedRows.toArray(), type);

                ArrayList<String> billnoList = new ArrayList<>();
                ArrayList<String> mergeList = new ArrayList<>();
                int size = 0;
                // The checks run in this order: pay amount, then claim status, then merge status,
                // then whether all notices are already unclaimed.
                for (DynamicObject claimNotice : claimNotices) {
                    //如果是付款业务不支持未认领入账
                    BigDecimal payAmount = claimNotice.getBigDecimal("payamount");
                    // Any nonzero payamount ends the checks at that notice, and the message names
                    // only its billno.
                    if (payAmount.compareTo(BigDecimal.ZERO) != 0) {
                        getView().showTipNotification(String.format(ResManager.loadKDString("认领通知单编号 %s 付款业务不支持未认领入账，请通过认领后确认认领结果入账。","ClaimNoticeListPlugin_22","fi-cas-formplugin"),claimNotice.getString("billno")));
                        return;
                    }
                    // isWaitOrPart records that the notice is in WAIT or PART status. A notice in
                    // any other status also lands in billnoList, which returns early before the
                    // size check, so that path never reaches the check.
                    Boolean isWaitOrPart = false;
                    String claimStatus = claimNotice.getString("claimstatus");
                    if(!ClaimStatusEnum.WAIT.getValue().equals(claimStatus) && !ClaimStatusEnum.PART.getValue().equals(claimStatus)){
                        billnoList.add(claimNotice.getString("billno"));
                    }else {
                        isWaitOrPart = true;
                        if(claimNotice.getBoolean("isunclaim")) size++;
                    }
                    // Notices whose mergestatus is not UNMARGE are collected for the second
                    // message.
                    if(!StringUtils.equals(MergeStatusEnum.UNMARGE.getValue(), claimNotice.getString("mergestatus"))){
                        mergeList.add(claimNotice.getString("billno"));
                    }else if(!isWaitOrPart && claimNotice.getBoolean("isunclaim")){
                        size++;
                    }
                }
                // Status failures are reported before merge failures. Each message lists every
                // offending bill number, joined by commas.
                if(!billnoList.isEmpty()){
                    String msg = billnoList.stream().reduce((a, b) -> a + ',' + b).orElse("");
                    getView().showTipNotification(String.format(ResManager.loadKDString("收款认领通知单编号 %s 不是待认领和部分认领状态，只有“待认领、部分认领”状态的单据才能进行未认领入账操作。","ClaimNoticeListPlugin_24","fi-cas-formplugin"),msg));
                    return;
                }
                if(!mergeList.isEmpty()){
                    String msg = mergeList.stream().reduce((a, b) -> a + ',' + b).orElse("");
                    getView().showTipNotification(String.format(ResManager.loadKDString("收款认领通知单编号 %s 不是未合并状态，只有“未合并”状态的单据才能进行未认领入账操作。","ClaimNoticeListPlugin_23","fi-cas-formplugin"),msg));
                    return;
                }
                // size counts the checked notices already marked isunclaim. For example, three
                // unmerged WAIT notices that all have isunclaim give size 3 and stop here; if one
                // lacks isunclaim, size is 2 and the flow goes on.
                if(claimNotices.length == size){
                    getView().showTipNotification(ResManager.loadKDString("所选数据都是已经未认领入账的,请勿重复操作。","ClaimNoticeListPlugin_18","fi-cas-formplugin"));
                    return;
                }
                List<Long> orgList = Arrays.stream(claimNotices).map(o -> o.getDynamicObject("org").getLong("id")).distinct().collect(Collectors.toList());
                // Reads the claimpartconfirm parameter for each distinct notice org, keyed by the
                // org id as a string, which is how the filter below looks it up.
                Map<String, Object> claimPartConfirmParamMap = SystemParameterHelper.getSystemParamsByOrgIds(orgList, "claimpartconfirm");
                OperateOption option = operate.getOption();
                // The prompt is skipped when the operation option carries confirmVerify 1, as it
                // does on a rerun from confirmCallBack, or when the page cache holds 1 from an
                // earlier No answer.
                boolean verifyFlag = StringUtils.equals(option.getVariableValue("confirmVerify","0"),"1") || StringUtils.equals(this.getPageCache().get("confirmVerify"),"1");
                if(!verifyFlag) {
                    // 验证收款认领通知单带可确认认领金额，未认领入账时是否要同步确认已审核未确认的处理单
                    List<Object> confirmClaimNoticeIds = Arrays.stream(claimNotices)
                            .filter(claimNotice -> StringUtils.equals(claimNotice.getString("businesstype"), BusinessTypeEnum.REC.getValue()))
                            .filter(claimNotice -> SystemParameterHelper.getBoolean(claimPartConfirmParamMap.get(claimNotice.getDynamicObject("org").getLong("id") + "")))
                            .filter(claimNotice -> EmptyUtil.isNoEmpty(claimNotice.getBigDecimal("confirmamount")) && BigDecimal.ZERO.compareTo(claimNotice.getBigDecimal("confirmamount")) < 0)
                            .map(DataEntityBase::getPkValue)
                            .collect(Collectors.toList());
                    // If any notice qualifies, the operation is cancelled and the user is asked.
                    // confirmCallBack reruns unclaimacc when the answer is Yes or No.
                    if (EmptyUtil.isNoEmpty(confirmClaimNoticeIds)) {
                        String msg = ResManager.loadKDString("认领通知单存在可确认金额，未认领入账后会同步确认已审核未确认的认领处理单，请确认是否继续。","ClaimNoticeListPlugin_30","fi-cas-formplugin");
                        // The three buttons get their own localized captions in place of the
                        // default ones.
                        Map<Integer, String> btnNameMaps = new HashMap<>(8);
                        btnNameMaps.put(6, ResManager.loadKDString("继续","ClaimNoticeListPlugin_27","fi-cas-formplugin"));
                        btnNameMaps.put(7, ResManager.loadKDString("不再提醒并继续","ClaimNoticeListPlugin_28","fi-cas-formplugin"));
                        btnNameMaps.put(8, ResManager.loadKDString("取消","ClaimNoticeListPlugin_29","fi-cas-formplugin"));
                        getView().showConfirm(msg, new ArrayList<>(), MessageBoxOptions.YesNoCancel, ConfirmTypes.Default, new ConfirmCallBackListener("unclaimacc", this), btnNameMaps);
                        args.setCancel(true);
                        return;
                    }
                }
                // The orgs are queried again for the selected ids. When they span more than one
                // org, companyId stays null, and cas_recbizinfo receives a null recorg.
                DynamicObjectCollection transDetails = QueryServiceHelper.query("cas_claimcenterbill", "org", new QFilter[]{new QFilter("id", "in", selectedRows)});
                List<Long> companyIds = transDetails.stream().map(t -> t.getLong("org")).distinct().collect(Collectors.toList());
                Long companyId = null;
                if (companyIds.size() == 1) {
                    companyId = companyIds.get(0);
                }
                FormShowParameter fsp = new FormShowParameter();
                fsp.setCustomParam("recorg", companyId);
                fsp.setCustomParam("receredway", "claim");
                fsp.setCustomParam("call", "cas_unclaimtoaccount");
                fsp.setFormId("cas_recbizinfo");
                // The cas_unclaimtoaccount action id routes the form's result to closedCallBack,
                // which runs unclaimpost on the selected rows.
                CloseCallBack callBack = new CloseCallBack(this, "cas_unclaimtoaccount");
                fsp.setCloseCallBack(callBack);
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(fsp);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the given bill in a new main tab with the custom parameter confirmclaim.
     * afterDoOperation uses it after a confirmclaim on a single notice.
     */
    public void showBillForm(String formId, Object pkId) {
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setPkId(pkId);
        billShowParameter.setFormId(formId);
        billShowParameter.setCustomParam("confirmclaim","confirmclaim");
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(billShowParameter);
    }

    /**
     * Follows up on finished operations. Every case acts only when the result reports success, and
     * some then refresh, open forms or invoke further operations.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        OperationResult result = e.getOperationResult();
        switch (operateKey) {
            case "claimaccount":
            case "cancelaccount":
            case "cancelclaim":
            case "cancelunclaim":
            case "cancelnotice":
                if (result.isSuccess()) {
                    this.getView().invokeOperation("refresh");
                }
                break;
            case "transpond":
                if (result.isSuccess()) {
                    // A successful transpond only opens the user picker; the forwarding itself
                    // runs in closedCallBack once users are picked.
                    userCardAdd();
                }
                break;
            case "addfee":
                if(result.isSuccess()){
                    List<Object> successPkIds = e.getOperationResult().getSuccessPkIds();
                    // beforeDoOperation lets addfee run on one row only, so the first success id
                    // is that notice.
                    addFee(successPkIds.get(0));
                }
                break;
            case "confirmclaim":
                if(result.isSuccess()){
                    List<Object> successPkIds = e.getOperationResult().getSuccessPkIds();
                    // With exactly one notice, the bill form opens only when its status is neither
                    // WAIT nor SURE. Otherwise a tip is shown, worded according to the org's
                    // claimpartconfirm parameter and the receipt business type.
                    if(successPkIds.size() == 1){
                        DynamicObject noticeBill = BusinessDataServiceHelper.loadSingle(successPkIds.get(0), "cas_claimcenterbill");
                        String claimstatus = noticeBill.getString("claimstatus");
                        if (!ClaimStatusEnum.WAIT.getValue().equals(claimstatus) && !ClaimStatusEnum.SURE.getValue().equals(claimstatus)){
                            this.showBillForm("cas_claimcenterbill", successPkIds.get(0));
                        }else {
                            boolean claimPartConfirm = SystemParameterHelper.getParameterBoolean(noticeBill.getDynamicObject("org").getLong("id"), "claimpartconfirm");
                            if(claimPartConfirm && StringUtils.equals(noticeBill.getString("businesstype"), BusinessTypeEnum.REC.getValue())){
                                getView().showTipNotification(ResManager.loadKDString("只有认领通知单认领状态为“部分认领”、“已认领”、“申诉中”或“变更中”的才可确认认领结果。","ClaimNoticeListPlugin_32","fi-cas-formplugin"));
                            }else{
                                getView().showTipNotification(ResManager.loadKDString("只有收款认领通知单认领状态为“部分认领”、“已认领”、“申诉中”或“变更中”的才可确认认领结果。","ClaimNoticeListPlugin_13","fi-cas-formplugin"));
                            }
                        }
                        return;
                    }
                    // With any other count of success ids, claimaccount is invoked instead.
                    this.getView().invokeOperation("claimaccount");
                }
                break;
            case "mytrackdownrec":
                if(result.isSuccess()){
                    // A successful mytrackdownrec chains into the trackdown operation.
                    this.getView().invokeOperation("trackdown");
                }
                break;
            case "mytrackdown":
                if (!result.isSuccess()) {
                    break;
                }
                List<Object> successPkIds = e.getOperationResult().getSuccessPkIds();
                if (successPkIds.size() != 1) {
                    getView().showTipNotification(ResManager.loadKDString("请选择一条数据。","ClaimNoticeListPlugin_5","fi-cas-formplugin"));
                    return;
                }
                Object primaryKeyValue = successPkIds.get(0);
                DynamicObject claimNoticeBill = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "cas_claimcenterbill");
                QFilter qFilter = new QFilter("claimno", "=", claimNoticeBill.getString("billno"));
                // This local ids array holds the claim bills whose claimno equals the notice's
                // billno. It is separate from the ids field.
                DynamicObject[] ids = BusinessDataServiceHelper.load("cas_claimbill", "id", new QFilter[]{qFilter});

                if (ids.length < 1) {
                    getView().showTipNotification(ResManager.loadKDString("没有关联的认领单。","ClaimNoticeListPlugin_8","fi-cas-formplugin"));
                    return;
                }
                // One match opens that claim bill directly. More than one opens the cas_claimbill
                // list filtered by the same condition, with hasright and claimno passed as custom
                // parameters.
                if (ids.length == 1) {
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setFormId("cas_claimbill");
                    showParameter.setPkId(ids[0].getPkValue());
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(showParameter);
                    break;
                }
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setBillFormId("cas_claimbill");
                showParameter.setCustomParam("hasright", "yes");
                showParameter.setCustomParam("claimno", claimNoticeBill.getString("billno"));
                List<QFilter> qFilters = new ArrayList<>();
                qFilters.add(qFilter);
                showParameter.getListFilterParameter().setQFilters(qFilters);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(showParameter);
                break;
        }
    }

    /**
     * Shows an operation result in bos_operationresult as a modal: a title with counts, up to five
     * error messages in an HTML block, and a hasMore flag. The full result is also serialized into
     * the page cache under operationresult.
     */
    private void showOperationResultMulti(OperationResult operationResult,String operateName) {
        List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("bos_operationresult");
        parameters.setShowTitle(false);
        parameters.setCustomParam("operateName",operateName);
        HashMap<Object, Object> pkNumbers = new HashMap<>();
        // Bill numbers are passed only when at least one bill succeeded and the result carries
        // bill numbers.
        if(operationResult.getSuccessPkIds() != null && !operationResult.getSuccessPkIds().isEmpty() && !operationResult.getBillNos().isEmpty()){
            pkNumbers.putAll(operationResult.getBillNos());
        }
        parameters.setCustomParam("pkNumbers",pkNumbers);

        IPageCache pageCache = getPageCache();
        DataEntitySerializerOption option = new DataEntitySerializerOption();
        // Complex properties are included so that the serialized result keeps its nested data.
        option.setIncludeComplexProperty(true);
        String serialResult = DataEntitySerializer.serializerToString(operationResult, option);
        pageCache.put("operationresult", serialResult);
        int successCount = operationResult.getSuccessPkIds().size();
        // The failure count is derived as the bill count minus successes. For example, 5 bills
        // with 3 successes read as 3 succeeded and 2 failed.
        String title = String.format(ResManager.loadKDString("共%1$s张单据，其中成功%2$s张，失败%3$s张。", "RecWorkbenchPlugin_25", "fi-cas-formplugin"),
                operationResult.getBillCount(), successCount, operationResult.getBillCount() - successCount);
        parameters.setCustomParam("title",title);
        StringBuilder buf = new StringBuilder();
        buf.append("<div style='overflow:auto;word-wrap:break-word;word-break:break-all;width:100%'>");
        int len = errorInfos.size();
        // Only the first five messages go into errorMsg. For example, 7 errors show 5 and set
        // hasMore to true.
        for (int i=0 ;i<5 && i<len;i++){
            buf.append(errorInfos.get(i).getMessage()).append("<br/>");
        }
        parameters.setCustomParam("hasMore",errorInfos.size()>5);
        parameters.setCustomParam("errorMsg",buf.append("</div>").toString().trim());
        getView().showForm(parameters);
    }

    /**
     * Builds an error-level OperateErrorInfo for the given primary key and message.
     */
    public OperateErrorInfo getOperateErrorInfo(Object pk, String meg) {
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        operateErrorInfo.setLevel(ErrorLevel.Error);
        operateErrorInfo.setPkValue(pk);
        operateErrorInfo.setMessage(meg);
        return operateErrorInfo;
    }

    /**
     * Resumes unclaimacc after the prompt raised in beforeDoOperation; other callback ids are
     * ignored.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        MessageBoxResult res = event.getResult();
        IFormView view = getView();
        switch (callBackId) {
            case "unclaimacc":
                // Yes and No both rerun unclaimacc with confirmVerify set to 1, so that run skips
                // the prompt. No also stores the flag in the page cache, so later unclaimacc runs
                // on this page skip it too. Any other answer ends the flow, leaving the operation
                // cancelled.
                if(MessageBoxResult.Yes.equals(res) || MessageBoxResult.No.equals(res)){
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("confirmVerify","1");
                    if(MessageBoxResult.No.equals(res)){
                        getPageCache().put("confirmVerify","1");
                    }
                    view.invokeOperation("unclaimacc", option);
                }
                break;
        }
    }
}
