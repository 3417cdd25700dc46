/*
 * Drives the bank journal report form. It builds the journal filter grid and switches the
 * organization controls between querying by using organization ("org") and by opening organization
 * ("openorg"). It also opens related forms from toolbar items. Before each query,
 * initDefaultQueryParam, verifyQuery and beforeQuery write extra items into the report's
 * FilterInfo: the export-all flag, the app id, the show type and the custom sort rows.
 * afterCreateColumn reads the export flag back to decide which columns to hide. An export of all
 * accounts runs as an asynchronous report task: exportAllToExcel puts a task id in the page cache
 * under CACHE_ALL_EXPORT and starts the progress bar. onProgress polls the report cache with that
 * id, downloads the Excel file, then clears the id and restores synchronous querying, so a new
 * export can start.
 */
package kd.fi.cas.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.AppMetadataCache;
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
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.AbstractReportListModel;
import kd.bos.report.AbstractReportModel;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.formplugin.journalprintall.JournalPrintHelper;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.prop.BankJournalDownload;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.ViewUtils;

/**
 * 银行日记账
 */
public class BankJournalFormRpt extends BankJournalBaseFormRpt implements ProgresssListener {

    /**
     * Key of the optional custom sort entry. Each use first checks that the entity type has this
     * property, so forms without the entry skip the sorting logic.
     */
    private static final String CUSTOMSORTENTRY = "customsortentry";
    private static final String FIELDCOMBO = "fieldcombo"; // 自定义排序字段
    private static final String SORTCOMBO = "sortcombo"; // 排序方式
    /**
     * Page-cache key for the task id of a running export-all job. A non-blank value under this key
     * blocks a second export until onProgress removes it.
     */
    public static final String CACHE_ALL_EXPORT = "taskPage";

    /**
     * Sets the entity and control numbers used by this plugin and its base class; for example,
     * acctControlName is the field cleared in openOrgChange.
     */
    public BankJournalFormRpt() {
        rptEntity = "cas_bankjournalformrpt";
        acctEntity = "bd_accountbanks";
        acctControlName = "accountbank";
        journalEntity = "cas_bankjournal";
    }


    @Override
    public void initialize() {
        super.initialize();

    }

    /*
     * 注册自定义组件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 导出后台缓存的进度条
        ProgressBar progressBar = (ProgressBar) this.getView().getControl("progressbarap");
        // Registering this plugin as the bar's listener is what makes onProgress run while an
        // export task is polled.
        progressBar.addProgressListener(this);
    }

    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
        // The filter grid is bound to the cas_bankjournal entity and limited to chosen fields,
        // then refreshed with updateView so the client shows the new columns.
        ViewUtils.setVisible(this, true, "showtype");
        FilterGrid filterGrid = (FilterGrid) this.getControl("bankfiltergridap");
        filterGrid.setEntityNumber("cas_bankjournal");
        setBankJournalFilterFields(filterGrid);
        this.getView().updateView("bankfiltergridap");
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // When opened from account trade, the filter comes entirely from the custom params, a
        // search runs at once, and the return skips the default-organization logic below.
        if (customParams != null && customParams.containsKey("fromAccountTrade")) {
            IDataModel model = this.getModel();
            model.setValue("queryorgtype", customParams.get("queryorgtype"));
            if(customParams.containsKey("fromAccountAssignCancel")) {
                // In the assign-cancel case the "org" param is a JSON array of ids, read into a
                // HashSet and set as a multi-value; otherwise "org" holds a single id.
                Set<Long> orgIds = SerializationUtils.fromJsonString(customParams.get("org").toString(), HashSet.class);
                model.setValue("org", orgIds.toArray(new Object[0]));
            } else {
                model.setValue("org", new Object[] { customParams.get("org") });
            }
            model.setValue("accountbank", new Object[] { customParams.get("accountbank") });
            // Datetype "1" means query by period; beginperiod and endperiod both get the same
            // periodId, so the report covers exactly that one period.
            model.setValue("datetype", "1");
            Object periodType = customParams.get("periodtype");
            model.setValue("periodtype", periodType);
            model.setValue("beginperiod", customParams.get("periodId"));
            model.setValue("endperiod", customParams.get("periodId"));
            // If the caller passed no period type, the field is made visible so the user can pick
            // one.
            if (EmptyUtil.isEmpty(periodType)) {
                ViewUtils.setVisible(this, true, new String[] { "periodtype" });
            }
            this.getView().setEnable(Boolean.TRUE, new String[] { "datetype" });
            ReportFilter control = (ReportFilter)this.getControl("reportfilterap");
            control.search();
            return;
        } else if(customParams != null && customParams.containsKey("isTrack")) {
            IDataModel model = this.getModel();
            model.setValue("queryorgtype", "org"); // 组织追溯不传参数的话
            model.setValue("org", new Object[] { customParams.get("trackOrg") });
            model.setValue("datetype", "1");
            model.setValue("beginperiod", customParams.get("trackPeriod"));
            model.setValue("endperiod", customParams.get("trackPeriod"));
            ReportFilter control = (ReportFilter)this.getControl("reportfilterap");
            control.search();
        } else {
            // Only a plain opening that is not from AEF applies the org-type layout and default
            // organization; the two branches above set their own values.
            if(customParams == null || !customParams.containsKey("fromAEF")) queryOrgTypeChange((String) getModel().getValue("queryorgtype"));
        }
    }

    private void setBankJournalFilterFields(FilterGrid filterGrid) {
        // The order of this list sets the order of the filter columns, because the loop below
        // walks it rather than the metadata list.
        List<String> filterFileds = new ArrayList<String>(13);
        filterFileds.add("bookdate");
        filterFileds.add("description");
        filterFileds.add("sourcebilltype");
        filterFileds.add("billno");
        filterFileds.add("settlementtype.number");
        filterFileds.add("settlementnumber");
        filterFileds.add("debitamount");
        filterFileds.add("creditamount");
        filterFileds.add("oppacctnumber");
        filterFileds.add("oppunit");
        filterFileds.add("oppbank");
        filterFileds.add("cashier.number");
        filterFileds.add("source");
        filterFileds.add("ischeck");
        filterFileds.add("datasource");

        filterGrid.setFilterFieldKeys(filterFileds);

        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        // createFilterColumns yields one map per field of cas_bankjournal; only maps whose
        // "fieldName" is in the list are kept, keyed by that name, and Collectors.toMap throws
        // IllegalStateException if a name appears twice.
        Map<String, Map<String, Object>> filterColumnsTemp = (Map) entityTypeUtil.createFilterColumns(
                MetadataServiceHelper.getDataEntityType("cas_bankjournal"), false).stream()
                .filter(m -> filterFileds.contains(m.get("fieldName")))
                .collect(Collectors.toMap(m -> m.get("fieldName"), m -> m));

        List<Map<String, Object>> filterColumns = new ArrayList<Map<String, Object>>(filterFileds.size());
        Map<String, Object> filterColumn = null;
        String filterName = "";
        for (String fieldName : filterFileds) {
            filterColumn = filterColumnsTemp.get(fieldName);

            // For related fields such as "cashier.number", the caption is cut at its first '.', so
            // a caption of the form "X.Y" is shown as "X".
            if (fieldName.contains(".number")) {
                filterName = (String)filterColumn.get("fieldCaption");
                filterColumn.put("fieldCaption", filterName.substring(0, filterName.indexOf('.')));
            }

            // The bill number caption is replaced by a localized "bill number" text from the
            // resource bundle.
            if (fieldName.equals("billno")) {
                filterColumn.put("fieldCaption", ResManager.loadKDString("单据号", "BankJournalFormRpt_0", "fi-cas-formplugin"));
            }

            filterColumns.add(filterColumn);
        }
        filterGrid.setFilterColumns(filterColumns);
    }

    @Override
    protected QFilter[] getAcctFilter(List<Long> orgPks) {
        // In "org" mode accounts come from the usage-authorization filter; in any other mode they
        // are matched by opening organization.
        String queryOrgType = (String) this.getModel().getValue("queryorgtype");
        QFilter[] accountFilter = null;
        if ("org".equals(queryOrgType)) {
            accountFilter = new QFilter[] { AccountBankHelper.getUseAuthAccountBankFilterByOrg(orgPks) };
        } else {
            accountFilter = new QFilter[] { new QFilter("openorg", QCP.in, orgPks) };
        }

        // 不查询虚拟账户
        ArrayList<QFilter> qFilterArrayList = new ArrayList<>(2);
        // The org filter and the non-virtual-account filter are combined, so the returned array
        // always holds exactly two filters.
        Collections.addAll(qFilterArrayList, accountFilter);
        qFilterArrayList.add(VisibleVirtualAcctHelper.notVirtualAcctQf());

        return qFilterArrayList.toArray(new QFilter[qFilterArrayList.size()]);
    }

    /**
     * 组织切换回调逻辑
     * 
     * @param orgs
     */
    @Override
    protected void orgChange(DynamicObjectCollection orgs) {
        // isCombine is fixed to false here, so the "iscombine" control is hidden whenever at least
        // one organization is chosen; a null or empty collection leaves its visibility unchanged.
        super.orgChange(orgs);

        boolean isCombine;
        // 当资金组织发生变化时，重新设置合并时点时间是否显示
        if (orgs != null && orgs.size() > 0) {
            isCombine = false;

            ViewUtils.setVisible(this, isCombine, "iscombine");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();

		// Opens cas_bankjournalqing in a new main tab whose parent page is this report's parent,
		// so it sits beside the report rather than under it.
		if ("qingview".equalsIgnoreCase(key)) {
            IFormView view = this.getView();
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("cas_bankjournalqing");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.getOpenStyle().setTargetKey("_submaintab_");
            FormShowParameter parent = this.getView().getFormShowParameter();
            showParameter.setParentPageId(parent.getParentPageId());
            view.showForm(showParameter);
		} else if ("bar_new".equals(key)) {
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("cas_bankjournaledit");
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			showParameter.getOpenStyle().setTargetKey("_submaintab_");
			this.getView().showForm(showParameter);
        } else if ("download".equals(key)) {
            List<Long> defaultOrgId = this.getDefaultOrgId();
            if (defaultOrgId == null || defaultOrgId.size() <= 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("请设置资金组织，以便下载银行日记账。",
                        "BankJournalFormRpt_1", "fi-cas-formplugin"));
                return;
            }

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("cas_downbankjournal");
            showParameter.getCustomParams().put("customorg", defaultOrgId);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack callBack = new CloseCallBack(this, "bank_journal_download");
            showParameter.setCloseCallBack(callBack);
            getView().showForm(showParameter);
		}

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);

        // Runs for every closed callback; showDownJournalMessage filters by action id itself.
        showDownJournalMessage(event);
	}

	/**
	 * Reads three Integer counts from the returned map and shows them in one message; values of
	 * another type would fail the casts. Example: acctBankCount 3, successCount 40, failCount 2
	 * gives "3 bank accounts, 40 records downloaded, 2 failed".
	 */
	public void showDownJournalMessage(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        if (!"bank_journal_download".equals(actionId)) {
            return;
        }
        Object returnData = event.getReturnData();
        // A form closed without return data produces no message.
        if (EmptyUtil.isEmpty(returnData)) {
            return;
        }
        Map<String, Object> data = (Map<String, Object>) returnData;
        Integer acctBankCount = (Integer)data.get("acctBankCount");
        Integer successCount = (Integer)data.get("successCount");
        Integer failCount = (Integer)data.get("failCount");

        String message = String.format(ResManager.loadKDString("共%1$s个银行账户，下载成功%2$s笔记录，失败%3$s笔记录。", "BankJournalFormRpt_3", "fi-cas-formplugin"), acctBankCount, successCount, failCount);
        this.getView().showSuccessNotification(message, BankJournalDownload.SHOW_MESSAGE_TIME);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);

        FilterInfo filter = queryParam.getFilter();
        // Every normal query carries exportallacc = false; exportAllToExcel later sets this same
        // item to true, which is why it must exist before that call.
        filter.addFilterItem("exportallacc", false); // 判断是不是导出全部账号的账户科目
        String appId = this.getView().getFormShowParameter().getAppId();
        filter.addFilterItem("appid", appId);

        // The showType item is updated if an earlier query already added it, otherwise added, so
        // the filter holds one showType item with the current value.
        FilterItemInfo filterShowType = filter.getFilterItem("showType");
        String showType = (String)this.getModel().getValue("showtype");
        if (filterShowType != null) {
            filterShowType.setValue(showType);
        } else {
            filter.addFilterItem("showType", showType);
        }
	}

	@Override
	public void afterCreateColumn(CreateColumnEvent event) {
	    super.afterCreateColumn(event);

		// 区分户号
        FilterInfo filter = event.getQueryParam().getFilter();
        // The export flag decides whether acctname shows: it is hidden in normal queries and shown
        // in an export of all accounts, so rows can be told apart by account.
        boolean exportexcel = filter.getBoolean("exportallacc");
		List<AbstractReportColumn> columns = event.getColumns();
		for (AbstractReportColumn column : columns) {
			if (column instanceof ReportColumn) {
				ReportColumn col = (ReportColumn) column;
				String key = col.getFieldKey();
                // Every other ReportColumn is unhidden here first; the check below runs
                // afterwards, so datatype, id and sourcebillid stay hidden in both modes.
                if(key.equals("acctname") && exportexcel == false){
                    col.setHide(true);
                } else {
                    col.setHide(false);
                }

				// 隐藏数据类型、id 和 sourcebillid（来源单据id）
                if(key.equals("datatype") || key.equals("id") || key.equals("sourcebillid")){
                    col.setHide(true);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // "exportallacc" starts the background export; "addnew" opens a new manual journal form
        // for cas_manualbankjournal.
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        if ("exportallacc".equals(key)) {
            exportAllToExcel();
        } else if("addnew".equals(key)) {
            openManualJournalNewViewBy("cas_manualbankjournal");
        }
    }

    /**
     * 查询组织类型、开户组织、显示方式发生变化
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change entry is read; the method returns early when its new and old value
        // are the same object.
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        if (newValue == oldValue) {
            return;
        }

        if ("queryorgtype".equals(name)) {
            queryOrgTypeChange((String) newValue);
        } else if ("openorg".equals(name)) {
            // Account and currency selections depend on the opening organization, so both are
            // cleared when it changes.
            openOrgChange();
        } else if ("showtype".equalsIgnoreCase(name)) {
            // A change of show type refreshes the whole view.
            this.getView().refresh();
        }
    }

    private void exportAllToExcel() {
        // 实现导出全部账号的账户科目
        ReportQueryParam queryParam = this.getQueryParam();
        // The flag is set on the current query param so afterCreateColumn keeps acctname visible
        // in the export; the item exists because beforeQuery added it.
        queryParam.getFilter().getFilterItem("exportallacc").setValue(true);

        ReportList list = (ReportList) this.getControl("reportlistap");
        // A fresh 16-character id keys the query param in the report cache, so the background task
        // and onProgress refer to the same job.
        String taskId = Uuid16.create().toString();
        IReportCache reportCache = ReportCacheManager.getInstance().getCache();
        reportCache.setReportQueryParam(taskId, queryParam);

        AbstractReportModel reportModel = (AbstractReportModel) list.getReportModel();

        IPageCache pageCache = this.getPageCache();
        // 检查是否已经有导出任务
        String exportPage = pageCache.get(CACHE_ALL_EXPORT);
        // A non-blank task id in the page cache means an earlier export has not finished; the user
        // gets a tip and nothing is submitted.
        if (StringUtils.isNotBlank(exportPage)) {
            this.getView().showTipNotification(ResManager.loadKDString("已开启后台下载，请稍候。", "BankJournalFormRpt_4", "fi-cas-formplugin"));
            return;
        }
        // 将当前任务的pageid放入缓存
        pageCache.put(CACHE_ALL_EXPORT, taskId);
        // The model's page id is switched to the task id and the list to asynchronous mode, so the
        // task's results are kept under that id; onProgress reverses all of these settings.
        reportModel.setPageId(taskId);
        list.setAsynQuery(true);
        list.setAsyncTotal(true);
        ((AbstractReportListModel)list.getAbstractReportModel()).setAsynQuery(true);

        // The node string for "export" is taken from the JournalPrintHelper cache, and built from
        // the filter with buildNodeIdStr only when none is cached.
        String nodes_cahce = JournalPrintHelper.getLeftNodesFromCache(queryParam, "export");
        if (StringUtils.isBlank(nodes_cahce))
            nodes_cahce = this.buildNodeIdStr(this.getQueryParam());
        list.submitTask(queryParam, nodes_cahce);

        // The bar starts at 0 and is made visible; from then on onProgress sets its percentage.
        ProgressBar progressBar = (ProgressBar) this.getView().getControl("progressbarap");
        progressBar.start();
        progressBar.setPercent(0);

        this.getView().showSuccessNotification(ResManager.loadKDString("已开启后台下载，请稍候。", "BankJournalFormRpt_4", "fi-cas-formplugin"), 6000);
        this.getView().setVisible(Boolean.TRUE, "progressbarap");
    }

    /**
     * Builds one token per account, "currencyid-id-orgid-acctname" followed by '%'. Example:
     * currency 1, account 10, org 100, name "Main" gives "1-10-100-Main%". With no matching
     * accounts it returns an empty string.
     */
    public String buildNodeIdStr(ReportQueryParam queryParam) {
        StringBuilder sb = new StringBuilder();
        FilterInfo filterInfo = queryParam.getFilter();
        // 组织
        String queryorgtype = filterInfo.getString("queryorgtype");
        DynamicObjectCollection orgColl = null;
        DynamicObjectCollection acctColl = null;
        // The organizations come from "org" or "openorg" depending on the query org type, matching
        // the control shown by queryOrgTypeChange.
        if ("org".equals(queryorgtype)) {
            orgColl = filterInfo.getDynamicObjectCollection("org");
        } else {
            orgColl = filterInfo.getDynamicObjectCollection("openorg");
        }

        // 筛选出带出的账户
        acctColl = filterInfo.getDynamicObjectCollection("accountbank");
        DynamicObjectCollection currencyColl = filterInfo.getDynamicObjectCollection("currency");
        DynamicObjectCollection acctPlainColl = this.getAcctPlainColl(orgColl, acctColl, queryorgtype, filterInfo);
        for (int j = 0; j < acctPlainColl.size(); j++) {
            DynamicObject acct = acctPlainColl.get(j);
            // When currencies are chosen, only accounts whose currencyid matches one of their ids
            // are added; with no currency filter every account is added.
            if (currencyColl != null) { // 指定币别
                if (isContains(currencyColl, acct.getLong("currencyid"))) {
                    sb.append(acct.getString("currencyid")).append('-').append(acct.getString("id")).append('-').append(acct.getString("orgid"))
                            .append('-').append(acct.getString("acctname")).append('%');
                }
            } else {
                // 无指定币别的
                sb.append(acct.getString("currencyid")).append('-').append(acct.getString("id")).append('-').append(acct.getString("orgid")).append('-')
                        .append(acct.getString("acctname")).append('%');
            }

        }
        return sb.toString();
    }

    /**
     * Chosen accounts take priority and are matched by id. Without them, "org" mode uses the
     * usage-authorization filter plus the non-virtual filter. "openorg" mode matches by opening
     * organization. Any other type adds no organization filter.
     */
    public DynamicObjectCollection getAcctPlainColl(DynamicObjectCollection orgColl, DynamicObjectCollection acctColl, String queryorgtype,
            FilterInfo filterInfo) {

        List<QFilter> filters = new ArrayList<>();
        // 账号
        if (acctColl != null) {
            filters.add(new QFilter("id", QCP.in, OrgHelper.getIdList(acctColl)));
        } else {
            // 组织
            if ("org".equals(queryorgtype)) {
                List<QFilter> listQ = new ArrayList<>(1);
                listQ.add(AccountBankHelper.getUseAuthAccountBankFilterByOrg(OrgHelper.getIdList(orgColl)));
                filters.addAll(listQ);

                // 不查询虚拟账户
                filters.add(VisibleVirtualAcctHelper.notVirtualAcctQf());
            } else if ("openorg".equals(queryorgtype)) {
                // 开户组织
                // 开户组织不需要授权，直接获取
                filters.add(new QFilter("openorg", QCP.in, OrgHelper.getIdList(orgColl)));
            }

        }

        // Datetype 1 means by period and 2 means by date, as the comments below state.
        boolean isContainClosed = filterInfo.getBoolean("iscontainclosed");
        // 1 按期间
        // 2 按日期
        int type = filterInfo.getInt("datetype");
        // 过滤掉期间类型与所选期间类型不一致的组织
        if (orgColl != null && orgColl.size() > 1 && type == 1) {
            DynamicObject periodType = filterInfo.getDynamicObject("periodtype");
            for (int i = orgColl.size() - 1; i >= 0; i--) {
                DynamicObject org = orgColl.get(i);
                long orgId = (long) org.getPkValue();// 组织id
                long periodTypeId = PeriodHelper.getPeriodTypeId(orgId);
                if (periodTypeId != periodType.getLong("id")) {
                    orgColl.remove(i);
                }
            }
            // The accounts are taken for the organizations that are left.
            if (acctColl == null && "org".equals(queryorgtype)) {
                // Index 0 holds the usage-authorization filter in this case, since no accounts
                // were chosen in "org" mode. It is rebuilt from the organizations that remain.
                filters.set(0, AccountBankHelper.getUseAuthAccountBankFilterByOrg(OrgHelper.getIdList(orgColl)));
            }
        }

        // Closed accounts are dropped unless iscontainclosed is set. When it is set, an account
        // stays if it has no close date or closed on or after the range's begin date. For example,
        // with a begin period starting 1 March, an account closed 15 March stays and one closed in
        // February is dropped.
        if (!isContainClosed) {
            // 账户不包含已结束
            filters.add(new QFilter("acctstatus", QCP.not_equals, "closed"));
        } else {
            Date beginDate = null;
            Date endDate = null;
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
            QFilter qFilter = QFilter.of("(closedate = null or closedate >= ?)", new Object[] { DateUtils.getDataFormat(beginDate, true) });
            filters.add(qFilter);
        }

        // 查询银行账户数据
        String selectFields = "id,name as acctname,number as acctnumber,company.id as orgid,company.name as orgname,currency.fbasedataid.id as currencyid,currency.fbasedataid.name as currencyname";
        return QueryServiceHelper.query("bd_accountbanks", selectFields, filters.toArray(new QFilter[0]));
    }

    /**
     * Linear scan comparing each row's "id" with the given id; an empty collection gives false.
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
    protected String getOrgControlName(String queryOrgType) {
        // Only "openorg" selects the opening-organization control; any other value, null included,
        // gives "org".
        String orgControlName = "org";
        if ("openorg".equals(queryOrgType)) {
            orgControlName = "openorg";
        }
        return orgControlName;
    }

    protected void openOrgChange() {
        this.getModel().setValue(acctControlName, null);
        this.getModel().setValue("currency", null);
    }

    private void queryOrgTypeChange(String queryOrgType) {
        // "org" mode shows the org field, enables datetype, sets it to period (1), clears openorg
        // and fills a default organization.
        if ("org".equals(queryOrgType)) {
            this.getView().setVisible(true, "org");
            this.getView().setVisible(false, "openorg");
            this.getView().setEnable(true, "datetype");
            this.getModel().setValue("datetype", 1);
            this.getModel().setValue("openorg", null);
            defaultOrg();
        } else {
            // Any other mode hides the manual-journal buttons and org field, and fixes datetype to
            // date (2) with the control disabled. The dates default to the first and last day of
            // the current month, and org is cleared before a default opening organization is set.
            this.getView().setVisible(false, "bar_del_manual","bar_new_manual", "org");
            this.getView().setVisible(true, "openorg");
            this.getView().setEnable(false, "datetype");
            this.getModel().setValue("datetype", 2);
            // 默认当月时间
            this.getModel().setValue("begindate", kd.fi.cas.formplugin.calendar.DateUtils.getFirstDateOfMonth(new Date()));
            this.getModel().setValue("enddate", kd.fi.cas.formplugin.calendar.DateUtils.getLastDateOfMonth(new Date()));
            this.getModel().setValue("org", null);
            defaultOpenOrg();
        }
    }

    private void defaultOpenOrg() {
        // The form's own app id is used when present; otherwise the app id is looked up for "cas".
        String appId = this.getView().getFormShowParameter().getAppId();
        if (EmptyUtil.isNotEmpty(appId)) {
            appId = AppMetadataCache.getAppInfo(appId).getId();
        } else {
            appId = AppMetadataCache.getAppInfo("cas").getId();
        }
        Set<Long> openOrgList = OrgHelper.getAuthAcctOrgIds(RequestContext.get().getCurrUserId(), appId, this.rptEntity, "47150e89000000ac");
        // With no authorized opening organization the field is left empty. Otherwise the current
        // organization is chosen if authorized, else the first id in the set's iteration order.
        if (openOrgList.size() > 0) {
            long currentOrgId = RequestContext.get().getOrgId();
            long openOrgId = (long)openOrgList.toArray()[0];
            if(openOrgList.contains(currentOrgId)) {
                openOrgId = currentOrgId;
            }
            Object[] arrObj = new Object[] { openOrgId };
            this.getModel().setValue("openorg", arrObj);
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // The base result is kept and returned unless duplicate sort fields are found. For
        // example, rows with fields A, B, A fail on the third row, where HashSet.add returns
        // false.
        boolean verifyQuery = super.verifyQuery(queryParam);
        // 自定义排序字段不能重复
        if(getModel().getDataEntityType().getProperties().get(CUSTOMSORTENTRY) != null) {
            DynamicObjectCollection sortEntry = getModel().getEntryEntity(CUSTOMSORTENTRY);
            if (Objects.nonNull(sortEntry)) {
                Set<String> fieldSet = new HashSet<>(10);
                for (DynamicObject sortRow : sortEntry) {
                    if (!fieldSet.add(sortRow.getString(FIELDCOMBO))) {
                        getView().showTipNotification(ResManager.loadKDString("自定义排序字段不能重复", "SubsiDiaryTreeFormRpt_11", "fi-gl-formplugin"));
                        return false;
                    }
                }
                // 将排序分录信息存入过滤条件中
                setOtherEntryFilter(queryParam.getFilter());
            }
        }
        return verifyQuery;
    }

    @Override
    public void setOtherEntryFilter(FilterInfo filterInfo) {
        super.setOtherEntryFilter(filterInfo);
        // The sort entry rows themselves, not copies of their values, are stored under the
        // CUSTOMSORTENTRY key of the filter's other-entry map.
        if(getModel().getDataEntityType().getProperties().get(CUSTOMSORTENTRY) != null) {
            DynamicObjectCollection sortEntry = getModel().getEntryEntity(CUSTOMSORTENTRY);
            if (Objects.nonNull(sortEntry)) {
                Map<String, List<Object>> otherEntryFilter = new HashMap<>();
                List<Object> saveEntrys = new ArrayList<>();
                for (DynamicObject sortRow : sortEntry) {
                    saveEntrys.add(sortRow);
                }
                otherEntryFilter.put(CUSTOMSORTENTRY, saveEntrys);
                // 设置分录过滤值
                filterInfo.setOtherEntryFilter(otherEntryFilter);
            }
        }
    }

    @Override
    public void loadOtherEntryFilter(DynamicObject scheme) {
        super.loadOtherEntryFilter(scheme);
        // Only a saved scheme with a non-empty sort entry replaces the model's rows; otherwise the
        // current rows are kept.
        if(scheme.getDataEntityType().getProperties().get(CUSTOMSORTENTRY) != null) {
            DynamicObjectCollection sortEntry = scheme.getDynamicObjectCollection(CUSTOMSORTENTRY);
            if(sortEntry != null && !sortEntry.isEmpty()) {
                IDataModel model = this.getModel();
                // Existing rows are deleted and the same number of new rows is created, then field
                // and sort order are copied by index between beginInit and endInit. The entry's
                // view is refreshed afterwards.
                model.beginInit();
                model.deleteEntryData(CUSTOMSORTENTRY);
                model.batchCreateNewEntryRow(CUSTOMSORTENTRY, sortEntry.size());
                int i = 0;
                for (i = 0; i < sortEntry.size(); i++) {
                    DynamicObject sortRow = sortEntry.get(i);
                    model.setValue(FIELDCOMBO, sortRow.getString(FIELDCOMBO), i); // 自定义排序字段
                    model.setValue(SORTCOMBO, sortRow.getString(SORTCOMBO), i); // 排序方式
                }
                model.endInit();
                getView().updateView(CUSTOMSORTENTRY);
            }
        }
    }

    private List<Long> getDefaultOrgId() {
        Long userID = Long.valueOf(RequestContext.get().getUserId());

        String appId = this.getView().getFormShowParameter().getAppId();
        if (EmptyUtil.isNotEmpty(appId)) {
            appId = AppMetadataCache.getAppInfo(appId).getId();
        } else {
            appId = AppMetadataCache.getAppInfo("cas").getId();
        }
        // The user's authorized bank organizations for this report; with none, an error is shown
        // and null is returned.
        Set<Long> orgIds = OrgHelper.getAuthBankOrgIds(userID, appId, "cas_bankjournalformrpt", "4730fc9f000007ae");
        Long defaultOrgId = null;
        List<Long> defaultOrIds = null;
        if (orgIds.size() == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("请设置资金组织，以便下载银行日记账。",
                    "BankJournalFormRpt_1", "fi-cas-formplugin"));
            return null;
        }

        // Organizations already selected in the "org" field win, as long as at least one of them
        // is authorized.
        defaultOrIds = this.getCachedOrgId(orgIds);
        if (defaultOrIds != null && defaultOrIds.size() > 0) {
            return defaultOrIds;
        }

        defaultOrIds = new ArrayList<Long>(100);

        // 优先显示当前登录所在组织+如果不存在从orgIds中取一个
        Long loginOrgId = RequestContext.get().getOrgId();
        if (orgIds.contains(loginOrgId)) { // 登录组织带入
            defaultOrgId = loginOrgId;
        } else {
            defaultOrgId = (Long) orgIds.toArray()[0];
        }
        defaultOrIds.add(defaultOrgId);

        return defaultOrIds;
    }

    private List<Long> getCachedOrgId(Set<Long> orgIds) {
        List<Long> resultIds = new ArrayList<Long>(100);

        // Reads the multi-select "org" field; each row holds the selected organization's id under
        // "fbasedataid_id".
        DynamicObjectCollection mulOrgObject = (DynamicObjectCollection)this.getModel().getValue("org");

        List<Object> cachedOrgList = null;
        // Returns null when nothing is selected. It may return an empty list when no selected id
        // is authorized, and the caller then falls back to a default.
        if (mulOrgObject == null || mulOrgObject.size() <= 0) {
            return null;
        }

        cachedOrgList = mulOrgObject.stream().map(o -> o.get("fbasedataid_id")).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(cachedOrgList) || cachedOrgList.isEmpty()) {
            return null;
        }

        for (int i = 0; i < cachedOrgList.size(); ++i) {
            String orgStr = cachedOrgList.get(i).toString().trim();
            // Blank ids are skipped, and only ids in the authorized set are kept.
            if (EmptyUtil.isEmpty(orgStr)) {
                continue;
            }
            Long id = Long.valueOf(orgStr);
            if (orgIds.contains(id)) {
                resultIds.add(id);
            }
        }

        return resultIds;
    }

    @Override
    public void onProgress(ProgressEvent event) {
        ReportList list = (ReportList) this.getControl("reportlistap");
        AbstractReportListModel reportModel = (AbstractReportListModel) list.getAbstractReportModel();

        // 直接从缓存中获取taskId
        IPageCache pageCache = this.getPageCache();
        // The task id is read from the page cache; it is the same id exportAllToExcel used to
        // store the query param.
        String taskPage = pageCache.get(CACHE_ALL_EXPORT);
        IReportCache cache = ReportCacheManager.getInstance().getCache();
        int progress = cache.getProgress(taskPage);
        // Below 100 only the percentage is reported. At 100 the cache key is removed first, so a
        // new export can start, and the bar is hidden and stopped.
        if (progress < 100) {
            event.setProgress(progress);
        } else {
            pageCache.remove(CACHE_ALL_EXPORT);
            event.setProgress(100);
            // 隐藏进度条
            this.getView().setVisible(Boolean.FALSE, "progressbarap");
            ProgressBar progressBar = (ProgressBar) this.getView().getControl("progressbarap");
            progressBar.stop();
            // 导出
            reportModel.setPageId(taskPage);
            String url = list.exportExcel();
            if (StringUtils.isNotEmpty(url)) {
                IClientViewProxy clientProxy = this.getView().getService(IClientViewProxy.class);
                clientProxy.addAction("download", url);
            }

            // 重设pageid
            reportModel.close();
            reportModel.setPageId(this.getView().getPageId());
            list.setAsynQuery(false);
            list.setAsyncTotal(false);
            ((AbstractReportListModel)list.getAbstractReportModel()).setAsynQuery(false);

            ReportFilter control = (ReportFilter)this.getControl("reportfilterap");
            // A new search reloads the list with the normal query.
            control.search();
        }
    }

}
