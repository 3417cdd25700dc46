/*
 * Drives the cash journal report form: it configures the query panel and filter grid, stamps each
 * query with export, app and display-type filter items, hides columns, and opens new-entry forms
 * from the toolbar and operations. The all-accounts Excel export marks the query, caches it under
 * a fresh task id, and runs the report list asynchronously. It builds its account node string from
 * the account query in getAcctPlainColl. The custom sort entry is checked for duplicate fields in
 * verifyQuery, copied into the filter's other-entry map by setOtherEntryFilter, and restored from
 * a saved scheme by loadOtherEntryFilter.
 */
package kd.fi.cas.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.report.AbstractReportModel;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.formplugin.journalprintall.JournalPrintHelper;
import kd.fi.cas.helper.AccountCashHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.ViewUtils;

/**
 * 
 * 现金日记账报表
 */
public class CashJournalFormRpt extends JournalBaseFormRpt {
    /**
     * Entry on the form and the saved scheme holding custom sort rows; each row pairs a FIELDCOMBO
     * field with a SORTCOMBO direction.
     */
    private final static String CUSTOMSORTENTRY = "customsortentry";
    private final static String FIELDCOMBO = "fieldcombo";
    private final static String SORTCOMBO = "sortcombo";
    
   
    /**
     * Fixes the report, account, account-control and journal entity names that the inherited base
     * logic reads.
     */
    public CashJournalFormRpt() {
        this.rptEntity = "cas_cashjournalformrpt";
        this.acctEntity = "cas_accountcash";
        this.acctControlName = "accountcash";
        this.journalEntity = "cas_cashjournal";
    }

    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object value = parameter.getCustomParam("fromAEF");
        // When the form is opened with a fromAEF custom parameter, the display-type field and the
        // cash filter grid are left untouched.
        if(null != value){
            return;
        }
        ViewUtils.setVisible(this, Boolean.TRUE, "showtype");
        FilterGrid filterGrid= (FilterGrid)this.getControl("cashfiltergridap");
        filterGrid.setEntityNumber("cas_cashjournal");
        setCashJournalFilterFields(filterGrid);

    }
    
    /**
     * Limits the filter grid to a fixed list of journal fields and keeps that list's order in the
     * grid's columns.
     */
    private void setCashJournalFilterFields(FilterGrid filterGrid) {
        List<String> fileds = new ArrayList<>(17);
        fileds.add("bookdate");
        fileds.add("description");
        fileds.add("sourcebilltype");
        fileds.add("billno");
        fileds.add("debitamount");
        fileds.add("creditamount");
        fileds.add("oppunit");
        fileds.add("oppacctnumber");
        fileds.add("cashier.number");
        fileds.add("source");
        filterGrid.setFilterFieldKeys(fileds);
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        // Builds the filter columns from the cas_cashjournal metadata and keeps only the listed
        // fields, keyed by field name so the loop below can look them up.
        Map<String, Map<String, Object>> filterColumnsTemp = entityTypeUtil.createFilterColumns(MetadataServiceHelper.getDataEntityType("cas_cashjournal"), false).stream().filter(m -> fileds.contains(m.get("fieldName"))).collect(Collectors.toMap(m -> (String)m.get("fieldName"), m -> m));
        List<Map<String, Object>> filterColumns = new ArrayList<>(fileds.size());
        Map<String, Object> filterColumn = null;
        String filterName = "";
        for(String string : fileds){
            filterColumn = filterColumnsTemp.get(string);
            // For a referenced field such as cashier.number, the caption is cut before its first
            // '.', so only the part naming the referenced object is shown.
            if (string.contains(".number")) {
                filterName =(String)filterColumn.get("fieldCaption");
                filterColumn.put("fieldCaption", filterName.substring(0,filterName.indexOf(46)));
            }
            if(string.equals("billno")){
                filterColumn.put("fieldCaption", ResManager.loadKDString("单据号", "CashJournalFormRpt_0", "fi-cas-formplugin", new Object[0]));
            }
            
            filterColumns.add(filterColumn);
        }
        filterGrid.setFilterColumns(filterColumns);
    }

    @Override
    protected QFilter[] getAcctFilter(List<Long> orgPks) {
        // Closed accounts are offered only when the user chose to include them; otherwise only
        // usable accounts are offered.
        if (containsClosed()) {
            return AccountCashHelper.getAccountFilter(orgPks);
        }
        return AccountCashHelper.getUsableAccountFilter(orgPks);

    }
    @Override
    public void itemClick(ItemClickEvent evt){
        super.itemClick(evt);
        String key = evt.getItemKey();
        // The bar_new button opens the cash journal edit form in a new main tab.
        if("bar_new".equals(key)){
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("cas_cashjournaledit");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.getOpenStyle().setTargetKey("_submaintab_");
            getView().showForm(showParameter);
        
        }
    }

    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        super.afterCreateColumn(event);
        ReportQueryParam rptparam = event.getQueryParam();
        FilterInfo filter = rptparam.getFilter();
        Boolean exportexcel = filter.getBoolean("exportallacc");
        List<AbstractReportColumn> columns = event.getColumns();
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumn) {
                ReportColumn col = (ReportColumn)column;
                String key = col.getFieldKey();
                // Account name and currency columns show only in the multi-account Excel export;
                // every other column is shown.
                if (!key.equals("acctname")&&!key.equals("currencyfield") || exportexcel) {
                    col.setHide(false);
                }else{
                    col.setHide(true);
                }
                // Internal keys (datatype, id, sourcebillid) stay hidden in every case, even in
                // the export.
                if(key.equals("datatype")||key.equals("id")||key.equals("sourcebillid")){
                	col.setHide(true);
                }
            }

        }
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        FilterInfo filter = queryParam.getFilter();
        // 是否导含多会计主体excel数据
        filter.addFilterItem("exportallacc", false);
        // 应用标识Id
        String appId = getView().getFormShowParameter().getAppId();
        // The tree report reads this appid item to look up the user's export and print
        // permissions.
        filter.addFilterItem("appid", appId);
        String showtype = "showtype";
        FilterItemInfo filterShowType = filter.getFilterItem("showType");
        String shtype = (String)this.getModel().getValue(showtype);
        // The showType item is updated in place when it already exists, so it is never added
        // twice.
        if(filterShowType != null)
            filterShowType.setValue(shtype);
        else
            filter.addFilterItem("showType", shtype);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String key = op.getOperateKey();
        if ("exportallacc".equals(key)) {
            exportAllToExcel();
        }else if("addnew".equals(key)){
            this.openManualJournalNewViewBy("cas_manualcashjournal");
        }
    }
    
    /**
     * Changes the report list's page id and async flag for a single export, then puts both back so
     * the on-screen report keeps working as before.
     */
    private void exportAllToExcel(){
        ReportQueryParam queryParam = getQueryParam();
        ReportList list = (ReportList)this.getControl("reportlistap");
        queryParam.getFilter().getFilterItem("exportallacc").setValue(true);
        String taskId = Uuid16.create().toString();
        IReportCache reportCache = ReportCacheManager.getInstance().getCache();
        // The query is cached under a new task id, and the report model switches to that id so the
        // export job finds its parameters there.
        reportCache.setReportQueryParam(taskId, queryParam);
        AbstractReportModel reportModel = (AbstractReportModel)list.getReportModel();
        reportModel.setPageId(taskId);
        boolean isAsynQuery = list.isAsynQuery();
        // 切换异步报表
        list.setAsynQuery(true);
        // Account nodes are taken from the export cache when it has some; otherwise they are built
        // from the current accounts via buildNodeIdStr.
        String nodes_cahce = JournalPrintHelper.getLeftNodesFromCache(queryParam, "export");
        if (StringUtils.isBlank(nodes_cahce)) {
            nodes_cahce = buildNodeIdStr(getQueryParam());
        }
        list.submitTask(queryParam, nodes_cahce);
        String url = list.exportExcel();
        // A client download action is sent only when the export returned a URL.
        if (StringUtils.isNotEmpty(url)) {
            IClientViewProxy clientProxy = this.getView().getService(IClientViewProxy.class);
            clientProxy.addAction("download", url);
        }
        reportModel.close();
        reportModel.setPageId(this.getView().getPageId());
        list.setAsynQuery(isAsynQuery);
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        // Only a changed value goes on; a change to showtype refreshes the whole view.
        if(newValue == oldValue){
            return;
        }
        if("showtype".equalsIgnoreCase(name)){
            getView().refresh();
        }
    }
    
    /**
     * Joins one token per account that belongs to a selected organization, and to a selected
     * currency when currencies are filtered. A token is currencyid-id-orgid-acctname followed by
     * '%'. For example, account 10 of org 1 with currency 2 named Petty gives "2-10-1-Petty%".
     */
    public String buildNodeIdStr(ReportQueryParam queryParam) {
        StringBuilder sb = new StringBuilder();
        FilterInfo filterInfo = queryParam.getFilter();
        DynamicObjectCollection orgColl = filterInfo.getDynamicObjectCollection("org");
        DynamicObjectCollection acctColl = filterInfo.getDynamicObjectCollection("accountbank");
        DynamicObjectCollection currencyColl =
            filterInfo.getDynamicObjectCollection("currency");
        DynamicObjectCollection acctPlainColl = getAcctPlainColl(orgColl, acctColl, filterInfo);
        // The org collection may already have been shortened by getAcctPlainColl, so only orgs
        // kept by the period-type check get tokens.
        for (int i = 0; i < orgColl.size(); i++) {
            DynamicObject org = orgColl.get(i);
            for (int j = 0; j < acctPlainColl.size(); j++) {
                DynamicObject acct = acctPlainColl.get(j);
                if (acct.getLong("orgid") == org.getLong("id")) {
                    if (currencyColl != null) {
                        if (isContains(currencyColl, acct.getLong("currencyid"))) {
                            sb.append(acct.getString("currencyid")).append('-')
                                .append(acct.getString("id")).append('-')
                                .append(acct.getString("orgid")).append('-')
                                .append(acct.getString("acctname")).append('%');
                        }
                    } else {
                        sb.append(acct.getString("currencyid")).append('-')
                            .append(acct.getString("id")).append('-')
                            .append(acct.getString("orgid")).append('-')
                            .append(acct.getString("acctname")).append('%');
                    }
                }
            }

        }
        return sb.toString();
    }
    
    /**
     * Queries cas_accountcash for the chosen accounts, or for every account of the chosen orgs
     * when none are chosen. Close status is applied as a condition, and the account fields used by
     * buildNodeIdStr are returned under alias names.
     */
    public DynamicObjectCollection getAcctPlainColl(DynamicObjectCollection orgColl,
        DynamicObjectCollection acctColl, FilterInfo filterInfo) {
        QFilter filter;
        if (acctColl != null) {
            filter = new QFilter("id", "in", OrgHelper.getIdList(acctColl));
        } else {
            filter = new QFilter("org", "in", OrgHelper.getIdList(orgColl));
        }
        boolean isContainClosed = filterInfo.getBoolean("iscontainclosed");
        int type = filterInfo.getInt("datetype");
        // With several orgs and datetype 1, orgs whose period type differs from the chosen one are
        // removed from the caller's collection. The loop runs backward so removal does not shift
        // indices still to be checked.
        if (orgColl.size() > 1 && type == 1) {
            DynamicObject periodType = filterInfo.getDynamicObject("periodtype");
            for (int i = orgColl.size() - 1; i >= 0; i--) {
                DynamicObject org = orgColl.get(i);
                long orgId = (Long)org.getPkValue();
                long periodTypeId = PeriodHelper.getPeriodTypeId(orgId);
                if (periodTypeId != periodType.getLong("id")) {
                    orgColl.remove(i);
                }
            }
        }
        // Without the include-closed flag, only accounts with closestatus "0" are kept.
        if (!isContainClosed) {
            filter = filter.and(new QFilter("closestatus", "=", "0"));
        } else {
            // 包含已销户账户：仅取未销户或在查询区间内销户的账户
            Date beginDate = null;
            Date endDate = null;
            // The range comes from the begin and end periods' dates when datetype is 1, and
            // otherwise from the begindate and enddate filter items.
            if (type == 1) {
                DynamicObject beginPeriodDo = filterInfo.getDynamicObject("beginperiod");
                DynamicObject endPeriodDo = filterInfo.getDynamicObject("endperiod");
                if (beginPeriodDo != null)
                    beginDate = beginPeriodDo.getDate("begindate");
                if (endPeriodDo != null)
                    endDate = endPeriodDo.getDate("enddate");
            } else {
                endDate = filterInfo.getDate("enddate");
                beginDate = filterInfo.getDate("begindate");
            }
            QFilter qFilter = QFilter.of("closedate = null or (closedate >= ? and closedate <= ?)",
                new Object[] {DateUtils.getDataFormat(beginDate, true), DateUtils.getDataFormat(endDate, false)});
            filter.and(qFilter);
        }
        DynamicObjectCollection acctPlainColl = QueryServiceHelper.query(
            this.getClass().getName() + ".getAcctPlainColl", "cas_accountcash",
            "id,name as acctname,number as acctnumber,org.id as orgid,org.name as orgname,"
                + "currency.fbasedataid.id as currencyid,currency.fbasedataid.name as currencyname",
            filter.toArray(), null);
        return acctPlainColl;
    }
    
    /**
     * A linear scan that is true once any element's id equals the given id; an empty collection
     * gives false.
     */
    protected boolean isContains(DynamicObjectCollection coll, long id) {
        boolean flag = false;
        for (int i = 0; i < coll.size(); i++) {
            DynamicObject object = coll.get(i);
            if (object.getLong("id") == id) {
                flag = true;
                break;
            }
        }
        return flag;
    }
    
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        boolean verifyQuery = super.verifyQuery(queryParam);
        // 排序校验
        if (this.getModel().getDataEntityType().getProperties().get(CUSTOMSORTENTRY) != null) {
            DynamicObjectCollection sortEntry = this.getModel().getEntryEntity(CUSTOMSORTENTRY);
            if (Objects.nonNull(sortEntry)) {
                // 排序字段不能重复
                Set<String> fieldSet = new HashSet<String>(10);
                for (DynamicObject sortRow : sortEntry) {
                    // Set.add returns false for a field already seen, so two rows both sorting on
                    // bookdate stop the query with a tip.
                    if (!fieldSet.add(sortRow.getString(FIELDCOMBO))) {
                        this.getView()
                            .showTipNotification(ResManager.loadKDString("自定义排序字段不能重复",
                                "SubsiDiaryTreeFormRpt_11", "fi-gl-formplugin", new Object[0]));
                        return false;
                    }
                }
                // 设置其他分录
                setOtherEntryFilter(queryParam.getFilter());
            }
        }
        // Without a duplicate, the result is whatever the base verification returned.
        return verifyQuery;
    }
    
    /**
     * 设置分录
     */
    @Override
    public void setOtherEntryFilter(FilterInfo filterInfo) {
        super.setOtherEntryFilter(filterInfo);
        // 高级排序
        if (this.getModel().getDataEntityType().getProperties().get(CUSTOMSORTENTRY) != null) {
            DynamicObjectCollection sortEntry = this.getModel().getEntryEntity(CUSTOMSORTENTRY);
            if (Objects.nonNull(sortEntry)) {
                // The rows are stored as a list under CUSTOMSORTENTRY; CashJournalListDataRpt
                // reads this key in getJournalParam to build its order-by strings.
                Map<String, List<Object>> otherEntryFilter = new HashMap<String, List<Object>>();;
                List<Object> saveEntrys = new ArrayList<Object>();;
                for (DynamicObject sortRow : sortEntry) {
                    saveEntrys.add(sortRow);
                }
                // 自定义排序字段
                otherEntryFilter.put(CUSTOMSORTENTRY, saveEntrys);
                filterInfo.setOtherEntryFilter(otherEntryFilter);
            }
        }
    }
    
    /**
     * 加载分录
     */
    @Override
    public void loadOtherEntryFilter(DynamicObject scheme) {
        super.loadOtherEntryFilter(scheme);
        // 加载高级排序
        if (scheme.getDataEntityType().getProperties().get(CUSTOMSORTENTRY) != null) {
            DynamicObjectCollection sortEntry = scheme.getDynamicObjectCollection(CUSTOMSORTENTRY);
            // An empty or absent sort entry in the scheme leaves the current sort rows as they
            // are.
            if (sortEntry != null && !sortEntry.isEmpty()) {
                // 逐行加载
                IDataModel model = this.getModel();
                // 进入加载状态
                model.beginInit();
                //清空当前多行
                model.deleteEntryData(CUSTOMSORTENTRY);
                // 批量增加行
                model.batchCreateNewEntryRow(CUSTOMSORTENTRY, sortEntry.size());
                // 逐行加载
                for (int i = 0; i < sortEntry.size(); i++) {
                    DynamicObject sortRow = sortEntry.get(i);
                    // 第几行 赋值哪个字段
                    model.setValue(FIELDCOMBO, sortRow.getString(FIELDCOMBO), i);
                    model.setValue(SORTCOMBO, sortRow.getString(SORTCOMBO), i);
                }
                // 结束加载状态
                model.endInit();
                // 刷新视图
                this.getView().updateView(CUSTOMSORTENTRY);
            }
        }
    }
}
